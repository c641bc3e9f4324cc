/*
 * Runs on an interval to find which list tables hold rows to update, and starts a worker task for
 * the first block of each table's ID range. init must run first: it loads sizes, the channel type,
 * the worker class name and the connection settings into static fields that every instance shares.
 * The static block loads the module's two SQL texts when the class is loaded. Each run opens a
 * connection and statement in execute_initiate, uses them in execute, and returns them in
 * release_Resource. execute reads up to two table names, asks each for its ID range and count,
 * builds work properties through getThreadInfo and starts the worker class through TaskManager.
 */
package jupiter.mass.log.updator;

import com.humuson.tms.constrants.ChannelType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.AlreadyRegistTaskException;
import pluto.schedule.Task;
import pluto.schedule.TaskManager;
import pluto.util.Cal;
import pluto.util.convert.StringConvert;

/**
 * 로그데이터 업데이트 스케줄러
 */
public class UpdatorCheckTask extends Task {
    /**
     * logger
     */
    private static final Logger log = LoggerFactory.getLogger(UpdatorCheckTask.class);
    
    /**
     * 별도 DB 사용 여부 설정 적용을 위한 변수
     */
    private final static String _USE_OTHER_DB_ = "use.other.db";
    /**
     * 작업이 실행될 최대 Thread 갯수
     */
    private static String MAX_THREAD_SIZE = "3";
    /**
     * 하나의 Thread가 동작하는 SEQUENCE RANGE
     */
    private static String ONE_THREAD_CNT = "1000";
    /**
     * 검색시 커밋 건수
     */
    private static String ONE_INTERVAL_CNT = "1000";
    /**
     * 작업 CHANNEL TYPE 설정
     */
    private static String channelType;
    /**
     * 작업 클래스
     */
    private static String UPDATE_CLASS_NAME;
    /**
     * 모듈명 설정 변수
     */
    private static String moduleName = null;
    /**
     * SQL 쿼리 설정 변수
     */
    private static String querySelectListTableName = null;
    /**
     * SQL containing a ${SMS_LIST_TABLE} placeholder that execute fills with each list table name;
     * execute reads MIN_ID, MAX_ID and TO_CNT from its first row.
     */
    private static String queryListSelectTargetRange = null;
    /**
     * Connection and statement for one run: set in execute_initiate, used by execute and returned
     * to the pool in release_Resource.
     */
    protected eMsConnection emsConnection = null;
    protected eMsStatement selectSearchStatement = null;
    /**
     * Set by init from use.other.db. It picks the module-specific pool over the default one and is
     * passed on to every launched worker.
     */
    private static boolean isUseOtherDb = false;
    /**
     * Shared by all instances and filled by init from the sms., kakao. or other. property group,
     * so init must run before a connection is requested with isUseOtherDb set.
     */
    private static ConnectInfo moduleConnectionInformation = new ConnectInfo();
    static {
        try {
            moduleName = eMsSystem.getProperty("module.name", "common_update");
            log.info("Module Name : {}", moduleName);
            
            // Query keys are looked up under the upper-cased module name, so common_update becomes
            // COMMON_UPDATE.
            querySelectListTableName = SqlManager.getQuery(moduleName.toUpperCase(), "QUERY_SELECT_TARGET_LIST_TABLE");
            queryListSelectTargetRange = SqlManager.getQuery(moduleName.toUpperCase(), "QUERY_SELECT_TARGET_RANGE");
        } catch (Exception e) {
            log.error("ERROR static variable setting.", e);
            // Any failure while loading the module name or queries ends the whole process at class
            // load, not just this task.
            System.exit(1);
        }
    }

    public UpdatorCheckTask() {
        super(Task.TYPE_INTERVAL);
        setName("UpdatorCheckTask_at_".concat(Cal.getSerialDate()));
        setTaskID("UpdatorCheckTask");
    }

