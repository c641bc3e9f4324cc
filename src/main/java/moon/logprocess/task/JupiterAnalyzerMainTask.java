/*
 * Runs as an interval task that reads target log files line by line, parses and filters each line,
 * pushes it through pluggable database updators, and records each line with its update result in a
 * matching backup log. The static init must run first: it builds every collaborator by reflection
 * from the properties and stores them in static fields that all instances share. Each execute call
 * uses the connection from execute_initiate. On the first run of the process it replays lines from
 * the point saved in update_point.info up to the end of the newest backup log into the summary
 * module. It then processes up to summary.cnt new lines, flushes the domain and schedule summary
 * tables to the database, and runs any additional actions. release_Resource closes the reader,
 * writer and statements and hands the connection back.
 */
package moon.logprocess.task;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import moon.logprocess.module.AdditionalAction;
import moon.logprocess.module.BackLogWriterPps;
import moon.logprocess.module.LogFileFilterPps;
import moon.logprocess.module.LogFileNamePatch;
import moon.logprocess.module.LogFileNamingRule;
import moon.logprocess.module.LogFileReaderPps;
import moon.logprocess.updator.DomainUpdateBean;
import moon.logprocess.updator.MassMissSummary;
import moon.logprocess.updator.ScheduleTblBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsStatement;
import pluto.io.eMsFileWriter;
import pluto.log.LogChannel;
import pluto.log.LogChannelContainer;
import pluto.log.LogFilter;
import pluto.log.LogParser;
import pluto.log.LogUpdator;
import pluto.schedule.Task;
import pluto.util.StringUtil;
import pluto.util.eMsStringTokenizer;

public class JupiterAnalyzerMainTask extends Task {

	private static final Logger log = LoggerFactory.getLogger(JupiterAnalyzerMainTask.class);

    /**
     * Pre-updator class used when pre.updator.class is absent, so the pre-updator list then holds
     * exactly one entry.
     */
    private static final String NULL_LOG_UPDATOR_CLASS_NAME = "pluto.common.log.NullLogUpdator";
    /**
     * Reader class used when target.reader.class is absent.
     */
    private static final String DEFAULT_READER_CLASS_NAME = "moon.logprocess.module.LineReadLogFileReaderPps";

    /**
     * Passed to the Task constructor together with TYPE_INTERVAL; nothing in this class changes
     * it, so every instance is built with an interval of 1.
     */
    protected static long _CHECK_INTERVAL_ = 1;

    protected static String _TARGET_LOG_DIRECTORY_ = null;
    /**
     * Set from update.log.dir in init; joined with "/" and a backup file name to read a backup
     * log's last line or to delete a backup log that has no target.
     */
    protected static String _BACK_LOG_DIRECTORY_ = null;

    protected static LogParser _LOG_PARSER_ = null;
    protected static LogFilter _LOG_FILTER_ = null;

    /**
     * Filled in init in the order of the comma-separated pre.updator.class list; every usable
     * parsed line goes through each entry before the main updator, and a failure in one entry is
     * only logged.
     */
    protected static LinkedList _DB_PRE_UPDATOR_ = null;
    protected static LogUpdator _DB_UPDATOR_ = null;

    protected static LogFileFilterPps _TARGET_LOG_FILE_FILTER_ = null;
    protected static LogFileFilterPps _BACK_LOG_FILE_FILTER_ = null;

    protected static LogFileReaderPps _TARGET_LOG_READER_ = null;
    protected static BackLogWriterPps _BACK_LOG_WRITER_ = null;

    protected static LogFileNamingRule _TARGET_LOG_NAMING_RULE_ = null;
    protected static LogFileNamingRule _BACK_LOG_NAMING_RULE_ = null;
    protected static LogFileNamePatch _TARGET_LOG_NAME_PATCH_ = null;
    protected static LogFileNamePatch _BACK_LOG_NAME_PATCH_ = null;

    /**
     * Stays null unless addtional.action.class is set, which is why execute checks it for null
     * before iterating.
     */
    private static LinkedList INNER_ADD_ACTIONS = null;

    /**
     * When an update of a line throws, the raw line is written here; it stays null if logger.id is
     * missing, and then those writes are skipped.
     */
    protected static LogChannel ERROR_LOG_CHANNEL_INSTANCE = null;

    /**
     * Parallel lists: index i of filePointerList holds the read position and index i of
     * logStringList holds the backup text for the same line. They are recreated at the start of
     * each work call and drained by ChunkCommitListpUpdator.commit.
     */
    ArrayList<String> filePointerList = null;
    ArrayList<String> logStringList = null;

    // Engine 구동 횟수 초기화
    protected static int ACT_CNT = 0;
    // 현재 진행 위치 초기화
    protected static long LAST_FILE_POINT = 0;
    // 현재 진행 로그 파일
    protected static String LAST_FILE_NAME = "";
    // 로그 진행 위치 기록 파일
    protected static eMsFileWriter LOG_PRC_CHANNEL = null;
    /**
     * Directory from check.summary.dir that holds update_point.info; log() appends to that file
     * and getMissSummaryInfo reads back its last line.
     */
    protected static String LOG_PRC_DIR = "";
    /**
     * Holds the mass.summary.type property, set at the end of init.
     */
    public static String PRC_TARGET = null;
    // 미수집 가입자 Summary module
    protected static MassMissSummary MASS_SUMMARY = null;

    // SQL  쿼리 읽기
    protected static String QUERY_UPDATE_SEND_SUMMARY
    	= SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_UPDATE_SEND_SUMMARY");
    /**
     * Run only when the domain update in summaryDomain affected no rows; the update is then run
     * again.
     */
    protected static String QUERY_INSERT_SEND_SUMMARY
    	= SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_INSERT_SEND_SUMMARY");
    /**
     * Run once for each schedule bean in summarySchedule; unlike the domain path, it has no insert
     * fallback.
     */
    protected static String QUERY_UPDATE_70_SUMMARY
    	= SqlManager.getQuery("MASS_LOG_UPDATE_PPS", "QUERY_UPDATE_70_SUMMARY");

    protected StringBuffer LOG_WORK_BUFFER = new StringBuffer(512);

    /**
     * Values are cast to DomainUpdateBean in summaryDomain; MASS_SCHEDULE_PPT values are cast to
     * ScheduleTblBean in summarySchedule. Both tables are emptied by clearSummary after the miss
     * replay and after a rolled-back chunk.
     */
    public static Hashtable MASS_DOMAIN_PPT = new Hashtable();
    public static Hashtable MASS_SCHEDULE_PPT = new Hashtable();

    /**
     * Upper limit on the number of lines handed to the main updator in one work call; defaults to
     * 1000 when summary.cnt is absent.
     */
    public static int SUMMARY_CNT = 1000;

    /**
     * Prepared lazily on first use with ${ and } as parameter delimiters. release_Resource closes
     * them and sets them to null, so the next run prepares them again on the newly borrowed
     * connection.
     */
    public eMsPreparedStatement PPS_UPDATE_SEND_SUMMARY = null;
    public eMsPreparedStatement PPS_INSERT_SEND_SUMMARY = null;
    public eMsPreparedStatement PPS_UPDATE_70_SUMMARY = null;

