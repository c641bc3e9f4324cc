package moon.logprocess.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pluto.util.convert.TrackingInfoConvertor;
import testsupport.Engine;
import testsupport.TestDb;

/**
 * The tracking of the engine started on conf/everything.xml: web-server access-log lines in logs/access (tracking
 * values made with TrackingInfoConvertor, as the contents carry them) turned by its TrackingAnalyzerMainTask into
 * opens, clicks and reading times of mass, bulk, test and auto campaigns; each line and its result in the back log.
 */
class TrackingAnalyzerTest {

	static final String PC = "Mozilla/5.0 (Windows NT 10.0)", PHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0)";

	static List<String> back;

	/** The BASE64 tracking values of a hit, as the tracking URL carries them. */
	static String tr(String stype, String postId, String mId, String tc, String kind) {
		return TrackingInfoConvertor.enc_MEMBER_ID(mId) + "&" + TrackingInfoConvertor.enc_SEND_TYPE(stype) + "&"
				+ TrackingInfoConvertor.enc_LIST_TABLE(stype.equals("AUTO") ? "TMS_AUTO_SEND_LIST_12" : "TMS_CAMP_SEND_LIST_12") + "&"
				+ TrackingInfoConvertor.enc_MAIL_ID(postId) + "&" + TrackingInfoConvertor.enc_CLOSE(tc) + "&" + TrackingInfoConvertor.enc_KIND(kind);
	}

	/** An Apache combined-log line requesting tr.html?query. */
	static String apache(String time, String query, String agent) {
		return "10.1.2.3 - - [17/Dec/2026:" + time + " +0900] \"GET /tr.html?" + query + " HTTP/1.1\" 200 43 \"-\" \"" + agent + "\"";
	}

	/** Puts the lines into the engine's log file (written aside, then moved in whole) and waits for their back log. */
	static List<String> log(String file, String backPrefix, String... lines) throws Exception {
		Path tmp = Engine.home.resolve("log.tmp");
		Files.write(tmp, List.of(lines));
		Files.move(tmp, Engine.file(file).toPath(), StandardCopyOption.ATOMIC_MOVE);
		File back = new File(Engine.file("logs/back"), backPrefix + "20261217.log");
		assertTrue(Engine.waitFor(30, () -> back.exists() && Files.readAllLines(back.toPath()).size() == lines.length));
		return Files.readAllLines(back.toPath());
	}

	static String q(String sql) throws Exception {
		return TestDb.scalar(sql);
	}

	@BeforeAll
	static void engine() throws Exception {
		Engine.start("everything.xml");
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, PUSHED_CNT, FAIL_CNT) VALUES ('P2001', 3, 1), ('P2003', 1, 0)");
		TestDb.update("INSERT INTO TMS_CAMP_SEND_LIST_12 (POST_ID, MEMBER_ID, MEMBER_TOKEN, SEND_STATUS, ERROR_CODE) VALUES ('P2001', 'm1', '', 'N', '30'),"
				+ " ('P2001', 'm2', '', 'Y', '00')");
		TestDb.update("INSERT INTO TMS_AUTO_SCHD_INFO (POST_ID) VALUES ('20261217_9')");
		back = log("logs/access/access_20261217.log", "track_",
				apache("10:00:00", tr("MASS", "P2001", "m1", "20261231", "O"), PC),
				apache("10:05:00", tr("MASS", "P2001", "m1", "20261231", "O"), PHONE),
				apache("10:06:00", tr("MASS", "P2001", "m1", "20261231", "O"), PC),
				apache("10:07:00", tr("MASS", "P2001", "m1", "20261231", "C") + "&" + TrackingInfoConvertor.enc_CID("2") + "&c_id=2&URL=http://shop.example/item", PC),
				apache("10:08:00", tr("MASS", "P2001", "m1", "20261231", "D") + "&DT=15000", PC),
				"10.1.2.3 - - [17/Dec/2026:10:09:00 +0900] \"GET /index.html HTTP/1.1\" 200 512 \"-\" \"" + PC + "\"",
				apache("10:10:00", tr("MASS", "P2001", "m2", "20261231", "O"), PHONE),
				apache("10:11:00", tr("MASS", "P2001", "m3", "20261201", "O"), PC),
				apache("10:12:00", tr("SMS", "P2001", "m2", "20261231", "O"), PC),
				apache("11:00:00", tr("AUTO", "20261217_9", "am1_1", "20261231", "O"), PC),
				apache("11:01:00", tr("AUTO", "20261217_9", "am1_1", "20261231", "C") + "&" + TrackingInfoConvertor.enc_CID("1") + "&c_id=1&URL=http://shop.example/a", PC),
				apache("11:02:00", tr("AUTO", "20261217_9", "am1_1", "20261231", "D") + "&DT=20000", PC),
				apache("11:03:00", tr("AUTO", "20261217_9", "am1_1", "20261231", "D") + "&DT=5000", PC),
				apache("11:04:00", tr("BULK", "P2003", "b1", "20261231", "O"), PC),
				apache("11:05:00", tr("MTEST", "P2004", "t1", "20261231", "C"), PC));
	}

	/**
	 * m1 opens three times (first, second, later), clicks and reads 15 s; m2 opens on an iPhone. m1's send had
	 * been logged as failed: the open corrects it.
	 */
	@Test
	void massHitsBecomeOpenClickAndReadRowsAndCounts() throws Exception {
		assertEquals("2:1:4:1:1:1:15:0", q("SELECT CONCAT_WS(':', OPEN_CNT, REOPEN_CNT, TOTAL_OPEN_CNT, MOBILE_OPEN_CNT, CLICK_CNT, READ_CNT, READ_TIME_SUM, FAIL_CNT)"
				+ " FROM TMS_CAMP_SCHD_INFO WHERE POST_ID='P2001'"));
		assertEquals("3:20261217100000:20261217100500:15", q("SELECT CONCAT_WS(':', OPEN_CNT, OPEN_DATE, REOPEN_DATE, READ_TIME) FROM TMS_CAMP_SEND_OPEN WHERE POST_ID='P2001' AND MEMBER_ID='m1'"));
		assertEquals("iPhone", q("SELECT MOBILE_CODE FROM TMS_CAMP_SEND_OPEN WHERE POST_ID='P2001' AND MEMBER_ID='m2'"));
		assertEquals("1", q("SELECT CLICK_CNT FROM TMS_CAMP_SEND_CLICK WHERE POST_ID='P2001' AND MEMBER_ID='m1'"));
		assertEquals("Y:00", q("SELECT CONCAT(SEND_STATUS, ':', ERROR_CODE) FROM TMS_CAMP_SEND_LIST_12 WHERE POST_ID='P2001' AND MEMBER_ID='m1'"));
		assertEquals("4", q("SELECT OPEN_CNT FROM TMS_OPEN_DAY_STAT WHERE POST_ID='P2001' AND OPEN_DAY='20261217'"));
	}

	/** An auto campaign's open, click and reading time (only the first reading time counts) under its schedule. */
	@Test
	void autoHitsBecomeOpenClickAndReadRowsAndCounts() throws Exception {
		assertEquals("1:1:1:20", q("SELECT CONCAT_WS(':', OPEN_CNT, CLICK_CNT, READ_CNT, READ_TIME_SUM) FROM TMS_AUTO_SCHD_INFO WHERE POST_ID='20261217_9'"));
		assertEquals("1:20", q("SELECT CONCAT_WS(':', OPEN_CNT, READ_TIME) FROM TMS_AUTO_SEND_OPEN WHERE POST_ID='20261217_9' AND MEMBER_ID='am1'"));
		assertEquals("1:20261217110100", q("SELECT CONCAT_WS(':', CLICK_CNT, CLICK_DATE) FROM TMS_AUTO_SEND_CLICK WHERE POST_ID='20261217_9' AND MEMBER_ID='am1'"));
	}

	@Test
	void bulkAndTestHitsAreRoutedByStype() throws Exception {
		assertEquals("1:0", q("SELECT CONCAT(TOTAL_OPEN_CNT, ':', OPEN_CNT) FROM TMS_CAMP_SCHD_INFO WHERE POST_ID='P2003'"));
		assertEquals("1", q("SELECT CLICK_CNT FROM TMS_CAMP_SEND_CLICK WHERE POST_ID='P2004' AND MEMBER_ID='t1'"));
	}

	/** A line that is no tracking hit, a hit past its tracking close (TC) and an unmapped STYPE change nothing. */
	@Test
	void otherLinesAreOnlyBackedUp() throws Exception {
		assertTrue(back.get(5).endsWith("UPDATE=>invalid log]"), back.get(5));
		assertTrue(back.get(7).endsWith("UPDATE=>OUT OF DATE]"), back.get(7));
		assertEquals("0", q("SELECT COUNT(*) FROM TMS_CAMP_SEND_OPEN WHERE POST_ID='P2001' AND MEMBER_ID='m3'"));
		assertTrue(back.get(8).endsWith("UPDATE=>UNREGIST LOG KIND => SMS_O]"), back.get(8));
	}
}
