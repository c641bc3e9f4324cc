package jupiter.mass.log.updator;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.humuson.tms.constrants.ChannelType;
import com.humuson.tms.constrants.CommonType;

import pluto.config.eMsSystem;
import pluto.schedule.TaskManager;
import testsupport.TestDb;

/**
 * Agent result rows (written here as the agent would) brought back into the send list and the
 * schedule counts.
 */
class SmsResultUpdatorTest {

	@BeforeAll
	static void setUp() throws Exception {
		TestDb.init();
		Properties p = new Properties();
		TestDb.agentDb(p, "sms", "kakao");
		eMsSystem.init(p);
		Properties tm = new Properties();
		tm.setProperty("worker.size", "2");
		tm.setProperty("check.interval", "100");
		TaskManager.init(tm);
	}

	/** one delivered and one failed agent row of a campaign, with their send-list rows */
	private static void agentRows(String table, String postId, String sendType) throws Exception {
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID) VALUES (?)", postId);
		for (String[] r : new String[][] { { "m1", "0000" }, { "m2", "E105" } }) {
			TestDb.update("INSERT INTO TMS_CAMP_SEND_LIST (POST_ID, MEMBER_ID, SEND_STATUS) VALUES (?, ?, 'S')", postId, r[0]);
			TestDb.update("INSERT INTO " + table + " (SEND_TYPE, POST_ID, MEMBER_ID, LIST_TABLE, TO_NUMBER, CONTENT, STATUS, RESULT_CODE, DONE_DATE)"
					+ " VALUES (?, ?, ?, 'TMS_CAMP_SEND_LIST', '01012345678', 'hi', '2', ?, NOW())", sendType, postId, r[0], r[1]);
		}
	}

	private static void assertBroughtBack(String table, String postId) throws Exception {
		assertEquals("Y", TestDb.scalar("SELECT SEND_STATUS FROM TMS_CAMP_SEND_LIST WHERE POST_ID = ? AND MEMBER_ID = 'm1'", postId));
		assertEquals("N|E105", TestDb.scalar("SELECT CONCAT(SEND_STATUS, '|', ERROR_CODE) FROM TMS_CAMP_SEND_LIST WHERE POST_ID = ? AND MEMBER_ID = 'm2'", postId));
		assertEquals("2|1", TestDb.scalar("SELECT CONCAT(PUSHED_CNT, '|', FAIL_CNT) FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", postId));
		assertEquals("0", TestDb.scalar("SELECT COUNT(*) FROM " + table + " WHERE POST_ID = ? AND TMS_CHECK = 'N'", postId));
	}

	@Test
	void updatorCheckTaskRunsSmsUpdatorOnTheSmsAgentTable() throws Exception {
		agentRows("IMC_SMS_MSG", "90001", CommonType.CAMP.getCode());

		Properties init = new Properties();
		init.setProperty("channel.type", ChannelType.SMS.getCode());
		init.setProperty("update.class.name", SmsUpdator.class.getName());
		init.setProperty("use.other.db", "true");
		UpdatorCheckTask.init(init);
		UpdatorCheckTask check = new UpdatorCheckTask();
		check.internal_execute();

		long until = System.currentTimeMillis() + 10000;
		while (!"0".equals(TestDb.scalar("SELECT COUNT(*) FROM IMC_SMS_MSG WHERE POST_ID = '90001' AND TMS_CHECK = 'N'"))
				&& System.currentTimeMillis() < until) {
			Thread.sleep(100);
		}
		assertBroughtBack("IMC_SMS_MSG", "90001");
	}

	@Test
	void lmsCampUpdatorReadsTheLmsAgentTable() throws Exception {
		agentRows("IMC_LMS_MSG", "90002", CommonType.CAMP.getCode());
		new LmsCampUpdator().internal_execute();
		assertBroughtBack("IMC_LMS_MSG", "90002");
	}
}
