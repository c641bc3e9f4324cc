package jupiter.auto.send.task;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pluto.secure.crypto.CryptoUtil;
import testsupport.Customer;
import testsupport.Engine;
import testsupport.TestDb;

/**
 * Test sends of SMS campaigns (TMS_EMAIL_TEST SEND_TYPE S, a campaign id without "_") as the engine started on
 * conf/everything.xml runs them: the sample the TEST_QUERY selects goes to each number of SEND_LIST through the
 * zone SMS_TYPE names (DONGBO_YN Y its broadcast zone) into the agent tables; STATUS ends 40. Numbers are kept
 * encrypted (member.info.encrypt.yn Y), the agent rows get them plain.
 */
class SmsCampTestSendTaskTest {

	@BeforeAll
	static void engine() throws Exception {
		Engine.start("everything.xml", "member.info.encrypt.yn=Y");
		Customer.update("INSERT INTO MEMBER (ID, NAME, PHONE, GRADE, POINT) VALUES ('s1', 'Jung', '01099990000', 'SMS', 5)");
	}

	/** An SMS campaign (SMS_TYPE type) with a test row to two numbers. */
	static void test(String post, String type, String dongbo, String content) throws Exception {
		TestDb.update("INSERT INTO TMS_CAMP_MSG_INFO (POST_ID, MAIL_ID, SEND_TYPE, SEND_STATE, CHANNEL_TYPE, SMS_TYPE, DONGBO_YN, LIST_TABLE,"
				+ " CONTENT, FROM_NUMBER, FROM_EMAIL, SUBJECT, MMS_ATTACH_CNT, MMS_ATTACH_PATH_1) VALUES (?, 'S1', 'S', 'LIST', 'SM', ?, ?,"
				+ " 'TMS_SMS_LIST_12', ?, '0215880000', '0215880000', 'Notice', 1, '/data/mms/a.jpg')", post, type, dongbo, content);
		Customer.query(post, "", "", 1, "10", "SELECT ID AS TMS_M_ID FROM MEMBER");
		TestDb.update("INSERT INTO TMS_EMAIL_TEST (POST_ID, SEND_TYPE, SEND_STATE, SEND_LIST, TEST_QUERY) VALUES (?, 'S', 'TEST',"
				+ " ?, 'SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, POINT FROM MEMBER WHERE GRADE = ''SMS''')", post,
				CryptoUtil.enEmailAddr("01011112222") + ":" + CryptoUtil.enEmailAddr("01033334444"));
		assertTrue(Engine.waitFor(60, () -> "40".equals(TestDb.scalar("SELECT STATUS FROM TMS_EMAIL_TEST WHERE POST_ID = ?", post))),
				TestDb.scalar("SELECT STATUS FROM TMS_EMAIL_TEST WHERE POST_ID = ?", post));
	}

	static String rows(String table, String columns, String post) throws Exception {
		String sql = "SELECT GROUP_CONCAT(CONCAT_WS('|', " + columns + ") ORDER BY TO_NUMBER) FROM " + table + " WHERE POST_ID LIKE ?";
		Engine.waitFor(20, () -> TestDb.scalar(sql, post + "%") != null && TestDb.scalar(sql, post + "%").contains("01033334444"));
		return TestDb.scalar(sql, post + "%");
	}

	@Test
	void smsLmsAndMmsWriteARowPerNumber() throws Exception {
		test("2026121700911", "SMS", "N", "[${TMS_M_NAME}] ${POINT} points");
		test("2026121700912", "LMS", "N", "Long [${TMS_M_NAME}]");
		test("2026121700913", "MMS", "N", "Picture [${TMS_M_NAME}]");
		assertEquals("01011112222|0215880000|[Jung] 5 points|TEST,01033334444|0215880000|[Jung] 5 points|TEST",
				rows("IMC_SMS_MSG", "TO_NUMBER, FROM_NUMBER, CONTENT, SEND_TYPE", "2026121700911"));
		assertEquals("01011112222|Notice|Long [Jung],01033334444|Notice|Long [Jung]", rows("IMC_LMS_MSG", "TO_NUMBER, SUBJECT, CONTENT", "2026121700912"));
		assertEquals("01011112222|Picture [Jung]|/data/mms/a.jpg,01033334444|Picture [Jung]|/data/mms/a.jpg",
				rows("IMC_MMS_MSG", "TO_NUMBER, CONTENT, MMS_ATTACH_FILE_NAME1", "2026121700913"));
	}

	/** Broadcast: one master row with the content's fields as change words, a client row per number with the sample's fields. */
	@Test
	void broadcastWritesAMasterAndAClientRowPerNumber() throws Exception {
		java.nio.file.Path body = Engine.home.resolve("dongbo.txt");
		Files.writeString(body, "Dear ${FIELD2}, ${FIELD3} points.");
		test("2026121700914", "LMS", "Y", "file://" + body);
		assertEquals("01011112222|s1|Jung|5,01033334444|s1|Jung|5",
				rows("IMC_LMS_DONGBO_CLIENT", "TO_NUMBER, CHANGE_WORD1, CHANGE_WORD2, CHANGE_WORD3", "2026121700914^TT^"));
		assertEquals("Notice|Dear %CHANGEWORD2%, %CHANGEWORD3% points.|0215880000|2", TestDb.scalar("SELECT CONCAT_WS('|', SUBJECT, CONTENT,"
				+ " FROM_NUMBER, CLIENT_CNT) FROM IMC_LMS_DONGBO WHERE POST_ID = '2026121700914' AND STATUS = '1'"));
	}

	/**
	 * SMS_TYPE KA: the Kakao zone, the text before the delimiter to Kakao, the SMS fallback up to sms.limit.byte, LMS
	 * above, the buttons after their delimiter.
	 */
	@Test
	void kakaoGoesToTheKaZoneWithItsFallback() throws Exception {
		test("2026121700915", "KA", "N", "Hi ${TMS_M_NAME}/**KAKAO_DELIM**/Fallback ${TMS_M_NAME}");
		test("2026121700916", "KA", "N", "Hi ${TMS_M_NAME}/**KAKAO_DELIM**/" + "x".repeat(91) + "/**KAKAO_BUTTON**/{\"button\":[]}");
		assertEquals("01011112222|Hi Jung|SM|0215880000|Y,01033334444|Hi Jung|SM|0215880000|Y",
				rows("IMC_KAKAO_MSG", "TO_NUMBER, KAKAO_CONTENT, RESEND_TYPE, RESEND_CALLBACK, RESEND_MT_MESSAGE_REUSE", "2026121700915"));
		assertEquals("LM|{\"button\":[]},LM|{\"button\":[]}", rows("IMC_KAKAO_MSG", "RESEND_TYPE, KAKAO_BUTTONS", "2026121700916"));
	}
}
