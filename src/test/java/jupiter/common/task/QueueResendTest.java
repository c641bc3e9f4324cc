package jupiter.common.task;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import pluto.util.Cal;
import testsupport.Customer;
import testsupport.Dnsmasq;
import testsupport.Engine;
import testsupport.Mail;
import testsupport.TestDb;

/**
 * The queue resend of the engine started on conf/everything.xml: a mail server that refuses the connection
 * puts the recipient into a retry file in data/que (the SpoolingManager target's spooler, here rotated at each
 * line: store.limit 0), which the TASK SimpleQueRecycleMailSendTask sends again and moves to data/que_end; a
 * recipient past its campaign's close date is not queued.
 */
class QueueResendTest {

	static final String QUE_IP = Dnsmasq.loopback();

	@BeforeAll
	static void engine() throws Exception {
		Engine.start("everything.xml", "server.list=" + Mail.dns("--mx-host=que.test,mx.que.test,10", "--address=/mx.que.test/" + QUE_IP),
				"store.limit=0");
	}

	static void campaign(String post, String closeDate, String id, String email) throws Exception {
		TestDb.update("INSERT INTO TMS_CAMP_MSG_INFO (POST_ID, MAIL_ID, SEND_TYPE, SEND_STATE, LIST_TABLE, QUE_CLOSE_DATE, CONTENT_ROOT,"
				+ " CONTENT_BODY, RETURN_PATH) VALUES (?, 'M1', 'M', '20', 'TMS_EMAIL_LIST_12', ?, 'DB', ?, 'bounce@sender.test')", post, closeDate,
				"From: shop@sender.test\r\nTo: ${EMS_M_EMAIL}\r\nSubject: Again " + post + "\r\n\r\nDear ${m_name}.");
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, JOB_STATUS) VALUES (?, '00')", post);
		Customer.update("INSERT INTO MEMBER (ID, NAME, EMAIL, GRADE) VALUES (?, 'Que', ?, ?)", id, email, post);
		Customer.query(post, "", "", 1, "10", "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, EMAIL AS TMS_M_EMAIL FROM MEMBER WHERE GRADE = '" + post + "'");
	}

	@Test
	void refusedRecipientIsQueuedAndResentUntilItsCloseDate() throws Exception {
		String fresh = "2026121700020", stale = "2026121700021";
		campaign(fresh, "20991231", "q1", "fresh@que.test");
		campaign(stale, "20000101", "q2", "stale@que.test");
		assertTrue(Engine.waitFor(60, () -> Engine.sendLog().stream().anyMatch(l -> l.contains("fresh@que.test") && l.contains("=> Que"))),
				Engine.sendLog().toString());
		// past its close date a recipient is only logged as failed
		assertTrue(Engine.waitFor(10, () -> Engine.sendLog().stream().anyMatch(l -> l.contains("stale@que.test") && l.contains("|55|80|"))));
		assertFalse(Engine.sendLog().stream().anyMatch(l -> l.contains("stale@que.test") && l.contains("=> Que")));

		// the mail server comes back
		GreenMail server = new GreenMail(new ServerSetup(25, QUE_IP, ServerSetup.PROTOCOL_SMTP));
		server.start();
		try {
			assertTrue(Engine.waitFor(60, () -> server.getReceivedMessages().length > 0));
			Thread.sleep(3000);
			MimeMessage[] got = server.getReceivedMessages();
			assertEquals(1, got.length);
			assertEquals("fresh@que.test Again " + fresh, got[0].getAllRecipients()[0] + " " + got[0].getSubject());
		} finally {
			server.stop();
		}
		File que = Engine.file("data/que");
		assertTrue(Engine.waitFor(10, () -> List.of(que.list()).stream().noneMatch(n -> n.startsWith("Resending") || n.startsWith("QueProcess"))),
				List.of(que.list()).toString());
		File[] done = new File(Engine.file("data/que_end"), Cal.getDayDate()).listFiles();
		assertNotNull(done);
		String lines = "";
		for (File f : done) {
			assertTrue(f.getName().startsWith("ResendDone") && f.getName().endsWith(".done"), f.getName());
			lines += Files.readString(f.toPath());
		}
		assertTrue(lines.contains("fresh@que.test") && !lines.contains("stale@que.test"), lines);
	}
}
