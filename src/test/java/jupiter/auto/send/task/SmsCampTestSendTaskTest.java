package jupiter.auto.send.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;


import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import jupiter.common.pool.BufferedAgentPool;
import pluto.config.eMsSystem;
import pluto.mail.MailSendingInstanceFactory;
import pluto.secure.crypto.CryptoUtil;
import pluto.schedule.Task;
import pluto.schedule.TaskManager;
import testsupport.AutoEnv;
import testsupport.TestDb;

/**
 * A test send of an SMS campaign (SEND_TYPE S, SEND_STATE TEST) as the schedule check starts it through the
 * start config's send map: the sample its TEST_QUERY selects goes to each number of SEND_LIST through the
 * "single" pool's sms zone of the start config, which leaves one IMC_SMS_MSG row per number; STATUS 30 to 40.
 */
class SmsCampTestSendTaskTest {

	static final String POST = "20261217_911";

	@Test
	void smsTestSendLeavesAnAgentRowPerNumberAndEndsAt40() throws Exception {
		AutoEnv.init();
		AutoEnv.sendMap();
		Element pool = AutoEnv.poolZone("sms");
		// member.info.encrypt.yn=Y: the numbers are kept encrypted, the agent rows get them decrypted
		String numbers = CryptoUtil.enEmailAddr("01011112222") + ":" + CryptoUtil.enEmailAddr("01033334444");
		AutoEnv.customer("INSERT INTO MEMBER (ID, NAME, EMAIL, GRADE, POINT) VALUES ('sm1', 'Jung', 'jung@rt.test', 'SMS', 5)");
		AutoEnv.query(POST, "", "", 1, "10", "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, EMAIL AS TMS_M_EMAIL FROM MEMBER WHERE GRADE = 'SMS'");
		TestDb.update("INSERT INTO TMS_EMAIL_TEST (POST_ID, SEND_TYPE, SEND_STATE, SEND_LIST, STATUS) VALUES (?, 'S', 'TEST', ?, '--')",
				POST, numbers);
		String seq = TestDb.scalar("SELECT MAX(SEQ) FROM TMS_EMAIL_TEST WHERE POST_ID = ?", POST);

		// the test row as the schedule check hands it over
		Properties row = new Properties();
		row.setProperty("SEQ", seq);
		row.setProperty("POST_ID", POST);
		row.setProperty("MAIL_ID", "sms-test");
		row.setProperty("SEND_TYPE", "S");
		row.setProperty("SEND_STATE", "TEST");
		row.setProperty("CHANNEL_TYPE", "SM");
		row.setProperty("LIST_TABLE", "TMS_SMS_LIST_12");
		row.setProperty("SERVER_ID", "");
		row.setProperty("SMS_TYPE", "SMS");
		row.setProperty("DONGBO_YN", "N");
		row.setProperty("FROM_NUMBER", "0215880000");
		row.setProperty("SEND_LIST", numbers);
		row.setProperty("TEST_QUERY", "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, POINT FROM MEMBER WHERE GRADE = 'SMS'");
		row.setProperty("CONTENT", "[${TMS_M_NAME}] ${POINT} points");
		Task task = (Task) MailSendingInstanceFactory.getInstance(row, (short) 4);
		assertInstanceOf(SmsCampTestSendTask.class, task);
		task.setTaskProperty(row);
		// the agent database and encryption as the start config's PARAM has them, then the sms zone
		Properties param = new Properties();
		for (String key : new String[] { "spool.store.directory", "spool.store.url", "spool.info.save.dir", "content.store.directory",
				"tracking.url", "member.info.encrypt.key", "temp.working.dir", "mail.thread.size" }) {
			param.setProperty(key, eMsSystem.getProperty(key));
		}
		param.setProperty("member.info.encrypt.yn", "Y");
		TestDb.agentDb(param, "sms");
		eMsSystem.init(param);
		BufferedAgentPool.init(pool);
		TaskManager.executeTask(task);
		for (int i = 0; i < 150 && !"2".equals(TestDb.scalar("SELECT COUNT(*) FROM IMC_SMS_MSG WHERE POST_ID = ?", POST)); i++) Thread.sleep(200);

		assertEquals("01011112222|0215880000|[Jung] 5 points,01033334444|0215880000|[Jung] 5 points",
				TestDb.scalar("SELECT GROUP_CONCAT(CONCAT_WS('|', TO_NUMBER, FROM_NUMBER, CONTENT) ORDER BY TO_NUMBER) FROM IMC_SMS_MSG WHERE POST_ID = ?", POST));
		assertEquals("40", TestDb.scalar("SELECT STATUS FROM TMS_EMAIL_TEST WHERE SEQ = ?", seq));
	}
}