    /**
     * The caller passes a Properties object typed as Object and it is cast, so any other type
     * throws ClassCastException. Sizes are kept as strings and parsed in getThreadInfo, so a
     * non-numeric value fails there, not here.
     */
    public static void init(Object tmp) throws Exception {
        Properties prop = (Properties) tmp;

        ONE_THREAD_CNT = prop.getProperty("one.thread.cnt", "1000");
        MAX_THREAD_SIZE = prop.getProperty("max.thread.size", "10");
        ONE_INTERVAL_CNT = prop.getProperty("commit.interval.size", "1000");
        channelType = prop.getProperty("channel.type","");
        UPDATE_CLASS_NAME = prop.getProperty("update.class.name","");
        isUseOtherDb = Boolean.parseBoolean(prop.getProperty(_USE_OTHER_DB_,"false"));

        // The channel code picks the property prefix for the separate DB. Any code other than SMS
        // or KAKAO, including the empty default, uses the other.* keys.
        if(channelType.equals(ChannelType.SMS.getCode())) {
            moduleConnectionInformation.setDRIVER(eMsSystem.getProperty("sms.db.driver"));
            moduleConnectionInformation.setDB_URL(eMsSystem.getProperty("sms.db.url"));
            moduleConnectionInformation.setDB_UID(eMsSystem.getProperty("sms.db.id"));
            moduleConnectionInformation.setDB_PASS(eMsSystem.getProperty("sms.db.pass"));
            moduleConnectionInformation.setDB_INIT_QUERY(eMsSystem.getProperty("sms.db.init"));
            moduleConnectionInformation.setDB_BASE_CHARSET(eMsSystem.getProperty("sms.db.base.charset"));
            moduleConnectionInformation.setDB_OUT_CHARSET(eMsSystem.getProperty("sms.db.out.charset"));
            moduleConnectionInformation.setDB_IN_CHARSET(eMsSystem.getProperty("sms.db.in.charset"));
        } else if(channelType.equals(ChannelType.KAKAO.getCode())) {
            moduleConnectionInformation.setDRIVER(eMsSystem.getProperty("kakao.db.driver"));
            moduleConnectionInformation.setDB_URL(eMsSystem.getProperty("kakao.db.url"));
            moduleConnectionInformation.setDB_UID(eMsSystem.getProperty("kakao.db.id"));
            moduleConnectionInformation.setDB_PASS(eMsSystem.getProperty("kakao.db.pass"));
            moduleConnectionInformation.setDB_INIT_QUERY(eMsSystem.getProperty("kakao.db.init"));
            moduleConnectionInformation.setDB_BASE_CHARSET(eMsSystem.getProperty("kakao.db.base.charset"));
            moduleConnectionInformation.setDB_OUT_CHARSET(eMsSystem.getProperty("kakao.db.out.charset"));
            moduleConnectionInformation.setDB_IN_CHARSET(eMsSystem.getProperty("kakao.db.in.charset"));
        } else {
            moduleConnectionInformation.setDRIVER(eMsSystem.getProperty("other.db.driver"));
            moduleConnectionInformation.setDB_URL(eMsSystem.getProperty("other.db.url"));
            moduleConnectionInformation.setDB_UID(eMsSystem.getProperty("other.db.id"));
            moduleConnectionInformation.setDB_PASS(eMsSystem.getProperty("other.db.pass"));
            moduleConnectionInformation.setDB_INIT_QUERY(eMsSystem.getProperty("other.db.init"));
            moduleConnectionInformation.setDB_BASE_CHARSET(eMsSystem.getProperty("other.db.base.charset"));
            moduleConnectionInformation.setDB_OUT_CHARSET(eMsSystem.getProperty("other.db.out.charset"));
            moduleConnectionInformation.setDB_IN_CHARSET(eMsSystem.getProperty("other.db.in.charset"));
        }
    }

    @Override
    public void execute_initiate() throws Exception {
        // Renamed on each run so the task name carries the time of that run, not of construction.
        setName("UpdatorCheckTask_at_".concat(Cal.getSerialDate()));
        log.info("UpdatorCheckTask_START");

        // With use.other.db set, the connection comes from the settings init built; otherwise it
        // comes from the default pool.
        if(isUseOtherDb) {
            emsConnection = ConnectionPool.getConnection(moduleConnectionInformation);
        } else {
            emsConnection = ConnectionPool.getConnection();
        }

        try {
            try {
                selectSearchStatement = emsConnection.createStatement();
            } catch (Exception e) {
                // If the module pool gave no connection, createStatement fails on null and the run
                // falls back to the default pool. A failure on a real connection is logged and
                // rethrown.
                if(emsConnection != null) {
                    log.error("create statement error", e);
                    throw e;
                } else {
                    emsConnection = ConnectionPool.getConnection();
                    selectSearchStatement = emsConnection.createStatement();
                }
            } // try - catch
        } catch(Throwable e) {
            throw e;
        }
    }

    @Override
    public void execute_initiateError(Throwable thw) {
        log.error("{} Request Connection Error", getName(), thw);
    }

    @Override
    public void release_Resource() {
        // Guarded so that a run whose connection request failed releases nothing; the statement is
        // recycled before its connection.
        if(this.emsConnection != null) {
            this.emsConnection.recycleStatement(this.selectSearchStatement);
            this.emsConnection.recycle();
        }
    }

