/*
 * Reuses the parent's one-to-one send flow to reprocess error entries (에러건 재처리). A separate target
 * query, loaded when the class loads, replaces the one-to-one list. setTaskProperty rebinds every
 * task field without calling the parent's version, and the startup and finish steps use the state
 * codes 44, 46 and 41.
 */
package venus.spool.mass.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

/**
 * 1:1 발송의 에러건 재처리를 위한 SingleSpoolTask
 *
 */
public class SingleErrorSpoolTask extends SingleBaseSpoolTask {

	private static final Logger log = LoggerFactory.getLogger(SingleErrorSpoolTask.class);

	protected static String QUERY_SELECT_QUE_RETRY_LIST = null;

	static {
		try {
			// A failed lookup is only logged, and the select query then stays null.
			QUERY_SELECT_QUE_RETRY_LIST = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_SELECT_ONE_TO_ONE_QUE_RETRY_LIST");
		} catch (Exception ignore) {
			log.error(ignore.getMessage());
		}
	}

	/**
	 * constructor
	 *
	 * @throws Exception
	 */
	public SingleErrorSpoolTask() throws Exception {
		super();
	}

	@Override
	public void setTaskProperty(Properties prop) {
		TASK_PROPERTY = prop;
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");

		REAL_POST_ID = prop.getProperty("REAL_POST_ID");
		AB_ID = prop.getProperty("AB_ID");

		setTaskID(POST_ID);

		setName(new StringBuilder(POST_ID).append("_").append("SingleErrorSpoolTask").toString());
		SELECT_TARGET_LIST_QUERY = QUERY_SELECT_QUE_RETRY_LIST;

		UPDATE_TARGET_LIST_QUERY = null;
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;

		APPEND_TOTAL_SPOOL = true;

		WORK_FILE_ID = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());

		SPOOL_ANALYZER.setSendType("MASS");
		SPOOL_ANALYZER.setNextSpoolGenerate("Y");
		// Unlike the other tasks, the fallback limit date is the fixed "19000101" rather than
		// Cal.getAddDayDate(1).
		SPOOL_ANALYZER.setLimitDate(prop.getProperty("QUE_CLOSE_DATE", "19000101"));
		SPOOL_ANALYZER.setPostID(POST_ID);
		SPOOL_ANALYZER.setListTable(LIST_TABLE);
		SPOOL_ANALYZER.setStep(1);

		// The job must be in status "44" to start, and it ends as "46" on success and "41" on
		// failure.
		startTaskState = "44";
		endSuccessTaskState = "46";
		endFailTaskState = "41";
	}

}
