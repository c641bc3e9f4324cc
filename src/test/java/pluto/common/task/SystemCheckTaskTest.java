/*
 * Seeds the engine home with log files of chosen sizes and ages, starts the engine, and waits for
 * its system check to record the daemon's old-log size and the server's disk and database figures.
 */
package pluto.common.task;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Engine;
import testsupport.TestDb;

/**
 * The system check of the engine started on conf/everything.xml (the SystemCheckTask target and TASK): the
 * server's disk and database figures, and the size of the daemon's logs older than their delete cycle.
 */
class SystemCheckTaskTest {

	private static void file(Path p, int bytes, int daysOld) throws Exception {
		Files.createDirectories(p.getParent());
		Files.write(p, new byte[bytes]);
		// Back-dates the file so its age is measured from the modification time.
		p.toFile().setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysOld));
	}

	@BeforeAll
	static void engine() throws Exception {
		Path logs = Engine.prepare().resolve("logs");
		// The test expects only the files older than the delete cycle to count: 100 + 20 = 120
		// bytes, including the one under back, while the 2-day-old 7-byte file is left out.
		file(logs.resolve("old.log"), 100, 40);
		file(logs.resolve("back/older.log"), 20, 50);
		file(logs.resolve("recent.log"), 7, 2);
		Engine.start("everything.xml");
	}

	@Test
	void eachRunRecordsTheServerFiguresAndTheOldLogSizes() throws Exception {
		assertTrue(Engine.waitFor(20, () -> "120".equals(TestDb.scalar("SELECT DAEMON_LOG_DATA FROM TMS_SYSTEM_DAEMON_INFO WHERE SERVER_ID = 'backend' AND DAEMON_ID = 'engine'"))),
				TestDb.scalar("SELECT CONCAT_WS('|', DAEMON_NAME, DAEMON_LOG_DELETE_CYCLE, DAEMON_LOG_DATA) FROM TMS_SYSTEM_DAEMON_INFO"));
		// Total disk space in MB, the unit MAX_HDD is compared in.
		long total = new File(Engine.home.toString()).getTotalSpace() / 1024 / 1024;
		// The warning level is expected at 80% of the maximum; the last field is 1 when the
		// current figures and the update date are present.
		assertEquals(total + "|80|10240|8192|1", TestDb.scalar("SELECT CONCAT_WS('|', MAX_HDD, ROUND(WARNING_HDD * 100 / MAX_HDD), MAX_DB, WARNING_DB,"
				+ " CURRENT_HDD > 0 AND CURRENT_DB >= 0 AND UPDATE_DATE IS NOT NULL) FROM TMS_SYSTEM_SERVER_INFO WHERE SERVER_ID = 'backend'"));
	}
}
