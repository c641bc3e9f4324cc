package jupiter.mass.log.updator;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pluto.config.eMsSystem;
import testsupport.TestDb;

/**
 * Push result rows (written here as the push system would) moved into the send list, opens and the
 * schedule counts by the push updators.
 */
class PushResultUpdatorTest {

	@BeforeAll
	static void setUp() throws Exception {
		TestDb.init();
		Properties p = new Properties();
		TestDb.agentDb(p, "push");
		eMsSystem.init(p);
	}

	/** a campaign of three recipients: sent, refused, and sent then opened on Android */
	private static void campaign(String postId, String logTable, long firstId) throws Exception {
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID) VALUES (?)", postId);
		Object[][] rows = { { "m1", "S", 0, "10", "" }, { "m2", "S", 1, "42", "" }, { "m3", "S", 0, "10", "" },
				{ "m3", "R", 0, "", "20261217103000" } };
		for (int i = 0; i < rows.length; i++) {
			Object[] r = rows[i];
			if ("S".equals(r[1]))
				TestDb.update("INSERT INTO TMS_CAMP_SEND_LIST_12 (POST_ID, MEMBER_ID, SEND_STATE) VALUES (?, ?, 'SS')", postId, r[0]);
			TestDb.update("INSERT INTO " + logTable + " (ID, POST_ID, REQ_UID, MEMBER_ID, LIST_TABLE, OS, RTN_TYPE, FAIL_CNT, ERROR_CODE, DELIVER_TIME)"
					+ " VALUES (?, ?, ?, ?, 'TMS_CAMP_SEND_LIST_12', 'A', ?, ?, ?, ?)", firstId + i, postId, "CC" + postId + "^" + r[0], r[0], r[1],
					r[2], r[3], r[4]);
		}
	}

	/** two auto sends of the month list: one delivered, one refused */
	private static void autoSends(String postId, String logTable, long firstId) throws Exception {
		TestDb.update("INSERT INTO TMS_AUTO_SCHD_INFO (POST_ID) VALUES (?)", postId);
		for (int i = 0; i < 2; i++) {
			TestDb.update("INSERT INTO TMS_AUTO_SEND_LIST_12 (POST_ID, MEMBER_ID, SEND_STATE) VALUES (?, ?, 'SS')", postId, "a" + i);
			TestDb.update("INSERT INTO " + logTable + " (ID, POST_ID, REQ_UID, MEMBER_ID, LIST_TABLE, OS, RTN_TYPE, FAIL_CNT, ERROR_CODE)"
					+ " VALUES (?, ?, ?, ?, 'TMS_AUTO_SEND_LIST_12', 'I', 'S', ?, ?)", firstId + i, postId, "AA" + postId + "^a" + i + "|12", "a" + i, i,
					i == 0 ? "10" : "42");
		}
	}

	private static void assertAutoMoved(String postId) throws Exception {
		String list = "SELECT CONCAT(SEND_STATUS, '|', ERROR_CODE) FROM TMS_AUTO_SEND_LIST_12 WHERE POST_ID = ? AND MEMBER_ID = ?";
		assertEquals("Y|10", TestDb.scalar(list, postId, "a0"));
		assertEquals("N|42", TestDb.scalar(list, postId, "a1"));
		assertEquals("2|1", TestDb.scalar("SELECT CONCAT(PUSHED_CNT, '|', FAIL_CNT) FROM TMS_AUTO_SCHD_INFO WHERE POST_ID = ?", postId));
	}

	private static void assertMoved(String postId) throws Exception {
		String list = "SELECT CONCAT(SEND_STATUS, '|', ERROR_CODE) FROM TMS_CAMP_SEND_LIST_12 WHERE POST_ID = ? AND MEMBER_ID = ?";
		assertEquals("Y|10", TestDb.scalar(list, postId, "m1"));
		assertEquals("N|42", TestDb.scalar(list, postId, "m2"));
		assertEquals("Y|10", TestDb.scalar(list, postId, "m3"));
		assertEquals("1", TestDb.scalar("SELECT OPEN_CNT FROM TMS_CAMP_SEND_OPEN WHERE POST_ID = ? AND MEMBER_ID = 'm3'", postId));
		assertEquals("3|1", TestDb.scalar("SELECT CONCAT(PUSHED_CNT, '|', FAIL_CNT) FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", postId));
		assertEquals("0", TestDb.scalar("SELECT COUNT(*) FROM TMS_PUSH_SEND_QUE_LOG WHERE POST_ID = ? AND CHECK_FLAG <> 'Y'", postId));
	}

	/** PushToTmsTransfer copies the push system's log; PushUpdator (as UpdatorCheckTask starts it, with an ID slice) moves campaign and auto rows. */
	@Test
	void transferThenPushUpdatorMoveResultsRowByRow() throws Exception {
		String postId = "2026121700001", autoPostId = "20261217_7";
		campaign(postId, "TB_SEND_QUE_LOG", 1001);
		autoSends(autoPostId, "TB_SEND_QUE_LOG", 1005);

		new PushToTmsTransfer().execute();
		assertEquals("6", TestDb.scalar("SELECT COUNT(*) FROM TMS_PUSH_SEND_QUE_LOG WHERE ID > 1000 AND CHECK_FLAG = '-'"));

		PushUpdator updator = new PushUpdator();
		Properties slice = new Properties();
		slice.setProperty("MIN_ID", "1001");
		slice.setProperty("MAX_ID", "1006");
		slice.setProperty("THREAD_ID", "TMS_PUSH_SEND_QUE_LOG");
		updator.setTaskProperty(slice);
		updator.execute();

		assertMoved(postId);
		assertEquals("1|0", TestDb.scalar("SELECT CONCAT(OPEN_CNT_ANDROID, '|', OPEN_CNT_IOS) FROM TMS_CAMP_SEND_STAT WHERE POST_ID = ?", postId));
		assertAutoMoved(autoPostId);
	}

	/** the per-recipient send-list updators, then the count updators; a second count run adds nothing */
	@Test
	void sendListAndCountUpdatorsMoveResultsPerRecipient() throws Exception {
		String postId = "2026121700002", autoPostId = "20261217_8";
		campaign(postId, "TMS_PUSH_SEND_QUE_LOG", 1);
		autoSends(autoPostId, "TMS_PUSH_SEND_QUE_LOG", 5);

		new PushCampSendListUpdator().execute();
		new PushAutoSendListUpdator().execute();
		for (int run = 0; run < 2; run++) {
			new PushCampCountUpdator().execute();
			new PushAutoCountUpdator().execute();
		}

		assertMoved(postId);
		assertAutoMoved(autoPostId);
	}
}
