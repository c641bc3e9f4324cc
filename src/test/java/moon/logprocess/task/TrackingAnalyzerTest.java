package moon.logprocess.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mars.tracking.mass.updator.ErrorCorrectPreUpdator;
import pluto.util.convert.TrackingInfoConvertor;
import testsupport.TestDb;
import testsupport.LogTask;

/**
 * Access-log hits (tracking values made with TrackingInfoConvertor, as the contents carry them),
 * survey answers and monitor records processed by TrackingAnalyzerMainTask (INIT target init,
 * then the TASK's run) through the configured parser / filter / updator chain.
 */
class TrackingAnalyzerTest {

	static final String LIST = "TMS_CAMP_SEND_LIST_12";

	@BeforeAll
	static void db() throws Exception {
		TestDb.init();
	}

	/** The BASE64 tracking values of a hit, as the tracking URL carries them. */
	static String tr(String stype, String postId, String mId, String tc, String kind) {
		return TrackingInfoConvertor.enc_MEMBER_ID(mId) + "&" + TrackingInfoConvertor.enc_SEND_TYPE(stype) + "&"
				+ TrackingInfoConvertor.enc_LIST_TABLE(LIST) + "&" + TrackingInfoConvertor.enc_MAIL_ID(postId) + "&"
				+ TrackingInfoConvertor.enc_CLOSE(tc) + "&" + TrackingInfoConvertor.enc_KIND(kind);
	}

	/** An Apache combined-log line requesting script?query. */
	static String apache(String time, String script, String query, String agent) {
		return "10.1.2.3 - - [17/Dec/2026:" + time + " +0900] \"GET /" + script + "?" + query + " HTTP/1.1\" 200 43 \"-\" \"" + agent + "\"";
	}

	static Properties config(Path dir, String parser, String filter, String updator) throws Exception {
		Properties p = LogTask.config(dir, parser, filter, updator, "access_");
		p.setProperty("script.index", "tr.html?");
		p.setProperty("mobile.device.list", "iPhone,Android");
		return p;
	}

	static Properties tracking(Path dir, String parser) throws Exception {
		Properties p = config(dir, parser, "mars.tracking.filter.TrackingLogFilter", "mars.tracking.updator.TrackingLogTypeUpdator");
		p.setProperty("pre.updator.class", "mars.tracking.mass.updator.ErrorCorrectPreUpdator");
		p.setProperty("type.MASS_O.class", "mars.tracking.mass.updator.OpenUpdator");
		p.setProperty("type.MASS_C.class", "mars.tracking.mass.updator.BulkClickUpdator");
		p.setProperty("type.MASS_D.class", "mars.tracking.mass.updator.DurUpdator");
		p.setProperty("type.BULK_O.class", "mars.tracking.mass.updator.BulkOpenUpdator");
		p.setProperty("type.MTEST_C.class", "mars.tracking.mass.updator.TestClickUpdator");
		p.setProperty("type.AUTO_O.class", "mars.tracking.auto.updator.OpenUpdator");
		return p;
	}

	/** Writes the log, runs the task once and gives the back log's lines. */
	static String[] run(Properties p, String... lines) throws Exception {
		Files.write(new File(p.getProperty("target.log.dir"), "access_20261217.log").toPath(), (String.join("\n", lines) + "\n").getBytes("UTF-8"));
		TrackingAnalyzerMainTask.init(p);
		new TrackingAnalyzerMainTask().internal_execute();
		return new String(Files.readAllBytes(new File(p.getProperty("update.log.dir"), "back_20261217.log").toPath()), "UTF-8").split("\n");
	}

	static String q(String sql, Object... args) throws Exception {
		return TestDb.scalar(sql, args);
	}

