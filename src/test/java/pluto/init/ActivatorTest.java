/*
 * Starts the engine with Activator.init on a generated config file and checks each section's
 * effect. It covers MAP values substituted into later entries, PARAM keys loaded into eMsSystem
 * with pass keys decrypted where possible, a LOCALE value, a log channel, the TaskManager target,
 * and an interval TASK that must run twice. A second case puts two WATCH entries for the same file
 * in the config and expects init to fail.
 */
package pluto.init;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.humuson.tms.common.security.HumusonEncryptor;

import pluto.config.eMsSystem;
import pluto.lang.eMsLocale;
import pluto.log.LogChannelContainer;
import pluto.schedule.Task;
import pluto.schedule.TaskManager;

class ActivatorTest {

	/** the TASK of the test config: counts its runs. */
	public static class CountingTask extends Task {
		/**
		 * Two runs release the latch, so a successful await shows the task repeated rather than
		 * ran once.
		 */
		static final CountDownLatch RUNS = new CountDownLatch(2);

		public CountingTask() {
			super((short) 2, 1L);
			setName("CountingTask");
			setTaskID("CountingTask");
		}

		public void execute() { RUNS.countDown(); }
		public void execute_initiate() {}
		public void execute_initiateError(Throwable thw) {}
		public void release_Resource() {}
	}

	@TempDir
	Path dir;

	private String config(String extra) throws Exception {
		// MAP logs uses ${base}, an earlier MAP, and work.dir uses ${logs}: with dir D, work.dir
		// becomes D/logs/work.
		String xml = "<CONFIG><SERVER name='test'/>"
				+ "<MAP name='base' value='" + dir + "'/><MAP name='logs' value='${base}/logs'/>"
				+ "<PARAM><class name='pluto.config.eMsSystem'/>"
				+ "<ext name='work.dir'>${logs}/work</ext>"
				+ "<ext name='plain.pass'>not-a-cipher</ext>"
				+ "<ext name='db.pass'><![CDATA[" + HumusonEncryptor.encrypt("secret", "tms.config.secret", false) + "]]></ext></PARAM>"
				+ "<LOCALE><var name='TIMEOUT_RCPT' value='1234'/></LOCALE>"
				+ "<LOGCHANNEL><CHANNEL ID='TEST'><class name='pluto.common.log.FixedFileLogChannel'/>"
				+ "<DIRECTORY value='${logs}'/><FILE value='test.log'/></CHANNEL>" + extra + "</LOGCHANNEL>"
				+ "<INIT><TARGET name='TaskManager'><class name='pluto.schedule.TaskManager'/>"
				+ "<var name='check.interval' value='100'/></TARGET>"
				+ "<TASK name='CountingTask' type='interval' cycle='50'><class name='" + CountingTask.class.getName() + "'/></TASK>"
				+ "</INIT></CONFIG>";
		// Created ahead of init, because the channel DIRECTORY and work.dir both point inside it.
		Files.createDirectories(dir.resolve("logs"));
		// nanoTime gives each call a file name of its own.
		Path file = dir.resolve("config" + System.nanoTime() + ".xml");
		Files.writeString(file, xml);
		return file.toString();
	}

	@Test
	void startRunsEverySectionAndTheTask() throws Exception {
		Activator.init(config(""));

		assertEquals(dir + "/logs/work", eMsSystem.getProperty("work.dir"), "MAP values resolve earlier MAPs");
		assertEquals("secret", eMsSystem.getProperty("db.pass"), "pass keys are decrypted");
		assertEquals("not-a-cipher", eMsSystem.getProperty("plain.pass"), "undecryptable pass keys are kept");
		assertEquals(1234, eMsLocale.TIMEOUT_RCPT);
		assertNotNull(LogChannelContainer.get("TEST"));
		assertTrue(TaskManager.isRegistTask("CountingTask"));
		assertTrue(CountingTask.RUNS.await(10, TimeUnit.SECONDS), "the interval TASK runs repeatedly");
	}

	@Test
	void repeatedWatchEntryIsRefused() throws Exception {
		Files.writeString(dir.resolve("watched"), "");
		String watch = "<WATCHCHANNEL><WATCH NAME='send' ID='1'><FILEPATH value='" + dir.resolve("watched") + "'/></WATCH>"
				+ "<WATCH NAME='send' ID='2'><FILEPATH value='" + dir.resolve("watched") + "'/></WATCH></WATCHCHANNEL>";
		// config(watch) places the WATCHCHANNEL inside LOGCHANNEL through its extra argument.
		Exception e = assertThrows(Exception.class, () -> Activator.init(config(watch)));
		assertTrue(e.getMessage().contains(Activator.duplicate_msg));
	}
}
