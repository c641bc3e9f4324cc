package pluto.common.task;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.TestDb;

class SystemCheckTaskTest {

	@BeforeAll
	static void db() throws Exception {
		TestDb.init();
		TestDb.update("DELETE FROM TMS_SYSTEM_DAEMON_INFO WHERE SERVER_ID='sct'");
		TestDb.update("DELETE FROM TMS_SYSTEM_SERVER_INFO WHERE SERVER_ID='sct'");
	}

	private static void file(Path p, int bytes, int daysOld) throws Exception {
		Files.createDirectories(p.getParent());
		Files.write(p, new byte[bytes]);
		p.toFile().setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysOld));
	}

	@Test
	void initRecordsTheRowsAndEachRunTheFiguresAndOldLogSizes(@TempDir Path logs) throws Exception {
		file(logs.resolve("old.log"), 100, 10);
		file(logs.resolve("sub/older.log"), 20, 40);
		file(logs.resolve("today.log"), 7, 0);
		file(logs.resolve("edge.log"), 3, 5); // modified on the cutoff day: not counted

		Properties prop = new Properties();
		prop.setProperty("tms.server.id", "sct");
		prop.setProperty("tms.daemon.id", "d1");
		prop.setProperty("tms.daemon.name", "auto_update_engine");
		prop.setProperty("daemon.log.filePath", logs.toString());
		prop.setProperty("analysis.type", "server");
		prop.setProperty("db.type", "mysql");
		prop.setProperty("hdd.path", logs.toString());
		prop.setProperty("db.info", TestDb.infoFile());
		prop.setProperty("warning.hdd.percent", "80");
		prop.setProperty("max.db", "2048");
		prop.setProperty("warning.db.percent", "50");
		SystemCheckTask.init(prop);

		assertEquals("auto_update_engine|AUTO|UPDATE|30|0", TestDb.scalar("SELECT CONCAT_WS('|',DAEMON_NAME,DAEMON_TYPE1,DAEMON_TYPE2,DAEMON_LOG_DELETE_CYCLE,TOTAL_DATA) FROM TMS_SYSTEM_DAEMON_INFO WHERE SERVER_ID='sct' AND DAEMON_ID='d1'"));
		long total = new File(logs.toString()).getTotalSpace() / 1024 / 1024;
		assertEquals(total + "|80|2048|1024", TestDb.scalar("SELECT CONCAT_WS('|',MAX_HDD,ROUND(WARNING_HDD*100/MAX_HDD),MAX_DB,WARNING_DB) FROM TMS_SYSTEM_SERVER_INFO WHERE SERVER_ID='sct'"));

		TestDb.update("UPDATE TMS_SYSTEM_DAEMON_INFO SET DAEMON_LOG_DELETE_CYCLE=5 WHERE SERVER_ID='sct'");
		TestDb.update("UPDATE TMS_SYSTEM_SERVER_INFO SET CURRENT_HDD=-1, CURRENT_DB=-1, UPDATE_DATE=NULL WHERE SERVER_ID='sct'");
		SystemCheckTask task = new SystemCheckTask();
		task.internal_execute();

		assertEquals("120|120", TestDb.scalar("SELECT CONCAT_WS('|',DAEMON_LOG_DATA,TOTAL_DATA) FROM TMS_SYSTEM_DAEMON_INFO WHERE SERVER_ID='sct' AND DAEMON_ID='d1'"));
		assertEquals("1", TestDb.scalar("SELECT CURRENT_HDD > 0 AND CURRENT_DB >= 0 AND UPDATE_DATE IS NOT NULL FROM TMS_SYSTEM_SERVER_INFO WHERE SERVER_ID='sct'"));
	}

	@Test
	void daemonModeRunsWithoutTheServerSettings() throws Exception {
		Properties prop = new Properties();
		prop.setProperty("tms.server.id", "sct");
		prop.setProperty("tms.daemon.id", "d2");
		prop.setProperty("tms.daemon.name", "camp_send");
		prop.setProperty("daemon.log.filePath", "/nonexistent/dir");
		SystemCheckTask.init(prop);
		TestDb.update("UPDATE TMS_SYSTEM_DAEMON_INFO SET TOTAL_DATA=99 WHERE SERVER_ID='sct' AND DAEMON_ID='d2'");
		new SystemCheckTask().internal_execute();

		assertEquals("CAMP|SEND|0", TestDb.scalar("SELECT CONCAT_WS('|',DAEMON_TYPE1,DAEMON_TYPE2,TOTAL_DATA) FROM TMS_SYSTEM_DAEMON_INFO WHERE SERVER_ID='sct' AND DAEMON_ID='d2'"));
	}
}
