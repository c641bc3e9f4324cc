/*
 * Configures a database-driven mass campaign spool task. A static block loads SQL text once per
 * class load from the SqlManager's COMMON and FATIGUE groups. setTaskProperty merges the task's
 * properties and copies those queries into the inherited fields the base task runs, then primes
 * the shared SPOOL_ANALYZER with send type, post, list table and step 0. addSpool turns each
 * selected row into one composed send line for the spooler. execute_Finish runs the
 * spool-configuration update with placeholders filled from the task properties. addSpool and
 * execute_Finish both rely on the POST_ID and analyzer state that setTaskProperty sets.
 */
package venus.spool.mass.task;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.eMsStatement;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.AbstractDbSpoolTask;

public class KakaoCampBaseSpoolTask extends AbstractDbSpoolTask {

    private static final Logger log = LoggerFactory.getLogger(KakaoCampBaseSpoolTask.class);

    /**
     * Per-instance copies of the shared stop-flag query and state-info query list; setTaskProperty
     * fills both from the static fields.
     */
    protected String INSTANCE_QUERY_CHECK_STOP_FLAG = null;
    protected List INSTANCE_QUERY_UPDATE_STATE_INFO = null;

    protected static List QUERY_UPDATE_STATE_START = null;
    protected static List QUERY_UPDATE_STATE_END = null;
    protected static List QUERY_UPDATE_STATE_INFO = null;

    public static String QUERY_SELECT_BASE_SEND_LIST = null;
    public static String QUERY_SELECT_BASE_DIVIDE_SEND_LIST = null;
    public static String QUERY_UPDATE_MKT_N_FILTER = null;
    public static String QUERY_UPDATE_SCHD_FILTERED_TARGET = null;
    public static String QUERY_CHECK_STOP_FLAG = null;
    public static String QUERY_UPDATE_FATIGUE_N_FILTER = null;
    public static String QUERY_SELECT_FATIGUE_LIST = null;
    public static String QUERY_INSERT_FATIGUE_RAW = null;
    protected static String QUERY_UPDATE_SPOOL_CONF = null;


    static {
        // If any query fails to load, the message is logged and System.exit(1) ends the whole JVM,
        // not just this task.
        try {

            QUERY_UPDATE_STATE_START = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_START");
            QUERY_UPDATE_STATE_END = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_END");
            QUERY_CHECK_STOP_FLAG = SqlManager.getQuery("COMMON", "QUERY_CHECK_STOP_FLAG");
            QUERY_UPDATE_STATE_INFO = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_INFO");
            QUERY_SELECT_BASE_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_BASE_SEND_LIST");
            QUERY_SELECT_BASE_DIVIDE_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_BASE_DIVIDE_SEND_LIST");
            QUERY_UPDATE_MKT_N_FILTER = SqlManager.getQuery("COMMON", "QUERY_UPDATE_MKT_N_FILTER");
            QUERY_UPDATE_SPOOL_CONF = SqlManager.getQuery("COMMON", "QUERY_UPDATE_SPOOL_CONF");

            QUERY_UPDATE_FATIGUE_N_FILTER = SqlManager.getQuery("FATIGUE", "QUERY_UPDATE_FATIGUE_N_FILTER");
            QUERY_SELECT_FATIGUE_LIST = SqlManager.getQuery("FATIGUE", "QUERY_SELECT_FATIGUE_LIST");
            QUERY_UPDATE_FATIGUE_N_FILTER = SqlManager.getQuery("FATIGUE", "QUERY_UPDATE_FATIGUE_N_FILTER");
            // This reassigns the field set two lines above, and the later assignment wins:
            // QUERY_SELECT_FATIGUE_LIST ends up holding the FATIGUE group's
            // QUERY_SELECT_FILTER_USEYN text.
            QUERY_SELECT_FATIGUE_LIST = SqlManager.getQuery("FATIGUE", "QUERY_SELECT_FILTER_USEYN");
            QUERY_INSERT_FATIGUE_RAW = SqlManager.getQuery("FATIGUE", "QUERY_INSERT_FATIGUE_RAW");
            QUERY_UPDATE_SCHD_FILTERED_TARGET = SqlManager.getQuery("FATIGUE", "QUERY_UPDATE_SCHD_FILTERED_TARGET");

        } catch(Exception e){
            log.error(e.getMessage());
            System.exit(1);
        }


    }

    public KakaoCampBaseSpoolTask() throws Exception {
        super();
    }

    @Override
    public void setTaskProperty(Properties prop) {
    		
		// New keys are merged into any existing TASK_PROPERTY instead of replacing it, so keys
		// from an earlier call survive unless overwritten; a null prop leaves the current
		// properties as they are.
		if(TASK_PROPERTY == null)
			TASK_PROPERTY = new Properties();

		if(prop != null)
			TASK_PROPERTY.putAll(prop);

		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");

        // POST_ID must be present, or concat throws NullPointerException; for POST_ID "P100" the
        // id is "P100_real_one_" followed by Cal.getSerialDate().
        WORK_FILE_ID = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());

