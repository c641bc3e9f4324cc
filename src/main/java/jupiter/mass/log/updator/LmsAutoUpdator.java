/*
 * Copies per-recipient LMS send results from a module database into the main database on an
 * interval schedule. Each run, execute opens one pooled connection to each database, then
 * execute_main reads the list table names from the module database and calls update_process for
 * each table. update_process reads that table's result rows, writes each row to the main database,
 * flags it in the module table and tallies counts per POST_ID. It then writes a schedule summary
 * per POST_ID and, through insertFlowPlanData, FLOW_DATA rows. CAMP_SCHEDULE_PPT and the two flow
 * statements are static, are reset at the start or end of every run, and are shared by all tables
 * in that run.
 */
package jupiter.mass.log.updator;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.bean.PlanBean;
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
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

/**
 * LMS 모듈 DB 에 생성된 발송 결과 데이터를 TMS DB 에 업데이트 한다.
 */
public class LmsAutoUpdator extends Task {

	/*** 로거 생성 ***/
	private static final Logger log  = LoggerFactory.getLogger(LmsAutoUpdator.class);
	
	/** DB 접속정보 */
	private static ConnectInfo  TARGET_CONNECT_INFO     = null;
    static {
        
        // Built once at class load from the sms.db.* properties, so every instance connects the
        // module side with the same settings.
        TARGET_CONNECT_INFO = new ConnectInfo();
        TARGET_CONNECT_INFO.setDRIVER(eMsSystem.getProperty("sms.db.driver"));
        TARGET_CONNECT_INFO.setDB_URL(eMsSystem.getProperty("sms.db.url"));
        TARGET_CONNECT_INFO.setDB_UID(eMsSystem.getProperty("sms.db.id"));
        TARGET_CONNECT_INFO.setDB_PASS(eMsSystem.getProperty("sms.db.pass"));
        TARGET_CONNECT_INFO.setDB_INIT_QUERY(eMsSystem.getProperty("sms.db.init"));
        TARGET_CONNECT_INFO.setDB_BASE_CHARSET(eMsSystem.getProperty("sms.db.base.charset"));
        TARGET_CONNECT_INFO.setDB_OUT_CHARSET(eMsSystem.getProperty("sms.db.out.charset"));
        TARGET_CONNECT_INFO.setDB_IN_CHARSET(eMsSystem.getProperty("sms.db.in.charset"));
    }
	/** TMS DB 접속 컨넥션 */
	private eMsConnection SOURCE_CONNECTION = null;
	/** LMS 모듈 DB 접속 컨넥션 */
	private eMsConnection TARGET_CONNECTION = null;

	private eMsStatement TMS_SMS_SELECT_STMT = null;
	private eMsStatement TMS_SMS_UPDATE_STMT = null;
	
	private eMsStatement MODULE_SMS_SELECT_STMT = null;
	/**
	 * Rebuilt for each list table because the table name is written into its SQL text, not bound
	 * per row.
	 */
	private eMsPreparedStatement MODULE_SMS_UPDATE_STMT = null;
	
	/**
	 * Filled in the constructor; ${...} placeholders are replaced from a Properties map when each
	 * query runs.
	 */
	private String QUERY_SELECT_TARGET_SMS_LIST_TABLE   = null;
	private String QUERY_TARGET_SMS_RESULT_QUERY        = null;
	private String QUERY_UPDATE_MASS_RESULT_QUERY       = null;
	private String QUERY_UPDATE_SMS_TRAN_FLAG_QUERY    = null;
	private String QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = null;
	
	/**
	 * Keyed by POST_ID and holding ScheduleTblBean counters. It is cleared only in execute_init,
	 * so counts build up across every list table of one run.
	 */
	private static Hashtable CAMP_SCHEDULE_PPT    = new Hashtable();
	private String QUERY_UPDATE_RESULT = null;
	
	/** FLOW_PLAN DATA SEARCH 용	 */
	private static eMsPreparedStatement PPS_SELECT_FLOW_DATA = null;
	/** FLOW_PLAN DATA INSERT 용	 */
	private static eMsPreparedStatement PPS_INSERT_FLOW_DATA = null;
	
	/**플랜 정보 조회 SQL */
	private static String QUERY_SELECT_PLAN_INFO = SqlManager.getQuery("FLOW_PLAN", "QUERY_SELECT_PLAN_INFO");
	/**플랜 정보 Insert SQL */
	private static String QUERY_INSERT_FLOW_DATA = SqlManager.getQuery("FLOW_PLAN", "QUERY_INSERT_FLOW_DATA");
	
