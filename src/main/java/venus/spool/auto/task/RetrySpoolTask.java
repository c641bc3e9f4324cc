/*
 * Configures a spool task that re-sends to a retry target list. The task properties supply the
 * post ID, channel type and list table, from which it builds a work file ID, names the task, picks
 * the shared retry select statement and primes the spool analyzer. The statement is read once when
 * the class loads, so every instance shares it.
 */
package venus.spool.auto.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

public class RetrySpoolTask extends AutoBaseSpoolTask {
	
	private static final Logger log = LoggerFactory
			.getLogger(RetrySpoolTask.class);

	//---------------------------------------------------------------------------
	// Static Database Statements
	//---------------------------------------------------------------------------
	protected static String QUERY_SELECT_RETRY_SEND_LIST = null;
	
	//---------------------------------------------------------------------------
	// Static Initializer
	//---------------------------------------------------------------------------
	static {
		// A failed lookup is only logged, which leaves QUERY_SELECT_RETRY_SEND_LIST null, and
		// setTaskProperty then copies that null in as the select query.
		try {
			QUERY_SELECT_RETRY_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_RETRY_SEND_LIST");
		}catch(Exception ignore) {
			log.error(ignore.getMessage());
		}
		
	}
	
	//---------------------------------------------------------------------------
	// Constructor
	//---------------------------------------------------------------------------
	public RetrySpoolTask() throws Exception {
		super();
	}

	/**
	 * Spool 구성을 위한 변수 설정을 수행한다.
	 */
	@Override
	public void setTaskProperty(Properties prop) {
		// The given Properties replace any earlier ones rather than being merged, so a null
		// argument fails on the next line, and POST_ID must be present for the concat below.
		TASK_PROPERTY = prop;

		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
		
		// POST_ID 와 일련 날짜로 작업 파일 ID 를 구성한다.
		WORK_FILE_ID = POST_ID.concat("_real_retry_").concat(Cal.getSerialDate());
		
		setTaskID(POST_ID);
		setName(POST_ID + "_AutoRetrySendTask");
		
		SELECT_TARGET_LIST_QUERY = QUERY_SELECT_RETRY_SEND_LIST;
		UPDATE_TARGET_LIST_QUERY = null;
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
		
		SPOOL_ANALYZER.setSendType("AUTO");	
		SPOOL_ANALYZER.setNextSpoolGenerate("Y");
		SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(1)));
		SPOOL_ANALYZER.setPostID(POST_ID);
		SPOOL_ANALYZER.setListTable(LIST_TABLE);
		SPOOL_ANALYZER.setRowid(rowid);
		SPOOL_ANALYZER.setOs(os);
		SPOOL_ANALYZER.setNotiflag(notiflag);
		SPOOL_ANALYZER.setStep(0);
	}

}
