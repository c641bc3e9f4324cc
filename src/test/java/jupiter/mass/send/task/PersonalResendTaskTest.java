package jupiter.mass.send.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.Customer;
import testsupport.Engine;
import testsupport.Mail;
import testsupport.TestDb;

/**
 * The mass personal resend (the PersonalResendTask TASK of conf/mass.xml): after a campaign was sent, a work row
 * (SEND_TYPE M, SEND_STATE PERSONAL) mails its member's list row (SEND_STATUS P) again, with the mapping values of the
 * first send, and the send-log processing closes the row (a later resend of the post its own row); a work row that
 * fails (its post was never sent) ends E and does not hold up the rows after it.
 */
class PersonalResendTaskTest {

	@Test
	void workRowMailsTheMemberAgainAfterAFailingRow() throws Exception {
		String post = "2026121700070", who = "again@" + Mail.DOMAIN;
		Engine.start("mass.xml", "server.list=" + Mail.dns());
		TestDb.update("INSERT INTO TMS_CAMP_MSG_INFO (POST_ID, MAIL_ID, SEND_TYPE, SEND_STATE, LIST_TABLE, QUE_CLOSE_DATE, CONTENT_ROOT,"
				+ " CONTENT_BODY, RETURN_PATH) VALUES (?, 'M1', 'M', '20', 'TMS_EMAIL_LIST_12', '20991231', 'DB', ?, 'bounce@sender.test')", post,
				"From: shop@sender.test\r\nTo: ${EMS_M_EMAIL}\r\nSubject: Resent ${m_name}\r\n\r\nHello, ${MAP1} points.");
		Customer.update("INSERT INTO MEMBER (ID, NAME, EMAIL, POINT) VALUES ('p1', 'Pak', ?, 300)", who);
		Customer.query(post, "", "", 1, "10", "SELECT POINT AS MAP1, ID AS TMS_M_ID, NAME AS TMS_M_NAME, EMAIL AS TMS_M_EMAIL FROM MEMBER WHERE ID = 'p1'");
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, JOB_STATUS) VALUES (?, '00')", post);
		assertEquals(List.of(who + " Resent Pak"), Mail.received("Resent", 1, 60));
		assertEquals(List.of("Hello, 300 points."), Mail.bodies("Resent"));
		assertTrue(Engine.waitFor(30, () -> "40".equals(TestDb.scalar("SELECT JOB_STATUS FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post))));
		// the send-log processing has closed the list row (Y) before it is marked for the resend
		assertTrue(Engine.waitFor(30, () -> "Y".equals(TestDb.scalar("SELECT SEND_STATUS FROM TMS_EMAIL_LIST_12 WHERE POST_ID = ?", post))));

		TestDb.update("UPDATE TMS_EMAIL_LIST_12 SET SEND_STATUS = 'P' WHERE POST_ID = ?", post);
		TestDb.update("INSERT INTO TMS_RESEND_TABLE_INFO (RESEND_ID, POST_ID, LIST_TABLE) VALUES ('R70', ?, 'TMS_EMAIL_LIST_12')", post);
		TestDb.update("INSERT INTO TMS_PERSONAL_RESEND_WORK (POST_ID, SEND_STATE, SEND_TYPE, LIST_TABLE) VALUES ('2026121700079', 'PERSONAL', 'M', 'TMS_EMAIL_LIST_12'),"
				+ " (?, 'PERSONAL', 'M', 'TMS_EMAIL_LIST_12')", post);

		assertEquals(List.of(who + " Resent Pak", who + " Resent Pak"), Mail.received("Resent", 2, 30));
		assertEquals(List.of("Hello, 300 points.", "Hello, 300 points."), Mail.bodies("Resent"));
		assertEquals("E", TestDb.scalar("SELECT WORK_STATUS FROM TMS_PERSONAL_RESEND_WORK WHERE POST_ID = '2026121700079'"));
		String work = "SELECT GROUP_CONCAT(CONCAT(WORK_STATUS, ':', SUCCESS_CNT) ORDER BY WORK_SEQ) FROM TMS_PERSONAL_RESEND_WORK WHERE POST_ID = ?";
		assertTrue(Engine.waitFor(30, () -> "Y:1".equals(TestDb.scalar(work, post))), TestDb.scalar(work, post));
		assertTrue(Engine.sendLog().stream().anyMatch(l -> l.contains("|MASSRESEND|") && l.contains("|54|00|" + post + "|")));

		// a later resend of the post is counted on its own work row only
		TestDb.update("UPDATE TMS_EMAIL_LIST_12 SET SEND_STATUS = 'P' WHERE POST_ID = ?", post);
		TestDb.update("INSERT INTO TMS_PERSONAL_RESEND_WORK (POST_ID, SEND_STATE, SEND_TYPE, LIST_TABLE) VALUES (?, 'PERSONAL', 'M', 'TMS_EMAIL_LIST_12')", post);
		assertEquals(3, Mail.received("Resent", 3, 30).size());
		assertTrue(Engine.waitFor(30, () -> "Y:1,Y:1".equals(TestDb.scalar(work, post))), TestDb.scalar(work, post));
	}
}
