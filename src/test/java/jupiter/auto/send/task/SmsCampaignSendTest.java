package jupiter.auto.send.task;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Customer;
import testsupport.Engine;
import testsupport.TestDb;

/**
 * SMS and Kakao campaigns as the engine started on conf/everything.xml runs them: the list make (S/LIST, K/LIST)
 * puts the customers into the list at R and sends nothing; the list is sent to the zone of the campaign's SMS_TYPE
 * when the row is due again at RETRY (rows at R) or QUE_RETRY (rows at E); the agent's results come back into the
 * list (UpdatorCheckTask, LmsCampUpdator).
 */
class SmsCampaignSendTest {

	@BeforeAll
	static void engine() throws Exception {
		// the SMS results are written into the send lists a row at a time
		Engine.start("everything.xml", "commit.interval.size=1");
		Customer.update("INSERT INTO MEMBER (ID, NAME, PHONE, GRADE, POINT) VALUES ('c1', 'Kim', '01011112222', 'SC', 5), ('c2', 'Lee', '01033334444', 'SC', 7)");
	}

	static void campaign(String post, String type, String smsType, String content) throws Exception {
		TestDb.update("INSERT INTO TMS_CAMP_MSG_INFO (POST_ID, MAIL_ID, SEND_TYPE, SEND_STATE, CHANNEL_TYPE, SMS_TYPE, LIST_TABLE, QUE_CLOSE_DATE,"
				+ " CONTENT, FROM_NUMBER) VALUES (?, 'S1', ?, 'LIST', ?, ?, 'TMS_SMS_LIST_12', '20991231', ?, '0215880000')", post, type,
				"KA".equals(smsType) ? "KA" : "SM", smsType, content);
		TestDb.update("INSERT INTO TMS_AUTO_SCHEDULE (POST_ID, WORKDAY, SEQNO, LIST_TABLE) VALUES (?, '20261217', ?, 'TMS_SMS_LIST_12')", post,
				post.substring(post.length() - 3));
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, JOB_STATUS) VALUES (?, '00')", post);
		Customer.query(post, "", "", 1, "10", "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, PHONE AS TMS_M_PHONE, POINT FROM MEMBER WHERE GRADE = 'SC'");
		ends(post, "20");
		assertEquals("2", TestDb.scalar("SELECT COUNT(*) FROM TMS_SMS_LIST_12 WHERE POST_ID = ? AND SEND_STATUS = 'R'", post));
	}

	static void ends(String post, String status) throws Exception {
		String sql = "SELECT JOB_STATUS FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?";
		assertTrue(Engine.waitFor(60, () -> status.equals(TestDb.scalar(sql, post))), TestDb.scalar(sql, post));
	}

	/** The console sets the campaign due again at state; the rows it writes into the agent table. */
	static String send(String post, String state, String table, String columns, int rows) throws Exception {
		TestDb.update("UPDATE TMS_CAMP_MSG_INFO SET SEND_STATE = ? WHERE POST_ID = ?", state, post);
		TestDb.update("UPDATE TMS_CAMP_SCHD_INFO SET JOB_STATUS = '00' WHERE POST_ID = ?", post);
		ends(post, "40");
		String sql = "SELECT COUNT(*) FROM " + table + " WHERE POST_ID = ?";
		assertTrue(Engine.waitFor(20, () -> String.valueOf(rows).equals(TestDb.scalar(sql, post))), TestDb.scalar(sql, post));
		return TestDb.scalar("SELECT GROUP_CONCAT(CONCAT_WS('|', " + columns + ") ORDER BY MSG_ID) FROM " + table + " WHERE POST_ID = ?", post);
	}

	/** A row the send-log processing has marked sent is set back to E (as a failed one). */
	static void atE(String post, String name) throws Exception {
		String sql = "SELECT SEND_DATE FROM TMS_SMS_LIST_12 WHERE POST_ID = ? AND MEMBER_NAME = ?";
		assertTrue(Engine.waitFor(20, () -> TestDb.scalar(sql, post, name) != null));
		TestDb.update("UPDATE TMS_SMS_LIST_12 SET SEND_STATUS = 'E' WHERE POST_ID = ? AND MEMBER_NAME = ?", post, name);
	}

	@Test
	void smsListIsSentByRetryAndQueRetryAndALoneResultComesBack() throws Exception {
		String post = "2026121700921";
		campaign(post, "S", "SMS", "[${TMS_M_NAME}] ${POINT} points");
		assertEquals("0", TestDb.scalar("SELECT COUNT(*) FROM IMC_SMS_MSG WHERE POST_ID = ?", post));

		assertEquals("01011112222|[Kim] 5 points|CAMP,01033334444|[Lee] 7 points|CAMP", send(post, "RETRY", "IMC_SMS_MSG", "TO_NUMBER, CONTENT, SEND_TYPE", 2));

		// the agent finishes Kim's message alone, beside a finished test send's row (as AutoTestListMaker writes it)
		TestDb.update("INSERT INTO IMC_SMS_MSG (SEND_TYPE, POST_ID, MEMBER_ID, LIST_TABLE, TO_NUMBER, CONTENT, STATUS, RESULT_CODE)"
				+ " VALUES ('TEST', '2026121700920', 'c1_1', 'NOTABLE', '01011112222', 'test', '2', '0000')");
		TestDb.update("UPDATE IMC_SMS_MSG SET STATUS = '2', RESULT_CODE = '0000', DONE_DATE = NOW() WHERE POST_ID = ? AND TO_NUMBER = '01011112222'", post);
		assertTrue(Engine.waitFor(40, () -> "Y".equals(TestDb.scalar("SELECT TMS_CHECK FROM IMC_SMS_MSG WHERE POST_ID = ? AND TO_NUMBER = '01011112222'", post))));
		assertEquals("Y", TestDb.scalar("SELECT SEND_STATUS FROM TMS_SMS_LIST_12 WHERE POST_ID = ? AND MEMBER_NAME = 'Kim'", post));
		// PUSHED_CNT: both starts (send-log processing), the result adds none
		String counts = "SELECT CONCAT_WS('|', PUSHED_CNT, FAIL_CNT) FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?";
		assertTrue(Engine.waitFor(20, () -> "2|0".equals(TestDb.scalar(counts, post))), TestDb.scalar(counts, post));

		atE(post, "Lee");
		assertTrue(send(post, "QUE_RETRY", "IMC_SMS_MSG", "TO_NUMBER", 3).endsWith(",01033334444"));
	}

	@Test
	void kakaoListIsSentToTheKakaoZone() throws Exception {
		String post = "2026121700922";
		campaign(post, "K", "KA", "Hi ${TMS_M_NAME}/**KAKAO_DELIM**/${POINT} points");
		assertEquals("01011112222|Hi Kim|MASS,01033334444|Hi Lee|MASS", send(post, "RETRY", "IMC_KAKAO_MSG", "TO_NUMBER, KAKAO_CONTENT, ETC1", 2));
		atE(post, "Kim");
		assertTrue(send(post, "QUE_RETRY", "IMC_KAKAO_MSG", "TO_NUMBER", 3).endsWith(",01011112222"));
	}

	/**
	 * The spool filters of a campaign with MKT_YN, FATIGUE_FILTER_YN and FILTER_USE_YN: the list make leaves out the
	 * member past the site's daily limit (F) and counts the others' sends; the send leaves out a row at MKT_FLAG N (M).
	 */
	@Test
	void fatigueAndMarketingConsentFilterTheList() throws Exception {
		String post = "2026121700923";
		TestDb.update("INSERT INTO TMS_FATIGUE_INFO (SITE_ID, CHANNEL_TYPE, FILTER_USE_YN, FATIGUE_DAY_LIMIT, FATIGUE_MONTH_LIMIT) VALUES ('s1', 'SM', 'Y', 2, 9)");
		TestDb.update("INSERT INTO TMS_FATIGUE_RAW (CHANNEL_TYPE, SITE_ID, POST_ID, MEMBER_ID) VALUES ('SM', 's1', 'p0', 'c2'), ('SM', 's1', 'p0', 'c2')");
		TestDb.update("INSERT INTO TMS_CAMP_MSG_INFO (POST_ID, MAIL_ID, SEND_TYPE, SEND_STATE, CHANNEL_TYPE, SMS_TYPE, LIST_TABLE, CONTENT,"
				+ " SITE_ID, MKT_YN, FATIGUE_FILTER_YN, FILTER_USE_YN) VALUES (?, 'S1', 'S', 'LIST', 'SM', 'SMS', 'TMS_SMS_LIST_12', 'hi', 's1', 'Y', 'Y', 'Y')", post);
		TestDb.update("INSERT INTO TMS_AUTO_SCHEDULE (POST_ID, WORKDAY, SEQNO, LIST_TABLE) VALUES (?, '20261217', 923, 'TMS_SMS_LIST_12')", post);
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, JOB_STATUS) VALUES (?, '00')", post);
		Customer.query(post, "", "", 1, "10", "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, PHONE AS TMS_M_PHONE FROM MEMBER WHERE GRADE = 'SC'");
		ends(post, "20");
		String list = "SELECT GROUP_CONCAT(CONCAT(MEMBER_NAME, ':', SEND_STATUS) ORDER BY MEMBER_NAME) FROM TMS_SMS_LIST_12 WHERE POST_ID = ?";
		assertEquals("Kim:R,Lee:F", TestDb.scalar(list, post));
		assertEquals("c1", TestDb.scalar("SELECT GROUP_CONCAT(MEMBER_ID) FROM TMS_FATIGUE_RAW WHERE POST_ID = ?", post));
		assertEquals("1", TestDb.scalar("SELECT FILTER_CNT FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post));

		TestDb.update("UPDATE TMS_SMS_LIST_12 SET MKT_FLAG = 'N' WHERE POST_ID = ?", post);
		TestDb.update("UPDATE TMS_CAMP_MSG_INFO SET SEND_STATE = 'RETRY' WHERE POST_ID = ?", post);
		TestDb.update("UPDATE TMS_CAMP_SCHD_INFO SET JOB_STATUS = '00' WHERE POST_ID = ?", post);
		ends(post, "40");
		assertEquals("Kim:M,Lee:F", TestDb.scalar(list, post));
		assertEquals("0", TestDb.scalar("SELECT COUNT(*) FROM IMC_SMS_MSG WHERE POST_ID = ?", post));
	}

	/** SmsUpdator: results of two campaigns in different send lists, taken in one round, each land in its own list. */
	@Test
	void resultsOfTwoSendListsComeBackInOneRound() throws Exception {
		TestDb.update("INSERT INTO TMS_SMS_LIST_11 (POST_ID, MEMBER_ID, MEMBER_TOKEN, SEND_STATUS) VALUES ('90011', 'm1', '01011112222', 'S')");
		TestDb.update("INSERT INTO TMS_SMS_LIST_12 (POST_ID, MEMBER_ID, MEMBER_TOKEN, SEND_STATUS) VALUES ('90012', 'm1', '01011112222', 'S')");
		TestDb.update("INSERT INTO IMC_SMS_MSG (SEND_TYPE, POST_ID, MEMBER_ID, LIST_TABLE, TO_NUMBER, CONTENT, STATUS, RESULT_CODE) VALUES"
				+ " ('CAMP', '90011', 'm1', 'TMS_SMS_LIST_11', '01011112222', 'hi', '2', '0000'),"
				+ " ('CAMP', '90012', 'm1', 'TMS_SMS_LIST_12', '01011112222', 'hi', '2', 'E105')");
		String sql = "SELECT COUNT(*) FROM IMC_SMS_MSG WHERE POST_ID IN ('90011', '90012') AND TMS_CHECK = 'Y'";
		assertTrue(Engine.waitFor(30, () -> "2".equals(TestDb.scalar(sql))), TestDb.scalar(sql));
		assertEquals("Y|0000", TestDb.scalar("SELECT CONCAT_WS('|', SEND_STATUS, ERROR_CODE) FROM TMS_SMS_LIST_11 WHERE POST_ID = '90011'"));
		assertEquals("N|E105", TestDb.scalar("SELECT CONCAT_WS('|', SEND_STATUS, ERROR_CODE) FROM TMS_SMS_LIST_12 WHERE POST_ID = '90012'"));
	}

	/** LmsCampUpdator: a delivered and a failed LMS row of a campaign into the campaign send list; a test send's row is left out. */
	@Test
	void lmsResultsComeBack() throws Exception {
		// the send-log processing has counted both starts
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, JOB_STATUS, PUSHED_CNT) VALUES ('90002', '40', 2)");
		for (String[] r : new String[][] { { "m1", "0000" }, { "m2", "E105" } }) {
			TestDb.update("INSERT INTO TMS_CAMP_SEND_LIST (POST_ID, MEMBER_ID, SEND_STATUS) VALUES ('90002', ?, 'S')", r[0]);
			TestDb.update("INSERT INTO IMC_LMS_MSG (SEND_TYPE, POST_ID, MEMBER_ID, LIST_TABLE, TO_NUMBER, CONTENT, STATUS, RESULT_CODE, DONE_DATE)"
					+ " VALUES ('CAMP', '90002', ?, 'TMS_CAMP_SEND_LIST', '01012345678', 'hi', '2', ?, NOW())", r[0], r[1]);
		}
		// beside them, a failed row of the campaign's LMS test send, which is no campaign result
		TestDb.update("INSERT INTO IMC_LMS_MSG (SEND_TYPE, POST_ID, MEMBER_ID, LIST_TABLE, TO_NUMBER, CONTENT, STATUS, RESULT_CODE, DONE_DATE)"
				+ " VALUES ('TEST', '90002', 'm1', 'NOTABLE', '01012345678', 'hi', '2', 'E309', NOW())");
		String sql = "SELECT GROUP_CONCAT(CONCAT_WS('|', MEMBER_ID, SEND_STATUS, ERROR_CODE) ORDER BY MEMBER_ID) FROM TMS_CAMP_SEND_LIST WHERE POST_ID = '90002'";
		assertTrue(Engine.waitFor(30, () -> "m1|Y|0000,m2|N|E105".equals(TestDb.scalar(sql))), TestDb.scalar(sql));
		assertEquals("0", TestDb.scalar("SELECT COUNT(*) FROM IMC_LMS_MSG WHERE POST_ID = '90002' AND SEND_TYPE = 'CAMP' AND TMS_CHECK = 'N'"));
		String counts = "SELECT CONCAT_WS('|', PUSHED_CNT, FAIL_CNT) FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = '90002'";
		assertTrue(Engine.waitFor(20, () -> "2|1".equals(TestDb.scalar(counts))), TestDb.scalar(counts));
		assertEquals("m1|Y|0000,m2|N|E105", TestDb.scalar(sql));
	}
}
