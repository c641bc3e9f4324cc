package pluto.log;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the send log record (Composer.generate_full) of each send event
 * into the log channel that the INIT target's var logger.id names.
 */
public class SmtpLogger {
	private static final Logger log = LoggerFactory.getLogger(SmtpLogger.class);

	private static LogChannel CHANNEL = null;

	public static void init(Object prop) throws Exception {
		String id = ((Properties) prop).getProperty("logger.id");
		CHANNEL = LogChannelContainer.get(id);
		if (CHANNEL == null) throw new IllegalArgumentException("no LOGCHANNEL with ID " + id);
	}

	public static void put(Composer composer) {
		String text = composer.generate_full();
		LogChannel channel = CHANNEL;
		if (channel == null) {
			log.info(text);
			return;
		}
		try {
			channel.write(text);
		} catch (Exception e) {
			log.error("SmtpLogger write failed: " + text, e);
		}
	}
}