	public LmsAutoUpdator() {
		super(Task.TYPE_INTERVAL, 2L);

		setName("LmsAutoUpdator");
		setTaskID("LmsAutoUpdator");
		
		// The select and flag queries use LMS-specific keys, while the mass result and summary
		// queries use shared keys of the AUTO_UPDATE group.
		QUERY_SELECT_TARGET_SMS_LIST_TABLE = SqlManager.getQuery("AUTO_UPDATE","QUERY_SELECT_TARGET_LMS_LIST_TABLE");
		QUERY_TARGET_SMS_RESULT_QUERY = SqlManager.getQuery("AUTO_UPDATE","QUERY_TARGET_LMS_RESULT_QUERY");
		QUERY_UPDATE_MASS_RESULT_QUERY = SqlManager.getQuery("AUTO_UPDATE","QUERY_UPDATE_MASS_RESULT_QUERY");
		QUERY_UPDATE_SMS_TRAN_FLAG_QUERY = SqlManager.getQuery("AUTO_UPDATE","QUERY_UPDATE_LMS_TRAN_FLAG_QUERY");
		QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = SqlManager.getQuery("AUTO_UPDATE","QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY");
		
		// Used instead of the mass result query for rows whose MEMBER_ID carries a '^' suffix.
		QUERY_UPDATE_RESULT = SqlManager.getQuery("PERSONAL_RESEND","QUERY_UPDATE_RESULT");
	}
	
	/**
	 * 실행 엔트리 메소드 
	 */
	@Override
	public void execute() {

		if(log.isDebugEnabled()){ 
			log.debug("CALL LmsAutoUpdator===> execute()");
		}

		try {

			// Init must run first because main uses its statements; if either throws, the finally
			// block still releases whatever was opened.
			execute_init();
			execute_main();
		} catch (Throwable thw) {

			log.error("CALL execute() ERROR", thw);
		} finally {

			releaseResource();
		}
	}
	
	/**
	 * LmsAutoUpdator 를 수행하기 위해 필요한 environments 을 설정한다.  
	 * 
	 * @throws Throwable
	 */
	protected void execute_init() throws Throwable {

		if(log.isDebugEnabled()){ 
			log.debug("CALL LmsAutoUpdator===> execute_init()");
		}

		SOURCE_CONNECTION = ConnectionPool.getConnection();
		// Reset here so summaries from an earlier run are not written again.
		CAMP_SCHEDULE_PPT.clear();
		TARGET_CONNECTION = ConnectionPool.getConnection(TARGET_CONNECT_INFO);

		TMS_SMS_SELECT_STMT = SOURCE_CONNECTION.createStatement();
		TMS_SMS_UPDATE_STMT = SOURCE_CONNECTION.createStatement();
		
		MODULE_SMS_SELECT_STMT = TARGET_CONNECTION.createStatement();
		// Left empty here; update_process creates it once the table name is known.
		MODULE_SMS_UPDATE_STMT = null;
	}

	protected void releaseResource() {

		if(log.isDebugEnabled()){ 
			log.debug("CALL LmsAutoUpdator===> releaseResource()");
		}
		
		// The static statements are closed and nulled so the next run prepares them again on its
		// new source connection.
		if (PPS_SELECT_FLOW_DATA != null) {
			PPS_SELECT_FLOW_DATA.close();
			PPS_SELECT_FLOW_DATA = null;
		}
		
		if (PPS_INSERT_FLOW_DATA != null) {
			PPS_INSERT_FLOW_DATA.close();
			PPS_INSERT_FLOW_DATA = null;
		}
		
		if (SOURCE_CONNECTION != null) {
			SOURCE_CONNECTION.recycleStatement(TMS_SMS_SELECT_STMT);
			SOURCE_CONNECTION.recycleStatement(TMS_SMS_UPDATE_STMT);
			SOURCE_CONNECTION.recycle();
		}
		if (TARGET_CONNECTION != null) {
			TARGET_CONNECTION.recycleStatement(MODULE_SMS_UPDATE_STMT);
			TARGET_CONNECTION.recycleStatement(MODULE_SMS_SELECT_STMT);
			TARGET_CONNECTION.recycle();
		}
	}

