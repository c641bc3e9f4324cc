/*
 * Copies push send-log rows from an external push database into the local database on a schedule.
 * Each run opens a pooled local connection and a connection built from the push.db.* properties.
 * update_process then holds the "push" switching lock while it compares the local and external
 * maximum log IDs, and while they differ it selects external rows and batch-inserts them locally,
 * for up to 20 rounds. All SQL text comes from the MASS_UPDATE query set read in the constructor.
 * execute_init must run before execute_main, and execute's finally block releases both
 * connections.
 */
package jupiter.mass.log.updator;

import java.sql.Statement;
import java.util.Properties;

import jupiter.mass.log.updator.sync.SwitchingFactory;
import jupiter.mass.log.updator.sync.SwitchingService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.util.Cal;

// 외부 PUSH 시스템 발송 로그 --> TMS 시스템 데이터 복사

public class PushToTmsTransfer extends Task {

    private static final Logger log = LoggerFactory.getLogger(PushToTmsTransfer.class);

    /**
     * Built once, when the class loads, from push.db.* system properties; every instance and run
     * shares it to reach the external push database.
     */
    private static ConnectInfo TARGET_CONNECT_INFO = null;
    static {
        TARGET_CONNECT_INFO = new ConnectInfo();
        TARGET_CONNECT_INFO.setDRIVER(eMsSystem.getProperty("push.db.driver"));
        TARGET_CONNECT_INFO.setDB_URL(eMsSystem.getProperty("push.db.url"));
        TARGET_CONNECT_INFO.setDB_UID(eMsSystem.getProperty("push.db.id"));
        TARGET_CONNECT_INFO.setDB_PASS(eMsSystem.getProperty("push.db.pass"));
        TARGET_CONNECT_INFO.setDB_INIT_QUERY(eMsSystem.getProperty("push.db.init"));
        TARGET_CONNECT_INFO.setDB_BASE_CHARSET(eMsSystem.getProperty("push.db.base.charset"));
        TARGET_CONNECT_INFO.setDB_OUT_CHARSET(eMsSystem.getProperty("push.db.out.charset"));
        TARGET_CONNECT_INFO.setDB_IN_CHARSET(eMsSystem.getProperty("push.db.in.charset"));
    }

    /**
     * Holds the insert statement of the current copy call; both copy methods are synchronized, so
     * two calls on one instance cannot replace it at the same time.
     */
    private eMsPreparedStatement         PSTMT                             = null;

    // LOCAL 시스템 connection
    protected eMsConnection              LOCAL_CONNECTION                  = null;
    // TARGET 시스템 Connection (외부 PUSH 시스템)
    private eMsConnection                EX_PUSH_CONNECTION                = null;
    // TARGET 시스템 내용 복사용 SELECT문 전용 statement
    private eMsStatement                 MODULE_PUSH_SELECT_STMT           = null;

    private String                       QUERY_TARGET_PUSH_RESULT_QUERY    = null;
    private String                       INSERT_TMS_SENDED_LOG             = null;

    /**
     * Both max-ID queries must return a column named ID, because getPushLogMaxId reads the value
     * from that column.
     */
    private String                       LOCAL_MAX_PUSH_LOG_ID             = null;
    private String                       EXTERNAL_MAX_PUSH_LOG_ID          = null;

    /**
     * Read only by waiting, along with intervalCount.
     */
    private int preExternalMaxValue = 0;

    private int intervalCount = 5;

    public PushToTmsTransfer() {
        super(Task.TYPE_INTERVAL, 2L);
        setName("PushToTmsTransfer");
        setTaskID("PushToTmsTransfer");

        LOCAL_MAX_PUSH_LOG_ID          = SqlManager.getQuery("MASS_UPDATE", "LOCAL_MAX_PUSH_LOG_ID");
        EXTERNAL_MAX_PUSH_LOG_ID       = SqlManager.getQuery("MASS_UPDATE", "EXTERNAL_MAX_PUSH_LOG_ID");

        QUERY_TARGET_PUSH_RESULT_QUERY = SqlManager.getQuery("MASS_UPDATE", "QUERY_TARGET_PUSH_RESULT_QUERY");
        INSERT_TMS_SENDED_LOG          = SqlManager.getQuery("MASS_UPDATE", "INSERT_TMS_SENDED_LOG");
    }

    @Override
    public void execute() {
        if (log.isDebugEnabled()) { log.debug("CALL PushToTmsTransfer===> execute()"); }
        // releaseResource runs even when execute_init fails partway, and its null checks cover
        // connections that were never obtained.
        try {
            execute_init();
            execute_main();
        } catch (Throwable thw) {
            log.error("CALL execute() ERROR", thw);
        } finally {
            releaseResource();
        }
    }

    protected void execute_init() throws Throwable {
        if (log.isDebugEnabled()) { log.debug("CALL PushToTmsTransfer===> execute_init()"); }
        LOCAL_CONNECTION       = ConnectionPool.getConnection();
        EX_PUSH_CONNECTION     = ConnectionPool.getConnection(TARGET_CONNECT_INFO);
        MODULE_PUSH_SELECT_STMT = EX_PUSH_CONNECTION.createStatement();
    }

