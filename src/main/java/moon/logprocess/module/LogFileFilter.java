package moon.logprocess.module;

import java.io.File;
import java.util.Arrays;

/**
 * Lists the log files of one directory in name order (the naming rule's files; all files without
 * a rule) and walks them from the current file on.
 */
public class LogFileFilter {

	protected String TARGET_DIR = null;
	protected LogFileNamingRule NAME_RULE = null;
	protected LogFileNamePatch NAME_PATCH = null;
	protected String CURR_FILENAME = null;

	public void setTargetDir(String dir) {
		this.TARGET_DIR = dir;
	}

	public String getTargetDir() {
		return TARGET_DIR;
	}

	public void setNameRule(LogFileNamingRule rule) {
		this.NAME_RULE = rule;
	}

	public void setNamePatch(LogFileNamePatch patch) {
		this.NAME_PATCH = patch;
	}

	public void setCurrFilename(String name) {
		this.CURR_FILENAME = name;
	}

	protected String[] list() {
		String[] names = new File(TARGET_DIR).list((dir, name) -> new File(dir, name).isFile() && (NAME_RULE == null || NAME_RULE.accept(name)));
		if (names == null) return new String[0];
		Arrays.sort(names);
		return names;
	}

	/**
	 * The first file after the current one, or the first file when none is current; null when
	 * there is none. The current file is not changed.
	 */
	public String getNextFilename() {
		for (String name : list()) {
			if (CURR_FILENAME == null || name.compareTo(CURR_FILENAME) > 0) return name;
		}
		return null;
	}
}