    /**
     * Must complete before the task runs, because the constructor, execute and release_Resource
     * all use the static fields set here. A missing required class property (parser.class,
     * updator.class, filter.class, the target.* and update.* rule, patch and filter classes,
     * mass.summary) or a bad class name makes the reflective load throw, and the exception leaves
     * init.
     */
    public synchronized static void init(Object o_prop) throws Exception {

        // The same object is also passed, unchanged, to the parser, every updator, the filter and
        // every additional action, so each reads its own keys from the full set.
        Properties prop = (Properties) o_prop;
        // Scratch set, filled first with the target.* keys and then with the update.* keys, each
        // with its prefix removed, and handed to the naming rule and name patch of that group.
        Properties __SETUP_PROPERTY__ = new Properties();



        String pre_class ;
        eMsStringTokenizer  TMP_TOKEN;

        // A non-numeric summary.cnt makes parseInt throw NumberFormatException and stops init.
        SUMMARY_CNT = Integer.parseInt(prop.getProperty("summary.cnt", "1000"));

        //~
        // Log Parser 설정 ( 필수항목 )

        log.debug("[LOAD]LogParser .... ");
        _LOG_PARSER_ = (LogParser) Class.forName(prop.getProperty("parser.class"))
                                        .newInstance();
        _LOG_PARSER_.setParsingRules(o_prop);

        log.debug("[LOAD]LogParser .... [OK]");
        //~

        //~
        // DB Prepared Updator 설정 ( 선택항목 )---------------------------------------------
        log.debug("[LOAD]Pre Updator .... ");
        _DB_PRE_UPDATOR_ = new LinkedList();

        pre_class =
            prop.getProperty("pre.updator.class", NULL_LOG_UPDATOR_CLASS_NAME);

        TMP_TOKEN = new eMsStringTokenizer();
        // Splits on commas; each class is instantiated and configured in the listed order, and
        // that order is kept for the per-line update calls.
        TMP_TOKEN.parse(pre_class, ",");

        LogUpdator tmpUpdator;

        while (TMP_TOKEN.hasMoreTokens()) {
            String tmp_class = TMP_TOKEN.nextToken();
            log.debug("[LOAD]Pre Updator sub classes=>" + tmp_class);

            tmpUpdator = (LogUpdator) Class.forName(tmp_class).newInstance();

            tmpUpdator.setUpdateRules(o_prop);
            _DB_PRE_UPDATOR_.add(tmpUpdator);
        }

        log.debug("[LOAD]Pre Updator .... [OK]");
        //~

        //~
        // DB Updator 설정 ( 필수항목 )

        log.debug("[LOAD]LogUpdator .... ");
        _DB_UPDATOR_ = (LogUpdator) Class.forName(prop.getProperty("updator.class"))
                                         .newInstance();

        _DB_UPDATOR_.setUpdateRules(o_prop);

        log.debug("[LOAD]LogUpdator .... [OK]");

        //~
        // 로그 필터링 설정

        log.debug("[LOAD]LogFilter .... ");
        _LOG_FILTER_ = (LogFilter) Class.forName(prop.getProperty("filter.class"))
                                        .newInstance();

        _LOG_FILTER_.setFilteringRules(o_prop);
        log.debug("[LOAD]LogFilter .... [OK]");
        //~


        __SETUP_PROPERTY__.clear();

        //~
        // 처리 대상 로그 설정 ( 필수항목 )
        log.debug("[INIT]Target Parameters .... ");

        // Copies each key that starts with target. under the text after its first dot; for
        // example, target.log.dir is stored as log.dir.
        Enumeration eNum = prop.keys();
        String key;

        while (eNum.hasMoreElements()) {
            key = (String) eNum.nextElement();

            if (key.startsWith("target.")) {
                __SETUP_PROPERTY__.setProperty(key.substring(key.indexOf(".")
                                                                + 1),
                                               prop.getProperty(key));
            }
        }
        log.debug("[INIT]Target Parameters ....[OK] ");

        // LogFileNamingRule 설정
        log.debug("[INIT]Target NamingRule .... ");
        // Naming rule and name patch are initialised with the stripped target.* keys only, never
        // with the full properties.
        _TARGET_LOG_NAMING_RULE_ = (LogFileNamingRule) Class.forName(prop.getProperty(
                    "target.naming.rule"))
                                                            .newInstance();

        _TARGET_LOG_NAMING_RULE_.init(__SETUP_PROPERTY__);
        log.debug("[INIT]Target NamingRule ....[OK] ");
        // LogFileNamePatch 설정
        log.debug("[INIT]Target NamePatch .... ");
        _TARGET_LOG_NAME_PATCH_ = (LogFileNamePatch) Class.forName(prop.getProperty(
                    "target.name.patch")).newInstance();
        _TARGET_LOG_NAME_PATCH_.init(__SETUP_PROPERTY__);
        log.debug("[INIT]Target NamePatch ....[OK] ");
        // LogFileFilterPps 설정
        log.debug("[INIT]Target LogFileFilterPps .... ");
        // The file filter receives the raw target.log.dir value, plus the same rule and patch that
        // the reader gets below.
        _TARGET_LOG_FILE_FILTER_ = (LogFileFilterPps) Class.forName(prop.getProperty(
                    "target.name.filter")).newInstance();
        _TARGET_LOG_FILE_FILTER_.setTargetDir(prop.getProperty("target.log.dir"));
        _TARGET_LOG_FILE_FILTER_.setNameRule(_TARGET_LOG_NAMING_RULE_);
        _TARGET_LOG_FILE_FILTER_.setNamePatch(_TARGET_LOG_NAME_PATCH_);
        log.debug("[INIT]Target LogFileFilterPps ....[OK] ");
        // LogFileReaderPps 설정
        log.debug("[INIT]Target LogFileReaderPps .... ");
        _TARGET_LOG_READER_ = (LogFileReaderPps) Class.forName(prop.getProperty(
                    "target.reader.class", DEFAULT_READER_CLASS_NAME))
                                                      .newInstance();

        // The reader gets the same filter, patch and rule, which lets it move from the current
        // file to the next one when next() is called.
        _TARGET_LOG_READER_.setFileFilter(_TARGET_LOG_FILE_FILTER_);
        _TARGET_LOG_READER_.setNamePatch(_TARGET_LOG_NAME_PATCH_);
        _TARGET_LOG_READER_.setNamingRule(_TARGET_LOG_NAMING_RULE_);
        log.debug("[INIT]Target LogFileReaderPps ....[OK] ");
        //~

        __SETUP_PROPERTY__.clear();

        //~
        // 처리 로그 보관 설정 ( 필수항목 )
        log.debug("[INIT]BackupLog Parameters .... ");

        // __SETUP_PROPERTY__ was cleared just before this, so only update.* keys are present here;
        // for example, update.log.dir becomes log.dir for the backup naming rule and patch.
        Enumeration eNum1 = prop.keys();
        String key1;

        while (eNum1.hasMoreElements()) {
            key1 = (String) eNum1.nextElement();

            if (key1.startsWith("update.")) {
                __SETUP_PROPERTY__.setProperty(key1.substring(key1.indexOf(".")
                                                                 + 1),
                                               prop.getProperty(key1));
            }
        }
        log.debug("[INIT]BackupLog Parameters ...[OK]. ");

        // LogFileNamingRule 설정
        log.debug("[INIT]BackupLog LogFileNamingRule .... ");
        _BACK_LOG_NAMING_RULE_ = (LogFileNamingRule) Class.forName(prop.getProperty(
                    "update.naming.rule")).newInstance();

        _BACK_LOG_NAMING_RULE_.init(__SETUP_PROPERTY__);
        log.debug("[INIT]BackupLog LogFileNamingRule ....[OK] ");
        // LogFileNamePatch 설정
        log.debug("[INIT]BackupLog LogFileNamePatch .... ");
        _BACK_LOG_NAME_PATCH_ = (LogFileNamePatch) Class.forName(prop.getProperty(
                    "update.name.patch")).newInstance();
        _BACK_LOG_NAME_PATCH_.init(__SETUP_PROPERTY__);
        log.debug("[INIT]BackupLog LogFileNamePatch ....[OK] ");
        // LogFileFilterPps 설정
        log.debug("[INIT]BackupLog LogFileFilterPps .... ");
        _BACK_LOG_FILE_FILTER_ = (LogFileFilterPps) Class.forName(prop.getProperty(
                    "update.name.filter")).newInstance();
        _BACK_LOG_FILE_FILTER_.setTargetDir(prop.getProperty("update.log.dir"));
        _BACK_LOG_FILE_FILTER_.setNameRule(_BACK_LOG_NAMING_RULE_);
        _BACK_LOG_FILE_FILTER_.setNamePatch(_BACK_LOG_NAME_PATCH_);
        log.debug("[INIT]BackupLog LogFileFilterPps ....[OK] ");

        // BackLogWriterPps 설정
        log.debug("[INIT]BackupLog BackLogWriterPps .... ");
        // Unlike the other collaborators, the backup writer has a fixed class and is not loaded
        // from a property.
        _BACK_LOG_WRITER_ = new BackLogWriterPps();
        _BACK_LOG_WRITER_.setFileFilter(_BACK_LOG_FILE_FILTER_);
        _BACK_LOG_WRITER_.setNamePatch(_BACK_LOG_NAME_PATCH_);
        _BACK_LOG_WRITER_.setNamingRule(_BACK_LOG_NAMING_RULE_);
        log.debug("[INIT]BackupLog BackLogWriterPps ....[OK] ");

        // add actions support
        String add_action_class = prop.getProperty("addtional.action.class");

        // Additional actions load only when the property is present; each one is initialised with
        // the full properties and appended so that execute runs them in the listed order.
        if (add_action_class != null) {
            TMP_TOKEN = new eMsStringTokenizer();
            TMP_TOKEN.parse(add_action_class, ",");
            INNER_ADD_ACTIONS = new LinkedList();

            while (TMP_TOKEN.hasMoreTokens()) {
                String __CLASS_NAME__ = TMP_TOKEN.nextToken();

                AdditionalAction __ADDITIONAL_ACTION__ = (AdditionalAction) Class.forName(__CLASS_NAME__)
                                                                                 .newInstance();

                __ADDITIONAL_ACTION__.init(o_prop);
                INNER_ADD_ACTIONS.addLast(__ADDITIONAL_ACTION__);
            }
        }

        // Same value as the directory given to the backup file filter, so paths built from it
        // point at the files that filter lists.
        _BACK_LOG_DIRECTORY_ = prop.getProperty("update.log.dir");

        //~
        // 에러 로그 채널 설정
        String LOGCHANNEL_ID = prop.getProperty("logger.id");

        // A missing logger.id is only logged; init continues and ERROR_LOG_CHANNEL_INSTANCE stays
        // null.
        if (LOGCHANNEL_ID == null) {
            log.error("ERROR LOGCHANNEL IS NOT SET.......");
        } else {
            if (log.isDebugEnabled()) {
                log.debug("ERROR LOGGER=>" + LOGCHANNEL_ID);
            }

            ERROR_LOG_CHANNEL_INSTANCE = LogChannelContainer.get(LOGCHANNEL_ID);
        }

        // miss sub , domain 수집 체크
        MASS_SUMMARY = (MassMissSummary) Class.forName(prop.getProperty("mass.summary"))
                                              .newInstance();

        // update_point.info in this directory is opened once here and kept open for every log()
        // call; getMissSummaryInfo reads the same file back using "/" as the separator.
        LOG_PRC_DIR = prop.getProperty("check.summary.dir");
        LOG_PRC_CHANNEL = new eMsFileWriter(LOG_PRC_DIR + File.separator +
                                            "update_point.info", true);


        PRC_TARGET = prop.getProperty("mass.summary.type");
        log.debug("[init]LogUpdateTask .... [OK]");
    }

