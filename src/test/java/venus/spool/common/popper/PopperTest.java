package venus.spool.common.popper;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.SpoolEnv;
import testsupport.TestDb;
import venus.spool.common.parser.SpoolAnalyzer;

class PopperTest {

	static final String POST = "202612170030";

	@BeforeAll
	static void env() throws Exception {
		SpoolEnv.init();
	}

	@Test
	void reDenyFilterTakesRefusedMembersOutOfTheSpool(@TempDir Path tmp) throws Exception {
		TestDb.update("DELETE FROM TMS_CAMP_SCHD_INFO WHERE POST_ID=?", POST);
		TestDb.update("DELETE FROM TMS_EMAIL_LIST_12 WHERE POST_ID=?", POST);
		TestDb.update("REPLACE INTO TMS_DENY_LIST (MEMBER_ID, DENY_TYPE) VALUES ('d1','A')");
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, JOB_STATUS) VALUES (?, '30')", POST);
		SpoolAnalyzer analyzer = SpoolAnalyzer.getSpoolAnalyzer();
		analyzer.setSendType("MASS");
		analyzer.setPostID(POST);
		analyzer.setStep(0);
		StringBuilder spool = new StringBuilder();
		for (String id : new String[] { "a1", "d1", "a2" }) {
			TestDb.update("INSERT INTO TMS_EMAIL_LIST_12 (POST_ID, MEMBER_ID, MEMBER_TOKEN) VALUES (?,?,?)", POST, id, id + "@x.test");
			analyzer.setTokenID(id + "@x.test");
			analyzer.setMemberID(id);
			analyzer.setMemberName(id);
			analyzer.setMapping(id);
			spool.append(analyzer.composeSingleRcptSend()).append("\n");
		}
		Path file = tmp.resolve("spool/20261217/" + POST + "_real_one_1.spool");
		Files.createDirectories(file.getParent());
		Files.createDirectories(tmp.resolve("spool/back"));
		Files.createDirectories(tmp.resolve("spool/filter"));
		Files.writeString(file, spool);

		Properties conf = new Properties();
		conf.setProperty("target.class", StringPopper.class.getName());
		conf.setProperty("db.driver", "org.mariadb.jdbc.Driver");
		conf.setProperty("db.url", TestDb.URL);
		conf.setProperty("db.id", "root");
		conf.setProperty("db.pw", "");
		conf.setProperty("back.spool.path", "back");
		conf.setProperty("spool.filter.path", "filter");
		conf.setProperty("server.id", "01");
		Popper.init(conf);
		Properties task = new Properties();
		task.setProperty("POST_ID", POST);
		task.setProperty("CHANNEL_TYPE", "EM");
		task.setProperty("SEND_STATE", "20");
		task.setProperty("REDENY_FLAG", "Y");
		task.setProperty("MAIL_KIND", "A");
		Popper popper = Popper.getInstance();
		popper.setTaskProp(task);
		popper.init(null, file.toString());

		assertTrue(popper.next().toString().startsWith("a1@x.test|MASS|"));
		assertTrue(popper.next().toString().startsWith("a2@x.test|MASS|"));
		assertNull(popper.next());
		popper.close();
		assertEquals(1, Files.readAllLines(tmp.resolve("spool/filter/" + file.getFileName())).size());
		assertEquals("d1", TestDb.scalar("SELECT GROUP_CONCAT(MEMBER_ID) FROM TMS_EMAIL_LIST_12 WHERE POST_ID=? AND ERROR_CODE='97'", POST));
		assertEquals("1", TestDb.scalar("SELECT TYPE_97_ERROR FROM TMS_CAMP_SCHD_INFO WHERE POST_ID=?", POST));
	}
}
