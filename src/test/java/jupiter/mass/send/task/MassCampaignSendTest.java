package jupiter.mass.send.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Customer;
import testsupport.Engine;
import testsupport.Mail;
import testsupport.TestDb;

/**
 * Mass campaigns from their rows in the database, as the engine started on conf/everything.xml runs them
 * (behind the licence check), mailing GreenMail behind dnsmasq; the list filters switched on in PARAM.
 */
class MassCampaignSendTest {

	static final String DOMAIN = Mail.DOMAIN;

	@BeforeAll
	static void engine() throws Exception {
		TestDb.create();
		// read by the filter tasks and the stop update when the engine starts
		TestDb.update("INSERT INTO TMS_HARDBOUNCE_SUMMARY (TOKEN_ID, ERROR_CNT) VALUES (?, 1)", "bounced@" + DOMAIN);
		TestDb.update("INSERT INTO TMS_DENY_EMAIL (EMAIL) VALUES (?)", "denied@" + DOMAIN);
		campaign("2026121700003", "Y", "w1,wait@" + DOMAIN + ",Wait");
		Engine.start("everything.xml", "server.list=" + Mail.dns(), "hardbounce.filter.check=Y", "deny.filter.check=Y",
				"mail.send.domain.filter=held.test", "reject.filter.list=rejected@" + DOMAIN + ",denied@" + DOMAIN);
	}

