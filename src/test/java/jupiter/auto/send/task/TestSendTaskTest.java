package jupiter.auto.send.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Properties;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pluto.mail.MailSendingInstanceFactory;
import pluto.schedule.Task;
import pluto.schedule.TaskManager;
import testsupport.AutoEnv;
import testsupport.TestDb;

/**
 * Test sends of an auto campaign (SEND_TYPE A, SEND_STATE TEST, a TMS_EMAIL_TEST row) as the schedule check
 * starts them through the start config's send map: the sample its TEST_QUERY selects on the campaign's list
 * database goes to each address of SEND_LIST, and the row's STATUS goes 30 to 40 (41 on error).
 */
class TestSendTaskTest {

	static final String POST = "20261217_903";

	@BeforeAll
	static void engine() throws Exception {
		AutoEnv.init();
		AutoEnv.mail();
		AutoEnv.sendMap();
		AutoEnv.customer("INSERT INTO MEMBER (ID, NAME, EMAIL, GRADE, POINT) VALUES ('ts1', 'Seo', 'seo@rt.test', 'TS', 7)");
		AutoEnv.query(POST, "", "", 1, "10", "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, EMAIL AS TMS_M_EMAIL FROM MEMBER WHERE GRADE = 'TS'");
	}

	@Test
	void testSendMailsTheSampleToEachTestAddressAndEndsAt40() throws Exception {
		String seq = send("SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, POINT FROM MEMBER WHERE GRADE = 'TS'");
		assertEquals(List.of("qa1@rt.test Test for Seo (7)", "qa2@rt.test Test for Seo (7)"), AutoEnv.received("Test for", 2, 30));
		assertEquals("40", TestDb.scalar("SELECT STATUS FROM TMS_EMAIL_TEST WHERE SEQ = ?", seq));
	}

	@Test
	void testSendWhoseSampleQueryFailsEndsAt41() throws Exception {
		String seq = send("SELECT NO_SUCH_COLUMN FROM MEMBER");
		assertEquals("41", TestDb.scalar("SELECT STATUS FROM TMS_EMAIL_TEST WHERE SEQ = ?", seq));
	}

	/** A test row the schedule check has taken (--), started as it starts one; returns its SEQ when the send has ended. */
	static String send(String testQuery) throws Exception {
		TestDb.update("INSERT INTO TMS_EMAIL_TEST (POST_ID, SEND_TYPE, SEND_STATE, SEND_LIST, STATUS) VALUES (?, 'A', 'TEST', ?, '--')",
				POST, "qa1@rt.test:qa2@rt.test");
		String seq = TestDb.scalar("SELECT MAX(SEQ) FROM TMS_EMAIL_TEST WHERE POST_ID = ?", POST);
		Properties row = new Properties();
		row.setProperty("SEQ", seq);
		row.setProperty("POST_ID", POST);
		row.setProperty("MAIL_ID", "test-mail");
		row.setProperty("SEND_TYPE", "A");
		row.setProperty("SEND_STATE", "TEST");
		row.setProperty("CHANNEL_TYPE", "EM");
		row.setProperty("LIST_TABLE", "TMS_EMAIL_LIST_12");
		row.setProperty("SERVER_ID", "");
		row.setProperty("RETURN_PATH", "bounce@sender.test");
		row.setProperty("SEND_LIST", "qa1@rt.test:qa2@rt.test");
		row.setProperty("TEST_QUERY", testQuery);
		row.setProperty("CONTENT", "From: shop@sender.test\r\nTo: ${EMS_M_EMAIL}\r\nSubject: Test for ${m_name} (${POINT})\r\n\r\nHi");

		Task task = (Task) MailSendingInstanceFactory.getInstance(row, (short) 4);
		assertInstanceOf(TestSendTask.class, task);
		task.setTaskProperty(row);
		TaskManager.executeTask(task);
		for (int i = 0; i < 150 && TaskManager.isRegistTask(POST + "_TEST"); i++) Thread.sleep(200);
		return seq;
	}
}
