/*
 * Holds the file filter, name patch and naming rule that the setters install, plus the current
 * file name that subclasses keep. Nothing here checks that they were set before use.
 */
package moon.logprocess.module;

import pluto.lang.Name;

/**
 * Base of the modules that work on the log files of one directory.
 */
public abstract class LogProcessor extends Name {

	protected LogFileFilter _LOG_FILE_FILTER_ = null;
	protected LogFileNamePatch _LOG_FILE_NAME_PATCH_ = null;
	protected LogFileNamingRule _LOG_FILE_NAMING_RULE_ = null;
	/**
	 * The file being worked on; LogFileReaderPps.getWorkingFileName returns it.
	 */
	protected String _CURRENT_LOG_FILENAME_ = null;

	public abstract boolean init(Object initial) throws Exception;

	public void setFileFilter(LogFileFilter filter) {
		this._LOG_FILE_FILTER_ = filter;
	}

	public void setNamePatch(LogFileNamePatch patch) {
		this._LOG_FILE_NAME_PATCH_ = patch;
	}

	public void setNamingRule(LogFileNamingRule rule) {
		this._LOG_FILE_NAMING_RULE_ = rule;
	}
}