	/**
	 * LmsAutoUpdator 관련 핵심로직(업데이트 대상 리스트 추출)을 수행한다.  
	 * 
	 * @throws Throwable
	 */
	protected void execute_main() throws Throwable {

		if(log.isDebugEnabled()){ 
			log.debug("CALL LmsAutoUpdator===> execute_main()");
		}
		
		eMsResultSet smsListTableResult = null;
		Properties tValue = new Properties();
		try {
			// Each row gives LIST_TABLE1 and LIST_TABLE2. When they are equal, one LIST_TABLE
			// entry is stored; otherwise the row goes through putToMap. Because tValue is keyed, a
			// later row with the same key replaces an earlier one.
			smsListTableResult = MODULE_SMS_SELECT_STMT.executeQuery(QUERY_SELECT_TARGET_SMS_LIST_TABLE);
			while (smsListTableResult.next()) {
				if(smsListTableResult.getString("LIST_TABLE1").equals(smsListTableResult.getString("LIST_TABLE2"))){
					tValue.setProperty("LIST_TABLE",smsListTableResult.getString("LIST_TABLE1").toString());
				} else {
					smsListTableResult.putToMap(tValue, false);
				}
			}
			if (smsListTableResult != null ) {
				smsListTableResult.close();
			}
			
			// Every stored value is a table to process; Properties gives no order, so the tables
			// are processed in no fixed order.
			Iterator iter = tValue.values().iterator();
			while (iter.hasNext()) {
				String smsListTable = iter.next().toString();
				if(!smsListTable.equals("") && smsListTable != null){
					update_process(smsListTable);
				} else {
					log.debug("TARGET TABLE null ",QUERY_SELECT_TARGET_SMS_LIST_TABLE);
				}
			}
			
		} catch (Exception e) {
			log.error( "LmsAutoUpdator", "execute_main",e);
			
		} finally {
			if (smsListTableResult != null ) {
				smsListTableResult.close();
			}
		}
	}
	
