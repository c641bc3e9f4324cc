package pluto.log;

/**
 * Writes MX hosts found disabled
 * into the log channel that the INIT target's var logger.id names.
 */
public class DisabledMXLogger {
	private static final ChannelLogger LOGGER = new ChannelLogger(DisabledMXLogger.class);

	public static void init(Object prop) throws Exception {
		LOGGER.init(prop);
	}

	public static void put(String text) {
		LOGGER.put(text);
	}
}
