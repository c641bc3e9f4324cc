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

/**
 * The twin of JupiterAnalyzerMainTask for auto sends: the same settings and steps with its own
 * state, the AUTO domain and schedule tallies (filled by AutoSendSepCodeLogUpdatorPps) and the
 * AUTO_LOG_UPDATE_PPS summary queries.
 */
public class AutoAnalyzerMainTask extends Task {

	private static final Logger log = LoggerFactory.getLogger(AutoAnalyzerMainTask.class);

    private static final String NULL_LOG_UPDATOR_CLASS_NAME = "pluto.common.log.NullLogUpdator";
    private static final String DEFAULT_READER_CLASS_NAME = "moon.logprocess.module.LineReadLogFileReaderPps";

    protected static long _CHECK_INTERVAL_ = 1;

    protected static String _TARGET_LOG_DIRECTORY_ = null;
    protected static String _BACK_LOG_DIRECTORY_ = null;

    protected static LogParser _LOG_PARSER_ = null;
    protected static LogFilter _LOG_FILTER_ = null;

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

    private static LinkedList INNER_ADD_ACTIONS = null;

    protected static LogChannel ERROR_LOG_CHANNEL_INSTANCE = null;

    ArrayList<String> filePointerList = null;
    ArrayList<String> logStringList = null;

    protected static int ACT_CNT = 0;
    protected static long LAST_FILE_POINT = 0;
    protected static String LAST_FILE_NAME = "";
    protected static eMsFileWriter LOG_PRC_CHANNEL = null;
    protected static String LOG_PRC_DIR = "";
    public static String PRC_TARGET = null;
    protected static MassMissSummary MASS_SUMMARY = null;

    protected static String QUERY_UPDATE_SEND_SUMMARY
    	= SqlManager.getQuery("AUTO_LOG_UPDATE_PPS", "QUERY_UPDATE_SEND_SUMMARY");
    protected static String QUERY_INSERT_SEND_SUMMARY
    	= SqlManager.getQuery("AUTO_LOG_UPDATE_PPS", "QUERY_INSERT_SEND_SUMMARY");
    protected static String QUERY_UPDATE_70_SUMMARY
    	= SqlManager.getQuery("AUTO_LOG_UPDATE_PPS", "QUERY_UPDATE_70_SUMMARY");

    protected StringBuffer LOG_WORK_BUFFER = new StringBuffer(512);

    public static Hashtable AUTO_DOMAIN_PPT = new Hashtable();
    public static Hashtable AUTO_SCHEDULE_PPT = new Hashtable();

    public static int SUMMARY_CNT = 1000;

    public eMsPreparedStatement PPS_UPDATE_SEND_SUMMARY = null;
    public eMsPreparedStatement PPS_INSERT_SEND_SUMMARY = null;
    public eMsPreparedStatement PPS_UPDATE_70_SUMMARY = null;

