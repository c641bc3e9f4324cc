package jupiter.auto.send.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import jupiter.common.task.RealTimeCheckTask;
import pluto.schedule.TaskManager;
import testsupport.AutoEnv;
import testsupport.TestDb;

/**
 * A realtime search message (CYCLE_TYPE 05) whose list query selects three members of the customer
 * database: one run of the RealTimeCheckTask TASK starts RealTimeSendTask, which makes today's schedule,
 * the send list and the spool, and mails the three through the "single" pool to GreenMail.
 */
class RealTimeSendTaskTest {

	@Test
	void searchMessageMailsTheMembersItsQuerySelectsAndEndsAtF0() throws Exception {
		AutoEnv.init();
		AutoEnv.mail();
		AutoEnv.customer("INSERT INTO MEMBER (ID, NAME, EMAIL, GRADE, POINT) VALUES ('c1', 'Kim', 'kim@rt.test', 'VIP', 10),"
				+ " ('c2', 'Lee', 'lee@rt.test', 'VIP', 20), ('c3', 'Park', 'park@rt.test', 'VIP', 30), ('c4', 'Choi', 'choi@rt.test', 'BASIC', 0)");
		TestDb.update("INSERT INTO TMS_AUTO_MSG_INFO (MSG_TYPE, MSG_TYPE_SEQ, MSG_NAME, CYCLE_TYPE, RETURN_PATH, CONTENT)"
				+ " VALUES ('RT', '1', 'welcome', '05', 'bounce@sender.test', ?)",
				"From: shop@sender.test\r\nTo: ${EMS_M_EMAIL}\r\nSubject: Welcome ${m_name}\r\n\r\nDear ${m_name}, welcome.");
		AutoEnv.query("", "RT", "1", 1, "10", "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, EMAIL AS TMS_M_EMAIL FROM MEMBER WHERE GRADE = 'VIP' AND MAILED = 'N'");
		// the post-update marks whom the search took, so the next cycle does not take them again
		AutoEnv.query("", "RT", "1", 2, "40", "UPDATE MEMBER SET MAILED = 'Y' WHERE ID = '@{TMS_M_ID}'");

		Properties init = new Properties();
		init.setProperty("make.class", "jupiter.auto.actor.RealtimeListMaker");
		RealTimeCheckTask.init(init);
		cycle();
		List<String> expected = List.of("kim@rt.test Welcome Kim", "lee@rt.test Welcome Lee", "park@rt.test Welcome Park");
		assertEquals(expected, AutoEnv.received("Welcome", 3, 30));
		assertEquals("F0", status());
		assertEquals("3", TestDb.scalar("SELECT TARGET_CNT FROM TMS_AUTO_SCHEDULE WHERE MSG_TYPE = 'RT'"));

		cycle();
		assertEquals("F0", status());
		assertEquals(expected, AutoEnv.received("Welcome", 4, 2));
	}

	/** One run of the TASK; returns when the send it started has ended. */
	static void cycle() throws Exception {
		new RealTimeCheckTask().internal_execute();
		for (int i = 0; i < 150 && TaskManager.isRegistTask("RealTimeSendTask_RT_1"); i++) Thread.sleep(200);
	}

	static String status() throws Exception {
		return TestDb.scalar("SELECT THREAD_STATUS FROM TMS_AUTO_MSG_INFO WHERE MSG_TYPE = 'RT' AND MSG_TYPE_SEQ = '1'");
	}
}
