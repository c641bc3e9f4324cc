package jupiter.auto.send.task;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pluto.util.convert.TrackingInfoConvertor;
import testsupport.Customer;
import testsupport.Engine;
import testsupport.Mail;
import testsupport.TestDb;

/**
 * A realtime search message (CYCLE_TYPE 05) whose list query selects three members of the customer database, as
 * the engine started on conf/everything.xml runs it: the TASK RealTimeCheckTask starts RealTimeSendTask, which
 * makes today's schedule, the send list and the spool and mails the members; the send-log processing and the
 * tracking count its sends, failures and opens on the schedule.
 */
class RealTimeSendTaskTest {

	static final String DOMAIN = Mail.DOMAIN;

	@BeforeAll
	static void engine() throws Exception {
		Engine.start("everything.xml", "server.list=" + Mail.dns());
	}

	static String count(String column, String post) throws Exception {
		return TestDb.scalar("SELECT " + column + " FROM TMS_AUTO_SCHD_INFO WHERE POST_ID = ?", post);
	}

	@Test
	void searchMessageMailsItsMembersAndItsScheduleCountsSendsFailuresAndOpens() throws Exception {
		Customer.update("INSERT INTO MEMBER (ID, NAME, EMAIL, GRADE) VALUES ('c1', 'Kim', ?, 'VIP'), ('c2', 'Lee', ?, 'VIP'),"
				+ " ('c3', 'Park', 'park@nowhere.test', 'VIP'), ('c4', 'Choi', ?, 'BASIC')", "kim@" + DOMAIN, "lee@" + DOMAIN, "choi@" + DOMAIN);
		Customer.query("", "RT", "1", 1, "10", "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, EMAIL AS TMS_M_EMAIL FROM MEMBER WHERE GRADE = 'VIP' AND MAILED = 'N'");
		// the post-update marks whom the search took, so the next cycle does not take them again
		Customer.query("", "RT", "1", 2, "40", "UPDATE MEMBER SET MAILED = 'Y' WHERE ID = '@{TMS_M_ID}'");
		TestDb.update("INSERT INTO TMS_AUTO_MSG_INFO (MSG_TYPE, MSG_TYPE_SEQ, MSG_NAME, CYCLE_TYPE, RETURN_PATH, CONTENT)"
				+ " VALUES ('RT', '1', 'welcome', '05', 'bounce@sender.test', ?)",
				"From: shop@sender.test\r\nTo: ${EMS_M_EMAIL}\r\nSubject: Welcome ${m_name}\r\n\r\nDear ${m_name}, welcome.");

		assertEquals(List.of("kim@" + DOMAIN + " Welcome Kim", "lee@" + DOMAIN + " Welcome Lee"), Mail.received("Welcome", 2, 60));
		assertTrue(Engine.waitFor(30, () -> "F0".equals(TestDb.scalar("SELECT THREAD_STATUS FROM TMS_AUTO_MSG_INFO WHERE MSG_TYPE = 'RT'"))));
		String post = TestDb.scalar("SELECT POST_ID FROM TMS_AUTO_SCHEDULE WHERE MSG_TYPE = 'RT'");
		assertEquals("3", TestDb.scalar("SELECT TARGET_CNT FROM TMS_AUTO_SCHEDULE WHERE POST_ID = ?", post));

		// the send-log processing: three sent, the one without a mail server failed
		assertTrue(Engine.waitFor(30, () -> "3:1".equals(count("CONCAT(PUSHED_CNT, ':', FAIL_CNT)", post))), count("CONCAT(PUSHED_CNT, ':', FAIL_CNT)", post));

		// the tracking: Kim opens the mail (a hit of the tracking page in the web server's access log)
		String kim = TestDb.scalar("SELECT MEMBER_ID FROM TMS_EMAIL_LIST_12 WHERE POST_ID = ? AND MEMBER_TOKEN = ?", post, "kim@" + DOMAIN);
		String hit = TrackingInfoConvertor.enc_MEMBER_ID(kim) + "&" + TrackingInfoConvertor.enc_SEND_TYPE("AUTO") + "&"
				+ TrackingInfoConvertor.enc_LIST_TABLE("TMS_EMAIL_LIST_12") + "&" + TrackingInfoConvertor.enc_MAIL_ID(post) + "&"
				+ TrackingInfoConvertor.enc_CLOSE("20991231") + "&" + TrackingInfoConvertor.enc_KIND("O");
		Files.writeString(Engine.file("logs/access/access_20261217.log").toPath(),
				"10.1.2.3 - - [17/Dec/2026:11:00:00 +0900] \"GET /tr.html?" + hit + " HTTP/1.1\" 200 43 \"-\" \"Mozilla/5.0\"\n");
		assertTrue(Engine.waitFor(30, () -> "1".equals(count("OPEN_CNT", post))), count("OPEN_CNT", post));
	}
}
