package jupiter.auto.send.task;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import testsupport.AutoEnv;
import testsupport.TestDb;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;

/**
 * An auto campaign's list-make task: content, list (BasicListMaker on the customer database) and spool
 * are made and the state goes 41/10 to 41/20, but nothing is sent.
 */
class ListMakeTaskTest {

	@Test
	void listMakeTaskLeavesASpoolAndSendsNothing() throws Exception {
		AutoEnv.init();
		AutoEnv.mail();
		AutoEnv.customer("INSERT INTO MEMBER (ID, NAME, EMAIL, GRADE, POINT) VALUES ('l1', 'Han', 'han@rt.test', 'LM', 1), ('l2', 'Yoo', 'yoo@rt.test', 'LM', 2)");
		String post = "20261217_901";
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, JOB_STATUS) VALUES (?, '00')", post);
		TestDb.update("INSERT INTO TMS_AUTO_SCHEDULE (POST_ID, WORKDAY, SEQNO, LIST_TABLE) VALUES (?, '20261217', 901, 'TMS_EMAIL_LIST_01')", post);
		AutoEnv.query(post, "", "", 1, "10", "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, EMAIL AS TMS_M_EMAIL FROM MEMBER WHERE GRADE = 'LM'");

		// the schedule row as the schedule check hands it over
		Properties prop = new Properties();
		prop.setProperty("SEND_STATE", "LIST");
		prop.setProperty("SEND_TYPE", "A");
		prop.setProperty("CONTENT", "From: shop@sender.test\r\nSubject: Hi ${m_name}\r\n\r\nHi");
		try (var c = TestDb.connect(); var ps = c.prepareStatement("SELECT POST_ID, WORKDAY, SEQNO, LIST_TABLE, CHANNEL_TYPE, '' AS SERVER_ID FROM TMS_AUTO_SCHEDULE WHERE POST_ID = ?")) {
			ps.setString(1, post);
			var rs = ps.executeQuery();
			assertTrue(rs.next());
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) prop.setProperty(rs.getMetaData().getColumnLabel(i), rs.getString(i));
		}
		ListMakeTask task = new ListMakeTask();
		task.setTaskProperty(prop);
		task.internal_execute();

		assertEquals("20", TestDb.scalar("SELECT JOB_STATUS FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post));
		assertEquals("2", TestDb.scalar("SELECT TARGET_CNT FROM TMS_AUTO_SCHEDULE WHERE POST_ID = ?", post));
		assertTrue(TestDb.scalar("SELECT CONTENT_CONF FROM TMS_AUTO_SCHEDULE WHERE POST_ID = ?", post).length() > 0);
		SpoolInfo spool = SpoolInfoManager.getSpoolInfo(post);
		assertEquals("TMS_M_ID|TMS_M_NAME|TMS_M_EMAIL", spool.getMappingHeader());
		List<String> lines = Files.readAllLines(Path.of(spool.getSpoolFilesInfo().get(0).toString()));
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).startsWith("han@rt.test|AUTO|"), lines.get(0));
		assertEquals(List.of(), AutoEnv.received("Hi", 1, 2));
	}
}