    /**
     * Per-instance connection borrowed in execute_initiate and shared during a run by the main
     * updator, the pre-updators, the summary queries and the additional actions.
     */
    protected eMsConnection EMS_CONNECTION = null;

    /**
     * _CHECK_INTERVAL_ is read at construction time, so changing it afterwards does not affect an
     * instance that already exists.
     */
    public JupiterAnalyzerMainTask() {
        super(Task.TYPE_INTERVAL, _CHECK_INTERVAL_);

        setName("JupiterAnalyzerMainTask");
        setTaskID("JupiterAnalyzerMainTask");
    }

    @Override
    public void execute_initiate() throws Exception {
        // Gives execute its connection; execute does not check for null before handing it to the
        // updators.
        EMS_CONNECTION = ConnectionPool.getConnection();
    }

    @Override
    public void execute_initiateError(Throwable thw) {
    	log.error(getName(), thw);
    }

    /**
     * Closes the static reader and writer and clears the connection of every updator, which
     * assumes init has already built them.
     */
    @Override
    public void release_Resource() {
        _TARGET_LOG_READER_.close();
        _BACK_LOG_WRITER_.close();


        _DB_UPDATOR_.clear_connection();

        // pre updator support
        Iterator iter = _DB_PRE_UPDATOR_.iterator();

        LogUpdator tmpUpdator;

        while (iter.hasNext()) {
            tmpUpdator = (LogUpdator) iter.next();
            tmpUpdator.clear_connection();
        }


        // Each statement is set back to null after closing, so the lazy checks in summaryDomain
        // and summarySchedule prepare it again on the next run's connection.
        if(PPS_UPDATE_SEND_SUMMARY != null) {
        	PPS_UPDATE_SEND_SUMMARY.close();
        	PPS_UPDATE_SEND_SUMMARY = null;
        }

        if(PPS_INSERT_SEND_SUMMARY != null) {
        	PPS_INSERT_SEND_SUMMARY.close();
        	PPS_INSERT_SEND_SUMMARY = null;
        }

        if(PPS_UPDATE_70_SUMMARY != null) {
        	PPS_UPDATE_70_SUMMARY.close();
        	PPS_UPDATE_70_SUMMARY = null;
        }

        // The connection is given back through recycle only when execute_initiate managed to get
        // one.
        if(EMS_CONNECTION != null) EMS_CONNECTION.recycle();
    }

