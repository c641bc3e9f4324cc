/*
 * Configures a retry variant of the SMS campaign base task. Its static block loads the queue-retry
 * selection query along with the fatigue and divide-list queries. setTaskProperty points the
 * target-list query at the retry list and primes the analyzer the same way as the campaign task,
 * but with step 1 and "_real_error_" work files.
 */
package venus.spool.mass.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

import venus.spool.auto.task.SmsCampBaseSpoolTask;

public class KakaoQueRetrySpoolTask extends SmsCampBaseSpoolTask {

    private static final Logger log = LoggerFactory.getLogger(KakaoQueRetrySpoolTask.class);

    protected static String QUERY_SELECT_QUE_RETRY_LIST = null;

    static {

        // Unlike KakaoCampBaseSpoolTask, a load failure here only logs the message; the class
        // still loads, and any field whose assignment did not run keeps its earlier value, which
        // is null for QUERY_SELECT_QUE_RETRY_LIST.
        try {

            QUERY_SELECT_QUE_RETRY_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_QUE_RETRY_LIST");

            QUERY_UPDATE_FATIGUE_N_FILTER = SqlManager.getQuery("FATIGUE", "QUERY_UPDATE_FATIGUE_N_FILTER");
            QUERY_SELECT_FATIGUE_LIST = SqlManager.getQuery("FATIGUE", "QUERY_SELECT_FILTER_USEYN");
            QUERY_INSERT_FATIGUE_RAW = SqlManager.getQuery("FATIGUE", "QUERY_INSERT_FATIGUE_RAW");
            QUERY_UPDATE_SCHD_FILTERED_TARGET = SqlManager.getQuery("FATIGUE", "QUERY_UPDATE_SCHD_FILTERED_TARGET");

            QUERY_SELECT_BASE_DIVIDE_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_BASE_DIVIDE_SEND_LIST");

        } catch (Exception ignore) {
            log.error(ignore.getMessage());
        }

    }


    public KakaoQueRetrySpoolTask() throws Exception {
        super();
    }


    @Override
    public void setTaskProperty(Properties prop) {

        // The given object replaces TASK_PROPERTY instead of being merged, so a null prop makes
        // the next line throw NullPointerException.
        TASK_PROPERTY = prop;

        POST_ID = TASK_PROPERTY.getProperty("POST_ID");
        CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
        LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");

        // For POST_ID "P100" the work file id is "P100_real_error_" followed by
        // Cal.getSerialDate().
        WORK_FILE_ID = POST_ID.concat("_real_error_").concat(Cal.getSerialDate());
        setTaskID(POST_ID);
        setName(POST_ID + "_AutoErrorSendTask");

        SELECT_TARGET_LIST_QUERY = QUERY_SELECT_QUE_RETRY_LIST;
        UPDATE_MKT_N_FILTER = QUERY_UPDATE_MKT_N_FILTER;
        UPDATE_TARGET_LIST_QUERY = null;  // retry 데이터는 대상 목록 상태 갱신 없음

        INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;

        SELECT_TARGET_FATIGUE_LIST_QUERY = QUERY_SELECT_FATIGUE_LIST;
        UPDATE_SCHD_FILTERED_TARGET = QUERY_UPDATE_SCHD_FILTERED_TARGET;
        UPDATE_FATIGUE_N_FILTER = QUERY_UPDATE_FATIGUE_N_FILTER;
        INSERT_FATIGUE_RAW = QUERY_INSERT_FATIGUE_RAW;

        SPOOL_ANALYZER.setSendType("MASS");
        SPOOL_ANALYZER.setNextSpoolGenerate("Y");
        SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(1)));
        SPOOL_ANALYZER.setPostID(POST_ID);
        SPOOL_ANALYZER.setListTable(LIST_TABLE);
        // Step 1 separates retry sends from first sends, which use step 0.
        SPOOL_ANALYZER.setStep(1);
    }

}
