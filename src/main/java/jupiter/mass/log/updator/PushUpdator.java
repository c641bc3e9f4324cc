/*
 * Scheduled task that reads push send results and feeds each row to a campaign or automatic-send
 * list updater by its REQ_UID prefix. It counts sends, failures, opens and clicks per POST_ID and
 * writes the totals back as schedule summary updates. A run goes execute → execute_init (pooled
 * connection, three statements, cleared buffers) → execute_main (find list tables) →
 * update_process per table → schdSummary per buffer → releaseResource. The connection, the
 * statements and the two per-POST_ID Hashtables are shared across these calls. setTaskProperty has
 * to run before execute, because update_process reads MAX_ID and MIN_ID from TASK_PROPERTY.
 */
package jupiter.mass.log.updator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

public class PushUpdator extends Task {
	
	private final static Logger log = 
		LoggerFactory.getLogger(PushUpdator.class);

	/**
	 * Taken from ConnectionPool in execute_init for a single run; releaseResource recycles it and
	 * its three statements.
	 */
	private eMsConnection SOURCE_CONNECTION = null;
	
	/**
	 * Runs QUERY_SELECT_TARGET_PUSH_LIST_TABLE; the next two run the per-table result select and
	 * the summary updates.
	 */
	private eMsStatement TMS_PUSH_SELECT_STMT = null;
	private eMsStatement MODULE_PUSH_SELECT_STMT = null;
	private eMsStatement MODULE_PUSH_UPDATE_STMT = null;		
	
	// 참조 쿼리 셋팅
	private String QUERY_SELECT_TARGET_PUSH_LIST_TABLE = null;			
	/**
	 * Template whose ${PUSH_LIST_TABLE}, ${MAX_ID} and ${MIN_ID} placeholders are filled in by
	 * executeQuery in update_process.
	 */
	private String QUERY_TARGET_PUSH_RESULT_QUERY = null;
	/**
	 * Campaign summary template, filled by schdSummary from a bean's getElement map; the _AUTO one
	 * below is used for the automatic-send buffer.
	 */
	private String QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = null;
	private String QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO = null;
	
	private String THREAD_ID = null;
	
	// 캠페인 전송별 버퍼
	private Hashtable CAMP_SCHEDULE_PPT = new Hashtable();
	
	// 자동발송 전송별 버퍼
	private Hashtable AUTO_SCHEDULE_PPT = new Hashtable();
	
	private Hashtable PPS_LIST = new Hashtable();

	
	/**
	 * RTN_TYPE codes for open and click rows; send rows are matched against the literal "S".
	 */
	public static final String OPEN_TYPE = "R";
	public static final String CLICK_TYPE = "C";
	
	/**
	 * Loads SQL templates from the COMMON_UPDATE and PUSH_UPDATE groups once per instance.
	 */
	public PushUpdator() {
		QUERY_SELECT_TARGET_PUSH_LIST_TABLE = 
				SqlManager.getQuery("COMMON_UPDATE", "QUERY_SELECT_TARGET_PUSH_LIST_TABLE");
		
		QUERY_TARGET_PUSH_RESULT_QUERY = 
				SqlManager.getQuery("COMMON_UPDATE", "QUERY_TARGET_PUSH_RESULT_QUERY");

		QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = 
				SqlManager.getQuery("PUSH_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY");
		
		QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO = 
				SqlManager.getQuery("PUSH_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO");
	}

	/**
	 * THREAD_ID makes the task ID per thread, e.g. THREAD_ID "2" gives "PushUpdator_2".
	 */
	public void setTaskProperty(Properties prop) {
		TASK_PROPERTY = prop;
		setName("PushUpdator");
		setTaskID("PushUpdator_" + TASK_PROPERTY.getProperty("THREAD_ID"));	
		THREAD_ID = TASK_PROPERTY.getProperty("THREAD_ID");
	}
	
	/**
	 * Any Throwable from init or main is logged, and releaseResource runs in every case so the
	 * pooled connection goes back.
	 */
	public void execute() {
		if(log.isDebugEnabled()) {
			log.debug("CALL PushUpdator===> execute()");
		}
		try{
			execute_init();
			execute_main();
		}
		catch(Throwable thw) {
			log.error("PushUpdator", "CALL execute() ERROR", thw);
		}
		finally{
			releaseResource();
		}
	}
	
	/**
	 * Pads one-digit months, so ("3", "MASS") gives "TMS_CAMP_SEND_LIST_03"; any type other than
	 * "AUTO" yields the campaign table name.
	 */
	protected String getMonthListTableName(String month,String type){
		month = month.length() == 1? "0"+month : month;
		
		if ("AUTO".equals(type)){
			return "TMS_AUTO_SEND_LIST_"+month;
		}else{
			return "TMS_CAMP_SEND_LIST_"+month;	
		}
	}

