/*
 * Holds the engine's charsets, addresses, retry limits and timeouts as public static fields with
 * defaults. init sets them by reflection, matching each property name to a public field of the
 * same name and converting the text to the field's type. Names with no matching field are only
 * logged. Other classes read these fields directly, so a value set by init applies to whatever
 * reads it afterwards.
 */
package pluto.lang;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

////////////////////////////////////////////////////////////////////////////////
/**
 * eMsLocale Class.
 * the engine's locale and runtime limits: set from the config's LOCALE section
 * (each var is named after the field it sets; fields not given keep their default).
 */
////////////////////////////////////////////////////////////////////////////////
public class eMsLocale {

	private static final Logger log = LoggerFactory.getLogger(eMsLocale.class);

	public static final ThreadGroup EMS_ROOT_THREAD_GROUP = new ThreadGroup("EMS_ROOT");

	public static String CHAR_SET = "UTF-8";
	public static String DB_TYPE = "mysql";
	public static String DB_IN_CHAR_SET = "UTF-8";
	public static String FILE_SYSTEM_IN_CHAR_SET = "UTF-8";
	public static String FILE_SYSTEM_OUT_CHAR_SET = "UTF-8";
	public static String MAIL_BASE_CHAR_SET = "UTF-8";

	/**
	 * Feature release times ten; Java 17 gives 170.
	 */
	public static int JAVA_VERSION = Runtime.version().feature() * 10;
	public static String[] LOCAL_ADDR_IP = { "0.0.0.0" };

	public static long OUT_OF_MEMORY_ERROR_INTERVAL = 10000;
	public static long DISABLED_TIME_OF_MX = 600000;
	public static int LINK_LENGTH_LIMIT = 2000;

	public static boolean MGS_FLAG = false;
	public static String MGS_SERVER = "127.0.0.1";
	public static String MGS_PORT = "25";
	public static String MGS_SEQ_HEADER = "X-MGS-SEQ: ";

	public static boolean NO_MX_RECORED_REJECT_FLAG = false;
	public static boolean HASH_SEND_MAP_PROCESS = false;

	public static int SMTP_CONNECT_TRY_LIMIT = 3;
	public static int SMTP_INIT_TRY_LIMIT = 3;
	public static int SMTP_REST_LIMIT = 100;

	public static int TIMEOUT_CONNECT = 30000;
	public static int TIMEOUT_INIT = 60000;
	public static int TIMEOUT_HELO = 60000;
	public static int TIMEOUT_MAILFROM = 60000;
	public static int TIMEOUT_RCPT = 60000;
	public static int TIMEOUT_DATAINIT = 60000;
	public static int TIMEOUT_DATABLOCK = 180000;
	public static int TIMEOUT_RSET = 30000;

	/**
	 * LOCALE section: sets each field named by a var.
	 */
	public static synchronized void init(Properties prop) throws Exception {
		// stringPropertyNames also returns keys that come from the Properties defaults.
		for (String key : prop.stringPropertyNames()) {
			java.lang.reflect.Field f;
			try {
				// getField finds only public fields, so the private log is reported as unknown.
				// EMS_ROOT_THREAD_GROUP is public, but its type falls through to the final
				// warning.
				f = eMsLocale.class.getField(key);
			} catch (NoSuchFieldException e) {
				log.warn("unknown LOCALE var " + key);
				continue;
			}
			// stringPropertyNames lists only keys with String values, so getProperty does not
			// return null here.
			String value = prop.getProperty(key).trim();
			Class<?> t = f.getType();
			if (t == String.class) f.set(null, value);
			else if (t == int.class) f.setInt(null, Integer.parseInt(value));
			else if (t == long.class) f.setLong(null, Long.parseLong(value));
			else if (t == boolean.class) f.setBoolean(null, value.equalsIgnoreCase("true") || value.equalsIgnoreCase("Y"));
			else if (t == String[].class) f.set(null, value.split("\\s*,\\s*"));
			else log.warn("LOCALE var " + key + " can't be set");
		}
	}
}

/* eof */