    public synchronized static void init(Object o_prop) throws Exception {

        Properties prop = (Properties) o_prop;
        Properties __SETUP_PROPERTY__ = new Properties();

        String pre_class ;
        eMsStringTokenizer  TMP_TOKEN;

        SUMMARY_CNT = Integer.parseInt(prop.getProperty("summary.cnt", "1000"));

        _LOG_PARSER_ = (LogParser) Class.forName(prop.getProperty("parser.class"))
                                        .newInstance();
        _LOG_PARSER_.setParsingRules(o_prop);

        _DB_PRE_UPDATOR_ = new LinkedList();

        pre_class =
            prop.getProperty("pre.updator.class", NULL_LOG_UPDATOR_CLASS_NAME);

        TMP_TOKEN = new eMsStringTokenizer();
        TMP_TOKEN.parse(pre_class, ",");

        LogUpdator tmpUpdator;

        while (TMP_TOKEN.hasMoreTokens()) {
            String tmp_class = TMP_TOKEN.nextToken();

            tmpUpdator = (LogUpdator) Class.forName(tmp_class).newInstance();

            tmpUpdator.setUpdateRules(o_prop);
            _DB_PRE_UPDATOR_.add(tmpUpdator);
        }

        _DB_UPDATOR_ = (LogUpdator) Class.forName(prop.getProperty("updator.class"))
                                         .newInstance();

        _DB_UPDATOR_.setUpdateRules(o_prop);

        _LOG_FILTER_ = (LogFilter) Class.forName(prop.getProperty("filter.class"))
                                        .newInstance();

        _LOG_FILTER_.setFilteringRules(o_prop);

        __SETUP_PROPERTY__.clear();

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

        _TARGET_LOG_NAMING_RULE_ = (LogFileNamingRule) Class.forName(prop.getProperty(
                    "target.naming.rule"))
                                                            .newInstance();

        _TARGET_LOG_NAMING_RULE_.init(__SETUP_PROPERTY__);
        _TARGET_LOG_NAME_PATCH_ = (LogFileNamePatch) Class.forName(prop.getProperty(
                    "target.name.patch")).newInstance();
        _TARGET_LOG_NAME_PATCH_.init(__SETUP_PROPERTY__);
        _TARGET_LOG_FILE_FILTER_ = (LogFileFilterPps) Class.forName(prop.getProperty(
                    "target.name.filter")).newInstance();
        _TARGET_LOG_FILE_FILTER_.setTargetDir(prop.getProperty("target.log.dir"));
        _TARGET_LOG_FILE_FILTER_.setNameRule(_TARGET_LOG_NAMING_RULE_);
        _TARGET_LOG_FILE_FILTER_.setNamePatch(_TARGET_LOG_NAME_PATCH_);
        _TARGET_LOG_READER_ = (LogFileReaderPps) Class.forName(prop.getProperty(
                    "target.reader.class", DEFAULT_READER_CLASS_NAME))
                                                      .newInstance();

        _TARGET_LOG_READER_.setFileFilter(_TARGET_LOG_FILE_FILTER_);
        _TARGET_LOG_READER_.setNamePatch(_TARGET_LOG_NAME_PATCH_);
        _TARGET_LOG_READER_.setNamingRule(_TARGET_LOG_NAMING_RULE_);

        __SETUP_PROPERTY__.clear();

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

        _BACK_LOG_NAMING_RULE_ = (LogFileNamingRule) Class.forName(prop.getProperty(
                    "update.naming.rule")).newInstance();

        _BACK_LOG_NAMING_RULE_.init(__SETUP_PROPERTY__);
        _BACK_LOG_NAME_PATCH_ = (LogFileNamePatch) Class.forName(prop.getProperty(
                    "update.name.patch")).newInstance();
        _BACK_LOG_NAME_PATCH_.init(__SETUP_PROPERTY__);
        _BACK_LOG_FILE_FILTER_ = (LogFileFilterPps) Class.forName(prop.getProperty(
                    "update.name.filter")).newInstance();
        _BACK_LOG_FILE_FILTER_.setTargetDir(prop.getProperty("update.log.dir"));
        _BACK_LOG_FILE_FILTER_.setNameRule(_BACK_LOG_NAMING_RULE_);
        _BACK_LOG_FILE_FILTER_.setNamePatch(_BACK_LOG_NAME_PATCH_);

        _BACK_LOG_WRITER_ = new BackLogWriterPps();
        _BACK_LOG_WRITER_.setFileFilter(_BACK_LOG_FILE_FILTER_);
        _BACK_LOG_WRITER_.setNamePatch(_BACK_LOG_NAME_PATCH_);
        _BACK_LOG_WRITER_.setNamingRule(_BACK_LOG_NAMING_RULE_);

        String add_action_class = prop.getProperty("addtional.action.class");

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

        _BACK_LOG_DIRECTORY_ = prop.getProperty("update.log.dir");

        String LOGCHANNEL_ID = prop.getProperty("logger.id");

        if (LOGCHANNEL_ID == null) {
            log.error("ERROR LOGCHANNEL IS NOT SET.......");
        } else {

            ERROR_LOG_CHANNEL_INSTANCE = LogChannelContainer.get(LOGCHANNEL_ID);
        }

        MASS_SUMMARY = (MassMissSummary) Class.forName(prop.getProperty("mass.summary"))
                                              .newInstance();

        LOG_PRC_DIR = prop.getProperty("check.summary.dir");
        LOG_PRC_CHANNEL = new eMsFileWriter(LOG_PRC_DIR + File.separator +
                                            "update_point.info", true);

        PRC_TARGET = prop.getProperty("mass.summary.type");
    }

