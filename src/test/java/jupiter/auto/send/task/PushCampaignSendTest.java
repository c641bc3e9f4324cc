package jupiter.auto.send.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.humuson.tms.mq.model.MgsPush;

import jupiter.mass.actor.PushFixedDomainSingleRcptBufferedCommunicationActor;
import testsupport.Customer;
import testsupport.Engine;
import testsupport.Push;
import testsupport.TestDb;

/**
 * Push campaigns (CHANNEL_TYPE PU) from their rows, as the engine started on conf/everything.xml runs them, with a
 * broker and the push gateway stand-in: the test send, the list make and the send of the made list reach the
 * gateway through the push zone (or the push queue table without the broker), whose answers come back into the
 * lists; the push system's result log is copied for the push result engine.
 */
class PushCampaignSendTest {

	static String broker = null;

	@BeforeAll
	static void engine() throws Exception {
		String[] push = Push.start();
		broker = push[0].substring(push[0].indexOf('=') + 1);
		Engine.start("everything.xml", push);
		TestDb.update("INSERT INTO TMS_PUSH_APP_INFO (APP_GRP_KEY, OS, APP_KEY) VALUES ('SHOP', 'A', 'gcm-key'), ('SHOP', 'I', 'apns-key')");
	}

	/**
	 * A push campaign of the app group SHOP (SEND_STATE 20, the list make) and its list query over the grade's members (EMAIL their
	 * push token, PHONE their device, POINT 1 an iOS device, POINT 2 push off).
	 */
	static void campaign(String post, String grade) throws Exception {
		Customer.query(post, "", "", 1, "10", "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, CONCAT(EMAIL, '^^', PHONE, '^^', ID) AS TMS_M_TOKEN,"
				+ " IF(POINT = 1, 'I', 'A') AS OS, IF(POINT = 2, 'N', 'Y') AS NOTI_FLAG FROM MEMBER WHERE GRADE = '" + grade + "'");
		TestDb.update("INSERT INTO TMS_CAMP_MSG_INFO (POST_ID, MAIL_ID, SEND_TYPE, SEND_STATE, CHANNEL_TYPE, SMS_TYPE, LIST_TABLE, QUE_CLOSE_DATE,"
				+ " CONTENT, APP_GRP_KEY, PUSH_TITLE, PUSH_MSG) VALUES (?, 'P1', 'P', '20', 'PU', 'PUSH', 'TMS_CAMP_SEND_LIST_12', '20991231', ?, 'SHOP', 'Sale',"
				+ " 'Hello ${TMS_M_NAME}')", post, "Popup for ${TMS_M_NAME}/**PUSH_DELIM**/Coupon for ${TMS_M_NAME}");
	}

	/** A test send to three devices (one without a token): the gateway answers each (GCM 2, APNS 1), the one without a token refused; STATUS 40. */
	@Test
	void testSendReachesTheGatewayForEachDevice() throws Exception {
		String post = "20261217_0921";
		campaign(post, "PT");
		Customer.update("INSERT INTO MEMBER (ID, NAME, EMAIL, GRADE, POINT) VALUES ('pt1', 'Moon', 'moon@rt.test', 'PT', 3)");
		TestDb.update("INSERT INTO TMS_PUSH_DEVICE (DEVICE_ID, OS) VALUES ('2101', 'A'), ('2102', 'I'), ('2103', 'A')");
		TestDb.update("INSERT INTO TMS_EMAIL_TEST (POST_ID, SEND_TYPE, SEND_STATE, SEND_LIST, TEST_QUERY) VALUES (?, 'P', 'TEST', ?, ?)", post,
				"tok-pa^^2101^^QA1:tok-pi^^2102^^QA2:^^2103^^QA3", "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME FROM MEMBER WHERE GRADE = 'PT'");
		String seq = TestDb.scalar("SELECT MAX(SEQ) FROM TMS_EMAIL_TEST WHERE POST_ID = ?", post);

		List<String> answers = Push.answers("CT" + post, 3, 60);
		assertEquals(List.of("PUSH_ID_VALUE&&2101&&CT" + post + "^QA1&&QA1 SUCCESSFUL", "PUSH_ID_VALUE&&2102&&CT" + post + "^QA2&&QA2 SUCCESSFUL",
				"PUSH_ID_VALUE&&2103&&CT" + post + "^QA3&&QA3 INVALID_TOKEN"), answers.stream().map(a -> a.replaceAll("-\\d+&&", "&&")).toList());
		assertTrue(Engine.waitFor(20, () -> "40".equals(TestDb.scalar("SELECT STATUS FROM TMS_EMAIL_TEST WHERE SEQ = ?", seq))));
	}

	/** Members ("id,name,token,device,point") of the grade in the customer database. */
	static void members(String grade, String... members) throws Exception {
		for (String m : members) {
			String[] f = m.split(",", -1);
			Customer.update("INSERT INTO MEMBER (ID, NAME, EMAIL, PHONE, GRADE, POINT) VALUES (?, ?, ?, ?, ?, ?)", f[0], f[1], f[2], f[3], grade, f[4]);
		}
	}

