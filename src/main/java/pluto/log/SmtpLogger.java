package pluto.log;

/**
 * Writes the send log record (Composer.generate_full) of each send event
 * into the log channel that the INIT target's var logger.id names.
 */
public class SmtpLogger {
	private static final ChannelLogger LOGGER = new ChannelLogger(SmtpLogger.class);

	public static void init(Object prop) throws Exception {
		LOGGER.init(prop);
	}

	public static void put(Composer composer) {
		LOGGER.put(composer.generate_full());
	}
}