    protected eMsConnection EMS_CONNECTION = null;

    public AutoAnalyzerMainTask() {
        super((short) 2, _CHECK_INTERVAL_);

        setName("AutoAnalyzerMainTask");
        setTaskID("AutoAnalyzerMainTask");
    }

    @Override
    public void execute_initiate() throws Exception {
        EMS_CONNECTION = ConnectionPool.getConnection();
    }

    @Override
    public void execute_initiateError(Throwable thw) {
    	log.error(getName(), thw);
    }

        @Override
    public void release_Resource() {
        _TARGET_LOG_READER_.close();
        _BACK_LOG_WRITER_.close();

        _DB_UPDATOR_.clear_connection();

        Iterator iter = _DB_PRE_UPDATOR_.iterator();

        LogUpdator tmpUpdator;

        while (iter.hasNext()) {
            tmpUpdator = (LogUpdator) iter.next();
            tmpUpdator.clear_connection();
        }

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

        if(EMS_CONNECTION != null) EMS_CONNECTION.recycle();
    }

    @Override
	public synchronized void execute() throws Exception {

        _DB_UPDATOR_.init_connection(EMS_CONNECTION);

        _DB_UPDATOR_.setStart();

        Iterator iter = null;

        iter = _DB_PRE_UPDATOR_.iterator();

        LogUpdator tmpUpdator;

        while (iter.hasNext()) {
            tmpUpdator = (LogUpdator) iter.next();
            tmpUpdator.init_connection(EMS_CONNECTION);

            tmpUpdator.setStart();
        }

        if (ACT_CNT == 0) {

            if (this.getMissSummaryInfo()) {
                setMissSummary(EMS_CONNECTION);

                int domain_result_cnt = summaryDomain(EMS_CONNECTION);
                int schedule_result_cnt = summarySchedule(EMS_CONNECTION);

                if((domain_result_cnt < 0) || (schedule_result_cnt < 0)) {
                    if(domain_result_cnt < 0)

                    if(schedule_result_cnt < 0)

                    System.exit(1);
                }
                AUTO_DOMAIN_PPT.clear();
                AUTO_SCHEDULE_PPT.clear();
            }

        }

        work(EMS_CONNECTION);

        int domain_result_cnt = summaryDomain(EMS_CONNECTION);
        int schedule_result_cnt = summarySchedule(EMS_CONNECTION);

        if((domain_result_cnt < 0) || (schedule_result_cnt < 0)) {
            if(domain_result_cnt < 0)

            if(schedule_result_cnt < 0)

            System.exit(1);
        }

        if (INNER_ADD_ACTIONS != null) {
            Iterator iter1 = INNER_ADD_ACTIONS.iterator();

            AdditionalAction __INNER_ADDITIONAL_ACTION__;

            while (iter1.hasNext()) {
                __INNER_ADDITIONAL_ACTION__ = (AdditionalAction) iter1.next();

                if (__INNER_ADDITIONAL_ACTION__.isValidTime()) {
                    try {
                        __INNER_ADDITIONAL_ACTION__.init_connection(EMS_CONNECTION);

                        __INNER_ADDITIONAL_ACTION__.execute();
                    } catch (Throwable e) {
                    	log.error(e.getMessage());
                    } finally {
                        __INNER_ADDITIONAL_ACTION__.clean();
                    }
                }
            }
        }

        _DB_UPDATOR_.setEnd();
        iter = _DB_PRE_UPDATOR_.iterator();

        while (iter.hasNext()) {
            tmpUpdator = (LogUpdator) iter.next();
            tmpUpdator.setEnd();
        }

        ACT_CNT++;
    }

