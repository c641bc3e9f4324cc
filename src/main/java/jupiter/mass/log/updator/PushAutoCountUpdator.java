/*
 * Refreshes push send counts as an interval task. execute calls execute_init, which only logs,
 * then execute_main, and always ends with releaseResource. execute_main reads the push queue log
 * table names and calls update_process for each non-empty name. update_process opens its own
 * pooled connection, lists post IDs, and for each one reads a count summary row and writes it back
 * with the schedule summary update. Query texts come from the AUTO_UPDATE group, looked up when an
 * instance is built. Errors for a single post ID are logged and skipped, and errors for a table or
 * the whole run are logged without being rethrown.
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

public class PushAutoCountUpdator extends Task{

	private static final Logger log = LoggerFactory.getLogger(PushAutoCountUpdator.class);

	/**
	 * Built at class load from the push.db.* system properties, and shared by every instance.
	 */
	private static ConnectInfo  TARGET_CONNECT_INFO							= null;
	protected eMsConnection SOURCE_CONNECTION								= null;
	/**
	 * update_process stores TMS_PUSH_SELECT_STMT2, TMS_PUSH_UPDATE_STMT and TMS_PUSH_FLAG_STMT in
	 * these fields for each table; its own select statement is a local of the same name.
	 */
	private eMsStatement TMS_PUSH_SELECT_STMT								= null;
	private eMsStatement TMS_PUSH_SELECT_STMT2								= null;
	private eMsStatement TMS_PUSH_UPDATE_STMT								= null;
	private eMsStatement TMS_PUSH_FLAG_STMT									= null;
	
	private String SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE					= null;
	private String QUERY_TARGET_PUSH_POST_ID_QUERY							= null;
	private String UPDATE_SCHEDULE_INFO_SUMMARY_QUERY						= null;
	private String QUERY_TARGET_PUSH_COUNT_POST_ID_QUERY					= null;
	private String UPDATE_PUSH_CHECK_FLAG_QUERY							= null;
	private String UPDATE_PUSH_CHECK_FLAG_FINAL								= null;
	private String SELECT_TARGET_PUSH_COUNT_SUMMARY_QUERY					= null;
	
	private String UPDATE_TMS_PUSH_LIST										= null;
	private String UPDATE_TMS_CAMP_SEND_OPEN  								= null;
	private String UPDATE_TMS_CAMP_SEND_CLICK 								= null;
	
	static{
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
	
	public PushAutoCountUpdator(){
		super(Task.TYPE_INTERVAL, 2L);
		setName("PushAutoCountUpdator");
		setTaskID("PushAutoCountUpdator");
		
		// Key names and field names do not always match; the field
		// UPDATE_SCHEDULE_INFO_SUMMARY_QUERY, for example, is loaded from
		// QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY.
		SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE 			= SqlManager.getQuery("AUTO_UPDATE", "SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE");
		QUERY_TARGET_PUSH_POST_ID_QUERY        			= SqlManager.getQuery("AUTO_UPDATE", "QUERY_TARGET_PUSH_POST_ID_QUERY");
		UPDATE_SCHEDULE_INFO_SUMMARY_QUERY     			= SqlManager.getQuery("AUTO_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY");
		UPDATE_PUSH_CHECK_FLAG_QUERY 		   			= SqlManager.getQuery("AUTO_UPDATE", "UPDATE_PUSH_CHECK_FLAG_QUERY");
		SELECT_TARGET_PUSH_COUNT_SUMMARY_QUERY	    	= SqlManager.getQuery("AUTO_UPDATE", "SELECT_TARGET_PUSH_COUNT_SUMMARY_QUERY");	
		QUERY_TARGET_PUSH_COUNT_POST_ID_QUERY  			= SqlManager.getQuery("AUTO_UPDATE", "QUERY_TARGET_PUSH_COUNT_POST_ID_QUERY");		
		UPDATE_PUSH_CHECK_FLAG_FINAL  			    	= SqlManager.getQuery("AUTO_UPDATE", "UPDATE_PUSH_CHECK_FLAG_FINAL");		
		UPDATE_TMS_PUSH_LIST 						 	= SqlManager.getQuery("AUTO_UPDATE", "UPDATE_TMS_PUSH_LIST");
		UPDATE_TMS_CAMP_SEND_OPEN  						= SqlManager.getQuery("AUTO_UPDATE", "UPDATE_TMS_CAMP_SEND_OPEN");
		UPDATE_TMS_CAMP_SEND_CLICK 						= SqlManager.getQuery("AUTO_UPDATE", "UPDATE_TMS_CAMP_SEND_CLICK");
	}

	@Override
	public void execute(){
		if(log.isDebugEnabled()){
			log.debug("CALL PushAutoCountUpdator===> execute()");
		}
		try {
			execute_init();
			execute_main();
		} catch (Throwable thw) {
			log.error("PushAutoCountUpdator","CALL execute() ERROR",thw);
		} finally {
			releaseResource();
		}		
	}
	
	protected void execute_init() throws Throwable{
		if(log.isDebugEnabled()){
			log.debug("CALL PushAutoCountUpdator===> execute_init()");
		}
	}
	
	protected void releaseResource() {
		if(log.isDebugEnabled()){
			log.debug("CALL PushAutoCountUpdator===> releaseResource()");
		}
		
		 // Acts only when the SOURCE_CONNECTION field is set; execute_main and update_process keep
		 // their connections in locals and release them in their own finally blocks.
		 if(SOURCE_CONNECTION != null) {
			 SOURCE_CONNECTION.recycleStatement(TMS_PUSH_SELECT_STMT);
			 SOURCE_CONNECTION.recycleStatement(TMS_PUSH_UPDATE_STMT);
			 SOURCE_CONNECTION.recycleStatement(TMS_PUSH_FLAG_STMT);
			 SOURCE_CONNECTION.recycle();
		 }
	}
	
	protected void execute_main() throws Throwable {
		if(log.isDebugEnabled()){
			log.debug("CALL PushAutoCountUpdator===> execute_main()");
		}
		
		eMsResultSet pushListTableResult      = null;
		Properties     tValue					  = new Properties();
		// This local shadows the field of the same name, so this connection is released in this
		// method's finally.
		eMsConnection SOURCE_CONNECTION 	  = null;
		
		try {
			SOURCE_CONNECTION = ConnectionPool.getConnection();
			TMS_PUSH_SELECT_STMT = SOURCE_CONNECTION.createStatement();
			
			pushListTableResult = TMS_PUSH_SELECT_STMT.executeQuery(SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE);
			
			while(pushListTableResult.next()){
				// When both columns name the same table it is stored once under LIST_TABLE;
				// otherwise the row's columns are copied so each name becomes a value.
				if(pushListTableResult.getString("LIST_TABLE1").equals(pushListTableResult.getString("LIST_TABLE2"))){
					tValue.setProperty("LIST_TABLE",pushListTableResult.getString("LIST_TABLE1").toString());
				}else{
					pushListTableResult.putToMap(tValue,false);
				}
			}
			
			// The table list is fully read into tValue before any update_process call opens its
			// own connection.
			if(pushListTableResult != null) pushListTableResult.close();
			
			Iterator iter = tValue.values().iterator();	
			while(iter.hasNext()){
				String pushListTable = iter.next().toString();
				// Empty table names are skipped.
				if(pushListTable.equals("") || pushListTable == null){
					log.debug("TARGET TABLE null ", SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE);
					continue;
				}
				update_process(pushListTable);
			}
		} catch (Exception e) {
			// Logged and not rethrown, so one failing table list ends this run quietly.
			log.error("PushAutoCountUpdator","execute_main", e);
		} finally {
			if (SOURCE_CONNECTION != null) {
				SOURCE_CONNECTION.recycleStatement(TMS_PUSH_SELECT_STMT);
				SOURCE_CONNECTION.recycle();
			}
			if(pushListTableResult != null) {
				pushListTableResult.close();
				pushListTableResult = null;
			}
		}
		
	}
	
	/**
	 * Reads every remaining row into memory, one Properties per row, with PUSH_LIST_TABLE preset
	 * to tableName. The caller can then use other statements while it walks the rows.
	 */
	public List fromResultSetToList(eMsResultSet rs, String tableName) throws Exception {

		List<Properties> pushResult = new ArrayList<Properties>();
		
		while(rs.next()){
			Properties pushSendResultValue = new Properties();
			pushSendResultValue.setProperty("PUSH_LIST_TABLE",tableName);
			rs.putToMap(pushSendResultValue,false);
			pushResult.add(pushSendResultValue);
		}
		
		return pushResult;
		
	}
	
	public void update_process(String list_table) throws Exception{
		
		log.error("PushAutoCountUpdator","update_process","=========================== AUTO UPDATE COUNT START ==============================");
		
		eMsResultSet PushPostIdResult    = null;
		eMsResultSet eMsRs               = null;
		eMsResultSet rs                  = null;
		Properties   prePushSendResultValue    = new Properties();
		
		eMsConnection SOURCE_CONNECTION = null;
		eMsStatement TMS_PUSH_SELECT_STMT = null;

		try {
			
			// Each table gets its own connection and four statements, all released in the finally
			// below.
			SOURCE_CONNECTION = ConnectionPool.getConnection();
			TMS_PUSH_SELECT_STMT = SOURCE_CONNECTION.createStatement();
			TMS_PUSH_SELECT_STMT2 = SOURCE_CONNECTION.createStatement();
			TMS_PUSH_UPDATE_STMT   = SOURCE_CONNECTION.createStatement();
			TMS_PUSH_FLAG_STMT   = SOURCE_CONNECTION.createStatement();
			
			prePushSendResultValue.setProperty("PUSH_LIST_TABLE",list_table);
			
			// The post-ID query takes no parameters; list_table reaches the summary query only
			// through the PUSH_LIST_TABLE entry that fromResultSetToList adds to each row.
			eMsRs = TMS_PUSH_SELECT_STMT.executeQuery(QUERY_TARGET_PUSH_COUNT_POST_ID_QUERY);
			List<Properties> pushSendResult = fromResultSetToList(eMsRs, list_table);
			
			for(Properties pushPostIdValue : pushSendResult){
				try {
					log.error("AUTO POST_ID : " + pushPostIdValue.getProperty("POST_ID"));
					// Each post ID's row, including PUSH_LIST_TABLE, fills the ${...} markers of
					// the summary select. Only the first result row is used, and if there is none,
					// nothing is updated.
					rs  = TMS_PUSH_SELECT_STMT2.executeQuery(SELECT_TARGET_PUSH_COUNT_SUMMARY_QUERY, pushPostIdValue,"${","}");
					Properties pushSendResultValue = new Properties();
					if(rs.next()){
						rs.putToMap(pushSendResultValue,false);
						TMS_PUSH_UPDATE_STMT.executeUpdate(UPDATE_SCHEDULE_INFO_SUMMARY_QUERY,pushSendResultValue,"${","}");
					}
				} catch (Exception e) {
					log.error("PushCampCountUpdator","update_process", e);
				}
			}
			
			log.error("PushAutoCountUpdator","update_process","=========================== AUTO UPDATE COUNT END ==============================");
			
		} catch (Exception e) {
			log.error("PushAutoCountUpdator","update_process", e);
		} finally {
			// The statements are returned through the connection before the connection itself is
			// recycled.
			if (SOURCE_CONNECTION != null) {
				SOURCE_CONNECTION.recycleStatement(TMS_PUSH_SELECT_STMT);
				SOURCE_CONNECTION.recycleStatement(TMS_PUSH_UPDATE_STMT);
				SOURCE_CONNECTION.recycleStatement(TMS_PUSH_SELECT_STMT2);
				SOURCE_CONNECTION.recycleStatement(TMS_PUSH_FLAG_STMT);
				SOURCE_CONNECTION.recycle();
			}
			if(PushPostIdResult != null) {
				PushPostIdResult.close();
				PushPostIdResult = null;
			}
			if(eMsRs != null) {
				eMsRs.close();
				eMsRs = null;
			}
			if(rs != null) {
				rs.close();
				rs = null;
			}
		}
		
	}
	
	/**
	 * Fills the ${...} markers of sql from the bean's MASS element into buff, then runs the result
	 * on TMS_PUSH_UPDATE_STMT. Fewer than one affected row is logged as a failed summary, and
	 * exceptions are logged rather than thrown.
	 */
	private void lastUpdate(ScheduleTblBean stBean,StringBuffer buff,String sql) throws SQLException{
		try{
			StringConvertUtil.ConvertString(buff,sql,stBean.getElement("MASS"),"${","}",true,false);
			if(TMS_PUSH_UPDATE_STMT.executeUpdate(buff.toString()) < 1){
				log.info("[SCHEDULE SUMMARY FAIL]:"+stBean.getName()+"_sql : "+sql);
			}
		}catch(Exception e){
			log.error("last update error", e);
		}finally{
			// Clearing the buffer on every path lets the caller reuse the same StringBuffer for
			// the next statement.
			buff.setLength(0);
		}
	}

	@Override
	public void release_Resource() {		
	}

	@Override
	public void execute_initiate() throws Exception {
		// Each run gets a name stamped with the serial date, replacing the fixed name set in the
		// constructor.
		setName("PushAutoCountUpdator_at_".concat(Cal.getSerialDate()));
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		log.error("PushAutoCountUpdator","init error", thw);
	}
	

}
