/*
 * Turns push send-log rows into counter updates and flow-plan records, once per scheduled run.
 * Each run borrows one pooled connection and reads the list tables to process. For each table it
 * lists the post IDs that have pending log rows. Each log row of a post then updates the list
 * table and the open and click counters, runs the final check-flag update, and may add flow rows
 * through insertFlowPlanData. Work is committed per post and rolled back on error. The static flow
 * statements and the connection are released after every run.
 */
package jupiter.mass.log.updator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.bean.PlanBean;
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
 * 푸시 수신로그 처리, Process에서 로그를 db에 입력한 record를 통계와 플랜 플로우 생성
 *
 */

public class PushAutoSendListUpdator extends Task {
	  /**
	   * Task that reads the push send log tables, updates push list, open and click counts per post ID,
	   * flags the log rows, and writes flow plan data for posts that have a plan.
	   */
	  private static final Logger log = LoggerFactory.getLogger(PushAutoSendListUpdator.class);
	
	//입력용 PreparedStatement
	private eMsPreparedStatement PSTMT              = null;
	/**
	 * These statements and PSTMT are prepared again for each post ID in update_process. Its
	 * finally block closes and nulls them, so they are null between runs.
	 */
	private eMsPreparedStatement OPEN_PSTMT         = null;
	private eMsPreparedStatement CLICK_PSTMT        = null;
	private eMsPreparedStatement CHECK_PSTMT        = null;

	
	//복수 Connection 관리를 위한 중간 변수 선언
	protected eMsConnection      SOURCE_CONNECTION    = null;

	// tms stmt 
	private eMsStatement		TMS_PUSH_SELECT_STMT 		= null;
	
	// 쿼리를 날려주는 함수, map에 넣기 위한 변수및 code
	private String SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE 	= null;
	private String QUERY_TARGET_PUSH_POST_ID_QUERY			= null;
	private String UPDATE_SCHEDULE_INFO_SUMMARY_QUERY		= null;
	private String UPDATE_PUSH_CHECK_FLAG_QUERY 			= null;
	private String SELECT_PUSH_SEND_QUE_LOG					= null;
	private String UPDATE_PUSH_CHECK_FLAG_FINAL				= null;
	private String SELECT_TARGET_PUSH_COUNT_SUMMARY_QUERY	= null;
	/**
	 * update_process swaps this query's ${PUSH_TABLE} marker as plain text for each post's
	 * LIST_TABLE before preparing it. The other queries' ${...} markers are filled by the
	 * statement from a Properties.
	 */
	private String UPDATE_TMS_PUSH_LIST					    = null;
	private String UPDATE_TMS_AUTO_SEND_OPEN				= null;
	private String UPDATE_TMS_AUTO_SEND_CLICK				= null;
	
	/**
	 * Static, so every instance shares them. insertFlowPlanData prepares them lazily on
	 * SOURCE_CONNECTION, and releaseResource closes them because that connection returns to the
	 * pool after each run.
	 */
	private static eMsPreparedStatement   PPS_SELECT_FLOW_DATA         = null;
	private static eMsPreparedStatement   PPS_INSERT_FLOW_DATA         = null;
	/**
	 * Loaded once at class initialization, unlike the instance query strings read in the
	 * constructor.
	 */
	private static String  QUERY_SELECT_PLAN_INFO                              = SqlManager.getQuery("FLOW_PLAN", "QUERY_SELECT_PLAN_INFO");
	private static String  QUERY_INSERT_FLOW_DATA                              = SqlManager.getQuery("FLOW_PLAN", "QUERY_INSERT_FLOW_DATA");
	
