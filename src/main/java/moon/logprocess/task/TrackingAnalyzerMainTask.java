/*
 * All configuration lives in static fields that init fills once and every task instance shares.
 * execute_initiate takes a pooled connection. execute hands that connection to the updators,
 * brackets work() with setStart and setEnd, and release_Resource closes the reader and writer and
 * returns the connection. work() reads target lines, and process() pushes each through the chain
 * and returns the text that work() writes to the back log.
 */
package moon.logprocess.task;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import moon.logprocess.module.BackLogWriterPps;
import moon.logprocess.module.LogFileFilterPps;
import moon.logprocess.module.LogFileNamePatch;
import moon.logprocess.module.LogFileNamingRule;
import moon.logprocess.module.LogFileReaderPps;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.log.LogChannel;
import pluto.log.LogChannelContainer;
import pluto.log.LogFilter;
import pluto.log.LogParser;
import pluto.log.LogUpdator;
import pluto.schedule.Task;
import pluto.util.StringUtil;

/**
 * The twin of JupiterAnalyzerMainTask for tracking, research and monitor logs (web-server access
 * logs and the like): the same settings for the parser / filter / pre-updator / updator chain,
 * the target and back-log files and logger.id, without the send summaries. Each cycle resumes
 * after the last line of the newest back log, runs up to summary.cnt lines through the chain and
 * writes each line with its result to the back log. mobile.device.list (comma separated) fills
 * MOBILE_DEVICE_LIST, which the Apache parsers match against each line.
 */
public class TrackingAnalyzerMainTask extends Task {

	private static final Logger log = LoggerFactory.getLogger(TrackingAnalyzerMainTask.class);

	/**
	 * init replaces this list with a new object rather than changing it in place.
	 */
	public static List MOBILE_DEVICE_LIST = new ArrayList();

	/**
	 * Caps the lines counted in one work() call; lines skipped as blank do not count.
	 */
	protected static int SUMMARY_CNT = 1000;
	protected static LogParser _LOG_PARSER_ = null;
	protected static LogFilter _LOG_FILTER_ = null;
	/**
	 * Run in configuration order before the main updator; a failure in one is logged and does not
	 * stop the others or the main updator.
	 */
	protected static LinkedList<LogUpdator> _DB_PRE_UPDATOR_ = null;
	protected static LogUpdator _DB_UPDATOR_ = null;
	protected static LogFileFilterPps _TARGET_LOG_FILE_FILTER_ = null;
	protected static LogFileFilterPps _BACK_LOG_FILE_FILTER_ = null;
	protected static LogFileNamePatch _TARGET_LOG_NAME_PATCH_ = null;
	protected static LogFileNamePatch _BACK_LOG_NAME_PATCH_ = null;
	protected static LogFileReaderPps _TARGET_LOG_READER_ = null;
	protected static BackLogWriterPps _BACK_LOG_WRITER_ = null;
	protected static String _BACK_LOG_DIRECTORY_ = null;
	protected static LogChannel ERROR_LOG_CHANNEL_INSTANCE = null;