    protected void releaseResource() {
        if (log.isDebugEnabled()) { log.debug("CALL PushToTmsTransfer===> releaseResource()"); }
        // The local connection goes back to the pool, while the external one is closed because it
        // was opened from its own connect info.
        if (LOCAL_CONNECTION != null) { LOCAL_CONNECTION.recycle(); }
        if (EX_PUSH_CONNECTION != null) { EX_PUSH_CONNECTION.close(); }
    }
    
    protected void execute_main() throws Throwable {
        try {
            if (log.isDebugEnabled()) { log.debug("CALL PushToTmsTransfer===> execute_main()"); }
            // Only this list table is processed; its name reaches the select query as
            // PUSH_LIST_TABLE.
            update_process("TB_SEND_QUE_LOG");
        } catch (Exception e) {
            log.error("execute_main", e);
        }
    }
    
    
    // PUSH Result 조회 및 데이터 처리(Insert)
    public synchronized int singlePushSendLogToTmsRepository(eMsResultSet rs) throws Exception {
        int insertedCount = 0;
	
        try {
        	
            // Placeholders in the insert SQL take the form ${name} and are filled from the
            // Properties built for each row.
            PSTMT = LOCAL_CONNECTION.prepareStatement(INSERT_TMS_SENDED_LOG, "${", "}");
            
            int count = 0;

            while (rs.next()) {
            	try {
					Properties p = new Properties();
					// The row's columns become keys in p, so the column names must match the
					// ${...} names in INSERT_TMS_SENDED_LOG.
					rs.putToMap(p, false);
					
					PSTMT.executeQuery(p);
					count++;
					insertedCount++;
				} catch (Exception e) {
					log.error("pushSendLogToTmsRepository", e);
					// Rows are inserted one at a time without a batch, so rows before the failing
					// one stay inserted and rows after it are never read.
					return insertedCount;
				}
			}
            
        } catch (Exception e) {
            log.error("pushSendLogToTmsRepository_finish ", e);
        } finally {
            try {   
            	if(rs != null) { rs.close(); }
            } catch (Exception e2) {}
            try { if(PSTMT != null) { PSTMT.close(); } } catch (Exception e2) {}
        }
        
        return insertedCount;
    }	

    
    // PUSH Result 조회 및 데이터 처리(Insert)
    public synchronized int pushSendLogToTmsRepository(eMsResultSet rs) throws Exception {
        int insertedCount = 0;
	
        try {
        	
        	// With auto-commit off, the whole batch is committed together in the finally block,
        	// and auto-commit is turned back on afterwards.
        	LOCAL_CONNECTION.setAutoCommit(false);
        	
            PSTMT = LOCAL_CONNECTION.prepareStatement(INSERT_TMS_SENDED_LOG, "${", "}");
            
            int count = 0;

            while (rs.next()) {
            	try {
					Properties p = new Properties();
					rs.putToMap(p, false);
					PSTMT.addBatchLong(p);
					count++;
				} catch (Exception e) {
					log.error("pushSendLogToTmsRepository", e);
					// A row that cannot be mapped or added is left out; the rows after it are
					// still copied, so the next round does not select the same rows again.
					continue;
				}
			}
            			
			
	        // executeBatch returns one entry per added row, and getBatchResultCnt sums these
	        // entries into the inserted count.
	        insertedCount += getBatchResultCnt(PSTMT.executeBatch());
	        
	        log.debug("External Push select Count[" + count + "] Local Insert Count [" +insertedCount+ "]");					            
            
        } catch (Exception e) {
            LOCAL_CONNECTION.rollback();
            log.error("pushSendLogToTmsRepository_finish ", e);
            // The rethrown exception reaches update_process, which stops its copy loop and
            // releases the switching lock.
            throw e;
        } finally {
            if(rs != null) { rs.close(); }
            if(PSTMT != null) { PSTMT.close(); }
            LOCAL_CONNECTION.commit();
            LOCAL_CONNECTION.setAutoCommit(true);
        }
        
        return insertedCount;
    }

    /**
     * A SUCCESS_NO_INFO entry counts as one row, an EXECUTE_FAILED entry adds nothing but logs its
     * position, and any other entry adds its reported count; for example, [1, SUCCESS_NO_INFO,
     * EXECUTE_FAILED, 1] gives 3.
     */
    private static int getBatchResultCnt(int updates[]) {
        int tmpCnt = 0;
        for (int i = 0; i < updates.length; i++) {
            if (updates[i] == Statement.SUCCESS_NO_INFO) {
                tmpCnt++;
            } else if (updates[i] == Statement.EXECUTE_FAILED) {
                log.error("Push Result Insert Fail Position["+i+"]");
                log.debug("Push Result Insert Fail Position["+i+"]");
            } else {
                tmpCnt += updates[i];
            }
        }
        return tmpCnt;
    }

