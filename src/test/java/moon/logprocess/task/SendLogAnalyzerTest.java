package moon.logprocess.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pluto.log.Composer;
import testsupport.TestDb;
import testsupport.LogTask;

/**
 * Send-log lines, as SmtpCommunicator composes them, processed by JupiterAnalyzerMainTask /
 * AutoAnalyzerMainTask (INIT target init, then the TASK's run) into the send list, the schedule
 * counts and the domain summary.
 */
class SendLogAnalyzerTest {

	static final String DAY = "20261217";

	@BeforeAll
	static void db() throws Exception {
		TestDb.init();
	}

	/** One send-log line through the engine's composer (the default CommonSendLogComposer). */
	static String line(String stype, String type, String code, String postId, String mId, String table, String step, String domain) {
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
			c.setProperty("TOKEN_ID", mId + "@" + domain);
			c.setProperty("MX_RECORD", "mx." + domain);
			c.setProperty("DELAY", "100");
			c.setProperty("DOMAIN", domain);
			c.setProperty("WORKER", "worker-1");
			c.setProperty("ETC_LOG", "msg");
			return c.generate_full();
		}
	}

	/** start, two successes (a-POST_ID.com) and one failure (hard bounce 20, b-POST_ID.com) for a campaign of three. */
	static String[] campaign(String stype, String postId, String table) {
		String a = "a-" + postId + ".com", b = "b-" + postId + ".com";
		return new String[] { line(stype, "54", "--", postId, "m1", table, "0", ""), line(stype, "54", "--", postId, "m2", table, "0", ""),
				line(stype, "54", "--", postId, "m3", table, "0", ""), line(stype, "54", "00", postId, "m1", table, "0", a),
				line(stype, "54", "00", postId, "m2", table, "0", a), line(stype, "55", "20", postId, "m3", table, "0", b) };
	}

	/** the campaign's three recipients in the month send list, and its schedule row. */
	static void listTable(String table, String postId, String schd) throws Exception {
		for (String m : new String[] { "m1", "m2", "m3" }) {
			TestDb.update("INSERT INTO " + table + " (POST_ID, MEMBER_ID) VALUES (?, ?)", postId, m);
		}
		TestDb.update("INSERT INTO " + schd + " (POST_ID) VALUES (?)", postId);
	}

	static Properties config(Path dir, String stypeClass) throws Exception {
		Properties p = LogTask.config(dir, "moon.logprocess.module.SendLogParser", "moon.logprocess.module.NullLogFilter", "pluto.common.log.SendLogTypeUpdator", "send_");
		p.setProperty("summary.cnt", "1000");
		p.setProperty(stypeClass.startsWith("jupiter.auto") ? "type.AUTO.class" : "type.MASS.class", stypeClass);
		p.setProperty("type.SYSTEM.class", "jupiter.mass.log.updator.MassStateLogUpdator");
		p.setProperty("type.MTEST.class", "jupiter.mass.log.updator.MassTestLogUpdator");
		return p;
	}

	static void write(Properties p, String name, String... lines) throws Exception {
		Files.write(new File(p.getProperty("target.log.dir"), name).toPath(), (String.join("\n", lines) + "\n").getBytes("UTF-8"));
	}

	static String backLog(Properties p, String name) throws Exception {
		return new String(Files.readAllBytes(new File(p.getProperty("update.log.dir"), name).toPath()), "UTF-8");
	}

	static String q(String sql, Object... args) throws Exception {
		return TestDb.scalar(sql, args);
	}

	static void runMass(Properties p) throws Exception {
		JupiterAnalyzerMainTask.init(p);
		new JupiterAnalyzerMainTask().internal_execute();
	}

	@Test
	void massCampaignLinesBecomeListRowsScheduleCountsAndDomainSummary(@TempDir Path dir) throws Exception {
		listTable("TMS_CAMP_SEND_LIST_12", "P1001", "TMS_CAMP_SCHD_INFO");
		Properties p = config(dir, "jupiter.mass.log.updator.MassSendSepCodeLogUpdatorPps");
		write(p, "send_20261217100000.log", campaign("MASS", "P1001", "TMS_CAMP_SEND_LIST_12"));

		runMass(p);

		String status = "SELECT CONCAT(SEND_STATUS, ':', ERROR_CODE) FROM TMS_CAMP_SEND_LIST_12 WHERE POST_ID='P1001' AND MEMBER_ID=?";
		assertEquals("Y:00", q(status, "m1"));
		assertEquals("Y:00", q(status, "m2"));
		assertEquals("N:20", q(status, "m3"));
		assertEquals("3:1", q("SELECT CONCAT(PUSHED_CNT, ':', FAIL_CNT) FROM TMS_CAMP_SCHD_INFO WHERE POST_ID='P1001'"));
		String domain = "SELECT CONCAT(PUSHED_CNT, ':', CNT_00, ':', CNT_20, ':', DELAY_00 + DELAY_20) FROM TMS_CAMP_DOMAIN_SUMMARY WHERE T_DATE=? AND DOMAIN=?";
		assertEquals("2:2:0:200", q(domain, DAY, "a-P1001.com"));
		assertEquals("1:0:1:100", q(domain, DAY, "b-P1001.com"));
		assertEquals("1", q("SELECT ERROR_CNT FROM TMS_HARDBOUNCE_SUMMARY WHERE TOKEN_ID='m3@b-P1001.com'"));
		String back = backLog(p, "back_20261217100000.log");
		assertEquals(6, back.split("\n").length);
		assertTrue(back.contains("UPDATE=>FIRST ERROR OK"), back);
	}

	/** one task (the start config's) for auto and mass lines of the same send log */
	@Test
	void autoSendLinesBecomeListRowsScheduleCountsAndDomainSummary(@TempDir Path dir) throws Exception {
		listTable("TMS_AUTO_SEND_LIST_12", "20261217_1", "TMS_AUTO_SCHD_INFO");
		listTable("TMS_CAMP_SEND_LIST_12", "P1004", "TMS_CAMP_SCHD_INFO");
		Properties p = config(dir, "jupiter.auto.log.updator.AutoSendSepCodeLogUpdatorPps");
		p.setProperty("type.MASS.class", "jupiter.mass.log.updator.MassSendSepCodeLogUpdatorPps");
		String[] auto = campaign("AUTO", "20261217_1", "TMS_AUTO_SEND_LIST_12"), mass = campaign("MASS", "P1004", "TMS_CAMP_SEND_LIST_12");
		write(p, "send_20261217100000.log", auto[0], mass[0], auto[1], mass[1], auto[2], mass[2], auto[3], mass[3], auto[4], mass[4], auto[5], mass[5]);

		AutoAnalyzerMainTask.init(p);
		new AutoAnalyzerMainTask().internal_execute();

		assertEquals("N:20", q("SELECT CONCAT(SEND_STATUS, ':', ERROR_CODE) FROM TMS_AUTO_SEND_LIST_12 WHERE POST_ID='20261217_1' AND MEMBER_ID='m3'"));
		assertEquals("2", q("SELECT COUNT(*) FROM TMS_AUTO_SEND_LIST_12 WHERE POST_ID='20261217_1' AND SEND_STATUS='Y'"));
		assertEquals("3:1", q("SELECT CONCAT(PUSHED_CNT, ':', FAIL_CNT) FROM TMS_AUTO_SCHD_INFO WHERE POST_ID='20261217_1'"));
		assertEquals("2:2", q("SELECT CONCAT(PUSHED_CNT, ':', CNT_00) FROM TMS_AUTO_DOMAIN_SUMMARY WHERE T_DATE=? AND DOMAIN='a-20261217_1.com'", DAY));
		assertEquals("3:1", q("SELECT CONCAT(PUSHED_CNT, ':', FAIL_CNT) FROM TMS_CAMP_SCHD_INFO WHERE POST_ID='P1004'"));
		assertEquals("2:2", q("SELECT CONCAT(PUSHED_CNT, ':', CNT_00) FROM TMS_CAMP_DOMAIN_SUMMARY WHERE T_DATE=? AND DOMAIN='a-P1004.com'", DAY));
		assertNull(q("SELECT CNT_00 FROM TMS_AUTO_DOMAIN_SUMMARY WHERE DOMAIN='a-P1004.com'"));
	}

	/**
	 * Two lines a cycle. A restarted engine (first cycle again) replays nothing when its
	 * checkpoint is current. After a stop that lost a cycle's summaries and checkpoint (its rows
	 * were committed and backed up), the restarted task replays those lines into the summaries
	 * only, then goes on from the back log: every line counts once.
	 */
	@Test
	void restartReplaysFromCheckpointAndCountsEachLineOnce(@TempDir Path dir) throws Exception {
		listTable("TMS_CAMP_SEND_LIST_12", "P1002", "TMS_CAMP_SCHD_INFO");
		Properties p = config(dir, "jupiter.mass.log.updator.MassSendSepCodeLogUpdatorPps");
		write(p, "send_20261217100000.log", campaign("BULK", "P1002", "TMS_CAMP_SEND_LIST_12"));
		p.setProperty("type.BULK.class", p.getProperty("type.MASS.class"));
		p.setProperty("summary.cnt", "2");
		String schd = "SELECT CONCAT(PUSHED_CNT, ':', FAIL_CNT) FROM TMS_CAMP_SCHD_INFO WHERE POST_ID='P1002'";
		runMass(p);
		assertEquals("2:0", q(schd));

		JupiterAnalyzerMainTask.ACT_CNT = 0;
		runMass(p);
		assertEquals("3:0", q(schd));
		assertEquals(4, backLog(p, "back_20261217100000.log").split("\n").length);

		// the stop: the second cycle's summaries and checkpoint lost
		TestDb.update("UPDATE TMS_CAMP_SCHD_INFO SET PUSHED_CNT=2 WHERE POST_ID='P1002'");
		TestDb.update("DELETE FROM TMS_CAMP_DOMAIN_SUMMARY WHERE DOMAIN LIKE '%-P1002.com'");
		Path point = dir.resolve("update_point.info");
		Files.write(point, Files.readAllLines(point).subList(0, 1));

		JupiterAnalyzerMainTask.ACT_CNT = 0;
		runMass(p);
		runMass(p);

		assertEquals("3:1", q(schd));
		assertEquals("2:2", q("SELECT CONCAT(PUSHED_CNT, ':', CNT_00) FROM TMS_CAMP_DOMAIN_SUMMARY WHERE T_DATE=? AND DOMAIN='a-P1002.com'", DAY));
		assertEquals("1:1", q("SELECT CONCAT(PUSHED_CNT, ':', CNT_20) FROM TMS_CAMP_DOMAIN_SUMMARY WHERE T_DATE=? AND DOMAIN='b-P1002.com'", DAY));
		assertEquals(6, backLog(p, "back_20261217100000.log").split("\n").length);
	}

	@Test
	void linesAreRoutedByStypeAndAMalformedLineGoesToTheBackLogWithItsError(@TempDir Path dir) throws Exception {
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID) VALUES ('P1003')");
		Properties p = config(dir, "jupiter.mass.log.updator.MassSendSepCodeLogUpdatorPps");
		write(p, "send_20261217110000.log", line("SYSTEM", "41", "41", "P1003", "noid", "n", "0", ""),
				line("MTEST", "54", "00", "P1003", "t1", "n", "0", "a.com"), line("SMS", "54", "00", "P1003", "s1", "n", "0", ""),
				"2026-12-17 10:00:00|MASS|broken line");

		runMass(p);

		assertEquals("41", q("SELECT JOB_STATUS FROM TMS_CAMP_SCHD_INFO WHERE POST_ID='P1003'"));
		String[] back = backLog(p, "back_20261217110000.log").split("\n");
		assertEquals(4, back.length);
		assertTrue(back[0].endsWith("UPDATE=>OK]"), back[0]);
		assertTrue(back[1].endsWith("UPDATE=>OK]"), back[1]);
		assertTrue(back[2].endsWith("UPDATE=>UNREGIST LOG KIND => SMS]"), back[2]);
		assertTrue(back[3].contains("broken line\t UPDATE=>INVALID LOG: 3 FIELDS]"), back[3]);
	}
}