    @Override
	public synchronized void execute() throws Exception {

        // The main updator receives the connection and its setStart before any pre-updator does;
        // setEnd is called in the same order at the end of execute.
        _DB_UPDATOR_.init_connection(EMS_CONNECTION);
        if (log.isDebugEnabled()) {
        	log.debug("DB UPDATOR DBCONNECTION setting OK");
        }

        _DB_UPDATOR_.setStart();

        // pre updator support
        Iterator iter = null;

        if (log.isDebugEnabled()) {
        	log.debug("\t\t[_DB_PRE_UPDATOR_] size:" + _DB_PRE_UPDATOR_.size());
        }

        iter = _DB_PRE_UPDATOR_.iterator();

        LogUpdator tmpUpdator;

        while (iter.hasNext()) {
            tmpUpdator = (LogUpdator) iter.next();
            tmpUpdator.init_connection(EMS_CONNECTION);

            tmpUpdator.setStart();
        }

        if (log.isDebugEnabled()) {
        	log.debug(" get Connection  INIT OK ");
        }

        // 시작 시 가장 먼저 한번 미수집 체크를 함.
        if (ACT_CNT == 0) {
            if (log.isDebugEnabled()) {
            	log.debug("*****[ MISS SUMMARY  START ]***************************************");
            }

            // ACT_CNT is static and starts at 0, so this replay runs only until one execute
            // reaches its end. If the saved point cannot be read, getMissSummaryInfo returns false
            // and the replay and its flush are skipped.
            if (this.getMissSummaryInfo()) {
                setMissSummary(EMS_CONNECTION);

                if (log.isDebugEnabled()) {
                	log.debug("\n[ miss SUMMARY DB UPDATE start]");
                }

                // Flushes the summary tables that the replay filled, before work adds new lines to
                // them.
                int domain_result_cnt = summaryDomain(EMS_CONNECTION);
                int schedule_result_cnt = summarySchedule(EMS_CONNECTION);


                if ((log.isDebugEnabled())) {
                	log.debug("[ miss SUMMARY DB UPDATE end]\n");
                }

                // A negative count means a SQLException in that flush; the whole JVM then stops
                // with exit code 1, and the remaining steps do not run.
                if((domain_result_cnt < 0) || (schedule_result_cnt < 0)) {
                    if(domain_result_cnt < 0)
                    	log.debug("[MISS DOMAIN SUMMARY ERROR !!! ]");

                    if(schedule_result_cnt < 0)
                    	log.debug("[MISS SCHEDULE SUMMARY ERROR !!! ]");

                    System.exit(1);
                }
                // miss 수집 완료후 hashTable을 비워줌.
                clearSummary();
            }

            if (log.isDebugEnabled()) {
            	log.debug("*****[ MISS SUMMARY  END ]*****************************************");
            }
        }

        // 로그 파일 수집
        work(EMS_CONNECTION);


        if (log.isDebugEnabled()) {
        	log.debug("*****[ SUMMARY  START ]***************************************");
        }

        // Flushes the summary state after new lines were processed. When the schedule table is not
        // empty, summarySchedule also appends the current LAST_FILE_POINT and LAST_FILE_NAME to
        // update_point.info.
        int domain_result_cnt = summaryDomain(EMS_CONNECTION);
        int schedule_result_cnt = summarySchedule(EMS_CONNECTION);

        if((domain_result_cnt < 0) || (schedule_result_cnt < 0)) {
            if(domain_result_cnt < 0)
            	log.debug("[DOMAIN SUMMARY ERROR !!! ]");

            if(schedule_result_cnt < 0)
            	log.debug("[SCHEDULE SUMMARY ERROR !!! ]");

            System.exit(1);
        }

        if (log.isDebugEnabled()) {
        	log.debug("*****[ SUMMARY  END ]*****************************************");
        }

        // Each action runs only when its isValidTime returns true. Any Throwable from
        // init_connection or execute is logged without stopping the other actions, and clean runs
        // either way.
        if (INNER_ADD_ACTIONS != null) {
            Iterator iter1 = INNER_ADD_ACTIONS.iterator();

            AdditionalAction __INNER_ADDITIONAL_ACTION__;

            while (iter1.hasNext()) {
                __INNER_ADDITIONAL_ACTION__ = (AdditionalAction) iter1.next();

                if (__INNER_ADDITIONAL_ACTION__.isValidTime()) {
                    try {
                        __INNER_ADDITIONAL_ACTION__.init_connection(EMS_CONNECTION);

                        // actual execution
                        __INNER_ADDITIONAL_ACTION__.execute();
                    } catch (Throwable e) {
                    	log.error(e.getMessage());
                    } finally {
                        __INNER_ADDITIONAL_ACTION__.clean();
                    }
                }
            }
        } else if (log.isDebugEnabled()) {
        	log.debug(" INNER_ADD_ACTIONS IS NULL  <SKIP> ");
        }

        // Ends the run for the main updator first and then for each pre-updator, mirroring the
        // order used at the start.
        _DB_UPDATOR_.setEnd();
        iter = _DB_PRE_UPDATOR_.iterator();

        while (iter.hasNext()) {
            tmpUpdator = (LogUpdator) iter.next();
            tmpUpdator.setEnd();
        }
        if (log.isDebugEnabled()) {
        	log.debug("[LOG ENGINE ACT CNT :" + ACT_CNT + "]");
        }

        // ACT_CNT is incremented only when execute reaches this line. An exception earlier in the
        // run leaves ACT_CNT at 0, so the miss replay runs again on the next execute.
        ACT_CNT++;
    }

    /**
     * 미수집 프로세스 시작 위치 지정
     *
     * @return boolean 동작의 정상 실행 유무
     */
    protected boolean getMissSummaryInfo() {
        // Loads the replay start point into LAST_FILE_POINT and LAST_FILE_NAME from the last line
        // of update_point.info, which log() writes; it returns false when reading or parsing that
        // line fails.
        String last_string = "";
        boolean act_flag = true;

        try {
            last_string = LogFileReaderPps.getLastLine(LOG_PRC_DIR +
                                                       "/update_point.info");
        } catch (Throwable e) {
            act_flag = false;
            log.error("Exception", e);
        }

        // With no saved line, the replay starts at position 0 of the first target file reported by
        // getNextFilename(false).
        if (last_string == null) {
            LAST_FILE_POINT = 0;
            LAST_FILE_NAME = _TARGET_LOG_FILE_FILTER_.getNextFilename(false);
        } else {
            try {
                // A line that getFileID or getFileName cannot parse sets act_flag to false, and
                // execute then skips the replay.
                LAST_FILE_POINT = LogFileReaderPps.getFileID(last_string);
                LAST_FILE_NAME = LogFileReaderPps.getFileName(last_string);
            } catch (Exception _ex) {
                act_flag = false;
                log.error(getName(), _ex);
            }
        }

        if (log.isDebugEnabled()) {
        	log.debug("----------------------------------[getMissSummaryInfo][LOG point]:" +
                          LAST_FILE_POINT + " [FILE_NAME]:" + LAST_FILE_NAME);
        }

        return act_flag;
    }

