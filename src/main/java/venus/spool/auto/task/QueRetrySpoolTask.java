/*
 * Queue-retry spool task that reuses everything from AutoBaseSpoolTask and only rewires
 * setTaskProperty to select the queue-retry target list with no list-state update query.
 */
package venus.spool.auto.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

public class QueRetrySpoolTask extends venus.spool.auto.task.AutoBaseSpoolTask {

 	private final static Logger log = LoggerFactory.getLogger(QueRetrySpoolTask.class);

	protected static String	QUERY_SELECT_QUE_RETRY_LIST		= null;

	static {
		// Unlike the other tasks, a failed lookup is only logged, leaving the select query null.
		try {
			QUERY_SELECT_QUE_RETRY_LIST		= SqlManager.getQuery("COMMON","QUERY_SELECT_QUE_RETRY_LIST");
		} catch (Exception x) {
			log.error(x.getMessage());
		}

	}

	public QueRetrySpoolTask() throws Exception {
		super();
	}
	
	public void setTaskProperty(java.util.Properties send_info) {
		
			// The given Properties object replaces TASK_PROPERTY rather than being merged, so a
			// null send_info throws NullPointerException on the next line.
			TASK_PROPERTY	= send_info;

			POST_ID			= TASK_PROPERTY.getProperty("POST_ID");
			CHANNEL_TYPE	= TASK_PROPERTY.getProperty("CHANNEL_TYPE");
			LIST_TABLE		= TASK_PROPERTY.getProperty("LIST_TABLE");
			
			WORK_FILE_ID	= (POST_ID).concat("_real_error_").concat(Cal.getSerialDate());

			this.setTaskID(POST_ID);
			this.setName(POST_ID + "_AutoErrorSendTask");

			SELECT_TARGET_LIST_QUERY	= QUERY_SELECT_QUE_RETRY_LIST;
			UPDATE_TARGET_LIST_QUERY	= null;
			
			INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;

			SPOOL_ANALYZER.setSendType("AUTO");
			SPOOL_ANALYZER.setNextSpoolGenerate("Y");			
			// QUE_CLOSE_DATE is used as the limit date when present; otherwise the value of
			// Cal.getAddDayDate(1).
			SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE",Cal.getAddDayDate(1)));
			SPOOL_ANALYZER.setPostID(POST_ID);	
			SPOOL_ANALYZER.setListTable(LIST_TABLE);
			// rowid, os and notiflag are inherited fields that this method does not read from
			// send_info, so the analyzer gets whatever they already hold.
			SPOOL_ANALYZER.setRowid(rowid);
			SPOOL_ANALYZER.setOs(os);
			SPOOL_ANALYZER.setNotiflag(notiflag);
			SPOOL_ANALYZER.setStep(1);
	
	}

};
