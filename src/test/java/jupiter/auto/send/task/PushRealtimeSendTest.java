package jupiter.auto.send.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.Customer;
import testsupport.Engine;
import testsupport.Push;
import testsupport.TestDb;

/**
 * A realtime push message (CYCLE_TYPE 05, CHANNEL_TYPE PU) as the realtime push engine (conf/push-realtime.xml) runs
 * it: PushRealtimeListMaker lists the members its query selects into today's schedule, and the send goes through the
 * push zone to the gateway stand-in.
 */
class PushRealtimeSendTest {

	@Test
	void searchMessageReachesTheGatewayForEachDevice() throws Exception {
		Engine.start("push-realtime.xml", Push.start());
		TestDb.update("INSERT INTO TMS_PUSH_APP_INFO (APP_GRP_KEY, OS, APP_KEY) VALUES ('SHOP', 'A', 'gcm-key'), ('SHOP', 'I', 'apns-key')");
		Customer.update("INSERT INTO MEMBER (ID, NAME, EMAIL, PHONE, GRADE, POINT) VALUES ('r1', 'Kim', 'tok-r1', '4101', 'RP', 0),"
				+ " ('r2', 'Lee', 'tok-r2', '4102', 'RP', 1), ('r3', 'Oh', 'tok-r3', '4103', 'OTHER', 0)");
		Customer.query("", "RP", "1", 1, "10", "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, CONCAT(EMAIL, '^^', PHONE, '^^', ID) AS TMS_M_TOKEN,"
				+ " IF(POINT = 1, 'I', 'A') AS OS, 'Y' AS NOTI_FLAG FROM MEMBER WHERE GRADE = 'RP' AND MAILED = 'N'");
		// the post-update marks whom the search took, so the next cycle does not take them again
		Customer.query("", "RP", "1", 2, "40", "UPDATE MEMBER SET MAILED = 'Y' WHERE ID = '@{TMS_M_ID}'");
		TestDb.update("INSERT INTO TMS_AUTO_MSG_INFO (MSG_TYPE, MSG_TYPE_SEQ, MSG_NAME, CYCLE_TYPE, CHANNEL_TYPE, CONTENT, APP_GRP_KEY, PUSH_TITLE,"
				+ " PUSH_MSG) VALUES ('RP', '1', 'welcome', '05', 'PU', ?, 'SHOP', 'Welcome', 'Hello ${TMS_M_NAME}')",
				"Popup for ${TMS_M_NAME}/**PUSH_DELIM**/Coupon for ${TMS_M_NAME}");

		List<String> answers = Push.answers("&&AA", 2, 60);
		assertTrue(Engine.waitFor(30, () -> "F0".equals(TestDb.scalar("SELECT THREAD_STATUS FROM TMS_AUTO_MSG_INFO WHERE MSG_TYPE = 'RP'"))));
		String post = TestDb.scalar("SELECT POST_ID FROM TMS_AUTO_SCHEDULE WHERE MSG_TYPE = 'RP'");
		assertEquals(List.of("PUSH_ID_VALUE&&4101&&AA" + post + "^r1_N|12&&r1 SUCCESSFUL", "PUSH_ID_VALUE&&4102&&AA" + post + "^r2_N|12&&r2 SUCCESSFUL"),
				answers.stream().map(a -> a.replaceAll("_\\d{10,}", "_N")).toList());
		// the list rows (TMS_AUTO_SEND_LIST_<MM>, the list the answers name: the start config's MQConsumer reads them) marked sent (SS, 05)
		String rows = "SELECT GROUP_CONCAT(MEMBER_NAME, ':', SEND_STATUS, '|', SEND_STATE, '|', ERROR_CODE ORDER BY MEMBER_NAME) FROM TMS_AUTO_SEND_LIST_12"
				+ " WHERE POST_ID = ?";
		assertTrue(Engine.waitFor(20, () -> "Kim:S|SS|05,Lee:S|SS|05".equals(TestDb.scalar(rows, post))), TestDb.scalar(rows, post));
		assertEquals("2|0", TestDb.scalar("SELECT CONCAT(PUSHED_CNT, '|', FAIL_CNT) FROM TMS_AUTO_SCHD_INFO WHERE POST_ID = ?", post));
	}
}
