/*
 * Reuses the parent's one-to-one send flow for a resend (재발송), with the same one-to-one target
 * list query, a "_real_retry_" work file and analyzer step 0. Startup requires status 34, and
 * finish writes 36 on success or 41 on failure. setTaskProperty replaces the parent's version
 * entirely and must run before the task executes.
 */
package venus.spool.mass.task;

import java.util.Properties;

import pluto.util.Cal;

/**
 * 1:1 발송의 재발송 처리를 위한 SingleSpoolTask
 *
 */
public class SingleFailOverSpoolTask extends SingleBaseSpoolTask {

	/**
	 * constructor
	 *
	 * @throws Exception
	 */
	public SingleFailOverSpoolTask() throws Exception {
		super();
	}

	@Override
	public void setTaskProperty(Properties prop) {
		TASK_PROPERTY = prop;
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
		// For POST_ID "P100", the two concatenations give "P100_real_retry_" followed by
		// Cal.getSerialDate().
		WORK_FILE_ID = POST_ID.concat("_real_").concat("retry_").concat(Cal.getSerialDate());

		REAL_POST_ID = prop.getProperty("REAL_POST_ID");
		AB_ID = prop.getProperty("AB_ID");

		setTaskID(POST_ID);

		setName(new StringBuilder(POST_ID).append("_").append("SingleFailOverSpoolTask").toString());
		SELECT_TARGET_LIST_QUERY = QUERY_SELECT_ONE_TO_ONE_LIST;

		UPDATE_TARGET_LIST_QUERY = null;
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;

		APPEND_TOTAL_SPOOL = true;

		SPOOL_ANALYZER.setSendType("MASS");
		SPOOL_ANALYZER.setNextSpoolGenerate("Y");
		SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(1)));
		SPOOL_ANALYZER.setPostID(POST_ID);
		SPOOL_ANALYZER.setListTable(LIST_TABLE);
		SPOOL_ANALYZER.setStep(0);

		startTaskState = "34";
		endSuccessTaskState = "36";
		endFailTaskState = "41";
	}

}
