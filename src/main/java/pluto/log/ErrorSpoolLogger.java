package pluto.log;

/**
 * Writes failed spool lines (spool text and the reason)
 * into the log channel that the INIT target's var logger.id names.
 */
public class ErrorSpoolLogger {
	private static final ChannelLogger LOGGER = new ChannelLogger(ErrorSpoolLogger.class);

	public static void init(Object prop) throws Exception {
		LOGGER.init(prop);
	}

	public static void put(String text) {
		LOGGER.put(text);
	}
}