        protected boolean getMissSummaryInfo() {
        String last_string = "";
        boolean act_flag = true;

        try {
            last_string = LogFileReaderPps.getLastLine(LOG_PRC_DIR +
                                                       "/update_point.info");
        } catch (Throwable e) {
            act_flag = false;
            log.error("Exception", e);
        }

        if (last_string == null) {
            LAST_FILE_POINT = 0;
            LAST_FILE_NAME = _TARGET_LOG_FILE_FILTER_.getNextFilename(false);
        } else {
            try {
                LAST_FILE_POINT = LogFileReaderPps.getFileID(last_string);
                LAST_FILE_NAME = LogFileReaderPps.getFileName(last_string);
            } catch (Exception _ex) {
                act_flag = false;
                log.error(getName(), _ex);
            }
        }

        return act_flag;
    }

        protected void setMissSummary(eMsConnection EMS_CONNECTION)
                           throws Exception {

        String __SUMMARY_END_FILE_NAME__ = null;
        long __SUMMARY_END_FILE_POINT__ = 0;

        String __START_LOG_FILE_NAME__ = null;
        String __LAST_LOG_STRING__ = null;
        long __START_LOG_FILE_POINT__ = 0;

        String __FINAL_BACK_LOG_FILE__ = _BACK_LOG_FILE_FILTER_.getLastFilename();

        log.info("Target Back Log File => " + __FINAL_BACK_LOG_FILE__);

        if (__FINAL_BACK_LOG_FILE__ == null) {
            return;
        }

        __SUMMARY_END_FILE_NAME__ = _TARGET_LOG_NAME_PATCH_.getInverseInfo(_BACK_LOG_NAME_PATCH_.getInfo(
                    __FINAL_BACK_LOG_FILE__));

        if (!(new File(_TARGET_LOG_FILE_FILTER_.getFullName(__SUMMARY_END_FILE_NAME__)).exists())) {
            return;
        }

        try {
            __LAST_LOG_STRING__ = LogFileReaderPps.getLastLine(_BACK_LOG_DIRECTORY_ + "/" +
                                                                __FINAL_BACK_LOG_FILE__);
        } catch (Throwable e) {
        	log.error(e.getMessage());
            return;
        }

        try {
            __SUMMARY_END_FILE_POINT__ = LogFileReaderPps.getFileID(__LAST_LOG_STRING__);
        } catch (Exception _ex) {
            __SUMMARY_END_FILE_POINT__ = 0;
        }

        if ((__SUMMARY_END_FILE_POINT__ == LAST_FILE_POINT) &&
                        (__SUMMARY_END_FILE_NAME__.equals(LAST_FILE_NAME))) {

            return;
        }

                Object _LOG_INFO_ ;

        String __UPDATE_RESULT_STRING__ ;

        try {
            _TARGET_LOG_READER_.openFile(LAST_FILE_NAME, LAST_FILE_POINT);
            _LOG_INFO_ = null;
            __UPDATE_RESULT_STRING__ = null;
        } catch (Throwable e) {
        	log.error(e.getMessage());
            return;
        }

        eMsStatement EMS_UPDATE_STATEMENT = null;

        try {
            EMS_UPDATE_STATEMENT = EMS_CONNECTION.createStatement();

            do {
                __LAST_LOG_STRING__ = _TARGET_LOG_READER_.readLine();
                __START_LOG_FILE_NAME__ = _TARGET_LOG_READER_.getWorkingFileName();
                LAST_FILE_NAME = __START_LOG_FILE_NAME__;

                __START_LOG_FILE_POINT__ = _TARGET_LOG_READER_.getFilePoint();
                LAST_FILE_POINT = __START_LOG_FILE_POINT__;
                if (__LAST_LOG_STRING__ == null) {
                    if (!_TARGET_LOG_READER_.next()) {
                        return;
                    } else {
                        __START_LOG_FILE_NAME__ = _TARGET_LOG_READER_.getWorkingFileName();
                        LAST_FILE_NAME = __START_LOG_FILE_NAME__;
                        __START_LOG_FILE_POINT__ = 0;
                        LAST_FILE_POINT = __START_LOG_FILE_POINT__;

                    }
                } else if (__LAST_LOG_STRING__.trim().length() >= 2) {
                    try {

                        _LOG_INFO_ = _LOG_PARSER_.parse(__LAST_LOG_STRING__);

						if (_LOG_INFO_ != null && !(_LOG_INFO_ instanceof String)) {
							_LOG_INFO_ = _LOG_FILTER_.convert(_LOG_INFO_);

                            try {
                                __UPDATE_RESULT_STRING__ = this.MASS_SUMMARY.summary(_LOG_INFO_,EMS_UPDATE_STATEMENT);
                            } catch (Throwable ex_) {
                            	if(ERROR_LOG_CHANNEL_INSTANCE != null) {
                            		ERROR_LOG_CHANNEL_INSTANCE.write(__LAST_LOG_STRING__);
                            	}

								log.error(getName(), ex_);
                            }
                        }
                    } catch (Throwable e) {

						log.error("Exception", e);
                        return;
                    }
                }

            }
            while ((__START_LOG_FILE_POINT__ != __SUMMARY_END_FILE_POINT__) || !(__START_LOG_FILE_NAME__.equals(__SUMMARY_END_FILE_NAME__)));
        } catch (SQLException se) {
            log.error(getName(), se);
            return;
        }
        finally {
            eMsStatement.releaseStmt(EMS_UPDATE_STATEMENT);
        }
    }

