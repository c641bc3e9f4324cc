package pluto.log;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The part SmtpLogger, ErrorSpoolLogger, FailedMailLogger and DisabledMXLogger share: lines go
 * into the log channel that the INIT target's var logger.id names (to the slf4j log of the owner
 * while no channel is set).
 */
class ChannelLogger {
	private final Logger log;

	private final String name;

	private LogChannel channel = null;

	ChannelLogger(Class<?> owner) {
		this.log = LoggerFactory.getLogger(owner);
		this.name = owner.getSimpleName();
	}

	void init(Object prop) {
		String id = ((Properties) prop).getProperty("logger.id");
		channel = LogChannelContainer.get(id);
		if (channel == null) throw new IllegalArgumentException("no LOGCHANNEL with ID " + id);
	}

	void put(String text) {
		LogChannel target = channel;
		if (target == null) {
			log.info(text);
			return;
		}
		try {
			target.write(text);
		} catch (Exception e) {
			log.error(name + " write failed: " + text, e);
		}
	}
}
