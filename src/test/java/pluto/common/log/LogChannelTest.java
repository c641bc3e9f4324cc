/*
 * Builds log channels from a CHANNEL XML element inside a temporary directory and checks how their
 * files roll with a per-second timestamp pattern. SmtpLogger writes composed send records through
 * a registered time-stamped channel. A string-indexed channel writes length-prefixed records to a
 * .ing file and renames it when its period ends. Each test waits for the next whole second to
 * force a new period.
 */
package pluto.common.log;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import pluto.io.eMsSizeIndexedInputStream;
import pluto.log.Composer;
import pluto.log.LogChannel;
import pluto.log.LogChannelContainer;
import pluto.log.SmtpLogger;

class LogChannelTest {

	@TempDir
	Path dir;

	/**
	 * Also registers the channel under its ID in the container, so code that looks channels up by
	 * ID, as SmtpLogger does through logger.id, finds it.
	 */
	private LogChannel channel(String id, String cls, String timestamp) throws Exception {
		String xml = "<CHANNEL ID='" + id + "'><class name='" + cls + "'/><DIRECTORY value='" + dir + "'/>"
				+ "<PREFIX value='send_'/><SURFIX value='.log'/><TIMESTAMP value='" + timestamp + "'/></CHANNEL>";
		Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement();
		LogChannel channel = LogChannel.getInstance(element);
		LogChannelContainer.regist(id, channel);
		return channel;
	}

	private static void waitNextSecond() throws InterruptedException {
		long now = System.currentTimeMillis();
		// Sleeps to 50 ms past the next whole second: at now % 1000 = 300 it sleeps 1000 - 300 +
		// 50 = 750 ms, so a per-second timestamp has changed by the next write.
		Thread.sleep(1000 - now % 1000 + 50);
	}

	/** SmtpLogger puts a composed send record into the TimeStampLogChannel the config names; the file rolls with the timestamp. */
	@Test
	void sendRecordGoesToTimeStampedFiles() throws Exception {
		channel("SEND_LOG", TimeStampLogChannel.class.getName(), "yyyyMMddHHmmss");
		Properties prop = new Properties();
		prop.setProperty("logger.id", "SEND_LOG");
		// init takes the channel ID from logger.id; the channel was registered just before.
		SmtpLogger.init(prop);

		Composer composer = Composer.getComposerInstance();
		for (String postId : new String[] { "P1", "P2" }) {
			synchronized (composer.getLock()) {
				composer.setProperty("T_DATE", "2026-01-01 10:00:00");
				composer.setProperty("STYPE", "CAMP");
				composer.setProperty("POST_ID", postId);
				composer.setProperty("T_TYPE", "54");
				SmtpLogger.put(composer);
			}
			waitNextSecond();
		}

		File[] files = dir.toFile().listFiles((d, n) -> n.startsWith("send_") && n.endsWith(".log"));
		// One record per second gives two files.
		assertEquals(2, files.length);
		java.util.Arrays.sort(files);
		List<String> first = Files.readAllLines(files[0].toPath());
		// Properties left unset are written as the text null, across 16 pipe-separated fields.
		assertEquals(List.of("2026-01-01 10:00:00|CAMP|null|null|null|54|null|P1|null|null|null|null|null|null|null|null"), first);
		assertTrue(Files.readString(files[1].toPath()).contains("|P2|"));
	}

	/** StringIndexedLogChannel writes length-prefixed records (read back by eMsSizeIndexedInputStream) and renames the .ing file when the period switches. */
	@Test
	void stringIndexedChannelRollsItsFile() throws Exception {
		StringIndexedLogChannel channel = (StringIndexedLogChannel) channel("IDX", StringIndexedLogChannel.class.getName(), "yyyyMMddHHmmss");
		channel.write("first record");
		channel.write("둘째 | record");
		// Name of the file being written, captured before the roll.
		String ing = channel.CURRENT_LOG_FILE_NAME;
		waitNextSecond();
		// Zeroing NEXT_CHECK_TIME makes the next write check the period immediately.
		channel.NEXT_CHECK_TIME = 0;
		channel.write("third");

		// The .ing file is gone, renamed to the single finished .log file counted below.
		assertFalse(new File(ing).exists());
		File[] done = dir.toFile().listFiles((d, n) -> n.startsWith("send_") && n.endsWith(".log"));
		assertEquals(1, done.length);
		try (eMsSizeIndexedInputStream in = new eMsSizeIndexedInputStream(Files.newInputStream(done[0].toPath()))) {
			assertEquals("first record", in.next());
			assertEquals("둘째 | record", in.next());
			// null marks the end of the records.
			assertNull(in.next());
		}
		// The third record started a new current file.
		assertTrue(new File(channel.CURRENT_LOG_FILE_NAME).exists());
	}
}
