/*
 * Sets up an SMS retry-send spool task on SmsCampBaseSpoolTask. It loads the retry-send list query
 * and the fatigue and divide-send queries once per class. setTaskProperty wires them into the base
 * task's instance query fields, with no target-list update query. It differs from the queue-retry
 * task in its list query, its "_real_retry_" work-file prefix, its task name and its analyzer step
 * of 0. It also sets MASS send type, next-spool generation and a limit date from QUE_CLOSE_DATE or
 * one day ahead.
 */
package venus.spool.mass.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

import venus.spool.auto.task.SmsCampBaseSpoolTask;

public class SmsRetrySpoolTask extends SmsCampBaseSpoolTask {

	private final static Logger log = LoggerFactory.getLogger(SmsRetrySpoolTask.class);
	
	protected static String QUERY_SELECT_RETRY_SEND_LIST = null;
	
	static {
		
		try {
            
            // The lookups run in order inside one try, so one failure skips the rest and is only
            // logged, leaving those fields unchanged.
            QUERY_SELECT_RETRY_SEND_LIST				= SqlManager.getQuery("COMMON", "QUERY_SELECT_RETRY_SEND_LIST");
            
            // These fields are inherited statics, so this class load overwrites values that other
            // subclasses also read.
            QUERY_UPDATE_FATIGUE_N_FILTER			= SqlManager.getQuery("FATIGUE", "QUERY_UPDATE_FATIGUE_N_FILTER");
            QUERY_SELECT_FATIGUE_LIST				= SqlManager.getQuery("FATIGUE", "QUERY_SELECT_FILTER_USEYN");
            QUERY_INSERT_FATIGUE_RAW				= SqlManager.getQuery("FATIGUE", "QUERY_INSERT_FATIGUE_RAW");
            QUERY_UPDATE_SCHD_FILTERED_TARGET		= SqlManager.getQuery("FATIGUE", "QUERY_UPDATE_SCHD_FILTERED_TARGET");
            QUERY_SELECT_BASE_DIVIDE_SEND_LIST	= SqlManager.getQuery("COMMON", "QUERY_SELECT_BASE_DIVIDE_SEND_LIST");
            
		} catch(Exception ignore) {
			log.error(ignore.getMessage());
		}
	}
	
	public SmsRetrySpoolTask() throws Exception {
		super();
	}
	
	@Override
	public void setTaskProperty(Properties prop) {
		
		TASK_PROPERTY							= prop;
		
		POST_ID									= TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE							= TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE								= TASK_PROPERTY.getProperty("LIST_TABLE");
		
		// For POST_ID "P1", the work file ID is "P1_real_retry_" followed by Cal.getSerialDate().
		WORK_FILE_ID	 						= POST_ID.concat("_real_retry_").concat(Cal.getSerialDate());
		
		setTaskID(POST_ID);
		setName(POST_ID + "_AutoRetrySendTask");
		
		SELECT_TARGET_LIST_QUERY				= QUERY_SELECT_RETRY_SEND_LIST;
		UPDATE_MKT_N_FILTER					= QUERY_UPDATE_MKT_N_FILTER;
		UPDATE_TARGET_LIST_QUERY				= null;
		INSTANCE_QUERY_UPDATE_STATE_INFO		= QUERY_UPDATE_STATE_INFO;
		
		SELECT_TARGET_FATIGUE_LIST_QUERY		= QUERY_SELECT_FATIGUE_LIST;
	    UPDATE_SCHD_FILTERED_TARGET				= QUERY_UPDATE_SCHD_FILTERED_TARGET;
	    
	    UPDATE_FATIGUE_N_FILTER					= QUERY_UPDATE_FATIGUE_N_FILTER;
	    INSERT_FATIGUE_RAW						= QUERY_INSERT_FATIGUE_RAW;
		
	    SPOOL_ANALYZER.setSendType("MASS");
		SPOOL_ANALYZER.setNextSpoolGenerate("Y");
		// Uses QUE_CLOSE_DATE if set; otherwise it uses the date from Cal.getAddDayDate(1).
		SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(1)));
		SPOOL_ANALYZER.setPostID(POST_ID);
        SPOOL_ANALYZER.setListTable(LIST_TABLE);
        SPOOL_ANALYZER.setStep(0);
	}
}
