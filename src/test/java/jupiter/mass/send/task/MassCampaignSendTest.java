package jupiter.mass.send.task;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Customer;
import testsupport.Engine;
import testsupport.Mail;
import testsupport.TestDb;
import venus.spool.common.basic.SpoolInfo;

/**
 * Mass campaigns from their rows in the database, as the engine started on conf/everything.xml runs them
 * (behind the licence check), mailing GreenMail behind dnsmasq; the list filters switched on in PARAM, a spool
 * file of one line at the most (spool.limit).
 */
class MassCampaignSendTest {

	static final String DOMAIN = Mail.DOMAIN;

	@BeforeAll
	static void engine() throws Exception {
		TestDb.create();
		// read by the filter tasks and the stop update when the engine starts
		TestDb.update("INSERT INTO TMS_HARDBOUNCE_SUMMARY (TOKEN_ID, ERROR_CNT) VALUES (?, 1)", "bounced@" + DOMAIN);
		TestDb.update("INSERT INTO TMS_DENY_EMAIL (EMAIL) VALUES (?)", "denied@" + DOMAIN);
		campaign("2026121700003", "M", "Y", "", "w1,wait@" + DOMAIN + ",Wait");
		Engine.start("everything.xml", "server.list=" + Mail.dns(), "hardbounce.filter.check=Y", "deny.filter.check=Y",
				"mail.send.domain.filter=held.test", "reject.filter.list=rejected@" + DOMAIN + ",denied@" + DOMAIN, "spool.limit=1",
				"db.url=" + TestDb.URL, "tracking.url=http://track.test/tr.html");
	}

	/** A campaign row with content from the DB, due now once its schedule row is written (last). */
	static void message(String post, String type, String stopFlag, String content) throws Exception {
		TestDb.update("INSERT INTO TMS_CAMP_MSG_INFO (POST_ID, MAIL_ID, SEND_TYPE, SEND_STATE, LIST_TABLE, QUE_CLOSE_DATE, CONTENT_ROOT,"
				+ " CONTENT_BODY, RETURN_PATH, STOP_FLAG) VALUES (?, 'M1', ?, '20', 'TMS_EMAIL_LIST_12', '20991231', 'DB', ?, 'bounce@sender.test', ?)",
				post, type, "From: shop@sender.test\r\nTo: ${EMS_M_EMAIL}\r\nSubject: Sale " + post + " for ${m_name}\r\n\r\n" + content, stopFlag);
	}

