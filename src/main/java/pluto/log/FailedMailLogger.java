package pluto.log;

/**
 * Writes failed SMTP sessions (thread, host, step, time)
 * into the log channel that the INIT target's var logger.id names.
 */
public class FailedMailLogger {
	private static final ChannelLogger LOGGER = new ChannelLogger(FailedMailLogger.class);

	public static void init(Object prop) throws Exception {
		LOGGER.init(prop);
	}

	public static void put(String text) {
		LOGGER.put(text);
	}
}