	public synchronized static void init(Object o_prop) throws Exception {
		Properties prop = (Properties) o_prop;
		// A value that is not a number throws and aborts init.
		SUMMARY_CNT = Integer.parseInt(prop.getProperty("summary.cnt", "1000"));

		_LOG_PARSER_ = (LogParser) Class.forName(prop.getProperty("parser.class")).newInstance();
		_LOG_PARSER_.setParsingRules(o_prop);

		_DB_PRE_UPDATOR_ = new LinkedList<LogUpdator>();
		// Comma-separated class names, each trimmed; defaults to a single NullLogUpdator.
		for (String name : StringUtil.split(prop.getProperty("pre.updator.class", "pluto.common.log.NullLogUpdator"), ",")) {
			LogUpdator pre = (LogUpdator) Class.forName(name.trim()).newInstance();
			pre.setUpdateRules(o_prop);
			_DB_PRE_UPDATOR_.add(pre);
		}
		_DB_UPDATOR_ = (LogUpdator) Class.forName(prop.getProperty("updator.class")).newInstance();
		_DB_UPDATOR_.setUpdateRules(o_prop);

		_LOG_FILTER_ = (LogFilter) Class.forName(prop.getProperty("filter.class")).newInstance();
		_LOG_FILTER_.setFilteringRules(o_prop);

		// Keys such as "target.file.prefix" reach the naming rule and name patch as "file.prefix",
		// the key their init methods read.
		Properties target = sub(prop, "target.");
		LogFileNamingRule targetRule = (LogFileNamingRule) Class.forName(prop.getProperty("target.naming.rule")).newInstance();
		targetRule.init(target);
		_TARGET_LOG_NAME_PATCH_ = (LogFileNamePatch) Class.forName(prop.getProperty("target.name.patch")).newInstance();
		_TARGET_LOG_NAME_PATCH_.init(target);
		_TARGET_LOG_FILE_FILTER_ = filter(prop.getProperty("target.name.filter"), prop.getProperty("target.log.dir"), targetRule, _TARGET_LOG_NAME_PATCH_);
		_TARGET_LOG_READER_ = (LogFileReaderPps) Class.forName(prop.getProperty("target.reader.class", "moon.logprocess.module.LineReadLogFileReaderPps")).newInstance();
		_TARGET_LOG_READER_.setFileFilter(_TARGET_LOG_FILE_FILTER_);
		_TARGET_LOG_READER_.setNamePatch(_TARGET_LOG_NAME_PATCH_);
		_TARGET_LOG_READER_.setNamingRule(targetRule);

		Properties update = sub(prop, "update.");
		LogFileNamingRule backRule = (LogFileNamingRule) Class.forName(prop.getProperty("update.naming.rule")).newInstance();
		backRule.init(update);
		_BACK_LOG_NAME_PATCH_ = (LogFileNamePatch) Class.forName(prop.getProperty("update.name.patch")).newInstance();
		_BACK_LOG_NAME_PATCH_.init(update);
		_BACK_LOG_DIRECTORY_ = prop.getProperty("update.log.dir");
		_BACK_LOG_FILE_FILTER_ = filter(prop.getProperty("update.name.filter"), _BACK_LOG_DIRECTORY_, backRule, _BACK_LOG_NAME_PATCH_);
		// The back-log writer class is fixed here, not read from the configuration.
		_BACK_LOG_WRITER_ = new BackLogWriterPps();
		_BACK_LOG_WRITER_.setFileFilter(_BACK_LOG_FILE_FILTER_);
		_BACK_LOG_WRITER_.setNamePatch(_BACK_LOG_NAME_PATCH_);
		_BACK_LOG_WRITER_.setNamingRule(backRule);

		String logger = prop.getProperty("logger.id");
		// Without logger.id the channel stays null, and process then skips writing failed lines to
		// it.
		ERROR_LOG_CHANNEL_INSTANCE = logger == null ? null : LogChannelContainer.get(logger);

		List devices = new ArrayList();
		StringUtil.toStringList(prop.getProperty("mobile.device.list", ""), ",", devices);
		MOBILE_DEVICE_LIST = devices;
		log.info("[init]TrackingAnalyzerMainTask parser={} updator={} mobile devices={}", prop.getProperty("parser.class"), prop.getProperty("updator.class"), devices.size());
	}

	/**
	 * Keys without the prefix are dropped; e.g. with "update.", "update.log.dir" becomes
	 * "log.dir". Keys are cast to String.
	 */
	private static Properties sub(Properties prop, String prefix) {
		Properties sub = new Properties();
		for (Enumeration e = prop.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (key.startsWith(prefix)) sub.setProperty(key.substring(prefix.length()), prop.getProperty(key));
		}
		return sub;
	}

	private static LogFileFilterPps filter(String className, String dir, LogFileNamingRule rule, LogFileNamePatch patch) throws Exception {
		LogFileFilterPps filter = (LogFileFilterPps) Class.forName(className).newInstance();
		filter.setTargetDir(dir);
		filter.setNameRule(rule);
		filter.setNamePatch(patch);
		return filter;
	}

	protected eMsConnection EMS_CONNECTION = null;

	public TrackingAnalyzerMainTask() {
		super(Task.TYPE_INTERVAL, 1);
		setName("TrackingAnalyzerMainTask");
		setTaskID("TrackingAnalyzerMainTask");
	}

	@Override
	public void execute_initiate() throws Exception {
		// One pooled connection per run, returned in release_Resource.
		EMS_CONNECTION = ConnectionPool.getConnection();
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		log.error(getName(), thw);
	}

	@Override
	public void release_Resource() {
		_TARGET_LOG_READER_.close();
		_BACK_LOG_WRITER_.close();
		_DB_UPDATOR_.clear_connection();
		for (LogUpdator pre : _DB_PRE_UPDATOR_) {
			pre.clear_connection();
		}
		if (EMS_CONNECTION != null) EMS_CONNECTION.recycle();
	}

	@Override
	public synchronized void execute() throws Exception {
		// Every updator gets this run's connection and setStart before work(); setEnd is called
		// only when work() returns normally.
		_DB_UPDATOR_.init_connection(EMS_CONNECTION);
		_DB_UPDATOR_.setStart();
		for (LogUpdator pre : _DB_PRE_UPDATOR_) {
			pre.init_connection(EMS_CONNECTION);
			pre.setStart();
		}
		work();
		_DB_UPDATOR_.setEnd();
		for (LogUpdator pre : _DB_PRE_UPDATOR_) {
			pre.setEnd();
		}
	}

