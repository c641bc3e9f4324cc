/*
 * Reuses the bulk spool flow, including the inherited addSpool, but selects rows through the
 * requeue query. It runs with step 1 and no next-spool generation, and sets its own start, success
 * and fail state codes. setTaskProperty must run before execute.
 */
package venus.spool.mass.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

/** <code>BulkErrorSpoolTask</code> 
 * 
 * MTA 시스템에서 전송오류 발생한 건을 재발송한다.
 *
 */
public class BulkErrorSpoolTask extends BulkBaseSpoolTask {

	private static final Logger log = LoggerFactory.getLogger(BulkErrorSpoolTask.class);

	/**
	 * Resolved once from the common query set; it stays null if the lookup fails, leaving the task
	 * without a select query.
	 */
	protected static String QUERY_SELECT_BULK_REQUE_LIST 		= null;
	
	static {
        try {
        	QUERY_SELECT_BULK_REQUE_LIST = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_SELECT_BULK_REQUE_LIST");
        } catch (Exception ignore) {
        	log.error(ignore.getMessage());
        }        
	}
	
    public BulkErrorSpoolTask()
       		throws Exception {
        		
        super();

        if (log.isDebugEnabled()) {
        }
    }

    
    public void setTaskProperty(Properties prop) {		
	               
		TASK_PROPERTY = prop;
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
		// Uses the same _real_bulk_ stem as the first-pass task, so only the serial date tells the
		// two file names apart.
		WORK_FILE_ID = POST_ID.concat("_real_bulk_").concat(Cal.getSerialDate());

		setTaskID(POST_ID);
		setName(POST_ID.concat("_BulkErrorSpoolTask"));

		SELECT_TARGET_LIST_QUERY = QUERY_SELECT_BULK_REQUE_LIST;
		UPDATE_TARGET_LIST_QUERY = null;
		
		/* 최종 발송상태 로깅할 쿼리 */
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;


		// Step 1 and next-spool N set this run apart from the first pass.
		SPOOL_ANALYZER.setSendType("BULK");
 		SPOOL_ANALYZER.setNextSpoolGenerate("N");
 		SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(1 /*1 DAY*/)));
 		SPOOL_ANALYZER.setPostID(POST_ID);
 		SPOOL_ANALYZER.setListTable(LIST_TABLE);
 		SPOOL_ANALYZER.setStep(1);
 		
 		// Replaces the inherited state codes for this run.
 		startTaskState = "44";
 		endSuccessTaskState = "45";
 		endFailTaskState = "41";
	}
    
    
}
