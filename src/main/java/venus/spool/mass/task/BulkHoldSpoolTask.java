/*
 * Bulk spool task whose targets come from the hold-list query, with the rest of the flow,
 * including addSpool, inherited. Its analyzer settings and state codes match BulkErrorSpoolTask.
 */
package venus.spool.mass.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

public class BulkHoldSpoolTask extends BulkBaseSpoolTask {

	private static final Logger log = LoggerFactory.getLogger(BulkHoldSpoolTask.class);

	/**
	 * Same field name as in BulkErrorSpoolTask, but filled from QUERY_SELECT_BULK_HOLD_LIST.
	 */
	protected static String QUERY_SELECT_BULK_REQUE_LIST 		= null;
	
	static {
        try {
        	QUERY_SELECT_BULK_REQUE_LIST = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_SELECT_BULK_HOLD_LIST");
        } catch (Exception ignore) {
        	log.error(ignore.getMessage());
        }        
	}
	
    public BulkHoldSpoolTask()
       		throws Exception {
        		
        super();

        if (log.isDebugEnabled()) {
        }
    }

    
    public void setTaskProperty(Properties prop) {		
	               
		TASK_PROPERTY = prop;
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
		WORK_FILE_ID = POST_ID.concat("_real_bulk_").concat(Cal.getSerialDate());

		setTaskID(POST_ID);
		setName(POST_ID.concat("_BulkErrorSpoolTask"));

		SELECT_TARGET_LIST_QUERY = QUERY_SELECT_BULK_REQUE_LIST;
		UPDATE_TARGET_LIST_QUERY = null;
		
		/* 최종 발송상태 로깅할 쿼리 */
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;


		SPOOL_ANALYZER.setSendType("BULK");
 		// Step 1 and next-spool N, as in the error task.
 		SPOOL_ANALYZER.setNextSpoolGenerate("N");
 		SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(1 /*1 DAY*/)));
 		SPOOL_ANALYZER.setPostID(POST_ID);
 		SPOOL_ANALYZER.setListTable(LIST_TABLE);
 		SPOOL_ANALYZER.setStep(1);
 		
 		// Replaces the inherited state codes with the same values the error task uses.
 		startTaskState = "44";
 		endSuccessTaskState = "45";
 		endFailTaskState = "41";
	}
    
    
}