	public void update_process(String list_table) throws Exception {
		eMsResultSet moduleSMSResult = null;
		Properties sMsSendResultValue = new Properties();
		Properties tableNameProp = null;
		ScheduleTblBean stBean = null;
		ScheduleTblBean updateBean = null;
		int result = 0;
		int count = 0;
		boolean updateFlag = false;
		StringBuffer buff = new StringBuffer(512);
		String postId = "";
		String memberId = "";
		
		try {
			sMsSendResultValue.setProperty("LMS_LIST_TABLE", list_table);
			// ${LMS_LIST_TABLE} is replaced with the current table name in the result query.
			moduleSMSResult = MODULE_SMS_SELECT_STMT.executeQuery(QUERY_TARGET_SMS_RESULT_QUERY, sMsSendResultValue, "${", "}");
			
			// SMS_TRAN UPDATE 준비
			tableNameProp = new Properties();
			tableNameProp.setProperty("LMS_LIST_TABLE", list_table);
			StringBuffer buffer = new StringBuffer();
			// Only the table name is written into the flag query here; its other placeholders stay
			// for the prepared statement to bind from each row.
			StringConvertUtil.ConvertString(buffer, QUERY_UPDATE_SMS_TRAN_FLAG_QUERY, tableNameProp, "${", "}", true, true);
			// The statement built for the previous table is handed back before it is replaced.
			if (MODULE_SMS_UPDATE_STMT != null) {
				TARGET_CONNECTION.recycleStatement(MODULE_SMS_UPDATE_STMT);
				MODULE_SMS_UPDATE_STMT = null;
			}
			MODULE_SMS_UPDATE_STMT = new eMsPreparedStatement(buffer.toString(), "${", "}");
			MODULE_SMS_UPDATE_STMT.connectTo(TARGET_CONNECTION);
					
			while (moduleSMSResult.next()) {
				updateFlag = true;
				// The map is cleared for every row so no column carries over from the previous
				// row; the table name is then put back.
				sMsSendResultValue.clear();
				sMsSendResultValue.setProperty("LMS_LIST_TABLE", list_table);
				moduleSMSResult.putToMap(sMsSendResultValue, false);
				postId = sMsSendResultValue.getProperty("POST_ID").trim();
				memberId = sMsSendResultValue.getProperty("MEMBER_ID").trim();
				
				stBean = (ScheduleTblBean)CAMP_SCHEDULE_PPT.get(postId);
				
				if (stBean == null) {
					stBean = new ScheduleTblBean(postId);
					CAMP_SCHEDULE_PPT.put(postId, stBean);
				}
				
				// POST_ID is split at its first underscore, e.g. "A1_7_2" gives WORKDAY "A1" and
				// SEQNO "7_2". Without an underscore, substring throws, and the catch below ends
				// this table's pass.
				int posPostid = postId.indexOf("_");
				String workDay   = postId.substring(0, posPostid);
				String seqNo  = postId.substring(posPostid + 1);
				sMsSendResultValue.setProperty("WORKDAY", workDay);
				sMsSendResultValue.setProperty("SEQNO", seqNo);
				
				// Resend form id_seq^work, e.g. "M9_3^2": pos=4 and pos2=2 give M_ID "M9",
				// M_ID_SEQ "3" and WORK_SEQ "2". Such rows add no counts and no flow data, but
				// their bean was already registered above, so their POST_ID still gets a summary
				// update.
				if (sMsSendResultValue.getProperty("MEMBER_ID").indexOf("^") > 0 ) {
					int pos = memberId.lastIndexOf("^");
					int pos2 = memberId.lastIndexOf("_");
					String mId = memberId.substring(0,pos2);
					String mIdSeq  = memberId.substring(pos2 + 1, pos);
					String workSeq  = memberId.substring(pos+1);
					sMsSendResultValue.setProperty("M_ID", mId);
					sMsSendResultValue.setProperty("M_ID_SEQ", mIdSeq);
					sMsSendResultValue.setProperty("WORK_SEQ", workSeq);
					
					TMS_SMS_UPDATE_STMT.executeUpdate(QUERY_UPDATE_RESULT, sMsSendResultValue, "${", "}");
					MODULE_SMS_UPDATE_STMT.executeUpdate(sMsSendResultValue);
					// The flag stays set, so the schedule summary below still runs for the
					// other rows of this table.
					continue;
				}
				
				// Plain form id_seq split at the last underscore, e.g. "AB_C_4" gives MEMBER_ID
				// "AB_C" and MEMBER_ID_SEQ "4". MEMBER_ID is overwritten with the base id before
				// the mass update binds it.
				int posMid = memberId.lastIndexOf("_");
				String mId = memberId.substring(0,posMid);
				String mIdSeq  = memberId.substring(posMid + 1);
				sMsSendResultValue.setProperty("MEMBER_ID", mId);
				sMsSendResultValue.setProperty("MEMBER_ID_SEQ", mIdSeq);
				
				TMS_SMS_UPDATE_STMT.executeUpdate(QUERY_UPDATE_MASS_RESULT_QUERY, sMsSendResultValue, "${", "}");
				// The module row is flagged only after the main database update has run without
				// throwing.
				MODULE_SMS_UPDATE_STMT.executeUpdate(sMsSendResultValue);
				
				// FAIL_CNT must parse as an integer; a missing or non-numeric value throws, and
				// the rest of the table is skipped.
				if (Integer.parseInt(sMsSendResultValue.getProperty("FAIL_CNT")) > 0) {
					stBean.addFailCnt();
					stBean.addErrorCnt(sMsSendResultValue.getProperty("ERROR_CODE"));
				}
				
				// Every plain-form row counts as one push, whether it failed or not.
				stBean.addPush();
				
				//***** PLAN UTIL START *****
				insertFlowPlanData(sMsSendResultValue);
				//***** PLAN UTIL END *****
			} // END WHILE
			// Flow plan data is written per row inside the loop above.
			if (CAMP_SCHEDULE_PPT.size() <= 0) return;
			// Runs only if this table produced at least one row. It then updates every bean in the
			// map, so beans from tables handled earlier in this run are written again with their
			// running totals.
			if (updateFlag) {
				Enumeration e = CAMP_SCHEDULE_PPT.elements();
				while( e.hasMoreElements() ){
					stBean = (ScheduleTblBean)e.nextElement();
					buff.setLength(0);
					if(log.isDebugEnabled()) {
						log.debug("[stBean content]\n\t"+stBean.toString());
					}
					// The bean's "AUTO" element supplies the values for the summary query's
					// placeholders.
					StringConvertUtil.ConvertString(buff, QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY, stBean.getElement("AUTO"), "${", "}", true, false);
					result = TMS_SMS_UPDATE_STMT.executeUpdate(buff.toString());
					// An affected-row count below 1 means no schedule row matched; this is only
					// logged, and the loop continues.
					if (result < 1) {
						log.debug("[SCHEDULE SUMMARY FAIL]:"+stBean.getName());
					} else {
						count++;
					}
				}
				if (count == CAMP_SCHEDULE_PPT.size()) {
					
				}
			}
		} catch (Exception e) {
			// The error is logged and not rethrown, so execute_main goes on with the next list
			// table.
			log.error( "LmsAutoUpdator", "execute_main",e);
		} finally {
			if (moduleSMSResult != null) {
				moduleSMSResult.close();
			}
		}
	}
	