    @Override
    public void execute() throws Exception {
        // If either query resolved to an empty string, each run does nothing.
        if (querySelectListTableName.isEmpty() || queryListSelectTargetRange.isEmpty()) return;

        List<String> listTables = new ArrayList<String>();
        Properties result = new Properties();
        eMsResultSet rsListTableName = null;
        eMsResultSet rs = null;

        try {
            rsListTableName = selectSearchStatement.executeQuery(querySelectListTableName);
            // Only the first row of the table-name query is read.
            if(rsListTableName.next()) {
                String listTableName1 = null;
                String listTableName2 = null;

                // Channel KA reads the LIST_TABLE columns and any other channel the SMS_LIST_TABLE
                // columns. A null column becomes an empty string, so the checks below need no null
                // test.
                if ("KA".equalsIgnoreCase(channelType)) {
                    listTableName1 = ((rsListTableName.getString("LIST_TABLE1") == null)? "": rsListTableName.getString("LIST_TABLE1"));
                    listTableName2 = ((rsListTableName.getString("LIST_TABLE2") == null)? "": rsListTableName.getString("LIST_TABLE2"));
                } else {
                    listTableName1 = ((rsListTableName.getString("SMS_LIST_TABLE1") == null)? "": rsListTableName.getString("SMS_LIST_TABLE1"));
                    listTableName2 = ((rsListTableName.getString("SMS_LIST_TABLE2") == null)? "": rsListTableName.getString("SMS_LIST_TABLE2"));
                }
                

                // Returning here still closes the result set in the finally block below.
                if (listTableName1.isEmpty() && listTableName2.isEmpty()) return;
                // The same name in both columns yields one entry, so a table is never queried
                // twice. For example, T1 and T1 give [T1], and T1 with an empty second column also
                // gives [T1].
                if (listTableName1.equals(listTableName2))
                    listTables.add(listTableName1);
                else {
                    if (!listTableName1.isEmpty()) listTables.add(listTableName1);
                    if (!listTableName2.isEmpty()) listTables.add(listTableName2);
                }
            }

            // Also reached when the table-name query returns no row.
            if (listTables.isEmpty()) {
                log.debug("LIST TABLE NAME is empty.");
                return;
            }

            StringBuffer buffer = new StringBuffer();
            // Keyed by table name; it collects work from every table before any worker is started.
            Map<String, Properties> executions = new HashMap<String, Properties>();

            // A failure on one table is logged and the loop moves on to the next. rs is closed in
            // the finally block after each table, including after continue.
            for (String listTableName : listTables) {
                try {
                    //TARGET RANGE SELECT
                    buffer.setLength(0);
                    result.clear();
                    // Replaces the ${SMS_LIST_TABLE} placeholder in the range query with the
                    // current table name.
                    StringConvert.ConvertString(buffer, queryListSelectTargetRange, "${SMS_LIST_TABLE}", listTableName);
                    if (log.isErrorEnabled()) {
                        log.debug("QUERY_SELECT_TARGET_RANGE query: {}", buffer.toString());
                    }
                    rs = selectSearchStatement.executeQuery(buffer.toString());
                    if (rs.next()) rs.putToMap(result, false);
                    
                    //TARGET COUNT SELECT RESULT CHECK
                    if (result.isEmpty()) {
                        log.warn("Get Target Range Result is empty.");
                        continue;
                    } else {
                        // A missing TO_CNT counts as 0 and the table is skipped. A non-numeric
                        // value throws and is logged by the per-table catch.
                        int totalCount = Integer.parseInt(result.getProperty("TO_CNT", "0"));
                        if (totalCount < 1) {
                            log.warn("Get Target Range Result is zero.");
                            continue;
                        }
                    } // if - else

                    //LIST TABLE 구간의 THREAD 정보 취득
                    executions.putAll(getThreadInfo(
                        result.getProperty("MIN_ID", "0"),
                        result.getProperty("MAX_ID", "0"),
                        listTableName
                    ));

                    //THREAD 정보 취득 결과 체크
                    if (executions.isEmpty()) {
                        // The map holds results of every table handled so far, so this fires only
                        // while no table has produced work yet.
                        log.warn("{} Update Execute Information is null.", getName());
                        continue;
                    }

                } catch (Exception e) { log.error("execute error", e);

                } finally {
                    if (rs != null) rs.close();
                }//END TRY
            } // for

            log.info("executions size : {}", executions.size());
            
            //THREAD 실행
            for (Map.Entry<String, Properties> exec : executions.entrySet()) {
                String key = exec.getKey();
                Properties value = exec.getValue();
                // Each worker learns which database to use through its own properties.
                value.setProperty("use.other.db", String.valueOf(isUseOtherDb));
                log.info("{} execute_createTask... KEY: {}, VALUE: {}", getName(), key, value);
                
                try {
                    // Launch failures are logged per entry, so the remaining tables still start.
                    execute_createTask(value);
                } catch(Exception e) {
                    log.error("[ERROR] execute_createTask...", e);
                } // try - catch
            } // for - entry
        } catch (Exception e) {
            log.error("[ERROR] Get Target Range.", e);
            // Errors outside the per-table loop, such as in the table-name query, are rethrown
            // after logging.
            throw e;

        } finally {   
            if (rsListTableName != null) rsListTableName.close();
        } // try - catch

        log.info("{} START is execute execute_createTask method...[OK]", getName());
    }