    /**
     *   <pre>
     *   1. mission : 미수집 로그 Summary
     *   2. process :
     *       2.1 마지막 진행 위치부터 마지막 백업 로그의 위치까지
     *       대상 로그를 읽어 Summary 한다.
     *  </pre>
     *
     * @throws Exception
     */
    protected void setMissSummary(eMsConnection EMS_CONNECTION)
                           throws Exception {
        if (log.isDebugEnabled()) {
        	log.debug("[----------------- setMissSummary start------------------]\n");
        }

        String __SUMMARY_END_FILE_NAME__ = null;
        long __SUMMARY_END_FILE_POINT__ = 0;

        String __START_LOG_FILE_NAME__ = null;
        String __LAST_LOG_STRING__ = null;
        long __START_LOG_FILE_POINT__ = 0;

        // Backup LogFile Setting 읽어온 Back File name을 추출
        String __FINAL_BACK_LOG_FILE__ = _BACK_LOG_FILE_FILTER_.getLastFilename();


        log.info("Target Back Log File => " + __FINAL_BACK_LOG_FILE__);

        // Without a backup log there is no end point, so nothing is replayed. Otherwise the end
        // file name is built by taking the backup patch's info for the backup file and inverting
        // it with the target patch, the same mapping work uses.
        if (__FINAL_BACK_LOG_FILE__ == null) {
            return;
        }

        // Log Name을 구한다.
        __SUMMARY_END_FILE_NAME__ = _TARGET_LOG_NAME_PATCH_.getInverseInfo(_BACK_LOG_NAME_PATCH_.getInfo(
                    __FINAL_BACK_LOG_FILE__));

        // 현재 Log Name에 해당하는 파일이 없으면 미수집 생성 리턴
        if (!(new File(_TARGET_LOG_FILE_FILTER_.getFullName(__SUMMARY_END_FILE_NAME__)).exists())) {
            // The target file that matches the newest backup log is gone, so the replay has no end
            // file and stops here.
            return;
        }

        // The last backup line gives the read position the replay must stop at; a position that
        // getFileID cannot parse becomes 0.
        try {
            __LAST_LOG_STRING__ = LogFileReaderPps.getLastLine(_BACK_LOG_DIRECTORY_ + "/" +
                                                                __FINAL_BACK_LOG_FILE__);
        } catch (Throwable e) {
        	log.error(e.getMessage());
            return;
        }

        try {
            // When the saved progress point already equals this end position in the same file, the
            // replay is skipped.
            __SUMMARY_END_FILE_POINT__ = LogFileReaderPps.getFileID(__LAST_LOG_STRING__);
        } catch (Exception _ex) {
            __SUMMARY_END_FILE_POINT__ = 0;
        }

        // 같은 Point 이면 Noting
        if ((__SUMMARY_END_FILE_POINT__ == LAST_FILE_POINT) &&
                        (__SUMMARY_END_FILE_NAME__.equals(LAST_FILE_NAME))) {
            log.debug("[SUMMARY NOTING!]");

            return;
        }

        if (log.isDebugEnabled()) {
        	log.debug("Choose final Pointer: " + __SUMMARY_END_FILE_POINT__);
        }

        /**
         * 로그파일 처리 작업 시작
         *
         *  while{
         *      1. 로그를 읽어 들임
         *          1. 로그를 파싱
         *          2. Summary 에 반영
         */
        Object _LOG_INFO_ ;

        String __UPDATE_RESULT_STRING__ ;

        try {
            // The reader starts at the saved progress point, not at the start of the file.
            _TARGET_LOG_READER_.openFile(LAST_FILE_NAME, LAST_FILE_POINT);
            _LOG_INFO_ = null;
            __UPDATE_RESULT_STRING__ = null;
        } catch (Throwable e) {
        	log.error(e.getMessage());
            return;
        }

        eMsStatement EMS_UPDATE_STATEMENT = null;

        try {
            // One Statement is shared by every summary call in the replay and released in finally,
            // including on early returns.
            EMS_UPDATE_STATEMENT = EMS_CONNECTION.createStatement();


            // Each pass reads one line and copies the reader's file name and position into
            // LAST_FILE_NAME and LAST_FILE_POINT, so error messages and log() report the replay
            // position. The loop ends when the position and file name both equal the end values;
            // for example, with an end point of 5120 in file X, it stops after the read that
            // leaves the reader at 5120 in X.
            do {
                __LAST_LOG_STRING__ = _TARGET_LOG_READER_.readLine();
                __START_LOG_FILE_NAME__ = _TARGET_LOG_READER_.getWorkingFileName();
                LAST_FILE_NAME = __START_LOG_FILE_NAME__;
                log.debug("[LAST_FILE_NAME]:"+ LAST_FILE_NAME);
               
                __START_LOG_FILE_POINT__ = _TARGET_LOG_READER_.getFilePoint();
                LAST_FILE_POINT = __START_LOG_FILE_POINT__;
                log.debug("[LAST_FILE_POINT]:"+ LAST_FILE_POINT);
                // A null line means the end of the current file. When there is no next file the
                // replay returns before reaching the end point; otherwise the position restarts at
                // 0 in the file that next() opened.
                if (__LAST_LOG_STRING__ == null) {
                    if (!_TARGET_LOG_READER_.next()) {
                        return;
                    } else {
                        __START_LOG_FILE_NAME__ = _TARGET_LOG_READER_.getWorkingFileName();
                        LAST_FILE_NAME = __START_LOG_FILE_NAME__;
                        log.debug("[LAST_FILE_NAME]:"+ LAST_FILE_NAME);
                        __START_LOG_FILE_POINT__ = 0;
                        LAST_FILE_POINT = __START_LOG_FILE_POINT__;
                        log.debug("[LAST_FILE_POINT]:"+ LAST_FILE_POINT);

                        if (log.isDebugEnabled()) {
                        	log.debug("summary Switch Next LogFile .... " +
                                          _TARGET_LOG_READER_.getWorkingFileName());
                        }
                    }
                } else if (__LAST_LOG_STRING__.trim().length() >= 2) {
                    // Lines shorter than 2 characters after trimming are skipped, but their
                    // position still counts toward the end check.
                    try {

                        _LOG_INFO_ = _LOG_PARSER_.parse(__LAST_LOG_STRING__);

						// A null or String result from the parser is not a usable record and is
						// silently skipped here, whereas work writes it to the backup log.
						if (_LOG_INFO_ != null && !(_LOG_INFO_ instanceof String)) {
							_LOG_INFO_ = _LOG_FILTER_.convert(_LOG_INFO_);

                            try {
                                // A failed summary call writes the raw line to the error channel
                                // and continues, but any Throwable from parse or convert ends the
                                // whole replay through the outer catch.
                                __UPDATE_RESULT_STRING__ = this.MASS_SUMMARY.summary(_LOG_INFO_,EMS_UPDATE_STATEMENT);
                            } catch (Throwable ex_) {
                            	if(ERROR_LOG_CHANNEL_INSTANCE != null) {
                            		ERROR_LOG_CHANNEL_INSTANCE.write(__LAST_LOG_STRING__);
                            	}

								log.error(getName(), ex_);
								if (log.isDebugEnabled()) {
									log.error("Exception", ex_);
								}
                            }
                        }
                    } catch (Throwable e) {
                        // 파싱이나 변환에서 오류가 나면 예외 로그를 출력하고 중단

						log.error("Exception", e);
                        return;
                    }
                }
                
            } // 마지막 백업 로그의 위치에 도달할 때까지 반복
            while ((__START_LOG_FILE_POINT__ != __SUMMARY_END_FILE_POINT__) || !(__START_LOG_FILE_NAME__.equals(__SUMMARY_END_FILE_NAME__)));
        } catch (SQLException se) {
            // Reached when createStatement, or another call declared to throw SQLException, fails;
            // the replay ends without rethrowing.
            log.error(getName(), se);
            return;
        }
        finally {
            eMsStatement.releaseStmt(EMS_UPDATE_STATEMENT);
        }
    }


