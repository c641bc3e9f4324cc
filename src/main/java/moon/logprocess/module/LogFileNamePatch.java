package moon.logprocess.module;

import java.util.Properties;

/**
 * Maps a log file name to its info (the name without <code>file.prefix</code> and
 * <code>file.suffix</code>) and back, so a target log and its back log share one info.
 */
public class LogFileNamePatch {

	protected String PREFIX = "";
	protected String SUFFIX = "";

	public LogFileNamePatch() {
	}

	public void init(Properties prop) throws Exception {
		PREFIX = prop.getProperty("file.prefix", "");
		SUFFIX = prop.getProperty("file.suffix", "");
	}

	public String getInfo(String fileName) {
		String info = fileName;
		if (info.startsWith(PREFIX)) info = info.substring(PREFIX.length());
		if (info.endsWith(SUFFIX)) info = info.substring(0, info.length() - SUFFIX.length());
		return info;
	}

	public String getInverseInfo(String info) {
		return PREFIX + info + SUFFIX;
	}
}