    /**
     * Synchronized because wait(500) needs this object's monitor. The wait pauses up to 500 ms
     * after each launch, spacing worker starts.
     */
    private synchronized void execute_createTask(Properties info) throws Exception {
        try {
            Task make_info = (Task) getInstance(UPDATE_CLASS_NAME);
            make_info.setTaskProperty(info);

            TaskManager.executeTask(make_info);

            try {
                wait(500);
            } catch(InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it.
                Thread.currentThread().interrupt();
            } catch(Exception e) { }

        } catch(AlreadyRegistTaskException e) {
            // A worker that TaskManager reports as already registered is skipped at info level,
            // not treated as an error.
            log.info("AlreadyRegistTaskException is skip {}", e.getMessage());

        } catch(Exception e) {
            log.error("{} executeTask error", UPDATE_CLASS_NAME, e);
        } // try - catch
    }

    /**
     * The named class needs a public no-argument constructor; the caller casts the result to Task.
     */
    private Object getInstance(String className) throws Exception {
        return Class.forName(className).newInstance();
    }

    /**
     * LIST TABLE 의 ID 범위 중 한 스레드가 처리할 첫 구간의 작업 정보를 만든다.
     *
     * @param min 시작 ID
     * @param max 마지막 ID
     * @param listTable LIST TABLE 명
     * @return LIST TABLE 명을 키로 하는 작업 정보
     * @throws Exception
     */
    private Map<String, Properties> getThreadInfo(String min, String max, String listTable) throws Exception {
        int processCountPerThread = Integer.parseInt(ONE_THREAD_CNT); // 한 스레드에서 처리할 SEQ의 범위
        int intervalCnt = Integer.parseInt(ONE_INTERVAL_CNT); // 한 번에 커밋할 건수 인터벌
        long maxSeq = Long.parseLong(max); // 마지막 ID
        long minSeq = Long.parseLong(min); // 시작 ID
        // Worked example: min 50000, max 70000 and 1000 per thread give a range of 20000. maxSeq
        // then becomes 50999, and only 50000..50999 is returned.
        int range = (int) (maxSeq - minSeq); // ID의 차이
        Map<String, Properties> selectInfo = new HashMap<String, Properties>();

        int remain = range;

        // Capping happens only when the range is strictly larger. With min 0, max 1000 and 1000
        // per thread, the range is 1000, so the whole span 0..1000 stays in one task.
        if (remain > processCountPerThread) {
            maxSeq = minSeq + processCountPerThread - 1;
        }

        // Equal bounds (a lone finished row) make a task too.
        if (maxSeq >= minSeq) {
            Properties processInfo = new Properties();
            processInfo.setProperty("MAX_ID", Long.toString(maxSeq));
            processInfo.setProperty("MIN_ID", Long.toString(minSeq));
            // CHECK_INTERVAL carries the commit interval taken from commit.interval.size.
            processInfo.setProperty("CHECK_INTERVAL", Long.toString(intervalCnt));
            processInfo.setProperty("THREAD_ID", listTable);
            processInfo.setProperty("SMS_LIST_TABLE", listTable);
            
            selectInfo.put(listTable, processInfo);
        }

        // Empty when MAX_ID is below MIN_ID; otherwise it holds exactly one entry keyed by the
        // table name, which is also the worker's THREAD_ID.
        return selectInfo;
    }

    /**
     * Ceiling division: 2500 over 1000 leaves 500, giving 3, while 2000 over 1000 gives 2. A zero
     * divisor throws ArithmeticException, which is caught, and 0 is returned.
     */
    private int divideCeil(int ramin, int processCount) {
        int val = 0;
        
        try {
            float leaves = ramin % processCount;
            if (0 < leaves) {
                val = ramin / processCount + 1;
            } else {
                val = ramin / processCount;
            }
        } catch (Exception e) {
            val = 0;
        }

        return val;
    }

    /**
     * TEST
     *
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        // Constructing the task runs the static block, so the module queries must load or the
        // process exits. init is not called, so the default sizes apply and the output shows
        // MIN_ID 50000 and MAX_ID 50999.
        UpdatorCheckTask test = new UpdatorCheckTask();
        Map<String, Properties> executions = test.getThreadInfo("50000","70000","EM_MMS_LOG");
        for (Map.Entry<String, Properties> exec : executions.entrySet()) {
            String key = exec.getKey();
            Properties value = exec.getValue();
            System.out.println(value.toString());
        }
    }
}