    public void update_process(String list_table) throws Exception {
        eMsResultSet modulePushResult = null;

        Properties prePushSendResultValue = new Properties();
        SwitchingService switching = null;
        try {
        	
        	// 1. 리스트 테이블 설정
        	prePushSendResultValue.setProperty("PUSH_LIST_TABLE", list_table);

        	// 2. 최대 값 가져오기
            String localMax    = "";
            String externalMax = "";
            
        	// The lock is taken from the "push" switching instance, and the early return, the loop
        	// end and the catch block each call unLock.
        	switching = SwitchingFactory.getSwitchingFactory().getInstance("push");
        	switching.doLock();
        	// Each round re-reads both maxima, so the next select starts from whatever the
        	// previous round inserted.
        	for(int i = 0; i < 20; i++) {

            	localMax    = getLocalPushLogMaxId();
	        	prePushSendResultValue.setProperty("ID", localMax);
	
	        	externalMax = getExternalPushLogMaxId();
	        	prePushSendResultValue.setProperty("MAX_ID", externalMax);

                // 최대값과 내부 현재값이 같으면 종료
	        	if( (Long.parseLong(localMax) - 1 ) == Long.parseLong(externalMax)) {
	    			log.debug("external Push data(MAX_ID=" + externalMax + ") --> local push log(MAX_ID=" + (Long.parseLong(localMax) -1) + ")");
	    			switching.unLock();
                    return;
                } else {
                    // 값을 가져온다.
                    modulePushResult = MODULE_PUSH_SELECT_STMT.executeQuery(QUERY_TARGET_PUSH_RESULT_QUERY, prePushSendResultValue,"${", "}");
                    pushSendLogToTmsRepository(modulePushResult);
                }
        	}
        	switching.unLock();
        	
			// Reached only after 20 rounds without catching up, in which case the next scheduled
			// run continues the copy.
			log.debug("external Push data(MAX_ID=" + externalMax + ") --> local push log(MAX_ID=" + localMax +"-1 )");
			
		} catch (Exception e) {
			if (switching != null) { switching.unLock(); }
			log.debug("Exception external Push data --> local push log ="+e.toString());
            log.error("execute_main", e);
        } finally {
            try {
            	prePushSendResultValue.clear();
            	if(modulePushResult != null)         { modulePushResult.close(); }
            	// The external select statement is closed only here, after the loop; execute_init
            	// creates a new one on the next run.
            	if(MODULE_PUSH_SELECT_STMT != null)  { MODULE_PUSH_SELECT_STMT.close(); }
            	// Auto-commit is restored here as well, in case a batch copy ended before its own
            	// finally block could restore it.
            	if(LOCAL_CONNECTION != null)         { LOCAL_CONNECTION.setAutoCommit(true); }
            } catch (Exception e2) {
                log.error("execute_main", e2);
            }
        }
    }

    private boolean waiting(int localMax, int externalMax) {
    	
    	// If the external maximum grew by less than 2 since preExternalMaxValue, intervalCount is
    	// decremented, and the method returns false when it reaches zero. Otherwise it returns
    	// true while the external maximum is at most 10000 ahead of local; for example, local 100
    	// with external 5000 gives true and external 20000 gives false.
    	if(externalMax - preExternalMaxValue < 2) {
    		intervalCount--;
    		return (intervalCount == 0)? false:true;
    	} else {
    		if((externalMax - localMax) <= 10000) {
    			return true;
    		}
    	}
		
		return false;
	}

	private String getLocalPushLogMaxId() throws Exception {
        eMsStatement statement              = null;

        // A new statement is created for each call, and getPushLogMaxId closes it.
        statement = LOCAL_CONNECTION.createStatement();
        return getPushLogMaxId(statement, LOCAL_MAX_PUSH_LOG_ID);
    }

    private String getExternalPushLogMaxId() throws Exception {
        eMsStatement statement              = null;

       statement = EX_PUSH_CONNECTION.createStatement();
       return getPushLogMaxId(statement, EXTERNAL_MAX_PUSH_LOG_ID);
    }
    
    
    private String getPushLogMaxId(eMsStatement statement, String sql) throws Exception {
    	eMsResultSet localResultSet = null;
        // "1" is returned when the query yields no row, so an empty local table makes
        // update_process compare 0 with the external maximum.
        String id = "1";

        try {
        	
        	localResultSet = statement.executeQuery(sql);
            if (localResultSet.next()) {
                id = localResultSet.getString("ID");
            }
            return id;
        } catch (Exception e) {
            log.error(getName(), e);
            throw e;
        } finally {
        	// Close failures are ignored so that they never replace the result or the original
        	// exception.
        	try { if(localResultSet != null){ localResultSet.close(); } } catch(Exception e1) {}
            try { if(statement != null) {  statement.close(); } } catch(Exception e1) {}
        }
    }
    
	@Override
	public void release_Resource() {
	}

	@Override
	public void execute_initiate() throws Exception {
		// Each initiation appends the current serial date to the task name, so the name differs
		// from run to run.
		setName("PushToTmsTransfer_at_".concat(Cal.getSerialDate()));
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		log.error("init error", thw);
	}
}
