package jupiter.auto.send.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;

import com.humuson.tms.mq.gateway.PushGateway;
import com.humuson.tms.mq.model.MgsPush;

import jupiter.common.pool.BufferedAgentPool;
import pluto.config.eMsSystem;
import pluto.mail.MailSendingInstanceFactory;
import pluto.schedule.Task;
import pluto.schedule.TaskManager;
import testsupport.AutoEnv;
import testsupport.TestDb;

/**
 * A test send of a push campaign (SEND_TYPE P, SEND_STATE TEST) as the schedule check starts it through the
 * start config's send map: the sample its TEST_QUERY selects goes to each device of SEND_LIST through the
 * "single" pool's push zone of the start config, which sends MgsPush requests to the broker; the gateway
 * stand-in answers each device; STATUS 30 to 40.
 */
class PushCampTestSendTaskTest {

	/** the broker PushSendTest uses too: the push actor reads batch.activemq.addr once per JVM */
	static final String BROKER = "vm://pushtest?create=false", REQUEST_QUEUE = "TMS.PUSH.REQUEST", RESPONSE_QUEUE = "TMS.PUSH.RESPONSE.CAMPTEST";
	static final String POST = "20261217_0921";

	@Test
	void pushTestSendReachesTheGatewayForEachDeviceAndEndsAt40() throws Exception {
		AutoEnv.init();
		Properties param = new Properties();
		for (String key : new String[] { "spool.store.directory", "spool.store.url", "spool.info.save.dir", "content.store.directory",
				"tracking.url", "member.info.encrypt.key", "temp.working.dir", "mail.thread.size" }) {
			param.setProperty(key, eMsSystem.getProperty(key));
		}
		param.setProperty("batch.activemq.use.yn", "Y");
		param.setProperty("batch.activemq.addr", BROKER);
		param.setProperty("batch.activemq.request.que.name", REQUEST_QUEUE);
		eMsSystem.init(param);
		if (BrokerRegistry.getInstance().lookup("pushtest") == null) {
			BrokerService broker = new BrokerService();
			broker.setBrokerName("pushtest");
			broker.setPersistent(false);
			broker.setUseJmx(false);
			broker.setUseShutdownHook(false);
			broker.start();
		}
		AutoEnv.sendMap();
		BufferedAgentPool.init(AutoEnv.poolZone("push"));
		TestDb.update("INSERT INTO TMS_PUSH_APP_INFO (APP_GRP_KEY, OS, APP_KEY) VALUES ('CAMPT', 'A', 'campt-gcm'), ('CAMPT', 'I', 'campt-apns')");
		TestDb.update("INSERT INTO TMS_PUSH_DEVICE (DEVICE_ID, OS) VALUES ('2101', 'A'), ('2102', 'I')");
		AutoEnv.customer("INSERT INTO MEMBER (ID, NAME, EMAIL, GRADE, POINT) VALUES ('pt1', 'Moon', 'moon@rt.test', 'PT', 3)");
		AutoEnv.query(POST, "", "", 1, "10", "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, EMAIL AS TMS_M_EMAIL FROM MEMBER WHERE GRADE = 'PT'");
		String devices = "tok-pa^^2101^^QA1:tok-pi^^2102^^QA2";
		TestDb.update("INSERT INTO TMS_EMAIL_TEST (POST_ID, SEND_TYPE, SEND_STATE, SEND_LIST, STATUS) VALUES (?, 'P', 'TEST', ?, '--')", POST, devices);
		String seq = TestDb.scalar("SELECT MAX(SEQ) FROM TMS_EMAIL_TEST WHERE POST_ID = ?", POST);

		// the test row as the schedule check hands it over, with the push campaign's settings
		Properties row = new Properties();
		row.setProperty("SEQ", seq);
		row.setProperty("POST_ID", POST);
		row.setProperty("MAIL_ID", "push-test");
		row.setProperty("SEND_TYPE", "P");
		row.setProperty("SEND_STATE", "TEST");
		row.setProperty("CHANNEL_TYPE", "PU");
		row.setProperty("LIST_TABLE", "TMS_CAMP_SEND_LIST_12");
		row.setProperty("SERVER_ID", "01");
		row.setProperty("SMS_TYPE", "PUSH");
		row.setProperty("DONGBO_YN", "N");
		row.setProperty("M_TYPE", "CAMP");
		row.setProperty("APP_GRP_KEY", "CAMPT");
		row.setProperty("PUSH_TYPE", "MP");
		row.setProperty("PUSH_TITLE", "Test");
		row.setProperty("PUSH_MSG", "Hello ${TMS_M_NAME}");
		row.setProperty("SEND_LIST", devices);
		row.setProperty("TEST_QUERY", "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, POINT FROM MEMBER WHERE GRADE = 'PT'");
		row.setProperty("CONTENT", "Popup for ${TMS_M_NAME}/**PUSH_DELIM**/${POINT} points");

		// the gateway's answers (MQConsumer writes no send-log line for test sends, CT request ids)
		List<String> answers = new ArrayList<>();
		try (PushGateway gateway = new PushGateway(BROKER, REQUEST_QUEUE, RESPONSE_QUEUE);
				Connection connection = new ActiveMQConnectionFactory(BROKER).createConnection()) {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer responses = session.createConsumer(session.createQueue(RESPONSE_QUEUE));
			Task task = (Task) MailSendingInstanceFactory.getInstance(row, (short) 4);
			assertInstanceOf(PushCampTestSendTask.class, task);
			task.setTaskProperty(row);
			TaskManager.executeTask(task);
			for (int i = 0; i < 2; i++) {
				BytesMessage message = (BytesMessage) responses.receive(30000);
				assertNotNull(message, "response " + i);
				byte[] data = new byte[(int) message.getBodyLength()];
				message.readBytes(data);
				for (MgsPush.Response.ResponsePayload payload : MgsPush.Response.parseFrom(data).getResPayloadList())
					answers.add(payload.getId().replaceAll("-\\d+&&", "&&") + " " + payload.getReturnCode());
			}
		}
		Collections.sort(answers);
		assertEquals(List.of("PUSH_ID_VALUE&&2101&&CT" + POST + "^QA1&&QA1 SUCCESSFUL", "PUSH_ID_VALUE&&2102&&CT" + POST + "^QA2&&QA2 SUCCESSFUL"), answers);
		for (int i = 0; i < 150 && !"40".equals(TestDb.scalar("SELECT STATUS FROM TMS_EMAIL_TEST WHERE SEQ = ?", seq)); i++) Thread.sleep(200);
		assertEquals("40", TestDb.scalar("SELECT STATUS FROM TMS_EMAIL_TEST WHERE SEQ = ?", seq));
	}
}
