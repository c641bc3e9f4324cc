/*
 * Periodically refreshes campaign push count summaries from the push send log tables. execute runs
 * execute_init, execute_main and releaseResource in that order. execute_main reads the list of
 * target tables on one pooled connection and passes each non-empty table name to update_process.
 * update_process takes its own pooled connection and fetches POST_ID rows. For each row it runs a
 * summary select whose ${...} placeholders are filled from that row, then writes the first summary
 * row back with an update query. The statement fields are instance state and are overwritten on
 * each call.
 */
package jupiter.mass.log.updator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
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
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

public class PushCampCountUpdator extends Task {
	
	private static final Logger log = LoggerFactory.getLogger(PushCampCountUpdator.class);
	
	/**
	 * Push database connection details, built once when the class loads from the push.db.* system
	 * properties; the shown methods take their connections from ConnectionPool.
	 */
	private static ConnectInfo TARGET_CONNECT_INFO = null;
	/**
	 * Used by execute_main for the table list query; update_process declares a local of the same
	 * name, so inside that method this field is not touched.
	 */
	private eMsStatement TMS_PUSH_SELECT_STMT = null;
	/**
	 * Created again on every update_process call and used there for the per-POST_ID summary
	 * select.
	 */
	private eMsStatement TMS_PUSH_SELECT_STMT2 = null;
	private eMsStatement TMS_PUSH_UPDATE_STMT = null;
	private eMsStatement TMS_PUSH_FLAG_STMT = null;
	
	private String SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE = null;		//대상 발송 LOG TABLE
	private String QUERY_TARGET_PUSH_POST_ID_QUERY = null;				//대상 POST_ID
	private String UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = null;			//카운터 정보
	private String UPDATE_PUSH_CHECK_FLAG_QUERY = null;					//FLAG 초기화
	private String UPDATE_PUSH_CHECK_FLAG_FINAL = null;					//FLAG Y 체크
	private String SELECT_TARGET_PUSH_COUNT_SUMMARY_QUERY = null;		//대상 발송 SUMMARY
	private String QUERY_TARGET_PUSH_COUNT_POST_ID_QUERY = null;		//대상 발송 POST_ID
	private String UPDATE_TMS_PUSH_LIST = null;							//개별 LOG 업데이트
	private String UPDATE_TMS_CAMP_SEND_OPEN = null;					//개별 OPEN 집계
	private String UPDATE_TMS_CAMP_SEND_CLICK = null;					//개별 CLICK 집계
	
	// push DB connection settings from system properties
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
	
	public PushCampCountUpdator() {
		// Registers as an interval task with period argument 2; the task framework decides the
		// unit and when execute is called.
		super(Task.TYPE_INTERVAL, 2L);
		
		setName("PushCampCountUpdator");
		setTaskID("PushCampCountUpdator");
		
		// Each query text is fetched once per instance from the MASS_UPDATE group of SqlManager;
		// the statements later fill its placeholders between ${ and } delimiters from Properties
		// keys.
		SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE = SqlManager.getQuery("MASS_UPDATE", "SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE");
		QUERY_TARGET_PUSH_POST_ID_QUERY = SqlManager.getQuery("MASS_UPDATE", "QUERY_TARGET_PUSH_POST_ID_QUERY");
		UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = SqlManager.getQuery("MASS_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY");
		UPDATE_PUSH_CHECK_FLAG_QUERY = SqlManager.getQuery("MASS_UPDATE", "UPDATE_PUSH_CHECK_FLAG_QUERY");
		SELECT_TARGET_PUSH_COUNT_SUMMARY_QUERY = SqlManager.getQuery("MASS_UPDATE", "SELECT_TARGET_PUSH_COUNT_SUMMARY_QUERY");
		QUERY_TARGET_PUSH_COUNT_POST_ID_QUERY = SqlManager.getQuery("MASS_UPDATE", "QUERY_TARGET_PUSH_COUNT_POST_ID_QUERY");
		UPDATE_PUSH_CHECK_FLAG_FINAL = SqlManager.getQuery("MASS_UPDATE", "UPDATE_PUSH_CHECK_FLAG_FINAL");
		UPDATE_TMS_PUSH_LIST = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_PUSH_LIST");
		UPDATE_TMS_CAMP_SEND_OPEN = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_CAMP_SEND_OPEN");
		UPDATE_TMS_CAMP_SEND_CLICK = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_CAMP_SEND_CLICK");		
		
	}
	
	@Override
	public void release_Resource() {
		
	}

