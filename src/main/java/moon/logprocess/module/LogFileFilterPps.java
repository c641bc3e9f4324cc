package moon.logprocess.module;

import java.io.File;

/**
 * LogFileFilter with the lookups the analyzer tasks use.
 */
public class LogFileFilterPps extends LogFileFilter {

	public LogFileFilterPps() {
	}

	/**
	 * As getNextFilename(); with <code>move</code> the returned file also becomes current.
	 */
	public String getNextFilename(boolean move) {
		String name = getNextFilename();
		if (move && name != null) CURR_FILENAME = name;
		return name;
	}

	public String getLastFilename() {
		String[] names = list();
		return names.length == 0 ? null : names[names.length - 1];
	}

	public String getFullName(String name) {
		return TARGET_DIR + File.separator + name;
	}
}
