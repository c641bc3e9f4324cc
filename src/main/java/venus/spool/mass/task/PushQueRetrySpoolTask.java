/*
 * Configures a spool task that resends the error entries of an immediate-linked push send (즉시 연동
 * 발송). The static block loads the SQL texts once, when the class loads. setTaskProperty must then
 * run before the task executes: it copies the task's Properties and those queries into the
 * inherited fields and the spool analyzer. The queue-retry list query selects the targets, the
 * fatigue queries are wired for filtering, and no target-update query is set.
 */
package venus.spool.mass.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

import venus.spool.auto.task.SmsCampBaseSpoolTask;

/**
 * 즉시 연동 발송에서의 에러 발송 처리를 위한 SpoolTask
 *
 */
public class PushQueRetrySpoolTask extends SmsCampBaseSpoolTask {

	private static final Logger log = LoggerFactory.getLogger(PushQueRetrySpoolTask.class);

	protected static String QUERY_SELECT_QUE_RETRY_LIST = null;

	static {
		try {
			// If any lookup throws, the error is logged and the process exits with status 1
			// instead of running with these queries missing.
			QUERY_SELECT_QUE_RETRY_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_QUE_RETRY_LIST");

			QUERY_UPDATE_FATIGUE_N_FILTER = SqlManager.getQuery("FATIGUE", "QUERY_UPDATE_FATIGUE_N_FILTER");
			// The field name and the key differ: the fatigue target list comes from the filter
			// use-flag query.
			QUERY_SELECT_FATIGUE_LIST = SqlManager.getQuery("FATIGUE", "QUERY_SELECT_FILTER_USEYN");
			QUERY_INSERT_FATIGUE_RAW = SqlManager.getQuery("FATIGUE", "QUERY_INSERT_FATIGUE_RAW");

			QUERY_UPDATE_SCHD_FILTERED_TARGET = SqlManager.getQuery("FATIGUE", "QUERY_UPDATE_SCHD_FILTERED_TARGET");

			QUERY_SELECT_BASE_DIVIDE_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_BASE_DIVIDE_SEND_LIST");

		} catch (Exception ignore) {
			log.error(ignore.getMessage());
			System.exit(1);
		}
	}

	public PushQueRetrySpoolTask() throws Exception {
		super();
	}

	@Override
	public void setTaskProperty(Properties prop) {
		TASK_PROPERTY = prop;

		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");

		// For example, POST_ID "P100" gives "P100_real_error_" followed by Cal.getSerialDate(). A
		// missing POST_ID property throws NullPointerException here.
		WORK_FILE_ID = POST_ID.concat("_real_error_").concat(Cal.getSerialDate());

		setTaskID(POST_ID);
		setName(new StringBuilder(POST_ID).append("_").append("AutoErrorSendTask").toString());

		SELECT_TARGET_LIST_QUERY = QUERY_SELECT_QUE_RETRY_LIST;

		UPDATE_TARGET_LIST_QUERY = null; // 에러건 발송은 타겟 업데이트가 없다
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;

		SELECT_TARGET_FATIGUE_LIST_QUERY = QUERY_SELECT_FATIGUE_LIST;
		UPDATE_SCHD_FILTERED_TARGET = QUERY_UPDATE_SCHD_FILTERED_TARGET;
		UPDATE_FATIGUE_N_FILTER = QUERY_UPDATE_FATIGUE_N_FILTER;
		INSERT_FATIGUE_RAW = QUERY_INSERT_FATIGUE_RAW;

		SPOOL_ANALYZER.setSendType("MASS");
		SPOOL_ANALYZER.setNextSpoolGenerate("Y");
		// A QUE_CLOSE_DATE property wins, and Cal.getAddDayDate(1) is only the fallback, although
		// it is evaluated on every call.
		SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(1)));
		SPOOL_ANALYZER.setPostID(POST_ID);
		SPOOL_ANALYZER.setListTable(LIST_TABLE);
		SPOOL_ANALYZER.setStep(1);

	}
}