	@Override
	public void execute() {
		if (log.isDebugEnabled()) log.debug("CALL PushCampCountUpdator===> execute()");
		
		try {
			// Any Throwable from either step is logged here, and releaseResource runs whether or
			// not they fail.
			execute_init();
			execute_main();
		} catch (Throwable thw) {
			log.error("PushCampCountUpdator", "CALL execute() ERROR", thw);
		} finally {
			releaseResource();
		}
	}
	
	@Override
	public void execute_initiate() throws Exception {
		// The serial date from Cal is appended so the task name carries the time of the run.
		setName("PushCampCountUpdator_at_".concat(Cal.getSerialDate()));
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		log.error("PushCampCountUpdator", "init error", thw);
	}
	
	protected void execute_init() throws Throwable {
		if (log.isDebugEnabled()) log.debug("CALL PushCampCountUpdator===> execute_init()");
	}
	
	protected void releaseResource() {
		if (log.isDebugEnabled()) log.debug("CALL PushCampCountUpdator===> releaseResource()");

	}
	
	protected void execute_main() throws Throwable {
		if (log.isDebugEnabled()) log.debug("CALL PushCampCountUpdator===> execute_main()");
		
		eMsResultSet pushListTableResult = null;
		Properties tValue = new Properties();
		eMsConnection SOURCE_CONNECTION = null;
		
		try {
			// This connection serves only the table list query; update_process takes a separate
			// connection from the pool for each table.
			SOURCE_CONNECTION = ConnectionPool.getConnection();		
			TMS_PUSH_SELECT_STMT = SOURCE_CONNECTION.createStatement();
			
			pushListTableResult = TMS_PUSH_SELECT_STMT.executeQuery(SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE);
			while (pushListTableResult.next()) {
				// When both columns name the same table, it is stored under the single key
				// LIST_TABLE, so later matching rows overwrite earlier ones and only the last
				// survives; otherwise the row's columns are copied into tValue, and each entry
				// becomes a candidate table name.
				if(pushListTableResult.getString("LIST_TABLE1").equals(pushListTableResult.getString("LIST_TABLE2"))) {
					tValue.setProperty("LIST_TABLE", pushListTableResult.getString("LIST_TABLE1").toString());
				} else {
					pushListTableResult.putToMap(tValue, false);
				}
			}//end while
			if (pushListTableResult != null) {
				pushListTableResult.close();
			}//end if
			
			// Every value in tValue is treated as a table name; empty names are logged and
			// skipped, and the rest go to update_process one at a time.
			Iterator iter = tValue.values().iterator();
			while(iter.hasNext()) {
				String pushListTable = iter.next().toString();
				if(!pushListTable.equals("") && pushListTable != null) {
					update_process(pushListTable);
				} else {
					log.debug("TARGET TABLE null ", SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE);
					continue;
				}
			}//end while
		} catch (Exception e) {
			log.error("PushCampCountUpdator", "execute_main", e);
		} finally {
			// The statement is returned to the connection before the connection itself goes back
			// to the pool.
			if (SOURCE_CONNECTION != null) {
				SOURCE_CONNECTION.recycleStatement(TMS_PUSH_SELECT_STMT);
				SOURCE_CONNECTION.recycle();
			}//end if
			
			if (pushListTableResult != null) {
				pushListTableResult.close();
				pushListTableResult = null;
			}//end if
		}//end try

	}
	
	
	/**
	 * Turns each remaining row of rs into its own Properties, seeded with
	 * PUSH_LIST_TABLE=tableName before the row's columns are copied in. Returns an empty list when
	 * rs has no rows; rs is left exhausted and is not closed here, so callers close it.
	 */
	public List fromResultSetToList(eMsResultSet rs, String tableName) throws Exception {
		List<Properties> pushResult = new ArrayList<Properties>(); 
		
		while (rs.next()) {
			Properties pushSendResultValue = new Properties();
			pushSendResultValue.setProperty("PUSH_LIST_TABLE", tableName);
			rs.putToMap(pushSendResultValue, false);
			
			pushResult.add(pushSendResultValue);
		}
		
		return pushResult;
	}
	
	
	public void update_process(String list_table) throws Exception {
		log.error("PushCampCountUpdator", "update_process", "=========================== CAMP UPDATE COUNT START ==============================" );
		
		eMsConnection SOURCE_CONNECTION = null;
		eMsStatement TMS_PUSH_SELECT_STMT = null;
		eMsResultSet PushPostIdResult = null;
		eMsResultSet eMsRs = null;
		eMsResultSet rs = null;
				
		Properties prePushSendResultValue = new Properties();
		prePushSendResultValue.setProperty("PUSH_LIST_TABLE", list_table);
		
		try {
			SOURCE_CONNECTION = ConnectionPool.getConnection();
			TMS_PUSH_SELECT_STMT = SOURCE_CONNECTION.createStatement();
			TMS_PUSH_SELECT_STMT2 = SOURCE_CONNECTION.createStatement();
			TMS_PUSH_UPDATE_STMT = SOURCE_CONNECTION.createStatement();
			TMS_PUSH_FLAG_STMT = SOURCE_CONNECTION.createStatement();
			
			// The POST_ID query runs as written, with no placeholder values passed in.
			eMsRs = TMS_PUSH_SELECT_STMT.executeQuery(QUERY_TARGET_PUSH_COUNT_POST_ID_QUERY);
			
				// All POST_ID rows are read into memory first, so the first result set is fully
				// consumed before the loop issues the summary and update statements.
				List<Properties> pushSendResult = fromResultSetToList(eMsRs, list_table);
				for (Properties pushPostIdValue : pushSendResult) {
					// A failure for one POST_ID is logged, and the loop moves on to the next one.
					try {
						log.error("CAMP POST_ID : " + pushPostIdValue.getProperty("POST_ID"));
						
						// The ${...} placeholders are filled from this row's Properties, which
						// hold the PUSH_LIST_TABLE key plus the columns of the POST_ID row.
						rs = TMS_PUSH_SELECT_STMT2.executeQuery(SELECT_TARGET_PUSH_COUNT_SUMMARY_QUERY, pushPostIdValue, "${", "}");				
						Properties pushSendResultValue = new Properties();
						
						// Only the first summary row is used; when the select returns nothing, no
						// update runs for this POST_ID.
						if(rs.next()) {
							rs.putToMap(pushSendResultValue, false);
							
							TMS_PUSH_UPDATE_STMT.executeUpdate(UPDATE_SCHEDULE_INFO_SUMMARY_QUERY, pushSendResultValue, "${", "}");
						}//end if
					} catch (Exception e) {
						log.error("PushCampCountUpdator", "update_process", e);
					}//end try-catch
				}//end for each
			log.error("PushCampCountUpdator", "update_process", "=========================== CAMP UPDATE COUNT END ==============================" );
		} catch (Exception e) {
			log.error("PushCampCountUpdator", "update_process", e);
		} finally {
			// All four statements are returned before the connection itself is recycled.
			if (SOURCE_CONNECTION != null) {
				SOURCE_CONNECTION.recycleStatement(TMS_PUSH_SELECT_STMT);
				SOURCE_CONNECTION.recycleStatement(TMS_PUSH_SELECT_STMT2);
				SOURCE_CONNECTION.recycleStatement(TMS_PUSH_UPDATE_STMT);
				SOURCE_CONNECTION.recycleStatement(TMS_PUSH_FLAG_STMT);	
				SOURCE_CONNECTION.recycle();		
			}
			
			if (PushPostIdResult != null) {
				PushPostIdResult.close();
				PushPostIdResult = null;
			}//end if
			
			if (eMsRs != null) {
				eMsRs.close();
				eMsRs = null;
			}//end if
			
			if (rs != null) {
				rs.close();
				rs = null;
			}//end if
		}//end try-catch-finally
	}
	
	/**
	 * Fills the ${...} placeholders in sql from the bean's MASS element into buff, runs the result
	 * on TMS_PUSH_UPDATE_STMT, and logs when no row changed; errors are logged rather than thrown.
	 * TMS_PUSH_UPDATE_STMT must already have been created by update_process. buff is cleared in
	 * finally so the caller can reuse it for the next query.
	 */
	private void lastUpdate(ScheduleTblBean stBean, StringBuffer buff,String sql) throws SQLException
	{
		try
		{
			StringConvertUtil.ConvertString(buff, sql, stBean.getElement("MASS"), "${", "}", true, false);
			
			if(TMS_PUSH_UPDATE_STMT.executeUpdate(buff.toString()) < 1)
			{
				log.info("[SCHEDULE SUMMARY FAIL]:" + stBean.getName() + "_sql : " + sql);
			}//end if
		}
		catch(Exception e)
		{
			log.error("last update error", e);
		}//end try
		finally
		{
			buff.setLength(0);
		}//end finally
	}//end lastUpdate()

}