	/**
	 * 플랜 대상 캠페인 정보 FLOW_DATA 테이블에 추가
	 * @param target	-> target Properties 객체
	 * @throws Exception
	 */
	protected String insertFlowPlanData(Object target) throws Exception {
		Properties propLogData = (Properties) target;
		
		// IS_RESEND defaults to "false" when absent, so rows without it count as first sends.
		boolean isResend = propLogData.getProperty("IS_RESEND", "false").equals("true");
		
		int failCnt = Integer.parseInt(propLogData.getProperty("FAIL_CNT"));
		String postId = propLogData.getProperty("POST_ID");
		
		// FAIL_CNT > 0 gives FAIL; otherwise a resend gives SUCCESS_RETRY and a first send gives
		// SUCCESS_FIRST. "SKIP" is returned only by the early exits below.
		String actType = "SKIP";
		if (failCnt > 0) {
			// 실패
			actType = "FAIL";
		} else {
			//성공
			if (isResend) {
				// 재발송
				actType = "SUCCESS_RETRY";
			} else {
				// 최초 발송
				actType = "SUCCESS_FIRST";
			}
		}
		
		// Plan info is looked up through PlanBean's cache by POST_ID, so the database is queried
		// only on a cache miss.
		PlanBean bean = PlanBean.getPlanBean(postId);
		
		if (bean == null) {
			// DB 에서 Plan 정보 조회 후, bean 생성
			bean = new PlanBean();
			
			// Prepared on first use in a run and closed in releaseResource.
			if (PPS_SELECT_FLOW_DATA == null) {
				PPS_SELECT_FLOW_DATA = SOURCE_CONNECTION.prepareStatement(QUERY_SELECT_PLAN_INFO, "${", "}");
			}
			
			ArrayList arrTarget = new ArrayList();
		
			eMsResultSet rsFlowData = null;
			// Errors from the lookup are logged and the bean is not cached, so the lookup runs
			// again for the next row of that POST_ID.
			try{
				// The row's own properties bind the placeholders of the plan query.
				rsFlowData = PPS_SELECT_FLOW_DATA.executeQuery(propLogData);
				while (rsFlowData.next()) {
					Properties prop = new Properties();
					prop.setProperty("MSG_TYPE",     rsFlowData.getString("MSG_TYPE"));
					prop.setProperty("MSG_TYPE_SEQ", rsFlowData.getString("MSG_TYPE_SEQ"));
					prop.setProperty("PLAN_DAY",     rsFlowData.getString("PLAN_DAY"));
					prop.setProperty("PLAN_HOUR",    rsFlowData.getString("PLAN_HOUR"));
					prop.setProperty("PLAN_STATUS",  rsFlowData.getString("PLAN_STATUS"));
					arrTarget.add(prop);
				}
			
			}catch(Exception e){
				log.error("insertFlowPlanData plan lookup error : " + postId, e);
				return "SKIP";
			}finally{
				if(rsFlowData != null) { rsFlowData.close(); rsFlowData = null; }
			}
				
			bean.setPostId(postId);
			bean.setArrTarget(arrTarget);
			// The bean is cached even when no plan rows came back; isPlanYn then decides whether
			// the POST_ID takes part.
			PlanBean.setPlanBean(bean);
		}
		
		// 플랜 대상 캠페인 유무
		if (!bean.isPlanYn()) return "SKIP";
		
		// Each plan row is matched against actType. Status A accepts SUCCESS_FIRST or FAIL, S
		// accepts SUCCESS_FIRST or SUCCESS_RETRY, F accepts only FAIL, and other statuses are
		// skipped. For example, a plan row with status S and actType FAIL is skipped.
		ArrayList<Properties> dataList = bean.getArrTarget();
		int dataCnt = dataList.size();
		
		String msgType = "";
		String msgTypeSeq = "";
		String planStatus = "";
		String planDay = "";
		String planHour = "";
		
		boolean actFlag = false;
		for (int i = 0 ; i < dataCnt ; i++) {
			Properties propPlanData = dataList.get(i);
			msgType     = propPlanData.getProperty("MSG_TYPE");
			msgTypeSeq  = propPlanData.getProperty("MSG_TYPE_SEQ");
			planStatus  = propPlanData.getProperty("PLAN_STATUS");
			planDay     = propPlanData.getProperty("PLAN_DAY");
			planHour    = propPlanData.getProperty("PLAN_HOUR");
			
			if (log.isDebugEnabled()) {
				log.debug("[planStatus]" + planStatus + "[actType]" + actType );
			}
			
			if ("A".equals(planStatus)) {
				if ("SUCCESS_FIRST".equals(actType) || "FAIL".equals(actType)) {
					if (log.isDebugEnabled()) {
						log.debug("[TARGET_AREA]<Type:ALL> " + "SUCCESS_FIRST / FAIL");
					}
				} else {
					continue;
				}
			} else if ("S".equals(planStatus)) {
				if ("SUCCESS_FIRST".equals(actType) || "SUCCESS_RETRY".equals(actType)) {
					if (log.isDebugEnabled()) {
						log.debug("[TARGET_AREA]<Type:SUCCESS> " + "SUCCESS_FIRST / SUCCESS_RETRY");
					}
				} else {
					continue;
				}
			} else if ("F".equals(planStatus)) {
				if ("FAIL".equals(actType)) {
					if (log.isDebugEnabled()) {
						log.debug("[TARGET_AREA]<Type:FAIL> " + "FAIL_FIRST");
					}
				} else {
					continue;
				}
			} else {
				continue;
			}
			
			// These values are written into the caller's row map, which is cleared at the next
			// result row. A blank PLAN_DAY or PLAN_HOUR becomes "0".
			propLogData.setProperty("MSG_TYPE", msgType);
			propLogData.setProperty("MSG_TYPE_SEQ", msgTypeSeq);
			propLogData.setProperty("PLAN_STATUS", planStatus);
			propLogData.setProperty("PLAN_DAY", StringUtil.isNull(planDay) ? "0" : planDay );
			propLogData.setProperty("PLAN_HOUR", StringUtil.isNull(planHour) ? "0" : planHour );
			
			if (PPS_INSERT_FLOW_DATA == null) {
				// FLOW_DATA INSERT 문 준비
				PPS_INSERT_FLOW_DATA = SOURCE_CONNECTION.prepareStatement(QUERY_INSERT_FLOW_DATA,"${","}");	
			}
			
			// One FLOW_DATA row is inserted per matching plan row. An affected count other than 1
			// is only logged.
			int cnt_insert = PPS_INSERT_FLOW_DATA.executeUpdate(propLogData);
			if(cnt_insert != 1) {
				log.debug("[ERROR] insert fail <FLOW_DATA> " + propLogData.toString());
			} else {
				actFlag = true;
			}
		}
		// Returned when no insert reported exactly one row, whether no plan row matched or the
		// inserts failed. The caller ignores the return value.
		if (!actFlag) {
			actType = "no Match";
		}
		return actType;
	}

