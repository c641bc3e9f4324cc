/*
 * Sets up a one-to-one hold-retry spool task. setTaskProperty reads POST_ID, CHANNEL_TYPE and
 * LIST_TABLE from the given properties and points the inherited select query at the hold retry
 * list, which is loaded once per class. It sets the analyzer to a single MASS step with no next
 * spool, and records state codes 44, 45 and 41 for start, success and failure.
 */
package venus.spool.mass.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

public class SingleHoldSpoolTask extends SingleBaseSpoolTask {
	
	private final static Logger log = LoggerFactory.getLogger(SingleHoldSpoolTask.class);
	
	protected static String QUERY_SELECT_QUE_RETRY_LIST			= null;
	
	static {
		
		try {
			
			// Runs once at class load; if the lookup throws, only the message is logged and the
			// query stays null, so setTaskProperty then assigns null as the select query.
			QUERY_SELECT_QUE_RETRY_LIST			= SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_SELECT_ONE_TO_ONE_HOLD_RETRY_LIST");
			
		} catch(Exception ignore) {
			log.error(ignore.getMessage());
		}
	}
	
	public SingleHoldSpoolTask() throws Exception {

		super();
	}
	
	@Override
	public void setTaskProperty(Properties prop) {
		
		TASK_PROPERTY						= prop;
		
		POST_ID								= TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE						= TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE							= TASK_PROPERTY.getProperty("LIST_TABLE");
		
		setTaskID(POST_ID);
		setName(POST_ID + "_SingleErrorSpoolTask");
		
		SELECT_TARGET_LIST_QUERY			= QUERY_SELECT_QUE_RETRY_LIST;
		UPDATE_TARGET_LIST_QUERY			= null;
		INSTANCE_QUERY_UPDATE_STATE_INFO	= QUERY_UPDATE_STATE_INFO;
		APPEND_TOTAL_SPOOL					= true;
		WORK_FILE_ID	 					= POST_ID.concat("_real_one_").concat(Cal.getSerialDate());
		
		SPOOL_ANALYZER.setSendType("MASS");
		SPOOL_ANALYZER.setNextSpoolGenerate("N");
		SPOOL_ANALYZER.setLimitDate("19000101");
		SPOOL_ANALYZER.setPostID(POST_ID);
		SPOOL_ANALYZER.setListTable(LIST_TABLE);
		SPOOL_ANALYZER.setStep(1);
		
		startTaskState		= "44";
		endSuccessTaskState	= "45";
		endFailTaskState	= "41";
	}
}
