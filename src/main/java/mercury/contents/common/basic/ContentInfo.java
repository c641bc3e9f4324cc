/*
 * Holds one send's template content, schedule info, return path and mapping header, and renders
 * that content per recipient with FreeMarker. toXmlFile and XmlToContentInfo move all four through
 * a Properties XML file, storing schedule keys under a prefix. The compiled template is built on
 * first render and cached until setContent replaces the content. exec_time records the last use,
 * which expire checks and execute refreshes.
 */
package mercury.contents.common.basic;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker20.template.SimpleHash;

/**
 * The content of one send: its schedule info and the processed template. It is written to and read
 * from an XML file (Properties XML), whose path the send tasks store as CONTENT_CONF.
 */
public class ContentInfo {

	private static final Logger log = LoggerFactory.getLogger(ContentInfo.class);

	/** Idle time after which ContentInfoManager drops the entry (10 minutes, as SpoolInfo). */
	public static final long NO_END_DURATION = 10 * 60 * 1000;

	private static final String SCHEDULE_PREFIX = "SCHEDULE.";

	/**
	 * One configuration is shared by every instance and every template it compiles.
	 */
	private static final Configuration FREEMARKER = new Configuration(Configuration.VERSION_2_3_34);

	static {
		// 2.0 templates print a missing value as empty text instead of failing.
		FREEMARKER.setClassicCompatible(true);
	}

	/**
	 * Empty defaults mean toXmlFile never receives a null field from a freshly built instance.
	 */
	private String ID = "";
	private String returnPath = "";
	private String mappingHeader = "";
	private String content = "";
	private Properties scheduleInfo = new Properties();
	private String contentInfoPath = "";
	/**
	 * Set at construction and by execute; expire measures idle time from it.
	 */
	private long exec_time = System.currentTimeMillis();
	/**
	 * Compiled lazily from content and dropped by setContent.
	 */
	private Template template = null;

	public ContentInfo() {
	}

	/**
	 * Renders the content for one recipient. The member's fields win over the spool's default
	 * mapping, and both over the schedule info.
	 */
	public String getResultMailBody(SimpleHash member, Map defaultMapping, Properties schedule) throws Exception {
		Map model = new HashMap();
		// Later putAll calls overwrite earlier ones. With NAME "A" in the schedule and "B" from
		// the member, the model holds "B".
		if (schedule != null) model.putAll(schedule);
		if (defaultMapping != null) model.putAll(defaultMapping);
		if (member != null) model.putAll(member.getAsHashmap());
		// The content length plus 256 is only a starting capacity; the writer grows as needed.
		StringWriter out = new StringWriter(content.length() + 256);
		getTemplate().process(model, out);
		return out.toString();
	}

	/**
	 * Shares a lock with setContent, so the template is compiled once per content and never from
	 * content that is being replaced.
	 */
	private synchronized Template getTemplate() throws Exception {
		if (template == null) {
			// The template is named by ID.
			template = new Template(ID, new StringReader(content), FREEMARKER);
		}
		return template;
	}

	public static void toXmlFile(String out_file, ContentInfo info) throws Exception {
		Properties prop = new Properties();
		prop.setProperty("ID", info.ID);
		prop.setProperty("RETURN_PATH", info.returnPath);
		prop.setProperty("MAPPING_HEADER", info.mappingHeader);
		prop.setProperty("CONTENT", info.content);
		for (Iterator iter = info.scheduleInfo.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			// The prefix keeps schedule keys apart from the fixed keys; POST_ID is stored as
			// SCHEDULE.POST_ID.
			prop.setProperty(SCHEDULE_PREFIX + key, info.scheduleInfo.getProperty(key));
		}
		OutputStream out = new FileOutputStream(out_file);
		try {
			// The ID is written as the XML comment.
			prop.storeToXML(out, info.ID, "UTF-8");
		} finally {
			out.close();
		}
	}

	/**
	 * @param url a file path or a URL (file:, http:)
	 */
	public static ContentInfo XmlToContentInfo(String url) throws Exception {
		Properties prop = new Properties();
		InputStream in = url.indexOf("://") > 0 ? new URL(url).openStream() : new FileInputStream(url);
		try {
			prop.loadFromXML(in);
		} finally {
			in.close();
		}
		ContentInfo returnValue = new ContentInfo();
		returnValue.setID(prop.getProperty("ID"));
		returnValue.setReturnPath(prop.getProperty("RETURN_PATH"));
		returnValue.setMappingHeader(prop.getProperty("MAPPING_HEADER"));
		// A key missing from the file leaves that field null.
		returnValue.setContent(prop.getProperty("CONTENT"));
		for (Iterator iter = prop.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			if (key.startsWith(SCHEDULE_PREFIX)) {
				// The prefix is stripped again: SCHEDULE.POST_ID goes back into scheduleInfo as
				// POST_ID.
				returnValue.scheduleInfo.setProperty(key.substring(SCHEDULE_PREFIX.length()), prop.getProperty(key));
			}
		}
		// Records the string the file was read from; ContentInfoManager may replace it with a
		// base.url form.
		returnValue.setContentInfoPath(url);
		if (log.isDebugEnabled()) {
			log.debug("content info loaded : {}", url);
		}
		return returnValue;
	}

	public boolean expire() {
		// True once more than NO_END_DURATION ms have passed since construction or the last
		// execute, for example a check 600001 ms after the last use.
		return System.currentTimeMillis() - exec_time > NO_END_DURATION;
	}

	public void execute() {
		exec_time = System.currentTimeMillis();
	}

	public String getID() {
		return ID;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public String getReturnPath() {
		return returnPath;
	}

	public void setReturnPath(String returnPath) {
		this.returnPath = returnPath;
	}

	public void setMappingHeader(String mappingHeader) {
		this.mappingHeader = mappingHeader;
	}

	public synchronized void setContent(String content) {
		this.content = content;
		// Clearing the cache makes the next render compile the new content.
		this.template = null;
	}

	public Properties getScheduleInfo() {
		return scheduleInfo;
	}

	public void setScheduleInfo(Properties scheduleInfo) {
		// Keeps the caller's Properties object itself, so later changes to it show up here and in
		// toXmlFile.
		this.scheduleInfo = scheduleInfo;
	}

	public String getContentInfoPath() {
		return contentInfoPath;
	}

	public void setContentInfoPath(String contentInfoPath) {
		this.contentInfoPath = contentInfoPath;
	}
}