	/**
	 * m1 opens three times (first, second, later), clicks and reads 15 s; m2 opens on an iPhone;
	 * a hit past its tracking close (TC) and an unregistered STYPE change nothing; an unrelated
	 * line is only backed up. m1's send had been logged as failed: the open corrects it.
	 */
	@Test
	void apacheHitsBecomeOpenClickAndReadRowsAndCounts(@TempDir Path dir) throws Exception {
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, PUSHED_CNT, FAIL_CNT) VALUES ('P2001', 3, 1)");
		TestDb.update("INSERT INTO " + LIST + " (POST_ID, MEMBER_ID, SEND_STATUS, ERROR_CODE) VALUES ('P2001', 'm1', 'N', '30'), ('P2001', 'm2', 'Y', '00')");
		String pc = "Mozilla/5.0 (Windows NT 10.0)", phone = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0)";

		Properties p = tracking(dir, "mars.tracking.parser.TrackingApacheLogParser");
		p.setProperty("check.index", "MASS");
		ErrorCorrectPreUpdator.init(p);

		String[] back = run(p,
				apache("10:00:00", "tr.html", tr("MASS", "P2001", "m1", "20261231", "O"), pc),
				apache("10:05:00", "tr.html", tr("MASS", "P2001", "m1", "20261231", "O"), phone),
				apache("10:06:00", "tr.html", tr("MASS", "P2001", "m1", "20261231", "O"), pc),
				apache("10:07:00", "tr.html", tr("MASS", "P2001", "m1", "20261231", "C") + "&" + TrackingInfoConvertor.enc_CID("2") + "&c_id=2&URL=http://shop.example/item", pc),
				apache("10:08:00", "tr.html", tr("MASS", "P2001", "m1", "20261231", "D") + "&DT=15000", pc),
				"10.1.2.3 - - [17/Dec/2026:10:09:00 +0900] \"GET /index.html HTTP/1.1\" 200 512 \"-\" \"" + pc + "\"",
				apache("10:10:00", "tr.html", tr("MASS", "P2001", "m2", "20261231", "O"), phone),
				apache("10:11:00", "tr.html", tr("MASS", "P2001", "m3", "20261201", "O"), pc),
				apache("10:12:00", "tr.html", tr("SMS", "P2001", "m2", "20261231", "O"), pc));

		assertEquals("2:1:4:1:1:1:15:0", q("SELECT CONCAT_WS(':', OPEN_CNT, REOPEN_CNT, TOTAL_OPEN_CNT, MOBILE_OPEN_CNT, CLICK_CNT, READ_CNT, READ_TIME_SUM, FAIL_CNT)"
				+ " FROM TMS_CAMP_SCHD_INFO WHERE POST_ID='P2001'"));
		assertEquals("3:20261217100000:20261217100500:15", q("SELECT CONCAT_WS(':', OPEN_CNT, OPEN_DATE, REOPEN_DATE, READ_TIME) FROM TMS_CAMP_SEND_OPEN WHERE POST_ID='P2001' AND MEMBER_ID='m1'"));
		assertEquals("iPhone", q("SELECT MOBILE_CODE FROM TMS_CAMP_SEND_OPEN WHERE POST_ID='P2001' AND MEMBER_ID='m2'"));
		assertEquals("0", q("SELECT COUNT(*) FROM TMS_CAMP_SEND_OPEN WHERE POST_ID='P2001' AND MEMBER_ID='m3'"));
		assertEquals("1", q("SELECT CLICK_CNT FROM TMS_CAMP_SEND_CLICK WHERE POST_ID='P2001' AND MEMBER_ID='m1'"));
		assertEquals("Y:00", q("SELECT CONCAT(SEND_STATUS, ':', ERROR_CODE) FROM " + LIST + " WHERE POST_ID='P2001' AND MEMBER_ID='m1'"));
		assertEquals("4", q("SELECT OPEN_CNT FROM TMS_OPEN_DAY_STAT WHERE POST_ID='P2001' AND OPEN_DAY='20261217'"));
		assertEquals(9, back.length);
		assertTrue(back[5].endsWith("UPDATE=>invalid log]"), back[5]);
		assertTrue(back[7].endsWith("UPDATE=>OUT OF DATE]"), back[7]);
		assertTrue(back[8].endsWith("UPDATE=>UNREGIST LOG KIND => SMS_O]"), back[8]);
	}

	@Test
	void iisHitIsAnOpen(@TempDir Path dir) throws Exception {
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID) VALUES ('P2002')");
		run(tracking(dir, "mars.tracking.parser.IISLogParser"),
				"2026-12-17 01:00:00 10.0.0.1 GET /tr.html " + tr("MASS", "P2002", "m1", "20261231", "O") + " 80 - 10.1.2.3 Mozilla/5.0 200 0 0");

		assertEquals("20261217100000", q("SELECT OPEN_DATE FROM TMS_CAMP_SEND_OPEN WHERE POST_ID='P2002' AND MEMBER_ID='m1'"));
		assertEquals("1", q("SELECT OPEN_CNT FROM TMS_CAMP_SCHD_INFO WHERE POST_ID='P2002'"));
	}

	@Test
	void hitsAreRoutedByStypeAndKind(@TempDir Path dir) throws Exception {
		TestDb.update("INSERT INTO TMS_AUTO_SCHD_INFO (POST_ID) VALUES ('20261217_9')");
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID) VALUES ('P2003')");
		String pc = "Mozilla/5.0";
		run(tracking(dir, "mars.tracking.parser.TrackingApacheLogParser"),
				apache("11:00:00", "tr.html", tr("AUTO", "20261217_9", "am1_1", "20261231", "O"), pc),
				apache("11:01:00", "tr.html", tr("BULK", "P2003", "b1", "20261231", "O"), pc),
				apache("11:02:00", "tr.html", tr("MTEST", "P2004", "t1", "20261231", "C"), pc));

		assertEquals("1", q("SELECT OPEN_CNT FROM TMS_AUTO_SCHD_INFO WHERE POST_ID='20261217_9'"));
		assertEquals("1", q("SELECT COUNT(*) FROM TMS_AUTO_SEND_OPEN WHERE POST_ID='20261217_9' AND MEMBER_ID='am1'"));
		assertEquals("1:0", q("SELECT CONCAT(TOTAL_OPEN_CNT, ':', OPEN_CNT) FROM TMS_CAMP_SCHD_INFO WHERE POST_ID='P2003'"));
		assertEquals("1", q("SELECT CLICK_CNT FROM TMS_CAMP_SEND_CLICK WHERE POST_ID='P2004' AND MEMBER_ID='t1'"));
	}

	@Test
	void surveyAnswerLineIsStored(@TempDir Path dir) throws Exception {
		String[] back = run(config(dir, "mars.research.parser.AutoResearchLogParser", "mars.research.filter.ResearchLogFilter", "mars.research.updator.ResearchTestLogUpdator"),
				"AUTO|3|20261217|2026-12-17 10:00:00|7|m1|m1@a.example|TMS_AUTO_SEND_LIST_12|1|3|yes<DELIM>v1<DELIM>v2");

		assertEquals("1:3:yes", q("SELECT CONCAT_WS(':', ANS01, ANS02, ANS03) FROM TMS_RESEARCH_ANSWER WHERE WORKDAY='20261217' AND SEQNO='7' AND M_ID='m1'"));
		assertTrue(back[0].endsWith("UPDATE=>1]"), back[0]);
	}

	@Test
	void monitorRecordsAreCountedPerMessage(@TempDir Path dir) throws Exception {
		Properties p = config(dir, "mars.tracking.parser.TrackingApacheLogParser", "mars.monitor.filter.MonitorLogFilter", "mars.tracking.updator.TrackingLogTypeUpdator");
		p.setProperty("script.index", "monitor.html?");
		p.setProperty("type.REAL_MONITOR.class", "mars.monitor.updator.MonitorLogUpdator");
		String query = TrackingInfoConvertor.enc_MAIL_ID("P2005") + "&" + TrackingInfoConvertor.enc_MEMBER_ID("seed1");
		String[] back = run(p, apache("12:00:00", "monitor.html", query, "Mozilla/5.0"), apache("12:30:00", "monitor.html", query, "Mozilla/5.0"));

		assertEquals("2:2026-12-17 12:30:00", q("SELECT CONCAT(HIT_CNT, ':', LAST_DATE) FROM MONITOR_12 WHERE POST_ID='P2005' AND M_ID='seed1'"));
		assertTrue(back[1].endsWith("UPDATE=>SUCCESS]"), back[1]);
	}
}
