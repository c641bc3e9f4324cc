/*
 * Spools targets for a personal resend. setTaskProperty merges the send info and wires in the
 * PERSONAL_RESEND and FATIGUE queries. makeSpoolFile first reads every target-table row with
 * instance_QUERY_TARGET_TABLE_INFO and releases the statement. It then opens one spool file under
 * today's subdirectory and calls execute_ListLoad once per table row, with POST_ID added. addSpool
 * composes each target row into a send line whose mapping joins six columns with pipes.
 * makeSpoolInfo registers a new SpoolInfo for the post, copying the default mappings from the one
 * already registered.
 */
package venus.spool.mass.task;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.io.FileElement;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.convert.DelimConvertor;

import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.AbstractDbSpoolTask;

public class PersonalResendSpoolTask extends AbstractDbSpoolTask {

    private static final Logger log = LoggerFactory.getLogger(PersonalResendSpoolTask.class);

    protected LinkedList TARGET_INFO_LIST = null;

    protected static String QUERY_SELECT_PERSONAL_RESEND_WORK_INFO = null;
    protected static String QUERY_UPDATE_LIST_STATE_QUERY = null;
    protected static String QUERY_SELECT_LIST_LOAD_QUERY = null;
    protected static String QUERY_SELECT_RESEND_TABLE_INFO = null;

    /**
     * Query for the resend target tables; setTaskProperty sets it and makeSpoolFile runs it, so
     * setTaskProperty has to run first.
     */
    protected String instance_QUERY_TARGET_TABLE_INFO = null;


    public static String QUERY_UPDATE_FATIGUE_N_FILTER = null;
    public static String QUERY_SELECT_FATIGUE_LIST = null;
    public static String QUERY_INSERT_FATIGUE_RAW = null;
    public static String QUERY_UPDATE_SCHD_FILTERED_TARGET = null;

    static {
        // If any query fails to load, the message is logged and System.exit(1) ends the whole JVM.
        try {
            QUERY_SELECT_PERSONAL_RESEND_WORK_INFO = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_PERSONAL_RESEND_WORK_INFO");
            QUERY_UPDATE_LIST_STATE_QUERY = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_UPDATE_LIST_STATE_QUERY");
            QUERY_SELECT_LIST_LOAD_QUERY = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_LIST_LOAD_QUERY");
            QUERY_SELECT_RESEND_TABLE_INFO = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_RESEND_TABLE_INFO");

            QUERY_UPDATE_FATIGUE_N_FILTER = SqlManager.getQuery("FATIGUE", "QUERY_UPDATE_FATIGUE_N_FILTER");
            // QUERY_SELECT_FATIGUE_LIST is filled from the FATIGUE group's
            // QUERY_SELECT_FILTER_USEYN entry.
            QUERY_SELECT_FATIGUE_LIST = SqlManager.getQuery("FATIGUE", "QUERY_SELECT_FILTER_USEYN");
            QUERY_INSERT_FATIGUE_RAW = SqlManager.getQuery("FATIGUE", "QUERY_INSERT_FATIGUE_RAW");
            QUERY_UPDATE_SCHD_FILTERED_TARGET = SqlManager.getQuery("FATIGUE", "QUERY_UPDATE_SCHD_FILTERED_TARGET");
        } catch (Exception e) {
            log.error(e.getMessage());
            System.exit(1);
        }
    }

    public PersonalResendSpoolTask() throws Exception {
        super(Task.TYPE_INTERVAL, 1L);
        // These fixed names hold until setTaskProperty replaces them with POST_ID-prefixed ones.
        setName("PersonalResendSpoolTask");
        setTaskID("PersonalResendSpoolTask");

        TARGET_INFO_LIST = new LinkedList();

    }

    /**
     * no op
     *
     * @param tmp
     * @throws Exception
     */
    public static void init(Object tmp) throws Exception {
    }

    @Override
    public void execute_initiate() throws Exception {
        // The base setup runs first. The work file id set here has no post prefix, unlike the one
        // from setTaskProperty; whichever of the two methods runs later decides the id. The limit
        // date is today.
        super.execute_initiate();

        WORK_FILE_ID = "personal_resend_".concat(Cal.getSerialDate());
        SPOOL_ANALYZER.setLimitDate(Cal.getDayDate());
        SPOOL_ANALYZER.setStep(0);
    }

