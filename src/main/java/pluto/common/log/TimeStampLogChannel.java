/*
 * Appends each record line to a file named from the current time in the configured pattern, and
 * switches files when that text changes. setRule must run before the first write. Every writer
 * access is synchronized, which also guards the shared SimpleDateFormat.
 */
package pluto.common.log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

import pluto.io.eMsFileWriter;
import pluto.log.LogChannel;
import pluto.util.xml.XMLUtil;

/**
 * Writes each record as a line of DIRECTORY/PREFIX+(now in TIMESTAMP form)+SURFIX, so a new file
 * begins whenever the timestamp text changes (e.g. TIMESTAMP yyyyMMddHH: one file an hour).
 */
public class TimeStampLogChannel extends LogChannel {

	protected String BASE_DIRECTORY = null;
	protected String FILE_NAME_PREFIX = null;
	protected String FILE_NAME_SURFIX = null;
	protected SimpleDateFormat TIME_STAMP_INSTANCE = null;

	protected String CURRENT_LOG_FILE_NAME = null;
	protected eMsFileWriter WRITER_INSTANCE = null;

	public TimeStampLogChannel() {
		super();
	}

	protected void setRule(Object info) throws Exception {
		Element element = (Element) info;
		BASE_DIRECTORY = XMLUtil.getSubElementAttribute(element, "DIRECTORY", "value");
		FILE_NAME_PREFIX = XMLUtil.getSubElementAttribute(element, "PREFIX", "value");
		FILE_NAME_SURFIX = XMLUtil.getSubElementAttribute(element, "SURFIX", "value");
		TIME_STAMP_INSTANCE = new SimpleDateFormat(XMLUtil.getSubElementAttribute(element, "TIMESTAMP", "value"));
	}

	public synchronized void write(String log) throws Exception {
		// The name is rebuilt on each call: with TIMESTAMP HH, a record at 13:05 goes to
		// PREFIX13SURFIX and one at 14:00 to PREFIX14SURFIX, so the name differs and the writer is
		// switched.
		String name = BASE_DIRECTORY + "/" + FILE_NAME_PREFIX + TIME_STAMP_INSTANCE.format(new Date()) + FILE_NAME_SURFIX;
		if (!name.equals(CURRENT_LOG_FILE_NAME)) {
			close();
			WRITER_INSTANCE = new eMsFileWriter(name, true);
			CURRENT_LOG_FILE_NAME = name;
		}
		WRITER_INSTANCE.println(log);
		// Each line is flushed at once, so the file stays current at the cost of one flush per
		// record.
		WRITER_INSTANCE.flush();
	}

	public synchronized void flush() {
		if (WRITER_INSTANCE != null) WRITER_INSTANCE.flush();
	}

	public synchronized void close() {
		if (WRITER_INSTANCE != null) WRITER_INSTANCE.close();
		// Clearing the name makes the next write open a new writer.
		WRITER_INSTANCE = null;
		CURRENT_LOG_FILE_NAME = null;
	}
}