        setTaskID(POST_ID);
        setName(POST_ID + "_CampBaseSpoolTask");

        SELECT_TARGET_LIST_QUERY = QUERY_SELECT_BASE_SEND_LIST;
        SELECT_DIVIDE_TARGET_LIST_QUERY = QUERY_SELECT_BASE_DIVIDE_SEND_LIST;
        UPDATE_MKT_N_FILTER = QUERY_UPDATE_MKT_N_FILTER;

        // No target-list update query is given to the base task for this send type.
        UPDATE_TARGET_LIST_QUERY = null;
        INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;

        APPEND_TOTAL_SPOOL = true;

        INSTANCE_QUERY_CHECK_STOP_FLAG = QUERY_CHECK_STOP_FLAG;

        SELECT_TARGET_FATIGUE_LIST_QUERY = QUERY_SELECT_FATIGUE_LIST;
        UPDATE_SCHD_FILTERED_TARGET = QUERY_UPDATE_SCHD_FILTERED_TARGET;
        UPDATE_FATIGUE_N_FILTER = QUERY_UPDATE_FATIGUE_N_FILTER;
        INSERT_FATIGUE_RAW = QUERY_INSERT_FATIGUE_RAW;


        SPOOL_ANALYZER.setSendType("MASS");
        SPOOL_ANALYZER.setNextSpoolGenerate("Y");
        // The limit date is the QUE_CLOSE_DATE property when set, otherwise the value
        // Cal.getAddDayDate(1) returns at the time of this call.
        SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(1)));
        SPOOL_ANALYZER.setPostID(POST_ID);
        SPOOL_ANALYZER.setListTable(LIST_TABLE);
        // Step 0 marks the first send; KakaoQueRetrySpoolTask sets step 1 for retries.
        SPOOL_ANALYZER.setStep(0);
    }

    
    @Override
    protected void addSpool(Properties prop) throws Exception {

        // Each call overwrites these analyzer fields from the current row, so a column missing
        // from the row becomes null and does not keep the previous row's value.
        SPOOL_ANALYZER.setRowid(prop.getProperty("ROW_ID"));
        SPOOL_ANALYZER.setOs(prop.getProperty("OS"));
        SPOOL_ANALYZER.setNotiflag(prop.getProperty("NOTI_FLAG"));
        SPOOL_ANALYZER.setTokenID(prop.getProperty("TMS_M_TOKEN"));
        SPOOL_ANALYZER.setMemberID(prop.getProperty("TMS_M_ID"));
        SPOOL_ANALYZER.setMemberName(prop.getProperty("TMS_M_NAME"));
        SPOOL_ANALYZER.setMapping(prop.getProperty("TOTAL_SPOOL_LINE")); // 분기 후 Total 맵핑 치환문자열

        // composeSingleRcptSend reads the analyzer state set above, so every setter has to run
        // before this line.
        appendSpooler(SPOOL_ANALYZER.composeSingleRcptSend());
    }

    @Override
    protected void execute_Startup() throws Exception {}

    @Override
    protected void execute_Finish(boolean success) throws Exception {

        eMsStatement stmt = null;

        try {
            stmt = EMS_CONNECTION.createStatement();

            Properties prop = new Properties();
            prop.setProperty("POST_ID", TASK_PROPERTY.getProperty("POST_ID"));
            prop.setProperty("MSG_TYPE", TASK_PROPERTY.getProperty("MSG_TYPE"));
            // SPOOL_CONF is the path of the spool info registered under this post.
            prop.setProperty("SPOOL_CONF", SpoolInfoManager.getSpoolInfo(TASK_PROPERTY.getProperty("POST_ID")).getSpoolInfoPath());

            // TMP_STRING_BUFFER is shared, so it is emptied first; ConvertString then writes
            // QUERY_UPDATE_SPOOL_CONF into it, with each ${KEY} replaced by the matching value in
            // prop, such as ${POST_ID} becoming the post id.
            TMP_STRING_BUFFER.setLength(0);
            StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_UPDATE_SPOOL_CONF, prop, "${", "}", true, false);

            stmt.executeUpdate(TMP_STRING_BUFFER.toString());
        } catch (Exception ignore) {
        	// The failure is logged under the task name and rethrown, so the caller still sees it;
        	// the finally block recycles the statement in either case.
        	log.error(getName(), ignore);
        	throw ignore;
        } finally {
            EMS_CONNECTION.recycleStatement(stmt);
        }

    }

}