	public PushAutoSendListUpdator() {
		super(Task.TYPE_INTERVAL, (long) 2);
	
		setName("PushAutoSendListUpdator");
		setTaskID("PushAutoSendListUpdator");

		// 쿼리 맵에 선언
		SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE = SqlManager.getQuery("AUTO_UPDATE", "SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE");
		QUERY_TARGET_PUSH_POST_ID_QUERY       = SqlManager.getQuery("AUTO_UPDATE", "QUERY_TARGET_PUSH_POST_ID_QUERY");
		UPDATE_SCHEDULE_INFO_SUMMARY_QUERY    = SqlManager.getQuery("AUTO_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY");
		UPDATE_PUSH_CHECK_FLAG_QUERY        = SqlManager.getQuery("AUTO_UPDATE", "UPDATE_PUSH_CHECK_FLAG_QUERY");
		SELECT_TARGET_PUSH_COUNT_SUMMARY_QUERY = SqlManager.getQuery("AUTO_UPDATE", "UPDATE_TARGET_PUSH_COUNT_SUMMARY_QUERY");
		UPDATE_PUSH_CHECK_FLAG_FINAL       =  SqlManager.getQuery("AUTO_UPDATE", "UPDATE_PUSH_CHECK_FLAG_FINAL");
		UPDATE_TMS_PUSH_LIST               =  SqlManager.getQuery("AUTO_UPDATE", "UPDATE_TMS_PUSH_LIST");
		UPDATE_TMS_AUTO_SEND_OPEN   	  = SqlManager.getQuery("AUTO_UPDATE", "UPDATE_TMS_AUTO_SEND_OPEN");
		UPDATE_TMS_AUTO_SEND_CLICK       = SqlManager.getQuery("AUTO_UPDATE", "UPDATE_TMS_AUTO_SEND_CLICK");
		SELECT_PUSH_SEND_QUE_LOG   = SqlManager.getQuery("AUTO_UPDATE", "SELECT_PUSH_SEND_QUE_LOG");
	
	}

	/**
	 * DB Update Task AT Main Process.
	 */
	@Override
	public void execute() {
		
		if (log.isDebugEnabled()) log.debug("CALL PushAutoSendListUpdator===> execute()");

		try{
			// execute_init must come first: execute_main and update_process use SOURCE_CONNECTION
			// and TMS_PUSH_SELECT_STMT without opening them.
			execute_init();
			execute_main();
		}catch (Throwable thw){
			 // Catching Throwable keeps a failed run to a log entry, and the finally block still
			 // hands the connection back.
			 log.error("PushAutoSendListUpdator","CALL execute() ERROR", thw);
		}finally{
			  releaseResource();
		}
	}

	protected void execute_init() throws Throwable {

		if (log.isDebugEnabled()) log.debug("CALL PushAutoSendListUpdator===> execute_init()");
		
		SOURCE_CONNECTION             = ConnectionPool.getConnection();
		// This one Statement serves the table query, the post ID query and every log query of the
		// run.
		TMS_PUSH_SELECT_STMT              = SOURCE_CONNECTION.createStatement();

	}

	protected void releaseResource(){
	   
		if (log.isDebugEnabled()) log.debug("CALL PushAutoSendListUpdator===> releaseResource()");

		// These statements are static but bound to this run's connection, so they are closed
		// before it is recycled. insertFlowPlanData prepares them again on the next connection.
		if (PPS_SELECT_FLOW_DATA   != null){ PPS_SELECT_FLOW_DATA .close(); PPS_SELECT_FLOW_DATA   = null; }
		if (PPS_INSERT_FLOW_DATA   != null){ PPS_INSERT_FLOW_DATA .close(); PPS_INSERT_FLOW_DATA   = null; }
		
		if (SOURCE_CONNECTION  != null){
			// SOURCE_CONNECTION and TMS_PUSH_SELECT_STMT keep their references after recycling;
			// execute_init replaces both at the start of the next run.
			SOURCE_CONNECTION.recycleStatement(TMS_PUSH_SELECT_STMT);
			SOURCE_CONNECTION.recycle();
		}
	}
		
