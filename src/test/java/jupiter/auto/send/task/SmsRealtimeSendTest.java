package jupiter.auto.send.task;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Customer;
import testsupport.Engine;
import testsupport.TestDb;

/**
 * A realtime SMS search message (TMS_AUTO_MSG_INFO CHANNEL_TYPE SM) as the SMS realtime engine started on
 * conf/sms-realtime.xml runs it: SMSRealtimeListMaker makes today's schedule and the list (TMS_SMS_LIST_<MM>) from
 * the customer database, SMSRealTimeSendTask sends it to the zone of the message's SMS_TYPE; the mail realtime
 * messages stay the start config's.
 */
class SmsRealtimeSendTest {

	@BeforeAll
	static void engine() throws Exception {
		Engine.start("sms-realtime.xml");
	}

	@Test
	void searchMessageWritesAnAgentRowPerMember() throws Exception {
		Customer.update("INSERT INTO MEMBER (ID, NAME, PHONE, GRADE, POINT) VALUES ('r1', 'Kim', '01011112222', 'RT', 5), ('r2', 'Lee', '01033334444', 'RT', 7)");
		Customer.query("", "SR", "1", 1, "10", "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, PHONE AS TMS_M_PHONE, POINT FROM MEMBER WHERE GRADE = 'RT' AND MAILED = 'N'");
		Customer.query("", "SR", "1", 2, "40", "UPDATE MEMBER SET MAILED = 'Y' WHERE ID = '@{TMS_M_ID}'");
		TestDb.update("INSERT INTO TMS_AUTO_MSG_INFO (MSG_TYPE, MSG_TYPE_SEQ, CYCLE_TYPE, CHANNEL_TYPE, SMS_TYPE, FROM_NUMBER, CONTENT) VALUES"
				+ " ('SR', '1', '05', 'SM', 'SMS', '0215880000', '[${TMS_M_NAME}] ${POINT} points'), ('ER', '1', '05', 'EM', '', '', 'mail')");

		String rows = "SELECT GROUP_CONCAT(CONCAT_WS('|', TO_NUMBER, FROM_NUMBER, CONTENT, SEND_TYPE, LIST_TABLE) ORDER BY TO_NUMBER) FROM IMC_SMS_MSG";
		assertTrue(Engine.waitFor(60, () -> "01011112222|0215880000|[Kim] 5 points|AUTO|TMS_SMS_LIST_12,01033334444|0215880000|[Lee] 7 points|AUTO|TMS_SMS_LIST_12"
				.equals(TestDb.scalar(rows))), TestDb.scalar(rows));
		assertTrue(Engine.waitFor(20, () -> "F0".equals(TestDb.scalar("SELECT THREAD_STATUS FROM TMS_AUTO_MSG_INFO WHERE MSG_TYPE = 'SR'"))));
		assertEquals("", TestDb.scalar("SELECT THREAD_STATUS FROM TMS_AUTO_MSG_INFO WHERE MSG_TYPE = 'ER'"));
	}
}