	static String status(String post) throws Exception {
		return TestDb.scalar("SELECT JOB_STATUS FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post);
	}

	/**
	 * The list make (P/20) leaves the list at R and its spool; the console sets the campaign to RETRY and due again: the
	 * made list reaches the gateway through the push zone (the device without a token refused, the member with push off not
	 * pushed), the answers come back as send-log lines into the list and the counts, and the campaign ends 40.
	 */
	@Test
	void madeListIsSentToTheGatewayByTheRetryState() throws Exception {
		String post = "20261217_0931";
		members("PC", "c1,Kim,tok-c1,3101,0", "c2,Lee,tok-c2,3102,1", "c3,Park,,3103,0", "c4,Choi,tok-c4,3104,2");
		campaign(post, "PC");
		TestDb.update("INSERT INTO TMS_AUTO_SCHEDULE (POST_ID, WORKDAY, SEQNO, LIST_TABLE) VALUES (?, '20261217', 931, 'TMS_CAMP_SEND_LIST_12')", post);
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, JOB_STATUS) VALUES (?, '00')", post);
		assertTrue(Engine.waitFor(60, () -> "20".equals(status(post))), status(post));
		assertEquals("4", TestDb.scalar("SELECT COUNT(*) FROM TMS_CAMP_SEND_LIST_12 WHERE POST_ID = ? AND SEND_STATUS = 'R'", post));
		assertTrue(Push.answers(post, 1, 2).isEmpty());

		TestDb.update("UPDATE TMS_CAMP_MSG_INFO SET SEND_STATE = 'RETRY' WHERE POST_ID = ?", post);
		TestDb.update("UPDATE TMS_CAMP_SCHD_INFO SET JOB_STATUS = '00' WHERE POST_ID = ?", post);
		List<String> answers = Push.answers("CC" + post, 3, 60);
		assertEquals(List.of("PUSH_ID_VALUE&&3101&&CC" + post + "^c1_N&&c1_N SUCCESSFUL", "PUSH_ID_VALUE&&3102&&CC" + post + "^c2_N&&c2_N SUCCESSFUL",
				"PUSH_ID_VALUE&&3103&&CC" + post + "^c3_N&&c3_N INVALID_TOKEN"), answers.stream().map(a -> a.replaceAll("_\\d{10,}", "_N")).toList());
		assertTrue(Engine.waitFor(30, () -> "40".equals(status(post))), status(post));
		// the answers come back through MQConsumer as the members' send-log lines (54 sent, 55 refused)
		assertTrue(Engine.waitFor(20, () -> Engine.sendLog().stream().filter(l -> l.contains("|CAMP|") && l.contains(post))
				.map(l -> l.split("\\|")[4]).distinct().count() == 3));
		assertTrue(Engine.sendLog().stream().anyMatch(l -> l.contains("|c3_") && l.contains("|55|")), Engine.sendLog().toString());
		// and the list rows, marked sent (SS) or not pushed (ER, 44) by the push actor, end with the answers' codes (10 accepted, 42
		// refused); pushed 4, failed 2
		String rows = "SELECT GROUP_CONCAT(MEMBER_NAME, ':', SEND_STATUS, '|', SEND_STATE, '|', ERROR_CODE ORDER BY MEMBER_NAME) FROM TMS_CAMP_SEND_LIST_12"
				+ " WHERE POST_ID = ?";
		assertTrue(Engine.waitFor(20, () -> "Choi:N|ER|44,Kim:Y|SS|10,Lee:Y|SS|10,Park:N|SS|42".equals(TestDb.scalar(rows, post))),
				TestDb.scalar(rows, post));
		assertTrue(Engine.waitFor(10, () -> "4|2".equals(TestDb.scalar("SELECT CONCAT(PUSHED_CNT, '|', FAIL_CNT) FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post))));

		// QUE_RETRY sends the list's rows at E again
		TestDb.update("UPDATE TMS_CAMP_SEND_LIST_12 SET SEND_STATUS = 'E' WHERE POST_ID = ? AND MEMBER_NAME = 'Lee'", post);
		TestDb.update("UPDATE TMS_CAMP_MSG_INFO SET SEND_STATE = 'QUE_RETRY' WHERE POST_ID = ?", post);
		TestDb.update("UPDATE TMS_CAMP_SCHD_INFO SET JOB_STATUS = '00' WHERE POST_ID = ?", post);
		assertEquals(2, Push.answers("^c2_", 2, 60).size());
		assertTrue(Engine.waitFor(30, () -> "40".equals(status(post))), status(post));
		assertEquals(4, Push.answers("CC" + post, 5, 2).size());
	}

	/**
	 * A realtime push (the realtime push engine lists it into TMS_AUTO_SEND_LIST_<MM> and sends its request, which stands
	 * here): the start config's MQConsumer reads the gateway's answers as AUTO lines into the list rows.
	 */
	@Test
	void realtimePushAnswersEndItsListRows() throws Exception {
		String post = "20261217_951";
		TestDb.update("INSERT INTO TMS_AUTO_SEND_LIST_12 (POST_ID, MEMBER_ID, MEMBER_TOKEN, MEMBER_NAME, SEND_STATUS, SEND_STATE) VALUES"
				+ " (?, 'r1_1', 'tok-r1^^5101^^r1', 'Kim', 'S', 'SS'), (?, 'r2_1', '^^5102^^r2', 'Lee', 'S', 'SS')", post, post);
		MgsPush.Request.Builder request = MgsPush.Request.newBuilder().setAppKey("gcm-key").setPushChnType(MgsPush.PushChnType.GCM).setSeverId("01");
		for (String m : new String[] { "r1_1 5101 tok-r1", "r2_1 5102 " }) {
			String[] f = m.split(" ", -1);
			request.addPayload(MgsPush.PushPayload.newBuilder().setToken(f[2]).setId("PUSH_ID_VALUE&&" + f[1] + "&&AA" + post + "^" + f[0] + "|12&&" + f[0]).build());
		}
		Connection connection = new ActiveMQConnectionFactory(broker).createConnection();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			BytesMessage message = session.createBytesMessage();
			message.writeBytes(request.build().toByteArray());
			session.createProducer(session.createQueue("TMS.PUSH.REQUEST")).send(message);
		} finally {
			connection.close();
		}
		String rows = "SELECT GROUP_CONCAT(MEMBER_NAME, ':', SEND_STATUS, '|', ERROR_CODE ORDER BY MEMBER_NAME) FROM TMS_AUTO_SEND_LIST_12 WHERE POST_ID = ?";
		assertTrue(Engine.waitFor(30, () -> "Kim:Y|10,Lee:N|42".equals(TestDb.scalar(rows, post))), TestDb.scalar(rows, post));
	}

	/** With batch.activemq.use.yn N (as the actor holds it) a test send's devices go into the push sender's queue table instead. */
	@Test
	void withoutTheBrokerTheDevicesGoToThePushQueueTable() throws Exception {
		String post = "20261217_0922";
		campaign(post, "PQ");
		Customer.update("INSERT INTO MEMBER (ID, NAME, EMAIL, GRADE, POINT) VALUES ('pq1', 'Yoon', 'yoon@rt.test', 'PQ', 3)");
		PushFixedDomainSingleRcptBufferedCommunicationActor.activeMqUseYN = "N";
		try {
			TestDb.update("INSERT INTO TMS_EMAIL_TEST (POST_ID, SEND_TYPE, SEND_STATE, SEND_LIST, TEST_QUERY) VALUES (?, 'P', 'TEST', ?, ?)", post,
					"tok-q1^^2201^^QB1:tok-q2^^2202^^QB2", "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME FROM MEMBER WHERE GRADE = 'PQ'");
			String rows = "SELECT GROUP_CONCAT(CONCAT_WS('|', TOKEN_ID, DEVICE_ID, APP_GRP_KEY, PUSH_MSG) ORDER BY TOKEN_ID) FROM TMS_PUSH_SEND_QUE WHERE POST_ID = ?";
			assertTrue(Engine.waitFor(30, () -> "tok-q1|2201|SHOP|Hello Yoon,tok-q2|2202|SHOP|Hello Yoon".equals(TestDb.scalar(rows, post))),
					TestDb.scalar(rows, post));
		} finally {
			PushFixedDomainSingleRcptBufferedCommunicationActor.activeMqUseYN = "Y";
		}
		assertTrue(Push.answers("CT" + post, 1, 1).isEmpty());
	}

	/**
	 * The push system's result log (TB_SEND_QUE_LOG) of a campaign and an auto send, each sent, opened and clicked: copied
	 * by PushToTmsTransfer and left unchecked for the push result engine (conf/push-result.xml, PushResultUpdatorTest), the
	 * one engine that moves the rows (a second on the same rows counts them again).
	 */
	@Test
	void resultLogIsCopiedForThePushResultEngine() throws Exception {
		String camp = "2026121709941", auto = "20261217_941";
		String[] types = { "S", "R", "C" };
		for (int i = 0; i < 6; i++) {
			boolean c = i < 3;
			TestDb.update("INSERT INTO TB_SEND_QUE_LOG (ID, POST_ID, REQ_UID, MEMBER_ID, LIST_TABLE, OS, RTN_TYPE, ERROR_CODE, DELIVER_TIME)"
					+ " VALUES (?, ?, ?, ?, ?, 'A', ?, '10', '20261217103000')", 9001 + i, c ? camp : auto, c ? "CC" + camp + "^k1" : "AA" + auto + "^a1|12",
					c ? "k1" : "a1", c ? "TMS_CAMP_SEND_LIST_12" : "TMS_AUTO_SEND_LIST_12", types[i % 3]);
		}

		assertTrue(Engine.waitFor(30, () -> "6".equals(TestDb.scalar("SELECT COUNT(*) FROM TMS_PUSH_SEND_QUE_LOG WHERE ID > 9000"))));
		assertFalse(Engine.waitFor(12, () -> !"0".equals(TestDb.scalar("SELECT COUNT(*) FROM TMS_PUSH_SEND_QUE_LOG WHERE CHECK_FLAG <> '-'"))));
	}
}
