/*
 * Starts the research engine, writes one survey answer line into a dated research log, and checks
 * the TMS_RESEARCH_ANSWER row that the line produces.
 */
package moon.logprocess.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.Engine;
import testsupport.TestDb;

/** The research engine (conf/research.xml): a survey answer line in logs/research becomes its TMS_RESEARCH_ANSWER row. */
class ResearchLogTest {

	@Test
	void surveyAnswerLineIsStored() throws Exception {
		Engine.start("research.xml");
		// The pipe fields give the row's keys: type AUTO, sequence 3, workday, answer date, SEQNO
		// 7 and member m1. The values 1, 3 and yes become ANS01 to ANS03.
		List<String> back = TrackingAnalyzerTest.log("logs/research/research_20261217.log", "research_",
				"AUTO|3|20261217|2026-12-17 10:00:00|7|m1|m1@a.example|TMS_AUTO_SEND_LIST_12|1|3|yes<DELIM>v1<DELIM>v2");

		assertEquals("1:3:yes:2026-12-17 10:00:00", TestDb.scalar("SELECT CONCAT_WS(':', ANS01, ANS02, ANS03, ANS_DATE) FROM TMS_RESEARCH_ANSWER"
				+ " WHERE MSG_TYPE='AUTO' AND MSG_TYPE_SEQ='3' AND WORKDAY='20261217' AND SEQNO='7' AND M_ID='m1'"));
		// The first line the log helper returns reports UPDATE=>1 for the answer line.
		assertTrue(back.get(0).endsWith("UPDATE=>1]"), back.get(0));
	}
}
