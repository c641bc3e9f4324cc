package jupiter.mass.log.updator;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Engine;
import testsupport.TestDb;

/**
 * Kakao results as the Kakao result engine (conf/kakao.xml) brings them back from the agent rows (written here as
 * the agent would): KakaoUpdator the delivery into the send list and the schedule's counts, KakaoMsgUpdator a
 * message delivered by its SMS fallback (the fallback's result, SWITCHED_CNT) first.
 */
class KakaoResultTest {

	@BeforeAll
	static void engine() throws Exception {
		Engine.start("kakao.xml");
	}

	@Test
	void deliveredFallbackAndFailedMessagesComeBack() throws Exception {
		String post = "2026121700931";
		// the send-log processing has counted the three starts
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, JOB_STATUS, PUSHED_CNT) VALUES (?, '40', 3)", post);
		String[][] rows = { { "k1", "SM", "0000", "" }, { "k2", "SM", "3015", "0000" }, { "k3", "NO", "3015", "" } };
		for (String[] r : rows) {
			TestDb.update("INSERT INTO TMS_SMS_LIST_12 (POST_ID, MEMBER_ID, MEMBER_TOKEN, SEND_STATUS) VALUES (?, ?, '01012345678', 'S')", post, r[0]);
			TestDb.update("INSERT INTO IMC_KAKAO_MSG (POST_ID, MEMBER_ID, TO_NUMBER, RESEND_TYPE, ETC1, ETC2, ETC3, ETC4, STATUS, RESULT_CODE,"
					+ " RESEND_RESULT_CODE) VALUES (?, ?, '01012345678', ?, 'MASS', ?, ?, 'TMS_SMS_LIST_12', '2', ?, ?)", post, r[0], r[1], post, r[0], r[2], r[3]);
		}
		assertTrue(Engine.waitFor(60, () -> "3".equals(TestDb.scalar("SELECT COUNT(*) FROM IMC_KAKAO_MSG WHERE POST_ID = ? AND TMS_CHECK = 'Y'", post))));
		assertEquals("k1|Y|0000,k2|Y|0000,k3|N|3015", TestDb.scalar("SELECT GROUP_CONCAT(CONCAT_WS('|', MEMBER_ID, SEND_STATUS, ERROR_CODE)"
				+ " ORDER BY MEMBER_ID) FROM TMS_SMS_LIST_12 WHERE POST_ID = ?", post));
		assertEquals("3|1|1", TestDb.scalar("SELECT CONCAT_WS('|', PUSHED_CNT, FAIL_CNT, SWITCHED_CNT) FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post));
	}
}