	/**
	 * The buffers are cleared here so counts left from an earlier run are not summarized again.
	 */
	protected void execute_init() throws Throwable {
		if(log.isDebugEnabled()) {
			log.debug("CALL PushUpdator===> execute_init()");
		}
		SOURCE_CONNECTION = ConnectionPool.getConnection();
		
		CAMP_SCHEDULE_PPT.clear();
		AUTO_SCHEDULE_PPT.clear();
		
		TMS_PUSH_SELECT_STMT = SOURCE_CONNECTION.createStatement();
		MODULE_PUSH_SELECT_STMT = SOURCE_CONNECTION.createStatement();
		MODULE_PUSH_UPDATE_STMT = SOURCE_CONNECTION.createStatement();
	}
	
	/**
	 * Skipped when no connection was obtained, e.g. when the pool call in execute_init threw.
	 */
	protected void releaseResource() {
		if(log.isDebugEnabled()) {
			log.debug("CALL PushUpdator===> releaseResource()");
		}
		if(SOURCE_CONNECTION != null) {
			SOURCE_CONNECTION.recycleStatement(TMS_PUSH_SELECT_STMT);
			SOURCE_CONNECTION.recycleStatement(MODULE_PUSH_SELECT_STMT);
			SOURCE_CONNECTION.recycleStatement(MODULE_PUSH_UPDATE_STMT);
			SOURCE_CONNECTION.recycle();
		}
	}
	
	protected void execute_main() throws Throwable {
		if(log.isDebugEnabled()) {
			log.debug("CALL PushUpdator===> execute_main()");
		}
		
		eMsResultSet pushListTableResult = null;		
		Properties tValue = new Properties();

		try{
			
			pushListTableResult = TMS_PUSH_SELECT_STMT.executeQuery(QUERY_SELECT_TARGET_PUSH_LIST_TABLE);
			
			while ( pushListTableResult.next() ) {
				// tValue is keyed by column name. Equal columns go in under LIST_TABLE, otherwise
				// putToMap copies the row's columns. A later row overwrites an earlier value under
				// the same key, and the loop below processes the values that remain.
				if(pushListTableResult.getString("LIST_TABLE1").equals(pushListTableResult.getString("LIST_TABLE2"))) {
					tValue.setProperty("LIST_TABLE", pushListTableResult.getString("LIST_TABLE1").toString());
				} else{
					pushListTableResult.putToMap(tValue, false);
				}
			}
			
			if(pushListTableResult != null) {
				pushListTableResult.close();
			}
			
			Iterator iter = tValue.values().iterator();	
			
			while(iter.hasNext()) {
				String pushListTable = iter.next().toString();
				if(pushListTable.equals("") || pushListTable == null) {
					log.debug("TARGET TABLE null ", QUERY_SELECT_TARGET_PUSH_LIST_TABLE);
					continue;
				}				
				// update_process catches its own exceptions, so one failing table does not stop
				// the tables after it.
				update_process(pushListTable);				
			}			
					
			
		}
		catch (Exception e) {
			log.error("PushUpdator", "execute_main", e);				
		}
		finally{
			if(pushListTableResult != null) {
				pushListTableResult.close();
			}
		}		
	}
	