    	protected void work(eMsConnection EMS_CONNECTION) throws Exception {
        filePointerList = new ArrayList();
        logStringList = new ArrayList();

        String __START_LOG_FILE_NAME__ = null;
        String __LAST_LOG_STRING__ = null;
        long __START_LOG_FILE_POINT__ = 0;

        String __FINAL_BACK_LOG_FILE__ = _BACK_LOG_FILE_FILTER_.getLastFilename();

        log.info("Target Back Log File => " + __FINAL_BACK_LOG_FILE__);

        if (__FINAL_BACK_LOG_FILE__ == null) {

            __START_LOG_FILE_NAME__ = _TARGET_LOG_FILE_FILTER_.getNextFilename(false);
            LAST_FILE_NAME = __START_LOG_FILE_NAME__;

            if (__START_LOG_FILE_NAME__ == null) {

                return;
            }

            try {

                _TARGET_LOG_READER_.openFile(__START_LOG_FILE_NAME__, 0);
            } catch (Throwable e) {
            	log.error(e.getMessage());
                return;
            }

        } else {
            __START_LOG_FILE_NAME__ = _TARGET_LOG_NAME_PATCH_.getInverseInfo(_BACK_LOG_NAME_PATCH_.getInfo(
                        __FINAL_BACK_LOG_FILE__));
            LAST_FILE_NAME = __START_LOG_FILE_NAME__;

            if (!(new File(_TARGET_LOG_FILE_FILTER_.getFullName(__START_LOG_FILE_NAME__)).exists())) {
                log.info("Target Log File Not Exist.... so Delete BackLog ");
                boolean fileDel = new File(_BACK_LOG_DIRECTORY_ + "/" + __FINAL_BACK_LOG_FILE__).delete();
                if(!fileDel) {
                	log.error("File deletion failed");
                }

                return;
            }

            try {
                __LAST_LOG_STRING__ = LogFileReaderPps.getLastLine(_BACK_LOG_DIRECTORY_ + "/" +
                                                                    __FINAL_BACK_LOG_FILE__);
            } catch (Throwable e) {
            	log.error(e.getMessage());
                return;
            }

            try {
                __START_LOG_FILE_POINT__ = LogFileReaderPps.getFileID(__LAST_LOG_STRING__);
            } catch (Exception _ex) {
                __START_LOG_FILE_POINT__ = 0;
            }

            try {
                _TARGET_LOG_READER_.openFile(__START_LOG_FILE_NAME__,
                                             __START_LOG_FILE_POINT__);
            } catch (Throwable e) {
            	log.error(e.getMessage());
                return;
            }
        }

                try {
            _BACK_LOG_WRITER_.openFile(_TARGET_LOG_NAME_PATCH_.getInfo(__START_LOG_FILE_NAME__));
        } catch (Throwable e) {
        	log.error(e.getMessage());
            return;
        }

                try {
        	UpdateCommitLogWrite(EMS_CONNECTION, new ChunkCommitListpUpdator());

        } catch(Exception e) {
        	log.error("chunk update error", e);

        	UpdateCommitLogWrite(EMS_CONNECTION, new DefaultCommitListpUpdator());

        }
    }

