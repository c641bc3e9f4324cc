package venus.spool.auto.task;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.SpoolEnv;
import testsupport.TestDb;
import venus.spool.common.basic.SpoolInfo;

class SmsCampBaseSpoolTaskTest {

	static final String POST = "202612170020";
	static final String LIST = "TMS_SMS_LIST_12";

	@BeforeAll
	static void env() throws Exception {
		SpoolEnv.init();
	}

	@Test
	void marketingConsentAndFatigueLimitsFilterTargets() throws Exception {
		TestDb.update("DELETE FROM TMS_CAMP_SCHD_INFO WHERE POST_ID=?", POST);
		TestDb.update("DELETE FROM " + LIST + " WHERE POST_ID=?", POST);
		TestDb.update("DELETE FROM TMS_FATIGUE_RAW WHERE SITE_ID='s1'");
		TestDb.update("REPLACE INTO TMS_FATIGUE_INFO (SITE_ID, CHANNEL_TYPE, FILTER_USE_YN, FATIGUE_DAY_LIMIT, FATIGUE_MONTH_LIMIT) VALUES ('s1','SM','Y',2,3)");
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, JOB_STATUS) VALUES (?, '91')", POST);
		// d1 got two messages today (day limit 2), m1 three earlier this month (month limit 3)
		TestDb.update("INSERT INTO TMS_FATIGUE_RAW (CHANNEL_TYPE, SITE_ID, POST_ID, MEMBER_ID, SEND_DATE) VALUES "
				+ "('SM','s1','p0','d1',NOW()), ('SM','s1','p0','d1',NOW()), ('SM','s1','p0','a1',NOW()),"
				+ "('SM','s1','p0','m1',DATE_FORMAT(NOW(),'%Y-%m-01')), ('SM','s1','p0','m1',DATE_FORMAT(NOW(),'%Y-%m-01')), ('SM','s1','p0','m1',DATE_FORMAT(NOW(),'%Y-%m-01'))");
		String[][] targets = { { "a1", "Y" }, { "a2_7", "Y" }, { "d1", "Y" }, { "m1", "Y" }, { "n1", "N" } };
		for (String[] t : targets) {
			TestDb.update("INSERT INTO " + LIST + " (POST_ID, MEMBER_ID, MEMBER_TOKEN, MEMBER_NAME, MAPPING, MKT_FLAG) VALUES (?,?,?,?,?,?)",
					POST, t[0], "0100000" + t[0], "N " + t[0], "map", t[1]);
		}
		Properties prop = new Properties();
		prop.setProperty("POST_ID", POST);
		prop.setProperty("CHANNEL_TYPE", "SM");
		prop.setProperty("LIST_TABLE", LIST);
		prop.setProperty("SEND_STATE", "20");
		prop.setProperty("MSG_TYPE", "SMS");
		prop.setProperty("SITE_ID", "s1");
		prop.setProperty("MKT_YN", "Y");
		prop.setProperty("FATIGUE_FILTER_YN", "Y");
		prop.setProperty("FILTER_USE_YN", "Y");

		SmsCampBaseSpoolTask task = new SmsCampBaseSpoolTask();
		task.setTaskProperty(prop);
		task.internal_execute();

		SpoolInfo info = SpoolInfo.XmlToSpoolInfo(TestDb.scalar("SELECT SPOOL_CONF FROM TMS_CAMP_SCHD_INFO WHERE POST_ID=?", POST));
		List<String> spooled = new ArrayList<>();
		for (Object file : info.getSpoolFilesInfo()) {
			for (String line : Files.readAllLines(Path.of(file.toString()))) spooled.add(line.split("\\|")[12]);
		}
		assertEquals(List.of("a1", "a2_7"), spooled);
		assertEquals(2, info.getSpoolSize());
		assertEquals("a1:R|a2_7:R|d1:F|m1:F|n1:M", TestDb.scalar("SELECT GROUP_CONCAT(MEMBER_ID,':',SEND_STATUS ORDER BY MEMBER_ID SEPARATOR '|') FROM " + LIST + " WHERE POST_ID=?", POST));
		assertEquals("3", TestDb.scalar("SELECT FILTER_CNT FROM TMS_CAMP_SCHD_INFO WHERE POST_ID=?", POST));
		// the spooled members count towards their next fatigue check
		assertEquals("a1,a2", TestDb.scalar("SELECT GROUP_CONCAT(MEMBER_ID ORDER BY MEMBER_ID) FROM TMS_FATIGUE_RAW WHERE POST_ID=?", POST));
	}
}
