/*
 * Writes composed send-log lines into the engine's hourly send log, then waits until its log
 * processing has turned them into rows. The rows are recipient status in the month send list,
 * pushed and failed counts on the schedule row, per-domain counts and delays, hard-bounce tallies,
 * and back-log lines that carry each result. line() builds each line through the shared composer.
 * campaign() makes a three-recipient set of start and result lines. listTable() must seed the list
 * and schedule rows before the lines are written, so the results have rows to land in.
 */
package moon.logprocess.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pluto.log.Composer;
import testsupport.Engine;
import testsupport.TestDb;

/**
 * Send-log lines, as SmtpCommunicator composes them, in a send log of the engine started on conf/everything.xml: its
 * AutoAnalyzerMainTask turns them into the send list, the schedule counts and the domain summary, and writes each line
 * with its result to the back log.
 */
class SendLogAnalyzerTest {

	/**
	 * Day of every composed T_DATE in yyyyMMdd form; the domain summary rows are looked up by it.
	 */
	static final String DAY = "20261217";

	/**
	 * The engine is started once for the class, so every test shares its home, send log, back log
	 * and database; that is why each test uses its own POST_ID and domains.
	 */
	@BeforeAll
	static void engine() throws Exception {
		Engine.start("everything.xml");
	}

	/** One send-log line through the engine's composer (the default CommonSendLogComposer). */
	static String line(String stype, String type, String code, String postId, String mId, String table, String step, String domain) {
		// The composer is a single shared instance, so all properties are set and the line
		// generated while holding its lock; otherwise other users of the composer could overwrite
		// values between the sets and generate_full.
		Composer c = Composer.getComposerInstance();
		synchronized (c.getLock()) {
			c.setProperty("T_DATE", "2026-12-17 10:00:00");
			c.setProperty("STYPE", stype);
			c.setProperty("SERVER_ID", "S1");
			c.setProperty("ROW_ID", "1");
			c.setProperty("M_ID", mId);
			c.setProperty("T_TYPE", type);
			c.setProperty("T_CODE", code);
			c.setProperty("POST_ID", postId);
			c.setProperty("LIST_TABLE", table);
			c.setProperty("STEP", step);
			// With an empty domain, as in start lines, TOKEN_ID ends in '@' and MX_RECORD is just
			// 'mx.', which the routing test expects verbatim in the back log.
			c.setProperty("TOKEN_ID", mId + "@" + domain);
			c.setProperty("MX_RECORD", "mx." + domain);
			// Every line carries a delay of 100, so a domain's delay sum is 100 per line: the two
			// successes on a-P1001.com give 200.
			c.setProperty("DELAY", "100");
			c.setProperty("DOMAIN", domain);
			c.setProperty("WORKER", "worker-1");
			c.setProperty("ETC_LOG", "msg");
			return c.generate_full();
		}
	}

	/** start, two successes (a-POST_ID.com) and one failure (hard bounce 20, b-POST_ID.com) for a campaign of three. */
	static String[] campaign(String stype, String postId, String table) {
		// Domains are derived from postId so each campaign's domain-summary rows stay apart from
		// other tests' rows.
		String a = "a-" + postId + ".com", b = "b-" + postId + ".com";
		// Three start lines (type 54, code '--', no domain) come first, then m1 and m2 succeed
		// (54/00) on domain a and m3 fails (55/20) on domain b; the tests expect 3 pushed and 1
		// failed from this set.
		return new String[] { line(stype, "54", "--", postId, "m1", table, "0", ""), line(stype, "54", "--", postId, "m2", table, "0", ""),
				line(stype, "54", "--", postId, "m3", table, "0", ""), line(stype, "54", "00", postId, "m1", table, "0", a),
				line(stype, "54", "00", postId, "m2", table, "0", a), line(stype, "55", "20", postId, "m3", table, "0", b) };
	}