	/**
	 * A due campaign (SEND_TYPE M or B, SEND_STATE 20), its targets ("id,address,name[,points]") members of the customer
	 * database that its list query (TMS_AUTO_QUERY_INFO) selects, with POINT AS MAP1 between the member's columns.
	 */
	static void campaign(String post, String type, String stopFlag, String condition, String... targets) throws Exception {
		message(post, type, stopFlag, "Dear ${m_name}, all is on sale. ${MAP1} points.");
		String grade = post.substring(5);
		for (String t : targets) {
			String[] f = t.split(",");
			Customer.update("INSERT INTO MEMBER (ID, NAME, EMAIL, GRADE, POINT) VALUES (?, ?, ?, ?, ?)", grade + f[0], f[2], f[1], grade,
					f.length > 3 ? f[3] : "0");
		}
		Customer.query(post, "", "", 1, "10", "SELECT ID AS TMS_M_ID, POINT AS MAP1, NAME AS TMS_M_NAME, EMAIL AS TMS_M_EMAIL FROM MEMBER"
				+ " WHERE GRADE = '" + grade + "'" + condition);
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, JOB_STATUS) VALUES (?, '00')", post);
	}

	static String status(String post) throws Exception {
		return TestDb.scalar("SELECT JOB_STATUS FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post);
	}

	static String counts(String post) throws Exception {
		return TestDb.scalar("SELECT CONCAT(PUSHED_CNT, ':', FAIL_CNT) FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post);
	}

	static boolean logged(String post, String... parts) throws Exception {
		return Engine.sendLog().stream().anyMatch(l -> l.contains("|" + post + "|") && List.of(parts).stream().allMatch(l::contains));
	}

	@Test
	void dueCampaignIsMailedToItsTargetsAndItsSendLogBecomesItsCounts() throws Exception {
		String post = "2026121700001";
		campaign(post, "M", "N", "", "m1,kim@" + DOMAIN + ",Kim,120", "m2,lee@" + DOMAIN + ",Lee,80", "m3,park@nowhere.test,Park");

		assertEquals(List.of("kim@" + DOMAIN + " Sale " + post + " for Kim", "lee@" + DOMAIN + " Sale " + post + " for Lee"), Mail.received("Sale " + post, 2, 60));
		// the mapping column MAP1 of each target
		assertEquals(List.of("Dear Kim, all is on sale. 120 points.", "Dear Lee, all is on sale. 80 points."), Mail.bodies("Sale " + post));
		assertTrue(Engine.waitFor(30, () -> "40".equals(status(post))), status(post));
		assertNotNull(TestDb.scalar("SELECT END_DATE FROM TMS_CAMP_MSG_INFO WHERE POST_ID = ?", post));
		// the list make counts the listed targets into the campaign's schedule row
		assertEquals("3", TestDb.scalar("SELECT TARGET_CNT FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post));
		// the spool info and the content info are kept in the engine's stores (SpoolInfoManager, ContentInfoManager); the
		// spool rolls over to a new file after each line
		String spoolConf = TestDb.scalar("SELECT SPOOL_CONF FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post);
		assertEquals(Engine.file("data/spoolinfo/20261217/" + post + "_20_0.xml").getPath(), spoolConf);
		assertEquals(3, SpoolInfo.XmlToSpoolInfo(spoolConf).getSpoolFilesInfo().size());
		assertTrue(Engine.file("data/contentinfo/20261217/" + post + ".xml").exists());
		assertTrue(logged(post, "|90|30|") && logged(post, "|91|91|") && logged(post, "|90|40|"), Engine.sendLog().toString());
		// the address without a mail server is logged as failed and not sent
		assertTrue(Engine.waitFor(20, () -> logged(post, "|55|", "park@nowhere.test")), Engine.sendLog().toString());

		// the engine's send-log processing turns the log into the campaign's counts and list results
		assertTrue(Engine.waitFor(30, () -> "3:1".equals(counts(post))), counts(post));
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
		campaign(post, "M", "N", "", "n1,nocontent@" + DOMAIN + ",None");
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

	/**
	 * ListSend's filters in their order: domain filter, hard bounce, deny, reject filter. Each filtered recipient is
	 * logged as started and failed (54/--, 55/30), so the counts are those of the mails and the failures.
	 */
	@Test
	void listSendFiltersInOrder() throws Exception {
		String post = "2026121700005";
		campaign(post, "M", "N", "", "f1,held@held.test,Held", "f2,bounced@" + DOMAIN + ",Bounced", "f3,denied@" + DOMAIN + ",Denied",
				"f4,rejected@" + DOMAIN + ",Rejected", "f6,plain@" + DOMAIN + ",Plain");

		assertEquals(List.of("plain@" + DOMAIN + " Sale " + post + " for Plain"), Mail.received("Sale " + post, 1, 60));
		// the deny check comes before the reject filter: denied@ is logged (55/30), not dropped as rejected
		for (String who : new String[] { "held@held.test", "bounced@" + DOMAIN, "denied@" + DOMAIN }) {
			assertTrue(Engine.waitFor(10, () -> logged(post, "|54|--|", who) && logged(post, "|55|30|", who)), who + " " + Engine.sendLog());
		}
		assertFalse(logged(post, "rejected@"), Engine.sendLog().toString());
		assertTrue(Engine.waitFor(30, () -> "4:3".equals(counts(post))), counts(post));
		assertEquals(1, Mail.received("Sale " + post, 1, 1).size());
	}

	/** A test send row: the campaign's content with a sample target goes to each address of its SEND_LIST. */
	@Test
	void testSendRowMailsTheSampleToItsAddresses() throws Exception {
		String post = "2026121700007";
		message(post, "M", "N", "Dear ${m_name}, all is on sale.");
		// the campaign was sent: its list holds the sample target
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, JOB_STATUS) VALUES (?, '40')", post);
		TestDb.update("INSERT INTO TMS_EMAIL_LIST_12 (POST_ID, MEMBER_ID, MEMBER_TOKEN, MEMBER_NAME) VALUES (?, 't0_1', ?, 'Sample')", post, "sample@" + DOMAIN);
		TestDb.update("INSERT INTO TMS_EMAIL_TEST (POST_ID, SEND_TYPE, SEND_STATE, SEND_LIST) VALUES (?, 'M', 'TEST', ?)", post,
				"qa1@" + DOMAIN + ":qa2@" + DOMAIN);

		assertEquals(List.of("qa1@" + DOMAIN + " Sale " + post + " for Sample", "qa2@" + DOMAIN + " Sale " + post + " for Sample"),
				Mail.received("Sale " + post, 2, 60));
		assertEquals("--", TestDb.scalar("SELECT STATUS FROM TMS_EMAIL_TEST WHERE POST_ID = ?", post));
	}

	/** A bulk campaign (SEND_TYPE B) through the "bulk" pool, and its test send. */
	@Test
	void bulkCampaignAndItsTestSendAreMailed() throws Exception {
		String post = "2026121700030";
		campaign(post, "B", "N", "", "b1,bulk1@" + DOMAIN + ",One", "b2,bulk2@" + DOMAIN + ",Two", "b3,bulk3@" + DOMAIN + ",Three");
		TestDb.update("INSERT INTO TMS_EMAIL_TEST (POST_ID, SEND_TYPE, SEND_STATE, SEND_LIST) VALUES (?, 'B', 'TEST', ?)", post, "bqa@" + DOMAIN);

		List<String> got = Mail.received("Sale " + post, 4, 60);
		assertEquals(List.of("bqa@", "bulk1@", "bulk2@", "bulk3@"), got.stream().map(m -> m.substring(0, m.indexOf('@') + 1)).toList(), got.toString());
		assertTrue(Engine.waitFor(30, () -> "40".equals(status(post)) && "3:0".equals(counts(post))), status(post) + " " + counts(post));
		assertTrue(logged(post, "|BULK|", "|54|00|", "bulk1@") && logged(post, "|MTEST|", "bqa@"), Engine.sendLog().toString());
	}

	/**
	 * The resends of a sent campaign's list rows (SEND_STATE RETRY: rows R, ERROR: rows E, HOLD: rows H), one by one
	 * (SEND_TYPE M) and in bulk (B): each mails its row, not the row already sent.
	 */
	@Test
	void resendsMailTheirListRows() throws Exception {
		List<String> expected = new ArrayList<>();
		int n = 40;
		for (String type : new String[] { "M", "B" }) {
			for (String[] state : new String[][] { { "RETRY", "R" }, { "ERROR", "E" }, { "HOLD", "H" } }) {
				String post = "20261217000" + n++, who = state[0].toLowerCase() + type + "@" + DOMAIN;
				message(post, type, "N", "Sent again.");
				TestDb.update("UPDATE TMS_CAMP_MSG_INFO SET SEND_STATE = ? WHERE POST_ID = ?", state[0], post);
				TestDb.update("INSERT INTO TMS_EMAIL_LIST_12 (POST_ID, MEMBER_ID, MEMBER_TOKEN, MEMBER_NAME, SEND_STATUS) VALUES (?, 'r1_1', ?, 'Again', ?),"
						+ " (?, 'r2_1', ?, 'Done', 'Y')", post, who, state[1], post, "done" + type + "@" + DOMAIN);
				TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, JOB_STATUS) VALUES (?, '00')", post);
				expected.add(who + " Sale " + post + " for " + (type.equals("M") ? "Again" : "no member name"));
			}
		}
		expected.sort(null);
		assertEquals(expected, Mail.received("Sale 202612170004", 6, 90));
		for (int i = 40; i < n; i++) {
			String post = "20261217000" + i;
			assertTrue(Engine.waitFor(20, () -> "40".equals(status(post))), post + " " + status(post));
		}
		assertTrue(Mail.received("Sale 202612170004", 7, 1).stream().noneMatch(m -> m.startsWith("done")));
	}

	/** A stop request to the engine's listener while the send runs (its target query is slow): answered OK, the send ends as 32. */
	@Test
	void listenerStopRequestEndsTheRunningSend() throws Exception {
		String post = "2026121700020";
		campaign(post, "M", "N", " AND SLEEP(1) = 0", "s1,stop1@" + DOMAIN + ",Stop", "s2,stop2@" + DOMAIN + ",Stop");
		assertTrue(Engine.waitFor(30, () -> "91".equals(status(post))), status(post));

		assertEquals(List.of("OK", "OK"), Engine.request("MailSendStopActor\nPOST_ID=" + post + "\nACT=STOP\n\n"));
		assertTrue(logged(post, "|90|32|"), Engine.sendLog().toString());
		assertTrue(Engine.waitFor(20, () -> "32".equals(status(post))), status(post));
		assertTrue(Mail.received("Sale " + post, 1, 3).isEmpty());
	}

	/** REDENY_FLAG Y, MAIL_KIND A: the spool reader takes the member who refused all mail out (list ERROR_CODE 97). */
	@Test
	void reDenyTakesTheMemberWhoRefusedOutOfTheSpool() throws Exception {
		String post = "2026121700050";
		Files.createDirectories(Engine.file("data/spool/back").toPath());
		Files.createDirectories(Engine.file("data/spool/filter").toPath());
		TestDb.update("INSERT INTO TMS_DENY_LIST (MEMBER_ID, DENY_TYPE) VALUES (?, 'A')", post.substring(5) + "d1");
		campaign(post, "M", "N", "", "k1,keep@" + DOMAIN + ",Keep", "d1,refused@" + DOMAIN + ",Refused");
		TestDb.update("UPDATE TMS_CAMP_MSG_INFO SET REDENY_FLAG = 'Y', MAIL_KIND = 'A' WHERE POST_ID = ?", post);

		assertEquals(List.of("keep@" + DOMAIN + " Sale " + post + " for Keep"), Mail.received("Sale " + post, 2, 30));
		assertEquals("97", TestDb.scalar("SELECT ERROR_CODE FROM TMS_EMAIL_LIST_12 WHERE POST_ID = ? AND MEMBER_TOKEN = ?", post, "refused@" + DOMAIN));
		assertEquals("1", TestDb.scalar("SELECT TYPE_97_ERROR FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post));
	}

	/** An HTML content with open and click tracking: each mail's links lead through the tracking page, the link is stored. */
	@Test
	void trackedContentLinksThroughTheTrackingPage() throws Exception {
		String post = "2026121700060";
		message(post, "M", "N", "<html><body>Hi ${m_name} <a href=\"http://shop.test/sale\">Sale</a></body></html>");
		TestDb.update("UPDATE TMS_CAMP_MSG_INFO SET CONTENT_TYPE = 'H', TRACKING_YN = 'Y', CLICK_YN = 'Y' WHERE POST_ID = ?", post);
		Customer.update("INSERT INTO MEMBER (ID, NAME, EMAIL, GRADE) VALUES ('t1', 'Tom', ?, 'TRACK')", "tom@" + DOMAIN);
		Customer.query(post, "", "", 1, "10", "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, EMAIL AS TMS_M_EMAIL FROM MEMBER WHERE GRADE = 'TRACK'");
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, JOB_STATUS) VALUES (?, '00')", post);

		assertEquals(1, Mail.received("Sale " + post, 1, 60).size());
		String body = Mail.bodies("Sale " + post).get(0);
		assertTrue(body.startsWith("<html><body>Hi Tom <a href=\"http://track.test/tr.html?"), body);
		assertTrue(body.contains("&p_id=" + post + "&m_id=t1_") && body.contains("&c_id=1&") && body.contains("URL=http://shop.test/sale\">Sale</a>"), body);
		assertTrue(body.contains("<IMG width=0 height=0 src=\"http://track.test/tr.html?"), body);
		assertEquals("1|Sale|http://shop.test/sale", TestDb.scalar("SELECT CONCAT_WS('|', CLICK_ID, CLICK_DESC, LINK_URL) FROM TMS_LINK_INFO WHERE POST_ID = ?", post));
	}
}
