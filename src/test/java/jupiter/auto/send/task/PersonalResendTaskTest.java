package jupiter.auto.send.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Properties;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.humuson.tms.mq.gateway.PushGateway;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import testsupport.Engine;
import testsupport.Mail;
import testsupport.TestDb;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;

/**
 * Personal resends (TMS_PERSONAL_RESEND_WORK rows) as the engine started on conf/everything.xml runs them: each
 * resend TASK takes the work rows of its channel and sends the post's list rows at P again, the mail one to
 * GreenMail, the SMS one into the agent table through the SMS_TYPE zone, the push one through a broker to the
 * push gateway stand-in.
 */
class PersonalResendTaskTest {

	static final String DOMAIN = Mail.DOMAIN;

	@BeforeAll
	static void engine() throws Exception {
		String broker = "tcp://127.0.0.1:" + Engine.freePort();
		BrokerService service = new BrokerService();
		service.setPersistent(false);
		service.setUseJmx(false);
		service.setUseShutdownHook(false);
		service.addConnector(broker);
		service.start();
		new PushGateway(broker, "TMS.PUSH.REQUEST", "TMS.PUSH.RESPONSE");
		Engine.start("everything.xml", "server.list=" + Mail.dns(), "batch.activemq.addr=" + broker, "BROKER_URL=" + broker);
	}

	/**
	 * What the post's first send left registered (its content, with the schedule values the channel's actor
	 * reads, and its spool info), its list row at P (MEMBER_TOKEN token) and the work row of the channel.
	 */
	static void resend(String post, String channel, String smsType, String listTable, String token, String content, String... schedule) throws Exception {
		Properties info = new Properties();
		info.setProperty("POST_ID", post);
		info.setProperty("SEND_STATE", "RETRY");
		for (String s : schedule) info.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		ContentInfo contentInfo = new ContentInfo();
		contentInfo.setID(post);
		contentInfo.setReturnPath("bounce@sender.test");
		contentInfo.setContent(content);
		contentInfo.setScheduleInfo(info);
		ContentInfoManager.putContentInfo(contentInfo, false);
		SpoolInfo spool = new SpoolInfo();
		spool.setID(post);
		spool.setMappingHeader("TMS_M_ID|TMS_M_NAME|TMS_M_TOKEN");
		SpoolInfoManager.putSpoolInfo(spool, false);

		String member = "p" + post.substring(9);
		TestDb.update("INSERT INTO " + listTable + " (POST_ID, MEMBER_ID, MEMBER_TOKEN, MEMBER_NAME, MAPPING, OS, NOTI_FLAG, SEND_STATUS)"
				+ " VALUES (?, ?, ?, 'Pyo', ?, 'A', 'Y', 'P')", post, member + "_1", token, member + "|Pyo|" + token);
		TestDb.update("INSERT IGNORE INTO TMS_RESEND_TABLE_INFO (RESEND_ID, POST_ID, LIST_TABLE) VALUES ('R1', ?, ?)", post, listTable);
		TestDb.update("INSERT INTO TMS_PERSONAL_RESEND_WORK (POST_ID, SEND_STATE, SEND_TYPE, CHANNEL_TYPE, WORKDAY, SEQNO, LIST_TABLE, SMS_TYPE)"
				+ " VALUES (?, 'PERSONAL', 'A', ?, '20261217', ?, ?, ?)", post, channel, post.substring(9), listTable, smsType);
	}

	static String listStatus(String listTable, String post) throws Exception {
		return TestDb.scalar("SELECT SEND_STATUS FROM " + listTable + " WHERE POST_ID = ?", post);
	}

	@Test
	void mailWorkRowIsDeliveredOnceAndClosed() throws Exception {
		String post = "20261217_701";
		resend(post, "EM", "", "TMS_EMAIL_LIST_12", "pyo@" + DOMAIN, "From: shop@sender.test\r\nTo: ${EMS_M_EMAIL}\r\nSubject: Resent for ${m_name}\r\n\r\nresent");

		assertEquals(List.of("pyo@" + DOMAIN + " Resent for Pyo"), Mail.received("Resent", 1, 30));
		assertTrue(Engine.waitFor(20, () -> "Y".equals(TestDb.scalar("SELECT WORK_STATUS FROM TMS_PERSONAL_RESEND_WORK WHERE POST_ID = ?", post))));
		assertEquals("S", listStatus("TMS_EMAIL_LIST_12", post));
		assertEquals(1, Mail.received("Resent", 2, 2).size());
	}

	@Test
	void smsWorkRowReachesTheAgentTable() throws Exception {
		String post = "20261217_702";
		// queued first, a work row of a post that was never sent fails and ends E; the rows after it are still taken
		TestDb.update("INSERT INTO TMS_PERSONAL_RESEND_WORK (POST_ID, SEND_STATE, SEND_TYPE, CHANNEL_TYPE, WORKDAY, SEQNO, LIST_TABLE, SMS_TYPE)"
				+ " VALUES ('20261217_709', 'PERSONAL', 'A', 'SM', '20261217', '709', 'TMS_SMS_LIST_12', 'SMS')");
		resend(post, "SM", "SMS", "TMS_SMS_LIST_12", "01055556666", "[${TMS_M_NAME}] again", "FROM_NUMBER=0215880000");

		assertTrue(Engine.waitFor(30, () -> TestDb.scalar("SELECT CONCAT_WS('|', TO_NUMBER, FROM_NUMBER, CONTENT) FROM IMC_SMS_MSG WHERE POST_ID = ?", post) != null));
		assertEquals("01055556666|0215880000|[Pyo] again", TestDb.scalar("SELECT CONCAT_WS('|', TO_NUMBER, FROM_NUMBER, CONTENT) FROM IMC_SMS_MSG WHERE POST_ID = ?", post));
		assertEquals("S", listStatus("TMS_SMS_LIST_12", post));
		assertEquals("E", TestDb.scalar("SELECT WORK_STATUS FROM TMS_PERSONAL_RESEND_WORK WHERE POST_ID = '20261217_709'"));
	}

	@Test
	void pushWorkRowReachesTheGateway() throws Exception {
		String post = "20261217_703";
		TestDb.update("INSERT INTO TMS_PUSH_APP_INFO (APP_GRP_KEY, OS, APP_KEY) VALUES ('SHOP', 'A', 'gcm-key'), ('SHOP', 'I', 'apns-key')");
		resend(post, "PU", "PUSH", "TMS_AUTO_SEND_LIST_12", "tok-a^^1001^^p703", "Popup for ${m_name}/**PUSH_DELIM**/Coupon for ${m_name}", "APP_GRP_KEY=SHOP",
				"SERVER_ID=01", "PUSH_TYPE=MP", "CONTENT_TYPE=T", "PUSH_TITLE=Sale", "PUSH_MSG=Hello ${TMS_M_NAME}");

		// the gateway's answer comes back through MQConsumer as the resend's send-log line, which closes the work row
		assertTrue(Engine.waitFor(30, () -> Engine.sendLog().stream().anyMatch(l -> l.contains("|AUTORESEND|") && l.contains("|" + post + "|")
				&& l.contains("|54|10|"))), Engine.sendLog().toString());
		String work = "SELECT CONCAT_WS('|', WORK_STATUS, SUCCESS_CNT, FAIL_CNT) FROM TMS_PERSONAL_RESEND_WORK WHERE POST_ID = ?";
		assertTrue(Engine.waitFor(20, () -> "Y|1|0".equals(TestDb.scalar(work, post))), TestDb.scalar(work, post));
	}
}