    /**
     * <pre>
     * 1. mission : 로그 수집
     * 2. process : 
     *    - 백업로그 마지막 파일 인식
     *   - 백업로그 없을경우   : 첫 타켓 로그 파일부터 처리한다.
     *   - 백업로그 존재할경우 : 해당 마지막 백업로그에서 타켓 로그를 매칭 시킨다.
     *     - 타켓 로그 매칭 안될경우 : 백업로그를 삭제하고 종료한다.
     *  </pre>
     *
     * @throws Exception
     */
	protected void work(eMsConnection EMS_CONNECTION) throws Exception {
        if (log.isDebugEnabled()) {
        	log.debug("[----------------- work start------------------]\n");
        }
        // Fresh buffers for each call, so entries left behind by an earlier run cannot reach this
        // run's backup log.
        filePointerList = new ArrayList();
        logStringList = new ArrayList();

        String __START_LOG_FILE_NAME__ = null;
        String __LAST_LOG_STRING__ = null;
        long __START_LOG_FILE_POINT__ = 0;

        // 2.초기 백업 로그를 구한다.

        // Backup LogFile Setting 읽어온 Back File name을 추출
        String __FINAL_BACK_LOG_FILE__ = _BACK_LOG_FILE_FILTER_.getLastFilename();

        log.info("Target Back Log File => " + __FINAL_BACK_LOG_FILE__);

        // With no backup log yet, processing starts at position 0 of the first target file.
        if (__FINAL_BACK_LOG_FILE__ == null) {
            if (log.isDebugEnabled()) {
            	log.debug("Backup Log File Not Exist.... so Check First Target Log File.. ");
            }

            // 3.지정된 시작 로그 파일을 오픈 한다.
            __START_LOG_FILE_NAME__ = _TARGET_LOG_FILE_FILTER_.getNextFilename(false);
            LAST_FILE_NAME = __START_LOG_FILE_NAME__;

            if (__START_LOG_FILE_NAME__ == null) {
                if (log.isDebugEnabled()) {
                	log.debug("Start Target Log File is Not Exist.. so return... ");
                }

                return;
            }

            try {
                if (log.isDebugEnabled()) {
                	log.debug("Open Target Log File [0] : " +
                                  __START_LOG_FILE_NAME__);
                }

                _TARGET_LOG_READER_.openFile(__START_LOG_FILE_NAME__, 0);
            } catch (Throwable e) {
            	log.error(e.getMessage());
                return;
            }

            // if Backup Log Exist, set the LogFile read point from it
        } else {
            // Log Name을 구한다.
            __START_LOG_FILE_NAME__ = _TARGET_LOG_NAME_PATCH_.getInverseInfo(_BACK_LOG_NAME_PATCH_.getInfo(
                        __FINAL_BACK_LOG_FILE__));
            // The target file name is derived from the newest backup log name through the backup
            // patch and the inverse of the target patch.
            LAST_FILE_NAME = __START_LOG_FILE_NAME__;
            if (log.isDebugEnabled()) {
            	log.debug("[LAST_FILE_NAME]:"+ LAST_FILE_NAME);
            }

            // When the matching target file no longer exists, the backup log is deleted and this
            // run processes nothing; a failed delete is only logged.
            if (!(new File(_TARGET_LOG_FILE_FILTER_.getFullName(__START_LOG_FILE_NAME__)).exists())) {
                log.info("Target Log File Not Exist.... so Delete BackLog ");
                boolean fileDel = new File(_BACK_LOG_DIRECTORY_ + "/" + __FINAL_BACK_LOG_FILE__).delete();
                if(!fileDel) {
                	log.error("File deletion failed");
                }

                log.debug("Miss Match BackLog Delete => " + __FINAL_BACK_LOG_FILE__);


                return;
            }


            if (log.isDebugEnabled()) {
            	log.debug("Choose Target Log File : " + __START_LOG_FILE_NAME__);
            }


            try {
                // The resume position comes from the last line of the backup log, which is where
                // writeBackLog records each processed line's read position.
                __LAST_LOG_STRING__ = LogFileReaderPps.getLastLine(_BACK_LOG_DIRECTORY_ + "/" +
                                                                    __FINAL_BACK_LOG_FILE__);
            } catch (Throwable e) {
            	log.error(e.getMessage());
                return;
            }


            try {
                __START_LOG_FILE_POINT__ = LogFileReaderPps.getFileID(__LAST_LOG_STRING__);
            } catch (Exception _ex) {
                // point 값을 읽지 못하면 파일 처음부터 처리
                __START_LOG_FILE_POINT__ = 0;
            }

            if (log.isDebugEnabled()) {
            	log.debug("Choose Target Log File Pointer: " +
                              __START_LOG_FILE_POINT__);
            }

            try {
                _TARGET_LOG_READER_.openFile(__START_LOG_FILE_NAME__,
                                             __START_LOG_FILE_POINT__);
            } catch (Throwable e) {
            	log.error(e.getMessage());
                return;
            }
        }

        if (log.isDebugEnabled()) {
        	log.debug("\nSet Start log file : " + __START_LOG_FILE_NAME__);
        	log.debug("Set Last log String : " + __LAST_LOG_STRING__);
        	log.debug("Set Work BackLogFile : " + __FINAL_BACK_LOG_FILE__ +
                          "\n");
        }

        /**
         * 백업로그를 쓸수 있게 설정 한다.
         */
        try {
            // The backup writer is opened under the target patch's info for the current target
            // file, which keeps each backup log paired with its target file for later name
            // conversions.
            _BACK_LOG_WRITER_.openFile(_TARGET_LOG_NAME_PATCH_.getInfo(__START_LOG_FILE_NAME__));
        } catch (Throwable e) {
        	log.error(e.getMessage());
            return; // exit for Throwable process
        }

        /**
         * 로그파일 처리 작업 시작
         *
         *  while{
         *      1. 로그를 읽어 들임
         *          1. 로그를 파싱
         *          2. DB에 Update
         *          3. 백업 로그에 쓴다.
         *
         * 묶음 커밋이 실패하면 한 건씩 다시 처리한다.
         */
        try {
            log.debug("chunk update start..");
        	// The first pass commits in chunks. If anything in it throws, including the commit in
        	// UpdateCommitLogWrite, the error is logged and a second pass runs with a per-line
        	// back-log write. The second pass uses the same back-log writer, with the reader moved
        	// back to the last committed position.
        	UpdateCommitLogWrite(EMS_CONNECTION, new ChunkCommitListpUpdator());
        	
        } catch(Exception e) {
        	log.error("chunk update error", e);
        	
        	log.debug("one by one update start..");
        	// The fallback runs with the reader already moved back to the last committed position
        	// by the failed chunk pass, and it writes each backup line right away; an exception
        	// here leaves work and execute.
        	UpdateCommitLogWrite(EMS_CONNECTION, new DefaultCommitListpUpdator());
        	
        }
    }
    