	protected void execute_main() throws Throwable {
		if (log.isDebugEnabled()) log.debug("CALL PushAutoSendListUpdator===> execute_main()");

		eMsResultSet pushListTableResult = null;
		Iterator iter = null;
		String pushListTable = "";
		
		// Keyed by name, so a later row whose two tables match overwrites the earlier LIST_TABLE
		// entry, and at most one such entry survives.
		Properties tValue = new Properties();

		try {
			if (TMS_PUSH_SELECT_STMT == null) TMS_PUSH_SELECT_STMT = SOURCE_CONNECTION.createStatement();
			pushListTableResult = TMS_PUSH_SELECT_STMT.executeQuery(SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE);
			
			while(pushListTableResult.next()){
				// List Table이 1개일 경우 LIST_TABLE 키로 바로 담기
				if (pushListTableResult.getString("LIST_TABLE1").equals(pushListTableResult.getString("LIST_TABLE2"))) {
				    tValue.setProperty("LIST_TABLE", pushListTableResult.getString("LIST_TABLE1").toString());
				}
				// List Table이 2개 이상일 경우 Map 생성해서 넣기
				else {
				    // With two different tables the row is passed to putToMap, and every value it
				    // leaves in tValue is later treated as a table name.
				    pushListTableResult.putToMap(tValue, false);
				}
			}
			if(pushListTableResult!=null) pushListTableResult.close();
			
			// table 개수 만큼 iterator
			iter = tValue.values().iterator();
			 
			// table name 가져오기
			while (iter.hasNext()) {
			    // Tables come in the hash order of Properties, not in the query's row order.
			    pushListTable = iter.next().toString();
			 
			    // 실제 업데이트하는 함수 (pushListTable 인자값)
			    if (!pushListTable.equals("") && pushListTable != null) {  
			    	// update_process catches its own exceptions, so one failing table does not
			    	// stop the remaining tables.
			    	update_process(pushListTable);
			    }else{
				   log.debug("TARGET TABLE null ", SELECT_TARGET_PUSH_SEND_QUE_LOG_TABLE);
			    }

			}	
		} catch (Exception e) {
			log.error("PushAutoSendListUpdator", "execute_main", e);
		}finally{
			if (pushListTableResult != null){ pushListTableResult.close(); pushListTableResult = null; }
		}

	}

	/**
	 * 결과 행마다 PUSH_LIST_TABLE을 담은 Properties 목록으로 변환
	 */
	public List fromResultSetToList(eMsResultSet rs, String tableName) throws Exception {
		 // Each row gets its own Properties seeded with PUSH_LIST_TABLE before putToMap, so each
		 // entry carries its source table. An empty result yields an empty list.
		 List<Properties> pushResult = new ArrayList<Properties>();
		 while (rs.next()) {
			 Properties pushSendResultValue = new Properties();
			 pushSendResultValue.setProperty("PUSH_LIST_TABLE", tableName);
			 rs.putToMap(pushSendResultValue, false);
			 pushResult.add(pushSendResultValue);
		 }	
		return pushResult;
	}