	/**
	 * For one list table, selects result rows in the MIN_ID..MAX_ID range and applies each row
	 * through PushAutoUpdator or PushCampUpdator. It accumulates ScheduleTblBean counts and
	 * finally writes the campaign and auto summaries.
	 */
	public void update_process(String list_table) throws Exception {		
		eMsResultSet modulePushResult = null;		
		
		Properties pushSendResultValue = new Properties();
		ScheduleTblBean stBean = null;
		ScheduleTblBean autoStBean = null;
		
		String postId = "";
		int posPostid = 0;
		String workDay = "";
		String seqNo= "";
		String maxId = "";
		String minId = "";
		
		PushAutoUpdator autoUpt = new PushAutoUpdator();
		PushCampUpdator campUpt = new PushCampUpdator();
		
		try {
			// Properties rejects null values, so a missing MAX_ID or MIN_ID throws here and the
			// catch below logs it before any row is read.
			maxId = TASK_PROPERTY.getProperty("MAX_ID");
			minId = TASK_PROPERTY.getProperty("MIN_ID");
			
			pushSendResultValue.setProperty("PUSH_LIST_TABLE", list_table);// LIST_TABLE
			pushSendResultValue.setProperty("MAX_ID", maxId);// MAX_ID
			pushSendResultValue.setProperty("MIN_ID", minId);// MIN_ID
			
			modulePushResult = MODULE_PUSH_SELECT_STMT.executeQuery(QUERY_TARGET_PUSH_RESULT_QUERY, pushSendResultValue, "${","}");
			
			// Both updaters are prepared for this table before the row loop; the finally block
			// releases them even when the loop fails.
			campUpt.init_con(list_table);
			autoUpt.init_con(list_table);
			
			while (modulePushResult.next()) {		
				
				// Reset per row so columns from the previous row cannot leak in; PUSH_LIST_TABLE
				// is put back because the updaters receive this same map.
				pushSendResultValue.clear();				
				pushSendResultValue.setProperty("PUSH_LIST_TABLE", list_table);
					
				modulePushResult.putToMap(pushSendResultValue, false);	
				
				
				postId = pushSendResultValue.getProperty("POST_ID").trim();
				
				// 자동발송 건 처리 
				if (pushSendResultValue.getProperty("REQ_UID").startsWith("A")){
					
					// POST ID의 workday 와 seqno 분리 ('_' 기준)
					posPostid = postId.indexOf('_');
					// POST_ID is split at the first '_': "123_45" gives WORKDAY "123" and SEQNO
					// "45".
					workDay = postId.substring(0,posPostid);				
					seqNo 	= postId.substring(posPostid+1);					
					
					// workday 와 seqno 값 셋팅 
					pushSendResultValue.setProperty("WORKDAY", workDay);
					pushSendResultValue.setProperty("SEQNO", seqNo );
					
					// 자동발송 목록 UPDATE
					try{					
						// When the list update fails, the row is logged and skipped, so it adds
						// nothing to the statistics.
						autoUpt.update(pushSendResultValue,list_table);
					}catch(Exception e){// 업데이트 실패 건은 건너뛴다 
						log.error("[AUTO LIST UPDATE FAIL]:" + postId, e);
						continue;
					}
					
					// One bean per POST_ID collects counts across all rows of this table until
					// schdSummary clears the buffer.
					autoStBean = (ScheduleTblBean) AUTO_SCHEDULE_PPT.get(postId);
				
					if(autoStBean == null) {
						autoStBean = new ScheduleTblBean(postId);
						AUTO_SCHEDULE_PPT.put(postId, autoStBean);
					}
				
					// For send rows, a positive FAIL_CNT adds one failure plus an ERROR_CODE
					// tally; open and click rows count only when DELIVER_TIME is non-empty.
					if("S".equals(pushSendResultValue.getProperty("RTN_TYPE"))) {
					
						// 발송건중 오류건에 대한 처리
						if(Integer.parseInt(pushSendResultValue.getProperty("FAIL_CNT")) > 0) {
							autoStBean.addFailCnt();
							autoStBean.addErrorCnt(pushSendResultValue.getProperty("ERROR_CODE"));
						}
					
					} else if (pushSendResultValue.getProperty("RTN_TYPE").equals(OPEN_TYPE)) {
					
						if(!pushSendResultValue.getProperty("DELIVER_TIME").equals("")) {
							autoStBean.addOpenCnt();
						}
					
					} else if (pushSendResultValue.getProperty("RTN_TYPE").equals(CLICK_TYPE)) {
					
						// 클릭	통계		
						if(!pushSendResultValue.getProperty("DELIVER_TIME").equals("")) {
							autoStBean.addClickCnt();
						}
					}
				
					// A send is counted once per "S" row, after its failure check.
					if("S".equals(pushSendResultValue.getProperty("RTN_TYPE"))) {
						autoStBean.addPush();
					}
					
				}else {
						
					try{
						campUpt.update(pushSendResultValue,list_table);
					}catch(Exception e){// 업데이트 실패 건은 건너뛴다 
						log.error("[CAMP LIST UPDATE FAIL]:" + postId, e);
						continue;
					}
					
					stBean = (ScheduleTblBean) CAMP_SCHEDULE_PPT.get(postId);
							
					if(stBean == null) {
						stBean = new ScheduleTblBean(postId);
						CAMP_SCHEDULE_PPT.put(postId, stBean);
					}
				
					if(pushSendResultValue.getProperty("RTN_TYPE").equals("S")) {
						
						// 발송 통계
						stBean.addPush();
						
						// 발송건중 오류건에 대한 처리
						if(Integer.parseInt(pushSendResultValue.getProperty("FAIL_CNT")) > 0) {
							stBean.addFailCnt();
							stBean.addErrorCnt(pushSendResultValue.getProperty("ERROR_CODE"));
						}
					} else if (pushSendResultValue.getProperty("RTN_TYPE").equals(OPEN_TYPE)) {
					
						// 오픈	통계
						if(!pushSendResultValue.getProperty("DELIVER_TIME").equals("")) {
							stBean.addOpenCnt();
						}
					
					} else if (pushSendResultValue.getProperty("RTN_TYPE").equals(CLICK_TYPE)) {
						
						// 클릭	통계		
						if(!pushSendResultValue.getProperty("DELIVER_TIME").equals("")) {
							stBean.addClickCnt();
						}
						
					}						
				}
			}
			
			// Summaries are written per table, and schdSummary empties the buffer, so each table's
			// counts are written separately.
			if(CAMP_SCHEDULE_PPT.size() > 0) {
				schdSummary(CAMP_SCHEDULE_PPT,"MASS");
			}
			
			if (AUTO_SCHEDULE_PPT.size() > 0) {
				schdSummary(AUTO_SCHEDULE_PPT, "AUTO");
			}
			
		}	
		catch (Exception e) {
			log.error("PushUpdator", "execute_main", e);
		}
		finally{
			if(modulePushResult != null) {
				modulePushResult.close();
				modulePushResult = null;
			}
			campUpt.release();
			autoUpt.release();
		}
	}
	