    /**
     * 개인 재발송을 위한 TaskProperty 셋팅
     *
     * @param sendInfo 발송 정보 Properties
     */
    @Override
    public void setTaskProperty(Properties sendInfo) {

        // Send info is merged into the existing TASK_PROPERTY; a null sendInfo leaves it
        // unchanged, but POST_ID must still be present for the concat below.
        if (TASK_PROPERTY == null)
            TASK_PROPERTY = new Properties();

        if (sendInfo != null)
            TASK_PROPERTY.putAll(sendInfo);

        POST_ID = TASK_PROPERTY.getProperty("POST_ID");
        CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
        LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");

        // For POST_ID "P100" the work file id is "P100_personal_resend_" followed by
        // Cal.getSerialDate().
        WORK_FILE_ID = POST_ID.concat("_personal_resend_").concat(Cal.getSerialDate());

        setTaskID(POST_ID);
        setName(POST_ID + "_PersonalResendSpoolTask");

        SELECT_TARGET_LIST_QUERY = QUERY_SELECT_LIST_LOAD_QUERY;
        UPDATE_TARGET_LIST_QUERY = QUERY_UPDATE_LIST_STATE_QUERY;
        instance_QUERY_TARGET_TABLE_INFO = QUERY_SELECT_RESEND_TABLE_INFO;

        SELECT_TARGET_FATIGUE_LIST_QUERY = QUERY_SELECT_FATIGUE_LIST;
        UPDATE_SCHD_FILTERED_TARGET = QUERY_UPDATE_SCHD_FILTERED_TARGET;
        UPDATE_FATIGUE_N_FILTER = QUERY_UPDATE_FATIGUE_N_FILTER;
        INSERT_FATIGUE_RAW = QUERY_INSERT_FATIGUE_RAW;

        // The limit date here is today, not the QUE_CLOSE_DATE property the Kakao tasks use. The
        // analyzer's post and list table are not set here because addSpool sets them from each
        // row.
        SPOOL_ANALYZER.setSendType("MASSRESEND");
        SPOOL_ANALYZER.setNextSpoolGenerate("Y");
        SPOOL_ANALYZER.setLimitDate(Cal.getDayDate());
        SPOOL_ANALYZER.setStep(0);
    }


    /**
     * Target Table 정보를 가져와서 TARGET_TABLE_LIST 변수에 담은 뒤
     * <p>
     * 각 Target Table 의 목록을 스풀 파일에 적재함.
     */
    @Override
    public void makeSpoolFile() throws Exception {

        eMsStatement __EMS_EXEC_STATEMENT__ = null;
        eMsResultSet RS_SELECTED_SCHEDULE_INFO = null;

        // All table rows are collected before any spooling, so the statement is recycled before
        // the spool file is opened.
        LinkedList TARGET_TABLE_LIST = new LinkedList();

        if (log.isDebugEnabled()) log.debug("CALL GET TARGET TABLE LIST SQL");
        try {
            __EMS_EXEC_STATEMENT__ = EMS_CONNECTION.createStatement();
            RS_SELECTED_SCHEDULE_INFO = __EMS_EXEC_STATEMENT__.executeQuery(instance_QUERY_TARGET_TABLE_INFO);
            while (RS_SELECTED_SCHEDULE_INFO.next()) {
                Properties prop = new Properties();
                RS_SELECTED_SCHEDULE_INFO.putToMap(prop, false);
                TARGET_TABLE_LIST.addLast(prop);
            }
        } catch (Exception e) {
        	log.error(getName(), e);
            throw e;
        } finally {
            // If executeQuery threw, the result set is still null and close throws; the empty
            // catch swallows that, and the nested finally still recycles the statement.
            try {
                RS_SELECTED_SCHEDULE_INFO.close();
            } catch (Exception ignore) {
            } finally {
                EMS_CONNECTION.recycleStatement(__EMS_EXEC_STATEMENT__);
            }
        }


        String this_day = Cal.getDayDate();
        // Gives SPOOL_WORKING_DIRECTORY/<today>/<WORK_FILE_ID>.spool, using the path that
        // FileElement.CheckSubDirectory returns for today's subdirectory.
        String __SPOOL_FILE_NAME__ = FileElement.CheckSubDirectory(SPOOL_WORKING_DIRECTORY, this_day) + "/" + WORK_FILE_ID + ".spool";
        // Both are reset on every run, so files and the append flag from a previous run do not
        // leak in; the flag stays false unless a list load sets it.
        SPOOL_FILE_LIST.clear();
        LIST_APPEND_FLAG = false;

        try {
            openSpooler(__SPOOL_FILE_NAME__);

            Iterator iter = TARGET_TABLE_LIST.iterator();
            while (iter.hasNext()) {
                Properties prop = (Properties) iter.next();
                // The task's POST_ID overwrites any POST_ID column the table row carried.
                prop.setProperty("POST_ID", TASK_PROPERTY.getProperty("POST_ID")); // add POST_ID
                execute_ListLoad(prop);
            }
        } catch (Exception e) {
        	log.error(getName(), e);
            throw e;
        } finally {
            // The spooler is closed whether the loads succeed or fail. When nothing was appended,
            // the file is deleted, and that also happens on the failure path.
            closeSpooler();

            if (LIST_APPEND_FLAG == false) {
                deleteSpooler();
                if (log.isDebugEnabled()) log.debug("NO APPEND LIST FILE");
            }
        }
    }