	/**
	 * For one list table, fetches the post IDs and walks each post's log rows. The list, open,
	 * click and check updates and the flow inserts all run on one connection with auto-commit off.
	 */
	public void update_process(String list_table) throws Exception {
		// eMsRs 발송로그, PushPostIdResult POST_ID 리스트
		log.debug("PushAutoSendListUpdator", "update_process", "=========================== AUTO SEND LIST UPDATE START ==============================");
		
		eMsResultSet PushPostIdResult = null;
		eMsResultSet eMsRs = null;
		
		Properties prePushSendResultValue = new Properties();
		List<Properties> pushPostIdList = null; 
	    ScheduleTblBean stBean = null;
	    
		int result = 0;
	   	boolean updateFlag = false;

	   	StringBuffer insertQryBuff = new StringBuffer(512);
		
		try {
			prePushSendResultValue.setProperty("PUSH_LIST_TABLE", list_table);
			SOURCE_CONNECTION.setAutoCommit(false);
			// ${...} markers are filled from prePushSendResultValue, whose only key set here is
			// PUSH_LIST_TABLE.
			PushPostIdResult = TMS_PUSH_SELECT_STMT.executeQuery(QUERY_TARGET_PUSH_POST_ID_QUERY, prePushSendResultValue, "${", "}");
			
			pushPostIdList = fromResultSetToList(PushPostIdResult,list_table);
			
			// With no post IDs it returns at once. The finally block still closes the result set,
			// but this method does not switch auto-commit back on in that case.
			if(!(pushPostIdList.size()>0)){
				return;
			}
			 
			// Sums rows changed by the check-flag update across all posts of this table, for the
			// closing debug log.
			int cnt=0;
			SOURCE_CONNECTION.setAutoCommit(false);
			for(Properties pushPostIdValue : pushPostIdList){
				
				String post_id = pushPostIdValue.getProperty("POST_ID");
				// The list update uses the table from the post row's LIST_TABLE column, not the
				// list_table argument.
				String push_table = pushPostIdValue.getProperty("LIST_TABLE");
				
				pushPostIdValue.setProperty("PUSH_TABLE", push_table);
				String pushListQuery = UPDATE_TMS_PUSH_LIST.replaceAll("\\$\\{PUSH_TABLE}",  push_table);
				// The previous post's statements are closed first because the list update text
				// differs per post table.
				if (PSTMT != null){ PSTMT.close();  PSTMT = null;  }
				if (OPEN_PSTMT != null){ OPEN_PSTMT.close();  OPEN_PSTMT = null;  }
				if (CLICK_PSTMT != null){ CLICK_PSTMT.close();  CLICK_PSTMT = null;  }
				if (CHECK_PSTMT != null){ CHECK_PSTMT.close();  CHECK_PSTMT = null;  }
				PSTMT          = SOURCE_CONNECTION.prepareStatement(pushListQuery, "${", "}");
				OPEN_PSTMT     = SOURCE_CONNECTION.prepareStatement(UPDATE_TMS_AUTO_SEND_OPEN, "${", "}");
				CLICK_PSTMT    = SOURCE_CONNECTION.prepareStatement(UPDATE_TMS_AUTO_SEND_CLICK, "${", "}");
				CHECK_PSTMT    = SOURCE_CONNECTION.prepareStatement(UPDATE_PUSH_CHECK_FLAG_FINAL, "${", "}");
				
				try {
					// The log query fills its markers from this post's row, which now also carries
					// PUSH_TABLE and PUSH_LIST_TABLE.
					eMsRs = TMS_PUSH_SELECT_STMT.executeQuery(SELECT_PUSH_SEND_QUE_LOG, pushPostIdValue, "${","}");
					int listCnt=0;
					int openCnt=0;
					while(eMsRs.next()){
						Properties p = new Properties();
						// One p serves every step below: DATA_TYPE is overwritten per flow type,
						// and insertFlowPlanData adds MSG_TYPE, PLAN_DAY and related keys. Later
						// updates on this row receive those keys too.
						eMsRs.putToMap(p, false);
						
						// listCnt adds rows changed, not rows read, so a log row whose update
						// touches nothing leaves it unchanged.
						listCnt += PSTMT.executeUpdateLong(p);
						//발송 결과 enhance flow
						//전송결과 값이 0이 아니면 발송결과 플랜 적용

						if(!p.getProperty("PUSHED_CNT","0").equals("0") ){
						    // Reached when PUSHED_CNT is present and is not the exact string "0";
						    // a missing key defaults to "0" and skips this step.
						    p.setProperty("DATA_TYPE", "SEND");
						    try {
						    	insertFlowPlanData(p);
						    } catch (Exception e) {
								// A SEND flow failure is logged with the member ID and skipped, so
								// the row's counter updates still run.
								log.error("PushAutoSendListUpdator {}", "POST_ID :" + post_id + " MEMBER_ID :" + p.getProperty("ORI_MEMBER_ID") + " ERROR MESSAGE : " + e.getMessage());
							}
						 } 
				
					    if(!p.getProperty("OPEN_CNT", "0").equals("0")){   
					    	p.setProperty("DATA_TYPE", "OPEN");
					    	try {
						    		insertFlowPlanData(p);
								} catch (Exception e) {
									log.error("PushAutoSendListUpdator {}", "POST_ID :" + post_id + " MEMBER_ID :" + p.getProperty("ORI_MEMBER_ID") + " ERROR MESSAGE : " + e.getMessage());
								}
					    }
					
						// CLICK errors are not caught here, so they end this post ID's remaining
						// rows. Updates run since the last commit are rolled back.
						if(!p.getProperty("CLICK_CNT","0").equals("0")){
							p.setProperty("DATA_TYPE", "CLICK");
					        insertFlowPlanData(p);
						}
						
						// The open and click counter updates run only after every flow insert of
						// the row, with the same p.
						if(!p.getProperty("OPEN_CNT","0").equals("0")){
							openCnt += OPEN_PSTMT.executeUpdateLong(p);
						}
						if(!p.getProperty("CLICK_CNT","0").equals("0")){
							CLICK_PSTMT.executeUpdateLong(p);
						}
						
						// Runs for every log row, whatever its counts.
						cnt += CHECK_PSTMT.executeUpdateLong(p);
						
						//일정 데이터 건이 쌓여면 커밋한다.
						if (listCnt%5000 == 0) {
							// The test uses the affected-row total, so it holds on every row while
							// that total is still 0. Otherwise it holds only on an exact multiple
							// of 5000; a step from 4999 to 5001 skips the commit.
							log.error("PushAutoSendListUpdator", "POST_ID :" + post_id + " TMS_PUSH_LIST :" + listCnt + " TMS_CAMP_SEND_OPEN :" + openCnt);
							SOURCE_CONNECTION.commit();
						}
					}
					
					log.error("PushAutoSendListUpdator", "POST_ID :" + post_id + " TMS_PUSH_LIST :" + listCnt + " TMS_AUTO_SEND_OPEN :" + openCnt);
					// Commits the rest of this post. If any step above threw, the catch rolls back
					// this post's uncommitted part, and earlier posts stay committed.
					SOURCE_CONNECTION.commit();
					
				} catch (Exception e) {
					log.error("PushAutoSendListUpdator", "update_process", e);
					// After the rollback the loop moves on to the next post ID.
					SOURCE_CONNECTION.rollback();
				}
			}	

			//전체 갯수를 뽑았으므로 마지막에 커밋한다.
			SOURCE_CONNECTION.commit();
			// Reached only when the post loop finishes; if the final commit throws, the outer
			// catch logs it and auto-commit stays off.
			SOURCE_CONNECTION.setAutoCommit(true);
			
			log.debug("PushAutoSendListUpdator", "UPDATE_PUSH_CHECK_FLAG_QUERY", "CHECK_FLAG = '-' -> 'Y'  : " + cnt);
			
			log.debug("PushAutoSendListUpdator", "update_process", "=========================== AUTO SEND LIST UPDATE END ==============================");

		} catch (Exception e) {
			log.error("PushAutoSendListUpdator", "update_process", e);
		} finally{
			// Also runs on the early return and on errors, closing whatever the last post left
			// open.
			if (PushPostIdResult != null){ PushPostIdResult.close(); PushPostIdResult = null; }
			if (eMsRs != null){ eMsRs.close();  eMsRs = null;  }
			if (PSTMT != null){ PSTMT.close();  PSTMT = null;  }		
			if (OPEN_PSTMT != null){ OPEN_PSTMT.close();  OPEN_PSTMT = null;  }		
			if (CLICK_PSTMT != null){ CLICK_PSTMT.close();  CLICK_PSTMT = null;  }
			if (CHECK_PSTMT != null){ CHECK_PSTMT.close();  CHECK_PSTMT = null;  }	
		}
	}