	/**
	 * For each buffered bean, it builds an UPDATE from the AUTO or campaign template and executes
	 * it, counting rows that matched. The map is emptied afterwards.
	 */
	public void schdSummary(Hashtable schdMap,String type) {
		ScheduleTblBean stBean = null;
		
		StringBuffer buff = new StringBuffer(512);
		int result = 0;
		int summaryCnt = 0;
		
		try{
			for (Enumeration e = schdMap.elements(); e.hasMoreElements();) {
				result = 0;
				stBean = (ScheduleTblBean)e.nextElement();
				buff.setLength(0);
				
				if(log.isDebugEnabled()) {
					log.debug("[stBean content]\n\t" + stBean.toString());
				}

				if(type.equals("AUTO")) {
					// Fills ${...} placeholders in the template from the bean's element map for
					// this type.
					StringConvertUtil.ConvertString(buff, QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO, stBean.getElement(type), "${", "}", true, false);
				} else {
					StringConvertUtil.ConvertString(buff, QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY, stBean.getElement(type), "${", "}", true, false);
					
				}
				result = MODULE_PUSH_UPDATE_STMT.executeUpdate(buff.toString());
				
				// An update that touches no row is only logged at debug level and not counted in
				// summaryCnt.
				if(result < 1) {
					if(log.isDebugEnabled()) {
						log.debug("[SCHEDULE SUMMARY FAIL]:"+stBean.getName());
					}
					continue;
				}
				summaryCnt++;		
			}
		}
		catch(Exception e) {
			log.error("[SCHEDULE SUMMARY ERROR]:" + type, e);
		}
		finally{
			buff.setLength(0);		
			buff = null;
		
			// Cleared even after an exception, so counts not yet written are dropped rather than
			// carried into the next table.
			schdMap.clear();
		}
	}
	
	/**
	 * Replaces every start+mapping+end token, e.g. mapping "ID" with "${" and "}" turns "x=${ID}"
	 * into "x=7" for value "7".
	 */
	protected String ppsParseSQL(String source,String mapping,String value,String start,String end) {
		if(mapping == null || source == null) {
			return source;
		}
		return replace_target(source, start+mapping+end,value);
	}

		
	/**
	 * Returns null if any argument is null. Otherwise replaces every occurrence left to right:
	 * ("a${X}b${X}", "${X}", "1") gives "a1b1".
	 */
	public static String replace_target(String target, String from,String to) {
		int idx1,idx2;
		
		if(target != null && from != null && to != null) {
			idx1 = 0;
			while((idx2=target.indexOf(from,idx1)) != -1) {
				target = target.substring(0,idx2)+to+target.substring(idx2+from.length());
				// The search resumes after the inserted text, so a replacement that contains the
				// searched token is not rescanned.
				idx1 = idx2 + to.length();
			}
			return target;
		}
		return null;
	}
	
	public void release_Resource() {}
	/**
	 * Names the task with Cal.getSerialDate() appended to "PushUpdator_at_".
	 */
	public void execute_initiate() throws Exception {
		setName("PushUpdator_at_".concat(Cal.getSerialDate()));
	}
	public void execute_initiateError(Throwable thw) {
		log.error("PushUpdator", "init error", thw);	
	}
}