	/**
	 * 사용한 자원을 해제한다.
	 */
	@Override
	public void release_Resource() {
		
		// Performs the same teardown as releaseResource, for the Task framework's release hook.
		if (PPS_SELECT_FLOW_DATA != null) {
			PPS_SELECT_FLOW_DATA.close();
			PPS_SELECT_FLOW_DATA = null;
		}
		
		if (PPS_INSERT_FLOW_DATA != null) {
			PPS_INSERT_FLOW_DATA.close();
			PPS_INSERT_FLOW_DATA = null;
		}
		
		if (SOURCE_CONNECTION != null) {
			SOURCE_CONNECTION.recycleStatement(TMS_SMS_SELECT_STMT);
			SOURCE_CONNECTION.recycleStatement(TMS_SMS_UPDATE_STMT);
			SOURCE_CONNECTION.recycle();
		}
		if (TARGET_CONNECTION != null) {
			TARGET_CONNECTION.recycleStatement(MODULE_SMS_UPDATE_STMT);
			TARGET_CONNECTION.recycleStatement(MODULE_SMS_SELECT_STMT);
			TARGET_CONNECTION.recycle();
		}
		
	}
	
	@Override
	public void execute_initiate() throws Exception {
		// The task name gets the value of Cal.getSerialDate() appended at each start.
		setName("LmsAutoUpdator_at_".concat(Cal.getSerialDate()));
	}
	
	@Override
	public void execute_initiateError(Throwable thw) {
		// Start-up failures are only logged.
		log.error("LmsAutoUpdator", "init error", thw);
	}
}