	/**
	 * Opens the target file that the newest back log belongs to, after its last backed-up line (or
	 * the first target file when there is no back log), then handles up to SUMMARY_CNT lines,
	 * going on to the next target files and their back logs.
	 */
	protected void work() throws Exception {
		// The newest back log in name order, since the filter sorts the names it lists.
		String backLog = _BACK_LOG_FILE_FILTER_.getLastFilename();
		String targetName;
		long point = 0;
		if (backLog == null) {
			// false leaves the target filter's current file unchanged.
			targetName = _TARGET_LOG_FILE_FILTER_.getNextFilename(false);
			if (targetName == null) return;
		} else {
			// Strips the back-log prefix and suffix, then adds the target ones, e.g. with back
			// "bk_"/".log" and target "acc_"/"", "bk_A.log" becomes "A" and then "acc_A".
			targetName = _TARGET_LOG_NAME_PATCH_.getInverseInfo(_BACK_LOG_NAME_PATCH_.getInfo(backLog));
			// The cycle ends after deleting the orphaned back log; the next cycle starts again
			// from whichever back log is then newest.
			if (!new File(_TARGET_LOG_FILE_FILTER_.getFullName(targetName)).exists()) {
				log.info("Target log {} of back log {} is gone; back log deleted: {}", targetName, backLog,
						new File(_BACK_LOG_DIRECTORY_ + "/" + backLog).delete());
				return;
			}
			String last = LogFileReaderPps.getLastLine(_BACK_LOG_DIRECTORY_ + "/" + backLog);
			try {
				// A missing back log line (null) or a line without a bracketed number throws here,
				// and the catch restarts the file at point 0.
				point = LogFileReaderPps.getFileID(last);
			} catch (Exception e) {
				point = 0;
			}
		}
		_TARGET_LOG_READER_.openFile(targetName, point);
		// The back log is named from the same info as its target file, which is what lets the
		// mapping above find the target again.
		_BACK_LOG_WRITER_.openFile(_TARGET_LOG_NAME_PATCH_.getInfo(targetName));

		int count = 0;
		while (count < SUMMARY_CNT) {
			String line = _TARGET_LOG_READER_.readLine();
			// Read after readLine; this point is stored with the line and is what a later cycle
			// reads back as its resume point.
			long filePoint = _TARGET_LOG_READER_.getFilePoint();
			if (line == null) {
				// At end of file, next() moves to a following target file, and the back log is
				// reopened for that file's info; when there is none, the cycle ends.
				if (!_TARGET_LOG_READER_.next()) break;
				_BACK_LOG_WRITER_.openFile(_TARGET_LOG_NAME_PATCH_.getInfo(_TARGET_LOG_READER_.getWorkingFileName()));
				continue;
			}
			if (line.trim().length() < 2) continue;
			count++;
			_BACK_LOG_WRITER_.append(String.valueOf(filePoint), line + "\t UPDATE=>" + process(line));
		}
		log.debug("{} lines processed", count);
	}

	/**
	 * Runs one line through parser, filter, pre-updators and updator and gives the result text:
	 * "invalid log" for a line the parser rejects, the error for a failure.
	 */
	protected String process(String line) throws Exception {
		// Any Throwable from the chain is caught here, so a failing line becomes result text and
		// the loop in work() goes on.
		try {
			Object record = _LOG_PARSER_.parse(line);
			if (record == null) return "invalid log";
			// A String from the parser is its own fault message, e.g. SendLogParser's "INVALID
			// LOG: ..." text, and is written to the back log as is.
			if (record instanceof String) return (String) record;
			record = _LOG_FILTER_.convert(record);
			for (LogUpdator pre : _DB_PRE_UPDATOR_) {
				try {
					pre.update(record);
				} catch (Throwable e) {
					log.error("pre updator", e);
				}
			}
			// The main updator's return value is the result written next to the line in the back
			// log.
			return _DB_UPDATOR_.update(record);
		} catch (Throwable e) {
			log.error(getName(), e);
			if (ERROR_LOG_CHANNEL_INSTANCE != null) ERROR_LOG_CHANNEL_INSTANCE.write(line);
			// Only the main updator is asked to check its connection after an SQLException; the
			// pre-updators are not.
			if (e instanceof SQLException) _DB_UPDATOR_.ensureDBConnection();
			return StringUtil.nl2blank(e.toString());
		}
	}
}