	private void UpdateCommitLogWrite(eMsConnection EMS_CONNECTION, CommitListUpdator listUpdator)
			throws Exception {
		Object _LOG_INFO_ ;
        int act_line_cnt = 0;

        String __UPDATE_RESULT_STRING__ = null;
        long __START_LOG_FILE_POINT__;

        listUpdator.setAutoCommit(EMS_CONNECTION);

        do {
        	String __LAST_LOG_STRING__ = _TARGET_LOG_READER_.readLine();
            __START_LOG_FILE_POINT__ = _TARGET_LOG_READER_.getFilePoint();
            LAST_FILE_POINT = __START_LOG_FILE_POINT__;

            if (__LAST_LOG_STRING__ == null) {

                if (_TARGET_LOG_READER_.next()) {
                	listUpdator.commit(EMS_CONNECTION);

                    LAST_FILE_NAME = _TARGET_LOG_READER_.getWorkingFileName();
                    LAST_FILE_POINT = 0;

                    _BACK_LOG_WRITER_.openFile(_TARGET_LOG_NAME_PATCH_.getInfo(_TARGET_LOG_READER_.getWorkingFileName()));
                } else {

                    break;
                }
            } else if (__LAST_LOG_STRING__.trim().length() >= 2) {
                try {

                    _LOG_INFO_ = _LOG_PARSER_.parse(__LAST_LOG_STRING__);

					if (_LOG_INFO_ == null) {
						listUpdator.writeBackLog(__START_LOG_FILE_POINT__, __LAST_LOG_STRING__, "\t UPDATE=>", "invalid log");
					} else if (_LOG_INFO_ instanceof String) {
						listUpdator.writeBackLog(__START_LOG_FILE_POINT__, __LAST_LOG_STRING__, "\t UPDATE=>", _LOG_INFO_.toString());
					} else {
                        _LOG_INFO_ = _LOG_FILTER_.convert(_LOG_INFO_);

                        Iterator iter = _DB_PRE_UPDATOR_.iterator();

                        LogUpdator tmpUpdator;

                        while (iter.hasNext()) {
                            tmpUpdator = (LogUpdator) iter.next();

                            try {
                                tmpUpdator.update(_LOG_INFO_);
                            } catch (Throwable _ex) {

                            	log.error("Exception", _ex);
                            }
                        }

                        act_line_cnt++;

                        try {
                            __UPDATE_RESULT_STRING__ = _DB_UPDATOR_.update(_LOG_INFO_);
                        } catch (Throwable ex_) {
                        	if(ERROR_LOG_CHANNEL_INSTANCE != null) {
                        		ERROR_LOG_CHANNEL_INSTANCE.write(__LAST_LOG_STRING__);
                        	}

                            log.error(getName(), ex_);


                            if (ex_ instanceof SQLException) {
                                _DB_UPDATOR_.ensureDBConnection();
                            }

                            __UPDATE_RESULT_STRING__ = ex_.toString().replace('\r',
                                                                              ' ')
                                                          .replace('\n', ' ');
                        }

                        listUpdator.writeBackLog(__START_LOG_FILE_POINT__, __LAST_LOG_STRING__, "\t UPDATE=>", __UPDATE_RESULT_STRING__);
                    }
                } catch (Throwable e) {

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
        while (act_line_cnt < SUMMARY_CNT);

        try {
        	listUpdator.commit(EMS_CONNECTION);
        } catch(Exception e) {
        	EMS_CONNECTION.rollback();

            AUTO_DOMAIN_PPT.clear();
            AUTO_SCHEDULE_PPT.clear();
            throw e;
        } finally {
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
    	}
    }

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
		}
    }

        interface CommitListUpdator {
    	public void setAutoCommit(eMsConnection EMS_CONNECTION) throws SQLException;
    	public void commit(eMsConnection EMS_CONNECTION) throws SQLException, IOException;
    	public void writeBackLog(long startLogFilePoint, String lastLogString, String resultHeader, String result) throws IOException;
    	public void endLog(int act_line_cnt);
    }

        protected int summaryDomain(eMsConnection EMS_CONNECTION) throws Exception {

        DomainUpdateBean domainBean = null;
        int result = 0;
        int count = 0;

        try {
            if (AUTO_DOMAIN_PPT.size() <= 0) {
                return result;
            }

            Enumeration e = AUTO_DOMAIN_PPT.elements();

            while (e.hasMoreElements()) {
                result = 0;
                domainBean = (DomainUpdateBean) e.nextElement();

                if (PPS_UPDATE_SEND_SUMMARY == null) {
                    PPS_UPDATE_SEND_SUMMARY = EMS_CONNECTION.prepareStatement(QUERY_UPDATE_SEND_SUMMARY,
                                                                              "${",
                                                                              "}");
                }

                result = PPS_UPDATE_SEND_SUMMARY.executeUpdate(domainBean.getElement("AUTO"));

                if (result < 1) {

                    if (PPS_INSERT_SEND_SUMMARY == null) {
                        PPS_INSERT_SEND_SUMMARY = EMS_CONNECTION.prepareStatement(QUERY_INSERT_SEND_SUMMARY,
                                                                                  "${",
                                                                                  "}");
                    }

                    PPS_INSERT_SEND_SUMMARY.executeUpdate(domainBean.getElement("AUTO"));
                    result = PPS_UPDATE_SEND_SUMMARY.executeUpdate(domainBean.getElement("AUTO"));

                    if (result >= 1) {
                    }
                }

                if (result <= 0) {
                } else {
                    count++;
                }
            }

            if (count == AUTO_DOMAIN_PPT.size()) {
            }
        } catch (SQLException sq_e) {
            log.error(getName(), sq_e);
            log.error("ERROR AUTO DOMAIN SUMMARY : PONINT {} , FILENAME {}", LAST_FILE_POINT, LAST_FILE_NAME);
            result = -1;
        }

        return result;
    }

        protected int summarySchedule(eMsConnection EMS_CONNECTION)
                           throws Exception {
        ScheduleTblBean stBean = null;
        String UPDATE_QUERY = "";
        int result = 0;
        int count = 0;

        try {
            if (AUTO_SCHEDULE_PPT.size() <= 0) {
                return result;
            }

            Enumeration e = AUTO_SCHEDULE_PPT.elements();

            while (e.hasMoreElements()) {
                stBean = (ScheduleTblBean) e.nextElement();

                if (PPS_UPDATE_70_SUMMARY == null) {
                    PPS_UPDATE_70_SUMMARY = EMS_CONNECTION.prepareStatement(QUERY_UPDATE_70_SUMMARY,
                                                                            "${",
                                                                            "}");
                }

                result = PPS_UPDATE_70_SUMMARY.executeUpdate(stBean.getElement("AUTO"));

                if (result < 1) {
                } else {
                    count++;
                }
            }

            if (count == AUTO_SCHEDULE_PPT.size()) {
            }
        }
        catch (SQLException sq_e) {

            log.error(getName(), sq_e);
            log.error("ERROR AUTO SCHD SUMMARY : PONINT {} , FILENAME", LAST_FILE_POINT, LAST_FILE_NAME);
            result = -1;
        }

        if (this.AUTO_SCHEDULE_PPT.size() > 0) {
            log(LAST_FILE_POINT, LAST_FILE_NAME);
        }

        return result;
    }

		protected static void log(long point, String file_name) {
        try {
            LOG_PRC_CHANNEL.write("[" + point + "]");
            LOG_PRC_CHANNEL.write("\t");
            LOG_PRC_CHANNEL.println("[" + file_name + "]");
        } catch (Throwable e) {
            log.error("Exception", e);
        }
    }
}