	/**
	 * A due campaign (SEND_TYPE M, SEND_STATE 20) with content from the DB, its targets ("id,address,name")
	 * members of the customer database that its list query (TMS_AUTO_QUERY_INFO) selects.
	 */
	static void campaign(String post, String stopFlag, String... targets) throws Exception {
		String list = "TMS_EMAIL_LIST_" + post.substring(4, 6);
		TestDb.update("INSERT INTO TMS_CAMP_MSG_INFO (POST_ID, MAIL_ID, SEND_TYPE, SEND_STATE, LIST_TABLE, QUE_CLOSE_DATE, CONTENT_ROOT,"
				+ " CONTENT_BODY, RETURN_PATH, STOP_FLAG) VALUES (?, 'M1', 'M', '20', ?, '20991231', 'DB', ?, 'bounce@sender.test', ?)", post, list,
				"From: shop@sender.test\r\nTo: ${EMS_M_EMAIL}\r\nSubject: Sale " + post + " for ${m_name}\r\n\r\nDear ${m_name}, all is on sale.", stopFlag);
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, JOB_STATUS, TARGET_CNT) VALUES (?, '00', ?)", post, targets.length);
		String grade = post.substring(5);
		for (String t : targets) {
			String[] f = t.split(",");
			Customer.update("INSERT INTO MEMBER (ID, NAME, EMAIL, GRADE) VALUES (?, ?, ?, ?)", grade + f[0], f[2], f[1], grade);
		}
		Customer.query(post, "", "", 1, "10", "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, EMAIL AS TMS_M_EMAIL FROM MEMBER WHERE GRADE = '" + grade + "'");
	}

	static String status(String post) throws Exception {
		return TestDb.scalar("SELECT JOB_STATUS FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post);
	}

	static boolean logged(String post, String... parts) throws Exception {
		return Engine.sendLog().stream().anyMatch(l -> l.contains("|" + post + "|") && List.of(parts).stream().allMatch(l::contains));
	}

	@Test
	void dueCampaignIsMailedToItsTargetsAndItsSendLogBecomesItsCounts() throws Exception {
		String post = "2026121700001";
		campaign(post, "N", "m1,kim@" + DOMAIN + ",Kim", "m2,lee@" + DOMAIN + ",Lee", "m3,park@nowhere.test,Park");

		assertEquals(List.of("kim@" + DOMAIN + " Sale " + post + " for Kim", "lee@" + DOMAIN + " Sale " + post + " for Lee"), Mail.received("Sale " + post, 2, 60));
		assertTrue(Engine.waitFor(30, () -> "40".equals(status(post))), status(post));
		assertNotNull(TestDb.scalar("SELECT END_DATE FROM TMS_CAMP_MSG_INFO WHERE POST_ID = ?", post));
		// the spool info and the content info are kept in the engine's stores (SpoolInfoManager, ContentInfoManager)
		assertEquals(Engine.file("data/spoolinfo/20261217/" + post + "_20_0.xml").getPath(),
				TestDb.scalar("SELECT SPOOL_CONF FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post));
		assertTrue(Engine.file("data/contentinfo/20261217/" + post + ".xml").exists());
		assertTrue(logged(post, "|90|30|") && logged(post, "|91|91|") && logged(post, "|90|40|"), Engine.sendLog().toString());
		// the address without a mail server is logged as failed and not sent
		assertTrue(Engine.waitFor(20, () -> logged(post, "|55|", "park@nowhere.test")), Engine.sendLog().toString());

		// the engine's send-log processing turns the log into the campaign's counts and list results
		assertTrue(Engine.waitFor(30, () -> "3:1".equals(TestDb.scalar("SELECT CONCAT(PUSHED_CNT, ':', FAIL_CNT) FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post))),
				TestDb.scalar("SELECT CONCAT(PUSHED_CNT, ':', FAIL_CNT) FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post));
		assertTrue(Engine.waitFor(10, () -> "N:20,Y:00,Y:00".equals(TestDb.scalar("SELECT GROUP_CONCAT(SEND_STATUS, ':', ERROR_CODE ORDER BY SEND_STATUS, MEMBER_TOKEN)"
				+ " FROM TMS_EMAIL_LIST_12 WHERE POST_ID = ?", post))));
		assertEquals("40", status(post));
	}

	/** A stopped campaign that had not started is not picked up, and StopSendUpdateTask (at the engine's start) marks it 32. */
	@Test
	void stoppedCampaignIsNotSentAndMarked32() throws Exception {
		String waiting = "2026121700003";
		assertEquals("32", status(waiting));
		Thread.sleep(6000);
		assertEquals("32", status(waiting));
		assertTrue(Mail.received("Sale " + waiting, 0, 1).isEmpty());
	}

	@Test
	void campaignWhoseDbContentIsMissingIsMarked41AndNotSent() throws Exception {
		String post = "2026121700004";
		campaign(post, "N", "n1,nocontent@" + DOMAIN + ",None");
		TestDb.update("UPDATE TMS_CAMP_MSG_INFO SET CONTENT_BODY = NULL WHERE POST_ID = ?", post);
		assertTrue(Engine.waitFor(30, () -> "41".equals(status(post))), status(post));
		assertFalse(logged(post, "|90|30|"));
	}

	static void abCampaign(String post, String status, int open, int click, String content) throws Exception {
		TestDb.update("INSERT INTO TMS_CAMP_MSG_INFO (POST_ID, SEND_TYPE, SEND_STATE, LIST_TABLE, CONTENT) VALUES (?, 'M', '20', 'TMS_EMAIL_LIST_12', ?)",
				post, content);
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, JOB_STATUS, OPEN_CNT, CLICK_CNT) VALUES (?, ?, ?, ?)", post, status, open, click);
	}

	@Test
	void abTestRegistersTheMainSendWithTheVariantOpenedMost() throws Exception {
		String main = "2026121700010";
		abCampaign(main, "AB", 0, 0, "");
		abCampaign("2026121700011", "40", 5, 9, "variant A");
		abCampaign("2026121700012", "40", 8, 1, "variant B");
		TestDb.update("INSERT INTO TMS_AB_TEST_VARIANT VALUES (?, 'A', '2026121700011'), (?, 'B', '2026121700012')", main, main);
		TestDb.update("INSERT INTO TMS_AB_TEST_INFO (POST_ID, AB_TEST_PRIORTY, DECIDE_DATE) VALUES (?, 'O', NOW() - INTERVAL 1 MINUTE)", main);

		assertTrue(Engine.waitFor(30, () -> "Y B".equals(TestDb.scalar("SELECT CONCAT(REG_FLAG, ' ', WIN_AB_ID) FROM TMS_AB_TEST_INFO WHERE POST_ID = ?", main))));
		assertEquals("variant B", TestDb.scalar("SELECT CONTENT FROM TMS_CAMP_MSG_INFO WHERE POST_ID = ?", main));
		assertNotEquals("AB", status(main));
	}

	/** ListSend's filters in their order: domain filter, hard bounce, deny, reject filter. */
	@Test
	void listSendFiltersInOrder() throws Exception {
		String post = "2026121700005";
		campaign(post, "N", "f1,held@held.test,Held", "f2,bounced@" + DOMAIN + ",Bounced", "f3,denied@" + DOMAIN + ",Denied",
				"f4,rejected@" + DOMAIN + ",Rejected", "f6,plain@" + DOMAIN + ",Plain");

		assertEquals(List.of("plain@" + DOMAIN + " Sale " + post + " for Plain"), Mail.received("Sale " + post, 1, 60));
		// the deny check comes before the reject filter: denied@ is logged (55/30), not dropped as rejected
		for (String who : new String[] { "held@held.test", "bounced@" + DOMAIN, "denied@" + DOMAIN }) {
			assertTrue(Engine.waitFor(10, () -> logged(post, "|55|30|", who)), who + " " + Engine.sendLog());
		}
		assertFalse(logged(post, "rejected@"), Engine.sendLog().toString());
		Thread.sleep(500);
		assertEquals(1, Mail.received("Sale " + post, 1, 1).size());
	}

	/** A test send row: the campaign's content with a sample target goes to each address of its SEND_LIST. */
	@Test
	void testSendRowMailsTheSampleToItsAddresses() throws Exception {
		String post = "2026121700007";
		TestDb.update("INSERT INTO TMS_CAMP_MSG_INFO (POST_ID, MAIL_ID, SEND_TYPE, SEND_STATE, LIST_TABLE, QUE_CLOSE_DATE, CONTENT_ROOT,"
				+ " CONTENT_BODY, RETURN_PATH) VALUES (?, 'M1', 'M', '20', 'TMS_EMAIL_LIST_12', '20991231', 'DB', ?, 'bounce@sender.test')", post,
				"From: shop@sender.test\r\nTo: ${EMS_M_EMAIL}\r\nSubject: Sale " + post + " for ${m_name}\r\n\r\nDear ${m_name}, all is on sale.");
		// the campaign was sent: its list holds the sample target
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, JOB_STATUS) VALUES (?, '40')", post);
		TestDb.update("INSERT INTO TMS_EMAIL_LIST_12 (POST_ID, MEMBER_ID, MEMBER_TOKEN, MEMBER_NAME) VALUES (?, 't0_1', ?, 'Sample')", post, "sample@" + DOMAIN);
		TestDb.update("INSERT INTO TMS_EMAIL_TEST (POST_ID, SEND_TYPE, SEND_STATE, SEND_LIST) VALUES (?, 'M', 'TEST', ?)", post,
				"qa1@" + DOMAIN + ":qa2@" + DOMAIN);

		assertEquals(List.of("qa1@" + DOMAIN + " Sale " + post + " for Sample", "qa2@" + DOMAIN + " Sale " + post + " for Sample"),
				Mail.received("Sale " + post, 2, 60));
		assertEquals("--", TestDb.scalar("SELECT STATUS FROM TMS_EMAIL_TEST WHERE POST_ID = ?", post));
	}
}
