package moon.logprocess.module;

import java.util.Properties;

/**
 * Decides which files of a log directory are log files: names that start with
 * <code>file.prefix</code> and end with <code>file.suffix</code> (both optional). A file still
 * being written (StringIndexedLogChannel's ".ing") does not end with the suffix, so it waits
 * until the channel renames it.
 */
public class LogFileNamingRule {

	protected String PREFIX = "";
	protected String SUFFIX = "";

	public LogFileNamingRule() {
	}

	public void init(Properties prop) throws Exception {
		PREFIX = prop.getProperty("file.prefix", "");
		SUFFIX = prop.getProperty("file.suffix", "");
	}

	public boolean accept(String name) {
		return name.startsWith(PREFIX) && name.endsWith(SUFFIX) && name.length() > PREFIX.length() + SUFFIX.length();
	}
}
