/*
 * Applies push send log rows to per-POST_ID push tables and to open and click counts, using one
 * pooled connection held for a whole run. execute opens the connection and a select statement in
 * execute_init, runs execute_main, and then returns both in releaseResource even if an earlier
 * step threw. execute_main builds the set of push list tables the same way as the count updator
 * and calls update_process for each non-empty name. update_process turns off auto-commit and
 * prepares four update statements per POST_ID before applying each log row. It commits whenever
 * the list update total reaches a multiple of 5000 and at each POST_ID's end, and rolls back only
 * the POST_ID that fails.
 */
package jupiter.mass.log.updator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringUtil;

/**
 * Scheduled task that, for each push list table, applies each POST_ID's send log rows to its push
 * table and to the open and click counts. It flags each row as checked and commits in batches.
 */
public class PushCampSendListUpdator extends Task {
	
	private static final Logger log = LoggerFactory.getLogger(PushCampSendListUpdator.class);
	/**
	 * Rebuilt for each POST_ID in update_process and closed and nulled in its finally block, so no
	 * prepared statement outlives one call.
	 */
	private eMsPreparedStatement PSTMT = null;
	private eMsPreparedStatement OPEN_PSTMT = null;
	private eMsPreparedStatement CLICK_PSTMT = null;
	private eMsPreparedStatement CHECK_PSTMT = null;
	/**
	 * Opened by execute_init and recycled by releaseResource; execute_main and update_process
	 * assume it is set, so they must run only between those two steps.
	 */
	protected eMsConnection SOURCE_CONNECTION = null;
	private eMsStatement TMS_PUSH_SELECT_STMT = null;
	
	private String SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE = null;		//대상 발송 LOG TABLE
	private String QUERY_TARGET_PUSH_POST_ID_QUERY = null;				//대상 POST_ID
	private String UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = null;			//카운터 정보
	private String UPDATE_PUSH_CHECK_FLAG_QUERY = null;					//FLAG 초기화
	private String SELECT_PUSH_SEND_QUE_LOG = null;						//데이터 조회
	private String UPDATE_PUSH_CHECK_FLAG_FINAL = null;					//FLAG Y 체크
	private String SELECT_TARGET_PUSH_COUNT_SUMMARY_QUERY = null;		//대상 발송 SUMMARY
	private String UPDATE_TMS_PUSH_LIST = null;							//개별 LOG 업데이트
	private String UPDATE_TMS_CAMP_SEND_OPEN = null;					//개별 OPEN 집계
	private String UPDATE_TMS_CAMP_SEND_CLICK = null;					//개별 CLICK 집계
	
	public PushCampSendListUpdator() {
		// Registers as an interval task with period argument 2; the task framework decides the
		// unit and when execute is called.
		super(Task.TYPE_INTERVAL, 2L);
		
		setName("PushCampSendListUpdator");
		setTaskID("PushCampSendListUpdator");
		
		SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE = SqlManager.getQuery("MASS_UPDATE", "SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE");
		QUERY_TARGET_PUSH_POST_ID_QUERY = SqlManager.getQuery("MASS_UPDATE", "QUERY_TARGET_PUSH_POST_ID_QUERY");
		UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = SqlManager.getQuery("MASS_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY");
		UPDATE_PUSH_CHECK_FLAG_QUERY = SqlManager.getQuery("MASS_UPDATE", "UPDATE_PUSH_CHECK_FLAG_QUERY");
		SELECT_TARGET_PUSH_COUNT_SUMMARY_QUERY = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TARGET_PUSH_COUNT_SUMMARY_QUERY");		
		UPDATE_PUSH_CHECK_FLAG_FINAL = SqlManager.getQuery("MASS_UPDATE", "UPDATE_PUSH_CHECK_FLAG_FINAL");
		UPDATE_TMS_PUSH_LIST = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_PUSH_LIST");
		UPDATE_TMS_CAMP_SEND_OPEN = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_CAMP_SEND_OPEN");
		UPDATE_TMS_CAMP_SEND_CLICK = SqlManager.getQuery("MASS_UPDATE", "UPDATE_TMS_CAMP_SEND_CLICK");		
		SELECT_PUSH_SEND_QUE_LOG = SqlManager.getQuery("MASS_UPDATE", "SELECT_PUSH_SEND_QUE_LOG");		
		
	}
	
	@Override
	public void release_Resource() {
		
	}

	@Override
	public void execute() {
		if (log.isDebugEnabled()) log.debug("CALL PushCampSendListUpdator===> execute()");
		
		try {
			execute_init();
			execute_main();
		} catch (Throwable thw) {
			log.error("PushCampSendListUpdator", "CALL execute() ERROR", thw);
		} finally {
			releaseResource();
		}
	}
	
	@Override
	public void execute_initiate() throws Exception {
		setName("PushCampSendListUpdator_at_".concat(Cal.getSerialDate()));
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		log.error("PushCampSendListUpdator", "init error", thw);
	}
	