    @Override
    protected void makeSpoolInfo() throws Exception {

        // A fresh SpoolInfo is built on every call rather than the registered one being edited.
        mailSpoolInfo = new SpoolInfo();
        mailSpoolInfo.setID(POST_ID);

        mailSpoolInfo.setSendState("PERSONAL_RESEND");

        // MAPPING_HEADER_INFO, when present, is the only source and is looked up by POST_ID; the
        // MAPPINGHEADER property is used only when that map is null. A null from either source
        // falls back to "map_".
        String mapheader = (MAPPING_HEADER_INFO == null) ? TASK_PROPERTY.getProperty("MAPPINGHEADER") : MAPPING_HEADER_INFO.getProperty(POST_ID);
        if (mapheader == null) mapheader = "map_";
        mailSpoolInfo.setMappingHeader(mapheader);

        // Both delimiters default to "|": the spool delimiter comes from the system property
        // spool.delimit and the serial delimiter from the SERIAL_DELIM task property.
        mailSpoolInfo.setSpoolDelimit(eMsSystem.getProperty("spool.delimit", "|"));

        String value = TASK_PROPERTY.getProperty("SERIAL_DELIM");
        mailSpoolInfo.setSerialDelimit((value == null) ? "|" : value);

        mailSpoolInfo.setSpoolFilesInfo(SPOOL_FILE_LIST);

        // The default mappings come from the spool info already registered for POST_ID; if none is
        // registered and this returns null, the next line throws NullPointerException.
        SpoolInfo oldSpInfo = SpoolInfoManager.getSpoolInfo(POST_ID);
        mailSpoolInfo.setDefaultMapping(oldSpInfo.getDefaultMapping());
        mailSpoolInfo.setDefaultHashMapping(oldSpInfo.getDefaultHashMapping());

        SpoolInfoManager.putSpoolInfo(mailSpoolInfo, true);

        if (SPOOL_FILE_LIST != null && SPOOL_FILE_LIST.size() > 0) {
            mailSpoolInfo.setSpoolFilesInfo(SPOOL_FILE_LIST);
        }
    }

    @Override
    protected void addSpool(Properties prop) throws Exception {

        // Post and list table are taken from each row, so rows from different target tables are
        // spooled with their own table.
        SPOOL_ANALYZER.setPostID(prop.getProperty("POST_ID"));
        SPOOL_ANALYZER.setListTable(prop.getProperty("LIST_TABLE"));
        SPOOL_ANALYZER.setTokenID(prop.getProperty("TMS_M_TOKEN"));
        SPOOL_ANALYZER.setMemberID(prop.getProperty("TMS_M_ID"));
        SPOOL_ANALYZER.setMemberName(prop.getProperty("TMS_M_NAME"));
        SPOOL_ANALYZER.setSecureFlag(prop.getProperty("SECURE_FLAG"));
        SPOOL_ANALYZER.setAdditionalValue(prop.getProperty("ADDITIONAL_INFO"));
        // The campaign's spool header names the list's columns (TMS_M_TOKEN|TMS_M_ID|TMS_M_NAME|MAP1|MAP2|MAP3), as the
        // first send (SingleBaseSpoolTask) spools them; MAPPING is the target query's line, in its own column order.
        String[] keys = { "TMS_M_TOKEN", "TMS_M_ID", "TMS_M_NAME", "MAP1", "MAP2", "MAP3" };
        // Each value goes through DelimConvertor.encodeToBuffer and a pipe is written before every
        // field but the first. For values t1, u1, n1, a, b and c, the buffer ends up with six
        // encoded fields separated by five pipes.
        StringBuffer mapping = new StringBuffer(256);
        for (int i = 0; i < keys.length; i++) {
            if (i > 0) mapping.append("|");
            DelimConvertor.encodeToBuffer(mapping, prop.getProperty(keys[i]));
        }
        SPOOL_ANALYZER.setMapping(mapping.toString());

        // Like the campaign task, the line is composed from the analyzer state set above, so all
        // setters run first.
        appendSpooler(SPOOL_ANALYZER.composeSingleRcptSend());
    }

    protected boolean execute_StopCheck() {
        // This logs and always returns false, so this method never reports a stop signal.
        log.info("CHECK STOP SIGNAL");
        return false;
    }

    /**
     * SYNTAX 오류 발생시... 처리는 없음
     *
     * @param spool
     * @throws Exception
     */
    protected void processSyntaxErrorSpool(String spool) throws Exception {

    }
}
