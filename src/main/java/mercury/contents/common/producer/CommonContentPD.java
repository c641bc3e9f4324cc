/*
 * Content producer base class. process() copies the schedule properties into SCHEDULE_INFO and
 * then calls loadContent, getMappingHeader and execute_ContentProcess, all of which read that
 * copy. initProperty must therefore run first. Subclasses change the result by overriding
 * execute_ContentProcess and getMappingHeader. A connection taken through refreshDBConnection
 * during a call is recycled and cleared when process ends, whether or not that call failed.
 */
package mercury.contents.common.producer;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import mercury.contents.common.basic.ContentInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.io.FileElement;
import pluto.lang.Name;

/**
 * Base of the content producers. process() loads the schedule's CONTENT ("file://path", an http(s)
 * URL, or the text itself), runs execute_ContentProcess on it and puts the result into a ContentInfo
 * with the schedule info, the mapping header and the return path.
 */
public abstract class CommonContentPD extends Name implements ContentPD {

	private static final Logger log = LoggerFactory.getLogger(CommonContentPD.class);

	/**
	 * A private copy of the properties handed to process, replaced on each call; the content,
	 * POST_ID, mapping header and return path all come from it.
	 */
	protected Properties SCHEDULE_INFO = null;
	protected String POST_ID = null;
	protected String WORK_FILE_ID = null;
	protected StringBuffer TMP_BUFFER = new StringBuffer(1024);
	/**
	 * Filled only by refreshDBConnection and emptied in process's finally, so a subclass must call
	 * refreshDBConnection again on each process call before using it.
	 */
	protected eMsConnection EMS_CONNECTION = null;
	protected String instance_ATTACH_CONTENT_SELECT_QUERY = null;

	/**
	 * Assigned only after execute_ContentProcess returns, so a process call that throws leaves the
	 * result of the previous call (or null) in place.
	 */
	protected ContentInfo CONTENT_INFO = null;

	public void process(Properties prop) throws Exception {
		try {
			initProperty(prop);
			// A missing CONTENT property becomes "", which loadContent returns unchanged as empty
			// content.
			String source = loadContent(SCHEDULE_INFO.getProperty("CONTENT", ""));
			ContentInfo info = new ContentInfo();
			info.setID(POST_ID);
			info.setScheduleInfo(SCHEDULE_INFO);
			info.setMappingHeader(getMappingHeader());
			// The return path falls back in order: RETURN_PATH, then FROM_EMAIL, then "".
			info.setReturnPath(SCHEDULE_INFO.getProperty("RETURN_PATH", SCHEDULE_INFO.getProperty("FROM_EMAIL", "")));
			info.setContent(execute_ContentProcess(source));
			CONTENT_INFO = info;
		} finally {
			// Runs on success and on failure, so a pooled connection never outlives one process
			// call.
			if (EMS_CONNECTION != null) {
				EMS_CONNECTION.recycle();
				EMS_CONNECTION = null;
			}
		}
	}

	public ContentInfo getContentInfo() {
		return CONTENT_INFO;
	}

	protected void initProperty(Properties prop) throws Exception {
		// putAll copies only prop's own entries, so defaults set on the caller's Properties are
		// not carried into SCHEDULE_INFO.
		SCHEDULE_INFO = new Properties();
		SCHEDULE_INFO.putAll(prop);
		POST_ID = SCHEDULE_INFO.getProperty("POST_ID");
	}

	protected String loadContent(String content) throws Exception {
		if (content.startsWith("file://")) {
			return FileElement.getFileBody(content.substring(7));
		}
		if (content.startsWith("http://") || content.startsWith("https://")) {
			// Unlike the file case, the URL is passed on whole with its scheme.
			return FileElement.getFileBody(content);
		}
		return content;
	}

	/**
	 * Default producer step: the loaded source is returned unchanged.
	 */
	protected String execute_ContentProcess(String source) throws Exception {
		return source;
	}

	protected String getMappingHeader() throws Exception {
		return SCHEDULE_INFO.getProperty("MAPPINGHEADER", "");
	}

	/**
	 * Makes sure EMS_CONNECTION holds an open connection from the pool.
	 */
	protected void refreshDBConnection() throws Exception {
		// An open connection is reused; a new one is taken from the pool only when none is held or
		// the held one is closed.
		if (EMS_CONNECTION == null || EMS_CONNECTION.isClosed()) {
			EMS_CONNECTION = ConnectionPool.getConnection();
			if (log.isDebugEnabled()) {
				log.debug("{} connection {}", getName(), EMS_CONNECTION);
			}
		}
	}
}