	protected void execute_init() throws Throwable {
		if (log.isDebugEnabled()) log.debug("CALL PushCampSendListUpdator===> execute_init()");
		
		// The connection and statement are kept in fields so that execute_main and every
		// update_process call share them.
		SOURCE_CONNECTION = ConnectionPool.getConnection();		
		TMS_PUSH_SELECT_STMT = SOURCE_CONNECTION.createStatement();		
	}
	
	protected void releaseResource() {
		if (log.isDebugEnabled()) log.debug("CALL PushCampSendListUpdator===> releaseResource()");
		
		if (SOURCE_CONNECTION != null) {
			SOURCE_CONNECTION.recycleStatement(TMS_PUSH_SELECT_STMT);		
			SOURCE_CONNECTION.recycle();
		}//end if
	}
	
	protected void execute_main() throws Throwable {
		if (log.isDebugEnabled()) log.debug("CALL PushCampSendListUpdator===> execute_main()");
		
		eMsResultSet pushListTableResult = null;
		Properties tValue = new Properties();
		
		try {
			// The statement from execute_init is returned and a fresh one is created before the
			// table list query.
			SOURCE_CONNECTION.recycleStatement(TMS_PUSH_SELECT_STMT);
			TMS_PUSH_SELECT_STMT = SOURCE_CONNECTION.createStatement();
			
			pushListTableResult = TMS_PUSH_SELECT_STMT.executeQuery(SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE);
			while (pushListTableResult.next()) {
				// Rows whose two columns match collapse to one LIST_TABLE entry, and the last
				// match wins; rows that do not match add their columns as candidate table names.
				if(pushListTableResult.getString("LIST_TABLE1").equals(pushListTableResult.getString("LIST_TABLE2"))) {
					tValue.setProperty("LIST_TABLE", pushListTableResult.getString("LIST_TABLE1").toString());
				} else {
					pushListTableResult.putToMap(tValue, false);
				}
			}//end while
			if (pushListTableResult != null) {
				pushListTableResult.close();
			}//end if
			
			// Each non-empty value goes to update_process in turn on the shared connection, and
			// update_process's finally block turns auto-commit back on before the next table.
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
			log.error("PushCampSendListUpdator", "execute_main", e);
		} finally {			
			if (pushListTableResult != null) {
				pushListTableResult.close();
				pushListTableResult = null;
			}//end if
		}//end try

	}
	
	
	/**
	 * Turns each remaining row into its own Properties, seeded with PUSH_LIST_TABLE=tableName;
	 * returns an empty list for an empty rs and does not close it.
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
		log.debug("PushCampSendListUpdator", "update_process", "=========================== MASS SEND LIST UPDATE START ==============================");
		
		eMsResultSet PushPostIdResult = null;
		eMsResultSet eMsRs = null;
		Properties prePushSendResultValue = new Properties();
		ScheduleTblBean stBean = null;
		int result = 0;
		boolean updateFlag = false;
		StringBuffer sb = new StringBuffer(512);
		
		try {
			
			prePushSendResultValue.setProperty("PUSH_LIST_TABLE", list_table);
			// Auto-commit is switched off before the POST_ID query; the finally block switches it
			// back on, which also covers the early return for an empty list.
			SOURCE_CONNECTION.setAutoCommit(false);
			// Placeholders are filled from prePushSendResultValue, whose only key is
			// PUSH_LIST_TABLE.
			PushPostIdResult = TMS_PUSH_SELECT_STMT.executeQuery(QUERY_TARGET_PUSH_POST_ID_QUERY, prePushSendResultValue, "${", "}");


			List<Properties> pushPostIdList = fromResultSetToList(PushPostIdResult, list_table);
			if (pushPostIdList.isEmpty())
				return;
			
			// cnt totals the check-flag rows across all POST_IDs of this table and is only logged
			// at the end; rows of a POST_ID that is later rolled back stay counted.
			int cnt = 0;
			SOURCE_CONNECTION.setAutoCommit(false);
			for (Properties pushPostIdValue : pushPostIdList) {
				
				String post_id = pushPostIdValue.getProperty("POST_ID");
				// The push table name is derived from the POST_ID, so the list update has to be
				// prepared again for every POST_ID.
				String push_table = StringUtil.getPushTable(post_id);
				pushPostIdValue.setProperty("PUSH_TABLE",push_table);
				
				// keep the ${PUSH_TABLE} template intact for the next post id
				String updatePushListQuery = UPDATE_TMS_PUSH_LIST.replaceAll("\\$\\{PUSH_TABLE\\}", push_table);
				// Statements from the previous POST_ID are closed before new ones replace them.
				if (PSTMT != null) PSTMT.close();
				if (OPEN_PSTMT != null) OPEN_PSTMT.close();
				if (CLICK_PSTMT != null) CLICK_PSTMT.close();
				if (CHECK_PSTMT != null) CHECK_PSTMT.close();
				PSTMT = SOURCE_CONNECTION.prepareStatement(updatePushListQuery, "${", "}");		
				OPEN_PSTMT = SOURCE_CONNECTION.prepareStatement(UPDATE_TMS_CAMP_SEND_OPEN, "${", "}");
				CLICK_PSTMT = SOURCE_CONNECTION.prepareStatement(UPDATE_TMS_CAMP_SEND_CLICK, "${", "}");
				CHECK_PSTMT = SOURCE_CONNECTION.prepareStatement(UPDATE_PUSH_CHECK_FLAG_FINAL, "${", "}");
				try {
					// This runs on the same statement that produced PushPostIdResult; those rows
					// were already read into pushPostIdList, so that earlier result is no longer
					// needed.
					eMsRs = TMS_PUSH_SELECT_STMT.executeQuery(SELECT_PUSH_SEND_QUE_LOG, pushPostIdValue, "${", "}");				
					Properties p = null;
					int listCnt = 0;
					int openCnt = 0;
					while(eMsRs.next()) {
						p = new Properties();
						eMsRs.putToMap(p, false);
						p.setProperty("PUSH_TABLE",push_table);
						
						// listCnt adds up the rows each list update changed. The open and click
						// updates run only when the row's OPEN_CNT or CLICK_CNT is not the string
						// "0", and a missing column counts as "0".
						listCnt += PSTMT.executeUpdateLong(p);
						if(!p.getProperty("OPEN_CNT","0").equals("0")) {
							openCnt += OPEN_PSTMT.executeUpdateLong(p);
						}
						if(!p.getProperty("CLICK_CNT","0").equals("0")) {
							CLICK_PSTMT.executeUpdateLong(p);
						}
						
						// Each log row is flagged through CHECK_PSTMT in the same transaction as
						// its updates, so a rollback also undoes the flag.
						cnt += CHECK_PSTMT.executeUpdateLong(p);
						
						// Commits when the running list total is a multiple of 5000. Going from
						// 4999 to 5000 commits, and so does any row whose update changes nothing
						// while listCnt sits at 0 or 5000.
						if( listCnt % 5000 == 0) {	
							log.error("PushCampSendListUpdator" , "POST_ID :"+post_id+" TMS_CAMP_SEND_LIST_ :"+listCnt+" TMS_CAMP_SEND_OPEN :"+openCnt);
							SOURCE_CONNECTION.commit();
						}//end if
						
					}//end while
					
					log.error("PushCampSendListUpdator" , "POST_ID :"+post_id+" TMS_CAMP_SEND_LIST_ :"+listCnt+" TMS_CAMP_SEND_OPEN :"+openCnt);
					// Commits the rest of this POST_ID's rows after the last 5000 boundary.
					SOURCE_CONNECTION.commit();
					
				} catch (Exception e) {
					log.error("PushCampSendListUpdator", "update_process", e);
					// The rollback undoes only work since the last commit, so batches already
					// committed at 5000 boundaries stay; the loop then goes on to the next
					// POST_ID.
					SOURCE_CONNECTION.rollback();
				} 
				
			}//end for each
			
			// Commits anything still pending and returns the shared connection to auto-commit for
			// the next table.
			SOURCE_CONNECTION.commit();		
			SOURCE_CONNECTION.setAutoCommit(true);
			log.debug("PushCampSendListUpdator", "UPDATE_PUSH_CHECK_FLAG_QUERY", "CHECK_FLAG = '-' -> 'Y' : "+cnt);
			
			log.debug("PushCampSendListUpdator", "update_process", "=========================== MASS SEND LIST UPDATE END ==============================" );
		} catch (Exception e) {
			log.error("PushCampSendListUpdator", "update_process", e);
		} finally {
			
			if (PushPostIdResult != null) {
				PushPostIdResult.close();
				PushPostIdResult = null;
			}//end if
			
			if (eMsRs != null) {
				eMsRs.close();
				eMsRs = null;
			}//end if
			
			if (PSTMT != null) {
				PSTMT.close();
				PSTMT = null;
			}//end if
			
			if (OPEN_PSTMT != null) {
				OPEN_PSTMT.close();
				OPEN_PSTMT = null;
			}//end if
			
			if (CLICK_PSTMT != null) {
				CLICK_PSTMT.close();
				CLICK_PSTMT = null;
			}//end if
			
			if (CHECK_PSTMT != null) {
				CHECK_PSTMT.close();
				CHECK_PSTMT = null;
			}//end if
			
			// Auto-commit is turned back on here as well, because the early return for an empty
			// POST_ID list skips the end of the try block.
			SOURCE_CONNECTION.setAutoCommit(true);
		}//end try
		
	}
	
	
	
}
