package moon.logprocess.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import pluto.util.convert.TrackingInfoConvertor;
import testsupport.Engine;
import testsupport.TestDb;

/**
 * The monitor engine (conf/monitor.xml): tracking hits in logs/monitor counted per message and member in the month
 * table of their date (the first inserts the row, the next updates it).
 */
class MonitorLogTest {

	@Test
	void hitsAreCountedPerMessageAndMember() throws Exception {
		Engine.start("monitor.xml");
		String query = TrackingInfoConvertor.enc_MAIL_ID("P2005") + "&" + TrackingInfoConvertor.enc_MEMBER_ID("seed1");
		List<String> back = TrackingAnalyzerTest.log("logs/monitor/access_20261217.log", "monitor_",
				TrackingAnalyzerTest.apache("12:00:00", query, "Mozilla/5.0"), TrackingAnalyzerTest.apache("12:30:00", query, "Mozilla/5.0"));

		assertEquals("2:2026-12-17 12:00:00:2026-12-17 12:30:00", TestDb.scalar("SELECT CONCAT_WS(':', HIT_CNT, FIRST_DATE, LAST_DATE) FROM MONITOR_12"
				+ " WHERE POST_ID='P2005' AND M_ID='seed1'"));
		assertTrue(back.get(1).endsWith("UPDATE=>SUCCESS]"), back.get(1));
	}
}
