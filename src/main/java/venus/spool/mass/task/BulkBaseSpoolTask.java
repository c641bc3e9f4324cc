/*
 * Points the inherited list-loading flow at the bulk target query and turns each row into a
 * multi-recipient spool line. setTaskProperty must run before execute, since it fixes the post id,
 * work file id, queries and analyzer settings that makeSpoolFile and addSpool rely on.
 */
package venus.spool.mass.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

/** <code>BulkBaseSpoolTask</code> 
 * BULK 발송시 스풀 파일을 작성하기 위해 호출된다.<br>
 * 스테이지에서 BULK 정보를 SELECT 한다.
 */
public class BulkBaseSpoolTask extends SingleBaseSpoolTask {

	private static final Logger log = LoggerFactory.getLogger(BulkBaseSpoolTask.class);

	/**
	 * Loaded once at class load; a lookup failure is only logged and leaves it null.
	 */
	protected static String QUERY_SELECT_BULK_LIST = null;
	
	static {
        try {
        	QUERY_SELECT_BULK_LIST = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_SELECT_BULK_LIST");
        } catch (Exception ignore) {
        	log.error(ignore.getMessage());
        }
	}
       

    public BulkBaseSpoolTask()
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
		// Example: POST_ID P7 gives P7_real_bulk_ followed by the serial date; a missing POST_ID
		// throws NullPointerException here.
		WORK_FILE_ID = POST_ID.concat("_real_bulk_").concat(Cal.getSerialDate());

		setTaskID(POST_ID);
		setName(POST_ID.concat("_BulkBaseSpoolTask"));

		SELECT_TARGET_LIST_QUERY = QUERY_SELECT_BULK_LIST;
		UPDATE_TARGET_LIST_QUERY = null;
		
		/* 최종 발송상태 로깅할 쿼리 */
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;


		APPEND_TOTAL_SPOOL = false;

		SPOOL_ANALYZER.setSendType("BULK");
 		SPOOL_ANALYZER.setNextSpoolGenerate("Y");
 		// The queue close date defaults to one day ahead when the task gives none.
 		SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(1 /*1 DAY*/)));
 		SPOOL_ANALYZER.setPostID(POST_ID);
 		SPOOL_ANALYZER.setListTable(LIST_TABLE);
 		// Step 0 with next-spool Y, unlike the error and hold tasks, which use step 1 and N.
 		SPOOL_ANALYZER.setStep(0);

		
	}
    
    
	protected void addSpool(Properties prop) throws Exception {
						        	
    	// The analyzer holds per-row state: token and member id are set just before composing, so
    	// rows must be handled one at a time.
    	SPOOL_ANALYZER.setTokenID(prop.getProperty("TMS_M_TOKEN"));
    	SPOOL_ANALYZER.setMemberID(prop.getProperty("TMS_M_ID"));
    	        	
    	//Spool 생성
    	appendSpooler(SPOOL_ANALYZER.composeMultiRcptSend());
		
					
	} // End addSpool
	

    
    
}
