package venus.spool.parallel.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.util.StringConvertUtil;

/**
 * 스풀을 만들어 스풀 리스트 테이블에 업데이트하는 일을 할 경우 extends 한다.
 * 스풀을 만들 대상의 리스트를 가져오고 업데이트하려면 SELECT_TARGET_LIST_QUERY
 * 와 UPDATE_TARGET_LIST_QUERY 변수에 쿼리를 할당 해줘야 하고, ${key1} ${key2}
 * 로 되어 있는 쿼리 스트링들을 치환하여 쿼리를 만드는 작업을 해서 Select 와 Update 를 한다.
 * Select를 통해 나온 값들을 Properties 형태로 가져오기 때문에 addSpool(Properties)로
 * 스풀 매핑을 한다. SPOOL_LIMIT 는 eMsSystem.getProperty("spool.limit") 로 셋팅되어 있고
 * APPEND_TOTAL_SPOOL 설정은 결과를 Properties 에 담을 때 사용된다.
 *
 * SPOOL MAKE TYPE => DB TYPE
 *
 */
public abstract class AbstractDbSpoolTask extends SpoolControlTask {

    private static final Logger log = LoggerFactory.getLogger(AbstractDbSpoolTask.class);

    protected String LIST_TABLE = null;
    protected eMsConnection EMS_CONNECTION = null;
    protected StringBuffer TMP_STRING_BUFFER = null;
    protected String SELECT_TARGET_LIST_QUERY = null;
    protected String UPDATE_TARGET_LIST_QUERY = null;
    protected int __TARGET_CNT = 0;

    /**
     * @throws Exception
     */
    public AbstractDbSpoolTask() throws Exception {
        super(Task.TYPE_TRANSACTION, Task.DEFAULT_EXECUTE_INTERVAL);
    }

    /**
     * @param type
     * @throws Exception
     */
    public AbstractDbSpoolTask(short type) throws Exception {
        super(type, Task.DEFAULT_EXECUTE_INTERVAL);
    }

    /**
     * @param type
     * @param interval
     * @throws Exception
     */
    public AbstractDbSpoolTask(short type, long interval) throws Exception {
        super(type, interval);
    }

    public void execute_initiate() throws Exception {
        super.execute_initiate();
        if (log.isDebugEnabled()) {
            log.debug(" Request Connection");
        }
        EMS_CONNECTION = ConnectionPool.getConnection();
        if (log.isDebugEnabled()) {
            log.debug(" Get Connetion " + EMS_CONNECTION.getName());
        }
        TMP_STRING_BUFFER = new StringBuffer(1024);
    }

    public void execute_initiateError(Throwable thw) {
        log.error(getName(), thw);
    }

    public void release_Resource() {
        if (EMS_CONNECTION != null) {
            EMS_CONNECTION.recycle();
        }
        TMP_STRING_BUFFER = null;
    }

    /**
     *
     * 스풀을 만들기 위한 구문은 동일하다. SELECT 와 UPDATE 구문을 사전에 세팅해야 한다. ${} 부분들은 TARGET_PROPERTIES 로 변환된다.
     * SPOOL_LIMIT 가 넘어가면 새로운 SPOOL 을 만들어야 한다.
     *
     *
     * @param TARGET_PROPERTIES
     * @throws Exception
     */
    protected void execute_ListLoad(Properties TARGET_PROPERTIES) throws Exception {
        eMsStatement __SELECT_STATEMENT__ = null;
        eMsStatement __UPDATE_STATEMENT__ = null;
        eMsResultSet rs = null;
        Exception ex = null;
        // 스풀을 만들어야 한다.
        // 리스트를 돌면서 스풀에 발송할 유저를 기록한다.
        try {
            __SELECT_STATEMENT__ = EMS_CONNECTION.createStatement();
            __UPDATE_STATEMENT__ = EMS_CONNECTION.createStatement();

            TMP_STRING_BUFFER.setLength(0);
            StringConvertUtil.ConvertString(TMP_STRING_BUFFER, SELECT_TARGET_LIST_QUERY, TARGET_PROPERTIES, "${", "}", true, false);
            rs = __SELECT_STATEMENT__.executeQuery(TMP_STRING_BUFFER.toString());

            Properties TARGET_INFO = new Properties();

            while (rs.next()) {

                TARGET_INFO.clear();
                rs.putToMap(TARGET_INFO, this.APPEND_TOTAL_SPOOL);
                if (this.UPDATE_TARGET_LIST_QUERY != null) {
                    TMP_STRING_BUFFER.setLength(0);
                    StringConvertUtil.ConvertString(TMP_STRING_BUFFER, UPDATE_TARGET_LIST_QUERY, TARGET_INFO, "${", "}", true, false);
                    if (__UPDATE_STATEMENT__.executeUpdate(TMP_STRING_BUFFER.toString()) < 1) {
                        log.error("list update fail");
                        continue;
                    }
                }
                if (++SPOOL_ATTACH_COUNT > SPOOL_LIMIT) {
                    SPOOL_ATTACH_COUNT = 1;
                    // 스풀 리스트를 쓰고 다시 파일을 열어야 한다.
                    String __NEXT_SPOOL_FILE_NAME__ = openNextSpooler();
                    log.debug("SWITCH SPOOL {}", __NEXT_SPOOL_FILE_NAME__);
                }
                TARGET_INFO.setProperty("REAL_POST_ID", TARGET_PROPERTIES.getProperty("REAL_POST_ID"));
                addSpool(TARGET_INFO);
                LIST_APPEND_FLAG = true;
            }
        } catch (Exception e) {
            log.error("spool make error", e);
            ex = e;
            throw ex;
        } finally {
            try {
                rs.close();
            } catch (Exception ee) {
            }
            EMS_CONNECTION.recycleStatement(__UPDATE_STATEMENT__);
            EMS_CONNECTION.recycleStatement(__SELECT_STATEMENT__);
        }
    }