	/**
	 * Reads up to SUMMARY_CNT updatable lines from the current reader position, sends each through
	 * the pre-updators and the main updator, and records the result through listUpdator. The
	 * listUpdator decides whether the DB work and backup writes are batched in a transaction or
	 * done one by one.
	 */
	private void UpdateCommitLogWrite(eMsConnection EMS_CONNECTION, CommitListUpdator listUpdator) 
			throws Exception {
		Object _LOG_INFO_ ;
        int act_line_cnt = 0;

        String __UPDATE_RESULT_STRING__ = null;
        long __START_LOG_FILE_POINT__;
        
        // The chunk variant turns autocommit off, and the finally block turns it back on; the
        // default variant leaves the connection as it is.
        listUpdator.setAutoCommit(EMS_CONNECTION);
        // Snapshot of the last committed read position; on a failed chunk the reader is reopened
        // here so the rolled-back lines are read again.
        String committedFileName = _TARGET_LOG_READER_.getWorkingFileName();
        long committedFilePoint = _TARGET_LOG_READER_.getFilePoint();
        try {
        
        // Loops until act_line_cnt reaches SUMMARY_CNT. Only lines that reach the main updator
        // count, so with SUMMARY_CNT 1000 the loop stops after the 1000th update attempt, however
        // many invalid or short lines come between.
        do {
        	String __LAST_LOG_STRING__ = _TARGET_LOG_READER_.readLine();
            __START_LOG_FILE_POINT__ = _TARGET_LOG_READER_.getFilePoint();
            LAST_FILE_POINT = __START_LOG_FILE_POINT__;

            if (__LAST_LOG_STRING__ == null) {
                if (log.isDebugEnabled()) {
                	log.debug("Check Next LogFile .... ");
                }

                // At the end of a file, any pending chunk is committed before the writer is
                // reopened, so buffered lines go to the old file's backup log and not to the next
                // one. The committed position then becomes position 0 of the new file.
                if (_TARGET_LOG_READER_.next()) {
                	listUpdator.commit(EMS_CONNECTION);
                	committedFileName = _TARGET_LOG_READER_.getWorkingFileName();
                	committedFilePoint = 0;

                    if (log.isDebugEnabled()) {
                    	log.debug("Switch Next LogFile .... " +
                                      _TARGET_LOG_READER_.getWorkingFileName());
                    }
                    LAST_FILE_NAME = _TARGET_LOG_READER_.getWorkingFileName();
                    if (log.isDebugEnabled()) {
                    	log.debug("[LAST_FILE_NAME]:"+ LAST_FILE_NAME);
                    }
                    LAST_FILE_POINT = 0;

                    _BACK_LOG_WRITER_.openFile(_TARGET_LOG_NAME_PATCH_.getInfo(_TARGET_LOG_READER_.getWorkingFileName()));
                } else {
                    if (log.isDebugEnabled()) {
                    	log.debug("[NON BAK LOG FILE]");
                    }

                    // There is no next file, so the loop ends early; the commit after the loop
                    // still runs.
                    break;
                }
            } else if (__LAST_LOG_STRING__.trim().length() >= 2) {
                try {
                    if (log.isDebugEnabled()) {
                    	log.debug(__LAST_LOG_STRING__);
                    }

                    // A null result is recorded as invalid log, and a String result is recorded as
                    // its own text; neither reaches the updators or the line count.
                    _LOG_INFO_ = _LOG_PARSER_.parse(__LAST_LOG_STRING__);

					if (_LOG_INFO_ == null) {
						listUpdator.writeBackLog(__START_LOG_FILE_POINT__, __LAST_LOG_STRING__, "\t UPDATE=>", "invalid log");
					} else if (_LOG_INFO_ instanceof String) {
						listUpdator.writeBackLog(__START_LOG_FILE_POINT__, __LAST_LOG_STRING__, "\t UPDATE=>", _LOG_INFO_.toString());
					} else {
                        _LOG_INFO_ = _LOG_FILTER_.convert(_LOG_INFO_);

                        // pre updator support
                        Iterator iter = _DB_PRE_UPDATOR_.iterator();

                        LogUpdator tmpUpdator;

                        // A failure in one pre-updator is logged and does not stop the other
                        // pre-updators or the main updator.
                        while (iter.hasNext()) {
                            tmpUpdator = (LogUpdator) iter.next();

                            try {
                                tmpUpdator.update(_LOG_INFO_);
                            } catch (Throwable _ex) {

                            	log.error("Exception", _ex);
                            }
                        }

                        // Counted before the update call, so failed updates also count toward
                        // SUMMARY_CNT.
                        act_line_cnt++;

                        try {
                            __UPDATE_RESULT_STRING__ = _DB_UPDATOR_.update(_LOG_INFO_);
                        } catch (Throwable ex_) {
                        	if(ERROR_LOG_CHANNEL_INSTANCE != null) {
                        		ERROR_LOG_CHANNEL_INSTANCE.write(__LAST_LOG_STRING__);
                        	}

                            log.error(getName(), ex_);
                            
                            if (log.isDebugEnabled()) {
                            	log.error("Exception", ex_);
                            }

                            //~
                            // 장애발생시 커넥션 회복
                            if (ex_ instanceof SQLException) {
                                // just need ensure connection.
                                _DB_UPDATOR_.ensureDBConnection();
                            }

                            // The exception text becomes the recorded result, with CR and LF
                            // replaced by spaces so the entry stays on one backup line.
                            __UPDATE_RESULT_STRING__ = ex_.toString().replace('\r',
                                                                              ' ')
                                                          .replace('\n', ' ');
                        }

                        listUpdator.writeBackLog(__START_LOG_FILE_POINT__, __LAST_LOG_STRING__, "\t UPDATE=>", __UPDATE_RESULT_STRING__);
                    }
                } catch (Throwable e) {

                	// A Throwable from parse, convert or writeBackLog records the error text for
                	// the line and ends the loop. The loop is left normally, so the commit below
                	// still runs.
                	log.error(getName(), e);

					try {
						listUpdator.writeBackLog(__START_LOG_FILE_POINT__, __LAST_LOG_STRING__, "\t UPDATE=>",
                        StringUtil.nl2blank(e.toString().trim()));
						break;
					} catch (Throwable _ex) {
                    	log.error(getName(), _ex);
                        break;
                    }
                }
            }

        }
        //실행가능한 최대의 라인 체크
        while (act_line_cnt < SUMMARY_CNT);

        // 처리 결과를 커밋하고, 실패하면 롤백 후 Summary 정보를 비운다.
        	listUpdator.commit(EMS_CONNECTION);
        } catch(Exception e) {
        	// Only the chunk pass rolls back. It also empties the summary tables and moves the
        	// reader back to the committed position, so the fallback pass reads those lines again;
        	// the exception is always rethrown.
        	if (listUpdator instanceof ChunkCommitListpUpdator) {
        		EMS_CONNECTION.rollback();

        		clearSummary();
        		try {
        			_TARGET_LOG_READER_.openFile(committedFileName, committedFilePoint);
        		} catch (Throwable _ex) {
        			log.error(getName(), _ex);
        		}
        	}
            throw e;
        } finally {
            // Restores autocommit on success and on failure, so the fallback pass and later
            // summary queries run in autocommit mode.
            EMS_CONNECTION.setAutoCommit(true);
        }

        listUpdator.endLog(act_line_cnt);
    }
    
    protected void appendBackLog(long __START_LOG_FILE_POINT__, String __LAST_LOG_STRING__, String result, String ext) throws Throwable {
    	_BACK_LOG_WRITER_.append(String.valueOf(__START_LOG_FILE_POINT__), __LAST_LOG_STRING__.concat(result).concat(ext));
    }
    
    protected void appendBackLogToBuffer(long __START_LOG_FILE_POINT__, String __LAST_LOG_STRING__, String result, String ext) throws Throwable {
    	filePointerList.add(String.valueOf(__START_LOG_FILE_POINT__));
    	logStringList.add(__LAST_LOG_STRING__.concat(result).concat(ext));
    }
    /**
     * Holds backup lines in memory and writes them only after the database commit succeeds, so the
     * backup log, which is the resume point for the next run, never records lines whose updates
     * were rolled back.
     */
    public class ChunkCommitListpUpdator extends DefaultCommitListpUpdator {

    	public ChunkCommitListpUpdator() {
    		super();
    	}

    	@Override
    	public void setAutoCommit(eMsConnection EMS_CONNECTION) throws SQLException {
    		EMS_CONNECTION.setAutoCommit(false);
    	}
    	@Override
    	public void commit(eMsConnection EMS_CONNECTION) throws SQLException, IOException {
    		// The commit comes first; the buffered pairs are then appended in read order and the
    		// buffers emptied for the next chunk.
    		EMS_CONNECTION.commit();
    		
    		for(int i = 0; i < filePointerList.size(); i++) {
    			_BACK_LOG_WRITER_.append(filePointerList.get(i), logStringList.get(i));
    		}
    		
    		filePointerList.clear();
    		logStringList.clear();
    	}

    	@Override
    	public void writeBackLog(long startLogFilePoint, String lastLogString, String resultHeader, String result) throws IOException{
    		filePointerList.add(String.valueOf(startLogFilePoint));
    		logStringList.add(lastLogString.concat(resultHeader).concat(result));
    	}
    	
    	@Override
    	public void endLog(int act_line_cnt) {
    		log.debug("chunk update end : {}", act_line_cnt);
    	}
    }
    
