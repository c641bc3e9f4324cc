package jupiter.mass.log.updator;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import testsupport.Engine;
import testsupport.TestDb;

/**
 * The push result engine (conf/push-result.xml): rows of the push result log TMS_PUSH_SEND_QUE_LOG (written here as
 * the push system's copy would be) are moved by UpdatorCheckTask and PushUpdator into the send lists, the opens, the
 * clicks and the schedule counts.
 */
class PushResultUpdatorTest {

	/**
	 * a campaign of three recipients (sent then clicked, refused, sent then opened on Android) and two auto sends (delivered
	 * then opened, refused), whose pushes the sends counted
	 */
	@Test
	void queueLogRowsAreMovedIntoTheListsOpensClicksAndCounts() throws Exception {
		String postId = "2026121700001", autoPostId = "20261217_7";
		Engine.prepare();
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, PUSHED_CNT) VALUES (?, 3)", postId);
		TestDb.update("INSERT INTO TMS_AUTO_SCHD_INFO (POST_ID, PUSHED_CNT) VALUES (?, 2)", autoPostId);
		Object[][] rows = { { "m1", "S", 0, "10", "" }, { "m2", "S", 1, "42", "" }, { "m3", "S", 0, "10", "" }, { "m3", "R", 0, "", "20261217103000" },
				{ "m1", "C", 0, "", "20261217103500" }, { "a0", "S", 0, "10", "" }, { "a1", "S", 1, "42", "" }, { "a0", "R", 0, "", "20261217103000" } };
		for (int i = 0; i < rows.length; i++) {
			Object[] r = rows[i];
			boolean auto = r[0].toString().startsWith("a");
			String post = auto ? autoPostId : postId, list = auto ? "TMS_AUTO_SEND_LIST_12" : "TMS_CAMP_SEND_LIST_12";
			if ("S".equals(r[1])) TestDb.update("INSERT INTO " + list + " (POST_ID, MEMBER_ID, MEMBER_TOKEN, SEND_STATE) VALUES (?, ?, '', 'SS')", post, r[0]);
			TestDb.update("INSERT INTO TMS_PUSH_SEND_QUE_LOG (ID, POST_ID, REQ_UID, MEMBER_ID, LIST_TABLE, OS, RTN_TYPE, FAIL_CNT, ERROR_CODE, DELIVER_TIME)"
					+ " VALUES (?, ?, ?, ?, ?, 'A', ?, ?, ?, ?)", 1001 + i, post, (auto ? "AA" : "CC") + post + "^" + r[0] + (auto ? "|12" : ""), r[0],
					list, r[1], r[2], r[3], r[4]);
		}
		Engine.start("push-result.xml");

		assertTrue(Engine.waitFor(30, () -> "0".equals(TestDb.scalar("SELECT COUNT(*) FROM TMS_PUSH_SEND_QUE_LOG WHERE CHECK_FLAG <> 'Y'"))));
		String list = "SELECT GROUP_CONCAT(MEMBER_ID, ':', SEND_STATUS, '|', ERROR_CODE ORDER BY MEMBER_ID) FROM ";
		assertEquals("m1:Y|10,m2:N|42,m3:Y|10", TestDb.scalar(list + "TMS_CAMP_SEND_LIST_12 WHERE POST_ID = ?", postId));
		assertEquals("1", TestDb.scalar("SELECT OPEN_CNT FROM TMS_CAMP_SEND_OPEN WHERE POST_ID = ? AND MEMBER_ID = 'm3'", postId));
		assertEquals("1", TestDb.scalar("SELECT CLICK_CNT FROM TMS_CAMP_SEND_CLICK WHERE POST_ID = ? AND MEMBER_ID = 'm1'", postId));
		assertEquals("1|0|1|0", TestDb.scalar("SELECT CONCAT_WS('|', OPEN_CNT_ANDROID, OPEN_CNT_IOS, CLICK_CNT_ANDROID, CLICK_CNT_IOS) FROM TMS_CAMP_SEND_STAT"
				+ " WHERE POST_ID = ?", postId));
		// pushed as the sends counted them, failed, opened and clicked as the result log has them
		String counts = "SELECT CONCAT_WS('|', PUSHED_CNT, FAIL_CNT, OPEN_CNT, CLICK_CNT) FROM ";
		assertEquals("3|1|1|1", TestDb.scalar(counts + "TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", postId));
		assertEquals("a0:Y|10,a1:N|42", TestDb.scalar(list + "TMS_AUTO_SEND_LIST_12 WHERE POST_ID = ?", autoPostId));
		assertEquals("2|1|1|0", TestDb.scalar(counts + "TMS_AUTO_SCHD_INFO WHERE POST_ID = ?", autoPostId));
	}
}