	/** the campaign's three recipients in the month send list, and its schedule row. */
	static void listTable(String table, String postId, String schd) throws Exception {
		// The rows must exist before the lines arrive, because the results are read back from
		// these same rows (SEND_STATUS, ERROR_CODE, PUSHED_CNT, FAIL_CNT).
		for (String m : new String[] { "m1", "m2", "m3" }) {
			TestDb.update("INSERT INTO " + table + " (POST_ID, MEMBER_ID, MEMBER_TOKEN) VALUES (?, ?, '')", postId, m);
		}
		TestDb.update("INSERT INTO " + schd + " (POST_ID) VALUES (?)", postId);
	}

	/**
	 * Returns the first column of the first row, or null when there is no row, which the
	 * assertNull checks rely on.
	 */
	static String q(String sql, Object... args) throws Exception {
		return TestDb.scalar(sql, args);
	}

	/** appends the lines to the send log of 10 o'clock, read by the engine's log processing */
	static void write(String... lines) throws Exception {
		// Appends rather than replaces, so lines from every test accumulate in the same hourly
		// file; the trailing newline keeps a later write from joining its first line onto the last
		// one.
		Files.writeString(Engine.file("logs/send_2026121710.log").toPath(), String.join("\n", lines) + "\n", StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
	}

	static String backLog() throws Exception {
		// Gives empty text until the back log exists, so wait conditions can call it before the
		// analyzer has written anything.
		return Engine.file("logs/back/mass_2026121710.log").exists() ? Files.readString(Engine.file("logs/back/mass_2026121710.log").toPath()) : "";
	}

	/**
	 * Expected domain summary: a gets pushed 2, CNT_00 2, CNT_20 0, delay 100 + 100 = 200; b gets
	 * 1, 0, 1 and 100.
	 */
	@Test
	void massCampaignLinesBecomeListRowsScheduleCountsAndDomainSummary() throws Exception {
		listTable("TMS_CAMP_SEND_LIST_12", "P1001", "TMS_CAMP_SCHD_INFO");
		write(campaign("MASS", "P1001", "TMS_CAMP_SEND_LIST_12"));

		// The test waits for pushed:failed to reach 3:1 before reading the other rows.
		assertTrue(Engine.waitFor(30, () -> "3:1".equals(q("SELECT CONCAT(PUSHED_CNT, ':', FAIL_CNT) FROM TMS_CAMP_SCHD_INFO WHERE POST_ID='P1001'"))));
		String status = "SELECT CONCAT(SEND_STATUS, ':', ERROR_CODE) FROM TMS_CAMP_SEND_LIST_12 WHERE POST_ID='P1001' AND MEMBER_ID=?";
		assertEquals("Y:00", q(status, "m1"));
		assertEquals("Y:00", q(status, "m2"));
		assertEquals("N:20", q(status, "m3"));
		String domain = "SELECT CONCAT(PUSHED_CNT, ':', CNT_00, ':', CNT_20, ':', DELAY_00 + DELAY_20) FROM TMS_CAMP_DOMAIN_SUMMARY WHERE T_DATE=? AND DOMAIN=?";
		assertEquals("2:2:0:200", q(domain, DAY, "a-P1001.com"));
		assertEquals("1:0:1:100", q(domain, DAY, "b-P1001.com"));
		// m3's hard bounce is tallied under its TOKEN_ID, member id and domain joined by '@'.
		assertEquals("1", q("SELECT ERROR_CNT FROM TMS_HARDBOUNCE_SUMMARY WHERE TOKEN_ID='m3@b-P1001.com'"));
		// The failure line must appear in the back log with its type, code and POST_ID fields,
		// together with a FIRST ERROR OK result.
		assertTrue(backLog().contains("|55|20|P1001|") && backLog().contains("UPDATE=>FIRST ERROR OK"), backLog());
	}

	/** one task (the start config's) for auto and mass lines of the same send log */
	@Test
	void autoSendLinesBecomeListRowsScheduleCountsAndDomainSummary() throws Exception {
		listTable("TMS_AUTO_SEND_LIST_12", "20261217_1", "TMS_AUTO_SCHD_INFO");
		listTable("TMS_CAMP_SEND_LIST_12", "P1004", "TMS_CAMP_SCHD_INFO");
		String[] auto = campaign("AUTO", "20261217_1", "TMS_AUTO_SEND_LIST_12"), mass = campaign("MASS", "P1004", "TMS_CAMP_SEND_LIST_12");
		// Auto and mass lines are interleaved in one file, so a single task has to route each line
		// by its STYPE into its own tables.
		write(auto[0], mass[0], auto[1], mass[1], auto[2], mass[2], auto[3], mass[3], auto[4], mass[4], auto[5], mass[5]);

		assertTrue(Engine.waitFor(30, () -> "3:1".equals(q("SELECT CONCAT(PUSHED_CNT, ':', FAIL_CNT) FROM TMS_AUTO_SCHD_INFO WHERE POST_ID='20261217_1'"))));
		assertEquals("N:20", q("SELECT CONCAT(SEND_STATUS, ':', ERROR_CODE) FROM TMS_AUTO_SEND_LIST_12 WHERE POST_ID='20261217_1' AND MEMBER_ID='m3'"));
		assertEquals("2", q("SELECT COUNT(*) FROM TMS_AUTO_SEND_LIST_12 WHERE POST_ID='20261217_1' AND SEND_STATUS='Y'"));
		assertEquals("2:2", q("SELECT CONCAT(PUSHED_CNT, ':', CNT_00) FROM TMS_AUTO_DOMAIN_SUMMARY WHERE T_DATE=? AND DOMAIN='a-20261217_1.com'", DAY));
		// The mass counts get their own wait with a shorter limit, since only the auto counts were
		// awaited above.
		assertTrue(Engine.waitFor(10, () -> "3:1".equals(q("SELECT CONCAT(PUSHED_CNT, ':', FAIL_CNT) FROM TMS_CAMP_SCHD_INFO WHERE POST_ID='P1004'"))));
		assertEquals("2:2", q("SELECT CONCAT(PUSHED_CNT, ':', CNT_00) FROM TMS_CAMP_DOMAIN_SUMMARY WHERE T_DATE=? AND DOMAIN='a-P1004.com'", DAY));
		// No auto domain row exists for the mass campaign's domain, so mass lines did not spill
		// into the auto summary.
		assertNull(q("SELECT CNT_00 FROM TMS_AUTO_DOMAIN_SUMMARY WHERE DOMAIN='a-P1004.com'"));
	}

	/**
	 * The lines are a SYSTEM status line (type 41), an MTEST success, an SMS line with no mapped
	 * analyzer, and a line of only three fields.
	 */
	@Test
	void linesAreRoutedByStypeAndAMalformedLineGoesToTheBackLogWithItsError() throws Exception {
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID) VALUES ('P1003')");
		write(line("SYSTEM", "41", "41", "P1003", "noid", "n", "0", ""), line("MTEST", "54", "00", "P1003", "t1", "n", "0", "a.com"),
				line("SMS", "54", "00", "P1003", "s1", "n", "0", ""), "2026-12-17 10:00:00|MASS|broken line");

		// The broken line is written last, so the test takes its appearance in the back log as the
		// sign that the earlier three were handled.
		assertTrue(Engine.waitFor(30, () -> backLog().contains("broken line")));
		// The SYSTEM line sets the schedule row's JOB_STATUS to its code, 41.
		assertEquals("41", q("SELECT JOB_STATUS FROM TMS_CAMP_SCHD_INFO WHERE POST_ID='P1003'"));
		String back = backLog();
		assertTrue(back.contains("|41|41|P1003|n|0|noid@|mx.|100||worker-1|msg\t UPDATE=>OK]") && back.contains("t1@a.com|mx.a.com|100|a.com|worker-1|msg\t UPDATE=>OK]"), back);
		assertTrue(back.contains("UPDATE=>UNREGIST LOG KIND => SMS]"), back);
		// The error text names the field count, 3 for the malformed line.
		assertTrue(back.contains("broken line\t UPDATE=>INVALID LOG: 3 FIELDS]"), back);
	}
}