    /**
     * Writes each backup line immediately and leaves transactions alone, so every update is
     * committed under whatever autocommit setting the connection already has.
     */
    public class DefaultCommitListpUpdator implements CommitListUpdator {
    	
    	@Override
    	public void setAutoCommit(eMsConnection EMS_CONNECTION) throws SQLException {
    	}
    	
    	@Override
    	public void commit(eMsConnection EMS_CONNECTION) throws SQLException, IOException {
    	}
    	
		@Override
		public void writeBackLog(long startLogFilePoint, String lastLogString, String resultHeader, String result)  throws IOException{
			_BACK_LOG_WRITER_.append(String.valueOf(startLogFilePoint), lastLogString.concat(resultHeader).concat(result));
		}
		
		@Override
		public void endLog(int act_line_cnt) {
			log.debug("one by one update end : {}", act_line_cnt);
		}
    }
    
    /**
     * Strategy used by UpdateCommitLogWrite: call setAutoCommit once before the loop, writeBackLog
     * once per recorded line, commit at each file switch and at the end, and endLog after success.
     */
    interface CommitListUpdator {
    	public void setAutoCommit(eMsConnection EMS_CONNECTION) throws SQLException;
    	public void commit(eMsConnection EMS_CONNECTION) throws SQLException, IOException;
    	public void writeBackLog(long startLogFilePoint, String lastLogString, String resultHeader, String result) throws IOException;
    	public void endLog(int act_line_cnt);
    }

    /**
     * Empties both shared summary tables so that a later flush does not write their contents.
     */
    protected void clearSummary() {
        MASS_DOMAIN_PPT.clear();
        MASS_SCHEDULE_PPT.clear();
    }

    /**
     * Runs the update for each domain bean, and on zero affected rows inserts the row and runs the
     * update again. It returns the last bean's update count, 0 for an empty table, or -1 after a
     * SQLException. For example, with two beans where the first updates 1 row and the second 0, it
     * returns 0, which execute does not treat as an error.
     */
    protected int summaryDomain(eMsConnection EMS_CONNECTION) throws Exception {

        DomainUpdateBean domainBean = null;
        int result = 0;
        int count = 0;


        if (log.isDebugEnabled()) {
        	log.debug("[summaryDomain START] MASS_DOMAIN_PPT size==>" +
                          MASS_DOMAIN_PPT.size());
        }

        try {
            if (MASS_DOMAIN_PPT.size() <= 0) {
                return result;
            }

            Enumeration e = MASS_DOMAIN_PPT.elements();

            while (e.hasMoreElements()) {
                result = 0;
                domainBean = (DomainUpdateBean) e.nextElement();

                if (log.isDebugEnabled()) {
                	log.debug("[domainBean content]\n\t" +
                                  domainBean.toMassString());
                }


                if (PPS_UPDATE_SEND_SUMMARY == null) {
                    PPS_UPDATE_SEND_SUMMARY = EMS_CONNECTION.prepareStatement(QUERY_UPDATE_SEND_SUMMARY,
                                                                              "${",
                                                                              "}");
                }

                // The bean's MASS element supplies the values for the ${...} placeholders in the
                // query.
                result = PPS_UPDATE_SEND_SUMMARY.executeUpdate(domainBean.getElement("MASS"));

                if (result < 1) {
                    if (log.isDebugEnabled()) {
                    	log.debug("[update fail==> insert domain]" +
                                      domainBean.getName());
                    }

                    if (PPS_INSERT_SEND_SUMMARY == null) {
                        PPS_INSERT_SEND_SUMMARY = EMS_CONNECTION.prepareStatement(QUERY_INSERT_SEND_SUMMARY,
                                                                                  "${",
                                                                                  "}");
                    }

                    // The insert's own row count is ignored; success is judged only by the update
                    // that follows.
                    PPS_INSERT_SEND_SUMMARY.executeUpdate(domainBean.getElement("MASS"));
                    result = PPS_UPDATE_SEND_SUMMARY.executeUpdate(domainBean.getElement("MASS"));

                    if (result >= 1) {
                        if (log.isDebugEnabled()) {
                        	log.debug("[update OK]");
                        }
                    }
                }

                if (result <= 0) {
                	log.debug("[DOMAIN SUMMARY FAIL]:" + domainBean.getName());
                } else {
                    count++;
                }
            }

            // count only decides whether the success message is logged; it does not change the
            // return value.
            if (count == MASS_DOMAIN_PPT.size()) {
                if (log.isDebugEnabled()) {
                	log.debug("\t\t\t\t[DOMAIN SUMMARY SUCCESS !!!]");
                }
            }
        } catch (SQLException sq_e) {
            log.error(getName(), sq_e);
            log.error("ERROR MASS DOMAIN SUMMARY : PONINT {} , FILENAME {}", LAST_FILE_POINT, LAST_FILE_NAME);
            result = -1;
        }

        return result;
    }

    /**
     * Runs the update query once for each schedule bean. It returns the last bean's count, 0 for
     * an empty table, or -1 after a SQLException, and appends the current progress point whenever
     * the table is not empty.
     */
    protected int summarySchedule(eMsConnection EMS_CONNECTION)
                           throws Exception {
        ScheduleTblBean stBean = null;
        String UPDATE_QUERY = "";
        int result = 0;
        int count = 0;

        if (log.isDebugEnabled()) {
        	log.debug("[summarySchedule START]MASS_SCHEDULE_PPT size==>" +
                          MASS_SCHEDULE_PPT.size());
        }

        try {
            if (MASS_SCHEDULE_PPT.size() <= 0) {
                return result;
            }

            Enumeration e = MASS_SCHEDULE_PPT.elements();

            while (e.hasMoreElements()) {
                stBean = (ScheduleTblBean) e.nextElement();

                if (log.isDebugEnabled()) {
                	log.debug("[stBean content]\n\t" + stBean.toString());
                }


                if (PPS_UPDATE_70_SUMMARY == null) {
                    PPS_UPDATE_70_SUMMARY = EMS_CONNECTION.prepareStatement(QUERY_UPDATE_70_SUMMARY,
                                                                            "${",
                                                                            "}");
                }

                result = PPS_UPDATE_70_SUMMARY.executeUpdate(stBean.getElement("MASS"));

                if (result < 1) {
                	log.debug("[SCHEDULE SUMMARY FAIL]:" + stBean.getName());
                } else {
                    count++;
                }
            }

            if (count == MASS_SCHEDULE_PPT.size()) {
                if (log.isDebugEnabled()) {
                	log.debug("\t\t\t\t[SCHEDULE SUMMARY SUCCESS !!!]");
                }
            }
        } 
        catch (SQLException sq_e) {
        	
            log.error(getName(), sq_e);
            log.error("ERROR MASS SCHD SUMMARY : PONINT {} , FILENAME {}", LAST_FILE_POINT, LAST_FILE_NAME);
            result = -1;
        }

        // The point is written even when the loop above ended with a SQLException and result is
        // -1.
        if (this.MASS_SCHEDULE_PPT.size() > 0) {
            log(LAST_FILE_POINT, LAST_FILE_NAME);
        }

        return result;
    }

	protected static void log(long point, String file_name) {
        try {
        	log.debug("[LOG point]:" + point + " [FILE_NAME]:" + file_name);
            LOG_PRC_CHANNEL.write("[" + point + "]");
            LOG_PRC_CHANNEL.write("\t");
            LOG_PRC_CHANNEL.println("[" + file_name + "]");
        } catch (Throwable e) {
            log.error("Exception", e);
        }
    }
}