    protected void execute_Parallel_ListLoad(Properties TARGET_PROPERTIES) throws Exception {
        eMsStatement __SELECT_STATEMENT__ = null;
        eMsStatement __UPDATE_STATEMENT__ = null;
        eMsResultSet rs = null;
        Exception ex = null;
        // 스풀을 만들어야 한다.
        // 리스트를 돌면서 스풀에 발송할 유저를 기록한다.
        try {
            __SELECT_STATEMENT__ = EMS_CONNECTION.createStatement();
            __UPDATE_STATEMENT__ = EMS_CONNECTION.createStatement();

            TMP_STRING_BUFFER.setLength(0);
            StringConvertUtil.ConvertString(TMP_STRING_BUFFER, SELECT_TARGET_LIST_QUERY, TARGET_PROPERTIES, "${", "}", true, false);
            rs = __SELECT_STATEMENT__.executeQuery(TMP_STRING_BUFFER.toString());

            Properties TARGET_INFO = new Properties();
            int currentSpoolCnt = Parallel_Svr_Cnt();
            int sPoolParallelCnt = 0;
            while (rs.next()) {

                TARGET_INFO.clear();
                rs.putToMap(TARGET_INFO, this.APPEND_TOTAL_SPOOL);
                if (this.UPDATE_TARGET_LIST_QUERY != null) {
                    TMP_STRING_BUFFER.setLength(0);
                    StringConvertUtil.ConvertString(TMP_STRING_BUFFER, UPDATE_TARGET_LIST_QUERY, TARGET_INFO, "${", "}", true, false);
                    if (__UPDATE_STATEMENT__.executeUpdate(TMP_STRING_BUFFER.toString()) < 1) {
                        log.error("list update fail");
                        continue;
                    }
                }

                SPOOL_ATTACH_COUNT++;
                sPoolParallelCnt++;
                if (SPOOL_ATTACH_COUNT > SPOOL_LIMIT || sPoolParallelCnt > currentSpoolCnt) {
                    SPOOL_ATTACH_COUNT = 1;
                    // 스풀 리스트를 쓰고 다시 파일을 열어야 한다.
                    String __NEXT_SPOOL_FILE_NAME__ = openNextSpooler();
                    log.debug("SWITCH SPOOL {}", __NEXT_SPOOL_FILE_NAME__);

                    if (sPoolParallelCnt > currentSpoolCnt) {
                        // 제한된 카운트를 초과한 경우
                        sPoolParallelCnt = 0;
                        currentSpoolCnt = Parallel_Svr_Cnt();
                    }
                }

                TARGET_INFO.setProperty("REAL_POST_ID", TARGET_PROPERTIES.getProperty("REAL_POST_ID"));

                addSpool(TARGET_INFO);
                LIST_APPEND_FLAG = true;
            }
        } catch (Exception e) {
            log.error("Exception", e);
            log.info(e.toString());

            ex = e;
            throw ex;
        } finally {
            try {
                rs.close();
            } catch (Exception ee) {
            }
            EMS_CONNECTION.recycleStatement(__UPDATE_STATEMENT__);
            EMS_CONNECTION.recycleStatement(__SELECT_STATEMENT__);
        }

    }

    protected int Parallel_Svr_Cnt() throws Exception {

        // 해당 spool 의 사용 가능한 서버 명
        if (PARALLEL_CURRENT_SVR_CNT < PARALLEL_SERVER_NAME_LIST.size())
            PARALLEL_SPOOL_CURRENT_SVRNAME = (String) PARALLEL_SERVER_NAME_LIST.get(PARALLEL_CURRENT_SVR_CNT++);
        // 전체 카운트의 몇 퍼센트에 해당하는지 계산해여함
        int svrParlPer = Integer.parseInt(PARALLEL_SERVER_SPOOLINFO.getProperty(PARALLEL_SPOOL_CURRENT_SVRNAME));

        int rsCnt = (svrParlPer * __TARGET_CNT) / 100;

        if (rsCnt < 1)
            rsCnt = 1;

        return rsCnt;

    };

}
