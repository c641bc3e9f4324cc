/*
 * Reuses the bulk spool flow and addSpool, but selects rows through the retry query. It keeps the
 * first pass's step 0 and next-spool Y. It writes files under a distinct name stem and sets its
 * own start and success state codes.
 */
package venus.spool.mass.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

/** <code>BulkFailOverSpoolTask</code> 
 * TT 테스트 발송 및 BULK 발송에서 전송오류 발생한 건을 재전송한다.
 *
 */
public class BulkFailOverSpoolTask extends BulkBaseSpoolTask {

	private static final Logger log = LoggerFactory.getLogger(BulkFailOverSpoolTask.class);

	/**
	 * Resolved once at class load; a failed lookup is only logged and leaves it null.
	 */
	protected static String QUERY_SELECT_BULK_RETRY_LIST 		= null;
	
	static {
        try {
        	QUERY_SELECT_BULK_RETRY_LIST = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_SELECT_BULK_RETRY_LIST");
        } catch (Exception ignore) {
        	log.error(ignore.getMessage());
        }        	        
	}
	
    public BulkFailOverSpoolTask()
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
		// The _real_re_bulk_ stem keeps retry files apart from the first-pass _real_bulk_ ones.
		WORK_FILE_ID = POST_ID.concat("_real_re_bulk_").concat(Cal.getSerialDate());

		setTaskID(POST_ID);
		setName(POST_ID.concat("_BulkFailOverSpoolTask"));

		SELECT_TARGET_LIST_QUERY = QUERY_SELECT_BULK_RETRY_LIST;
		UPDATE_TARGET_LIST_QUERY = null;
		
		/* 최종 발송상태 로깅할 쿼리 */
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;


		SPOOL_ANALYZER.setSendType("BULK");
 		// Same analyzer settings as the first pass; only the query, the file stem and the states
 		// differ.
 		SPOOL_ANALYZER.setNextSpoolGenerate("Y");
 		SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(1 /*1 DAY*/)));
 		SPOOL_ANALYZER.setPostID(POST_ID);
 		SPOOL_ANALYZER.setListTable(LIST_TABLE);
 		SPOOL_ANALYZER.setStep(0);
 		
 		startTaskState = "34";		//RETRY_BULK_READY;
 		endSuccessTaskState = "35"; //RETRY_SEND_END;
 		// Uses the same fail state as the error and hold tasks.
 		endFailTaskState = "41";
	}
   
    
}