	@Override
	public void release_Resource() {
	}

	@Override
	public void execute_initiate() throws Exception {
		// Renames the task to the base name plus the value of Cal.getSerialDate().
		setName("PushAutoSendListUpdator_at_".concat(Cal.getSerialDate()));
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		log.error("PushAutoSendListUpdator", "init error", thw);
	}

	// SUCCESS_FIRST / SUCCESS_RETRY / FAIL / SKIP / OPEN / CLICK / no Match
	protected String insertFlowPlanData(Object target) throws Exception {
		// The target must be a Properties with a numeric FAIL_CNT; otherwise parseInt throws
		// NumberFormatException before DATA_TYPE is checked. The caller ignores the returned
		// label.
		Properties propLogData    = (Properties)target;
		String dataType           = propLogData.getProperty("DATA_TYPE");
		boolean isResend          = propLogData.getProperty("IS_RESEND", "false").equals("true");
		int failCnt               = Integer.parseInt(propLogData.getProperty("FAIL_CNT"));
		String postId             = propLogData.getProperty("POST_ID");
		String actType            = "SKIP";
		
		// Failure wins over resend: FAIL_CNT 1 with IS_RESEND "true" gives FAIL; FAIL_CNT 0 with
		// "true" gives SUCCESS_RETRY; otherwise SUCCESS_FIRST.
		if(dataType.equals("SEND")) {
			if(failCnt > 0) {       // 1건이라도 FAIL시 FAIL
				actType = "FAIL";
			} else if(isResend) {   // 재발송 로그 처리
				actType = "SUCCESS_RETRY";
			} else {                // 최초 발송 로그 처리
				actType = "SUCCESS_FIRST";
			}
		} else if(dataType.equals("OPEN")) {
			actType = "OPEN";
		} else if(dataType.equals("CLICK")) {
			actType = "CLICK";
		} else {
			// Unknown data types return before any plan lookup or insert.
			return "SKIP";
		}
		
		// 캠페인 Plan 여부 체크
		PlanBean bean = PlanBean.getPlanBean(postId);
		if(bean == null) {
			bean = new PlanBean();
			
			if(PPS_SELECT_FLOW_DATA == null) {
				PPS_SELECT_FLOW_DATA  = SOURCE_CONNECTION.prepareStatement(QUERY_SELECT_PLAN_INFO, "${", "}");
			}
			
			// The plan query fills its markers from the log row, which carries POST_ID.
			eMsResultSet rsFlowData = PPS_SELECT_FLOW_DATA.executeQuery(propLogData);
			
			ArrayList arrTarget = new ArrayList();
			while(rsFlowData.next()) {
				Properties prop = new Properties();
				prop.setProperty("MSG_TYPE", rsFlowData.getString("MSG_TYPE"));
				prop.setProperty("MSG_TYPE_SEQ", rsFlowData.getString("MSG_TYPE_SEQ"));
				prop.setProperty("PLAN_DAY", rsFlowData.getString("PLAN_DAY"));
				prop.setProperty("PLAN_HOUR", rsFlowData.getString("PLAN_HOUR"));
				prop.setProperty("PLAN_STATUS", rsFlowData.getString("PLAN_STATUS"));
				
				arrTarget.add(prop);
			}
			
			bean.setPostId(postId);
			bean.setArrTarget(arrTarget);
			PlanBean.setPlanBean(bean);
		}
		
		// Whether a post has a plan comes from isPlanYn, checked only after loading.
		if(!bean.isPlanYn()) {
			return "SKIP";
		}
		
		ArrayList<Properties> dataList = bean.getArrTarget();
		
		int dataCnt = dataList.size();
		String msgType = "";
		String msgTypeSeq = "";
		String planStatus = "";
		String planDay = "";
		String planHour = "";
		
		boolean actFlag = false;
		// Each plan row whose status accepts actType gets its own insert, so one log row can write
		// several flow rows. Example: with rows A and S, SUCCESS_FIRST inserts twice, and
		// SUCCESS_RETRY inserts once, under S.
		for(int i = 0 ; i < dataCnt ; i++) {
			Properties propPlanData = dataList.get(i);
			msgType = propPlanData.getProperty("MSG_TYPE");
			msgTypeSeq = propPlanData.getProperty("MSG_TYPE_SEQ");
			planStatus = propPlanData.getProperty("PLAN_STATUS");
			planDay  = propPlanData.getProperty("PLAN_DAY");
			planHour = propPlanData.getProperty("PLAN_HOUR");
			
			if (log.isDebugEnabled()) {
				log.debug("[planStatus]" + planStatus + "[actType]" + actType);
			}
			
			// A takes first sends and failures but not retries. S takes both success kinds; F, O
			// and C take FAIL, OPEN and CLICK, and any other status is skipped.
			if("A".equals(planStatus)) {          // 전체
				if("SUCCESS_FIRST".equals(actType) || "FAIL".equals(actType)) {
					if (log.isDebugEnabled()) log.debug("[TARGET_AREA]<Type:ALL> SUCCESS_FIRST / FAIL");
				} else continue;
			} else if("S".equals(planStatus)) {   // 성공
				if("SUCCESS_FIRST".equals(actType) || "SUCCESS_RETRY".equals(actType)) {
					if (log.isDebugEnabled()) log.debug("[TARGET_AREA]<Type:SUCCESS> SUCCESS_FIRST / SUCCESS_RETRY");
				} else continue;
			} else if("F".equals(planStatus)) {   // 실패
				if("FAIL".equals(actType)) {
					if (log.isDebugEnabled()) log.debug("[TARGET_AREA]<Type:FAIL> FAIL_FIRST");
				} else continue;
			} else if("O".equals(planStatus)) {
				if("OPEN".equals(actType)) {
					if (log.isDebugEnabled()) log.debug("[TARGET_AREA]<Type:OPEN> OPEN");
				} else continue;
			} else if("C".equals(planStatus)) {
				if("CLICK".equals(actType)) {
					if (log.isDebugEnabled()) log.debug("[TARGET_AREA]<Type:CLICK> CLICK");
				} else continue;
			} else continue;
			
			// 취합된 로그결과와 planData 취합
			propLogData.setProperty("MSG_TYPE", msgType); /* 메시지종류 */
			propLogData.setProperty("MSG_TYPE_SEQ", msgTypeSeq);
			propLogData.setProperty("PLAN_STATUS", planStatus); /* MARKETER 캠페인 상태 */
			// A day or hour that StringUtil.isNull judges empty is stored as "0".
			propLogData.setProperty("PLAN_DAY", StringUtil.isNull(planDay) ? "0" : planDay);
			propLogData.setProperty("PLAN_HOUR",  StringUtil.isNull(planHour) ? "0" : planHour);
			
			// Prepared on first use in a run and reused until releaseResource closes it.
			if(PPS_INSERT_FLOW_DATA == null) {
				PPS_INSERT_FLOW_DATA = SOURCE_CONNECTION.prepareStatement(QUERY_INSERT_FLOW_DATA, "${", "}");
			}
			
			int cnt_insert = PPS_INSERT_FLOW_DATA.executeUpdate(propLogData);
			
			// Only an insert count of exactly 1 counts as a match; any other count is logged at
			// debug level and leaves actFlag unchanged.
			if(cnt_insert!=1) {
				log.debug("[ERROR] insert fail <FLOW_DATA> "+ propLogData.toString() );
			} else {
				actFlag = true;
			}
		}
	
		// If no plan row both matched and inserted, the result is "no Match" even though the post
		// has a plan.
		if(!actFlag) {
			actType = "no Match";
		}
		
		return actType;
	}
}
