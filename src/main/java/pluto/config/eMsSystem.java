package pluto.config;

import java.util.Properties;

////////////////////////////////////////////////////////////////////////////////
/**
 * eMsSystem Class.
 * the engine's system properties: the config's PARAM class.
 */
////////////////////////////////////////////////////////////////////////////////
public class eMsSystem {

	private static Properties SYSTEM_PROPERTIES = new Properties();

	/**
	 * PARAM section: the ext values of the config.
	 */
	public static void init(Object obj) {
		Properties prop = new Properties();
		prop.putAll((Properties) obj);
		SYSTEM_PROPERTIES = prop;
	}

	public static String getProperty(String key) {
		return SYSTEM_PROPERTIES.getProperty(key);
	}

	public static String getProperty(String key, String def) {
		return SYSTEM_PROPERTIES.getProperty(key, def);
	}
}

/* eof */
