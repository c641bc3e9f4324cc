/*
 * Copies Kakao send results from a separate module database back into the main database. The task
 * properties supply a source table and an ID range, and the matching result rows are read into
 * memory. Rows are sorted by SEND_TYPE into per-list-table row lists and per-POST_ID
 * ScheduleTblBean summaries for AUTO and MASS. Each list goes to a KakaoResultUpdator, and each
 * summary becomes one update on the main connection. setTaskProperty must run before execute,
 * which runs execute_init, execute_main and then releaseResource in a finally block;
 * releaseResource commits and recycles both connections.
 */
package jupiter.mass.log.updator;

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
import pluto.lang.Tracer;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

public class KakaoUpdator extends Task {
	private static final Logger log = LoggerFactory.getLogger(KakaoUpdator.class);
	private final static String	_USE_OTHER_DB_ = "use.other.db";

	protected final static String _MASS_ = "MASS";
	protected final static String _AUTO_ = "AUTO";
	protected final static String _TEST_ = "TEST";

	/**
	 * Default rows per commit, passed to KakaoResultUpdator.init; updateProcess replaces it with
	 * the CHECK_INTERVAL task property when that is set.
	 */
	private String commitInterval = "1000";//업데이트 commit Interval

	private static String QUERY_SELECT_TARGET_LIST_TABLE = null;
	private static String QUERY_TARGET_KAKAO_RESULT_QUERY = null;
	private static String QUERY_TARGET_FT_RESULT_QUERY = null;
	private static String QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = null;			//광고 요약정보 업데이트 - 이지로그용
	private static String QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO = null;		//AUTO 요약정보 업데이트 - 이지로그용

	/**
	 * Built once in the static block from the kakao.db.* system properties and shared by every
	 * instance; execute_init uses it to open the module-database connection.
	 */
	private static ConnectInfo moduleConnectionInformation = new ConnectInfo();

	//모듈 쿼리 설정
	static {
		QUERY_TARGET_KAKAO_RESULT_QUERY 				= SqlManager.getQuery("COMMON_UPDATE", "QUERY_TARGET_KAKAO_RESULT_QUERY");
		QUERY_TARGET_FT_RESULT_QUERY    				= SqlManager.getQuery("COMMON_UPDATE", "QUERY_TARGET_FT_RESULT_QUERY");

		QUERY_SELECT_TARGET_LIST_TABLE 					= SqlManager.getQuery("COMMON_UPDATE", "QUERY_SELECT_TARGET_LIST_TABLE");
		QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY 		= SqlManager.getQuery("MASS_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY");			//광고 요약정보 업데이트 - 이지로그용
		QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO 	= SqlManager.getQuery("AUTO_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO");		//AUTO 요약정보 업데이트 - 이지로그용

		moduleConnectionInformation.setDRIVER(eMsSystem.getProperty("kakao.db.driver"));
		moduleConnectionInformation.setDB_URL(eMsSystem.getProperty("kakao.db.url"));
		moduleConnectionInformation.setDB_UID(eMsSystem.getProperty("kakao.db.id"));
		moduleConnectionInformation.setDB_PASS(eMsSystem.getProperty("kakao.db.pass"));
		moduleConnectionInformation.setDB_INIT_QUERY(eMsSystem.getProperty("kakao.db.init"));
		moduleConnectionInformation.setDB_BASE_CHARSET(eMsSystem.getProperty("kakao.db.base.charset"));
		moduleConnectionInformation.setDB_OUT_CHARSET(eMsSystem.getProperty("kakao.db.out.charset"));
		moduleConnectionInformation.setDB_IN_CHARSET(eMsSystem.getProperty("kakao.db.in.charset"));
	}

	private String threadId = null;

	/**
	 * Keyed by trimmed POST_ID, so all MASS rows of one post are tallied in one bean.
	 */
	private Map<String,ScheduleTblBean> campSummaryPpp = new HashMap<String,ScheduleTblBean>();	//광고 요약정보 업데이트- 이지로그용
	private Map<String,ScheduleTblBean> autoSummaryPpp = new HashMap<String,ScheduleTblBean>();	//Auto 요약정보 업데이트 - 이지로그용

	/**
	 * Keyed by the LIST_TABLE column of each result row, not by the list_table argument; a row
	 * with no LIST_TABLE falls under the key "".
	 */
	private Map<String,List<Properties>> autoListPpp = new HashMap<String,List<Properties>>();
	private Map<String,List<Properties>> campListPpp = new HashMap<String,List<Properties>>();

	/**
	 * Taken from the default pool in execute_init; both the summary updates and the transaction
	 * control run on it.
	 */
	private eMsConnection SOURCE_CONNECTION = null;
	private eMsConnection moduleConnection = null;

	private eMsStatement MODULE_KAKAO_SELECT_STMT = null;	//연동(IF) table select stmt

	private eMsStatement TMS_KAKAO_SELECT_STMT = null;

	private eMsStatement BASIC_KAKAO_UPDATE_STMT = null;

	private boolean isUseOtherDb = false;

	protected List<Properties>	AUTO_TARGETLIST = null;
	protected List<Properties>	CAMP_TARGETLIST = null;


	@Override
	public void setTaskProperty(Properties prop) {
		TASK_PROPERTY = prop;
		this.setName("KakaoUpdator");
		// THREAD_ID goes into the task ID, so a missing value gives "KakaoUpdator_null".
		setTaskID("KakaoUpdator" + "_" + TASK_PROPERTY.getProperty("THREAD_ID"));

		this.threadId = TASK_PROPERTY.getProperty("THREAD_ID");
		// Boolean.parseBoolean yields false for a missing value or any text other than "true" in
		// any case.
		this.isUseOtherDb = Boolean.parseBoolean(TASK_PROPERTY.getProperty(_USE_OTHER_DB_));
	}

	/**
	 * 카카오 결과 업데이트 메인 프로세스
	 */
	@Override
	public void execute() {
		log.info("{}_{} CALL KakaoUpdator===> execute()", this.getName(), threadId);
		// Throwable is caught so that releaseResource in the finally block runs even after errors.
		try {

			//기본정보 셋팅
			log.debug("{}_{} CALL KakaoUpdator===> execute_init start", this.getName(), threadId);
			execute_init();
			log.debug("{}_{} CALL KakaoUpdator===> execute_init done", this.getName(), threadId);

			log.debug("{}_{} CALL KakaoUpdator===> execute_main start", this.getName(), threadId);
			execute_main();
			log.debug("{}_{} CALL KakaoUpdator===> execute_main done", this.getName(), threadId);

		} catch (Throwable thw) {
			log.error("KakaoUpdator", "CALL execute() ERROR", thw);
		} finally {
			log.debug("{}_{} CALL KakaoUpdator===> releaseResource start", this.getName(), threadId);
			releaseResource();
			log.debug("{}_{} CALL KakaoUpdator===> releaseResource done", this.getName(), threadId);
		}
	}

	/**
	 * 금월 리스트 테이블명 리턴
	 * @param month
	 * @param type
	 */
	protected String getMonthListTableName(String month, String type)	{
		// Pads one-digit months, so ("3", "MASS") gives "TMS_CAMP_SEND_LIST_03"; any type other
		// than "AUTO" maps to the CAMP table.
		month = month.length() == 1 ? "0" + month : month;
		if(type.equals("AUTO"))
			return "TMS_AUTO_SEND_LIST_" + month;
		else
			return "TMS_CAMP_SEND_LIST_" + month;
	}

	/**
	 * 프로세스 초기화
	 * @throws Throwable
	 */
	protected void execute_init() throws Throwable {
		log.debug("{}_{} CALL KakaoUpdator===> execute_init()", this.getName(), threadId);

		// If either getConnection throws, the later fields stay null, and releaseResource checks
		// for null before using them.
		this.SOURCE_CONNECTION = ConnectionPool.getConnection();
		this.moduleConnection = ConnectionPool.getConnection(moduleConnectionInformation);


		this.TMS_KAKAO_SELECT_STMT 	= SOURCE_CONNECTION.createStatement();
		this.BASIC_KAKAO_UPDATE_STMT 	= SOURCE_CONNECTION.createStatement();

		this.MODULE_KAKAO_SELECT_STMT 	= moduleConnection.createStatement();
	}
	/**
	 * 자원 반납
	 */
	protected void releaseResource(){
		log.debug("{}_{} CALL KAKAOUpdator===> releaseResource()", this.getName(), threadId);

		// Statements are handed back before the commit, and auto-commit is restored before
		// recycle, so the pool gets the connection back in auto-commit mode.
		if(SOURCE_CONNECTION != null){
			if(TMS_KAKAO_SELECT_STMT != null){
				SOURCE_CONNECTION.recycleStatement(TMS_KAKAO_SELECT_STMT);
			}
			if(BASIC_KAKAO_UPDATE_STMT != null){
				SOURCE_CONNECTION.recycleStatement(BASIC_KAKAO_UPDATE_STMT);
			}

			try{
				// Only here is work committed; updateProcess only rolls back on failure.
				SOURCE_CONNECTION.commit();
				SOURCE_CONNECTION.setAutoCommit(true);
			}catch(Exception ee){
				log.error("{}_{} KAKAOUpdator releaseResource() commit error", this.getName(), threadId, ee);
			}

			SOURCE_CONNECTION.recycle();
		}

		if(moduleConnection != null){
			if(MODULE_KAKAO_SELECT_STMT != null){
				moduleConnection.recycleStatement(MODULE_KAKAO_SELECT_STMT);
			}

			// Commit errors on the module connection are dropped without logging, and the
			// connection is recycled anyway.
			try{
				moduleConnection.commit();
				moduleConnection.setAutoCommit(true);
			}catch(Exception ee){}

			moduleConnection.recycle();
		}

	}

	protected void execute_main() throws Throwable {
		log.debug("{}_{} CALL KAKAOUpdator===> execute_main()", this.getName(), threadId);
		// With no SMS_LIST_TABLE property the table is "", so the prefix check in updateProcess
		// falls through to the Kakao query.
		updateProcess(TASK_PROPERTY.getProperty("SMS_LIST_TABLE", ""));
	}

	/**
	 * 업데이트 프로세스 메인 메소드
	 */
	public void updateProcess(String list_table) {
		Properties kakaoSendResultValue 	= new Properties();

		String maxId	= "";
		String minId	= "";

		eMsResultSet moduleKakaoResult = null;

		try {
			// Auto-commit is off on both connections so that the catch below can roll everything
			// back; listUpdate and schdSummary catch their own errors, so failures inside them do
			// not reach that rollback.
			SOURCE_CONNECTION.setAutoCommit(false);
			if(moduleConnection != null ) moduleConnection.setAutoCommit(false);

			/*** 조회 ID 범위 셋팅 ***/
			maxId = TASK_PROPERTY.getProperty("MAX_ID");
			minId = TASK_PROPERTY.getProperty("MIN_ID");

			commitInterval = TASK_PROPERTY.getProperty("CHECK_INTERVAL", commitInterval);

			// These three values fill the ${...} placeholders of the chosen query.
			kakaoSendResultValue.setProperty("LIST_TABLE", list_table);
			kakaoSendResultValue.setProperty("MAX_ID", maxId);
			kakaoSendResultValue.setProperty("MIN_ID", minId);

			// Source tables whose names start with IMC_FT_BIZ_MSG_LOG use the FT result query; all
			// others use the Kakao result query.
			if(list_table.startsWith("IMC_FT_BIZ_MSG_LOG")) {
				moduleKakaoResult = MODULE_KAKAO_SELECT_STMT.executeQuery(QUERY_TARGET_FT_RESULT_QUERY, kakaoSendResultValue, "${", "}");

			} else {
				moduleKakaoResult 	= MODULE_KAKAO_SELECT_STMT.executeQuery(QUERY_TARGET_KAKAO_RESULT_QUERY, kakaoSendResultValue, "${", "}");
			}

			List<Properties>	autoList = null;
			List<Properties>	campList = null;
			String				listTable = "";

			while(moduleKakaoResult.next()){
				Properties resultProp = new Properties();

				moduleKakaoResult.putToMap(resultProp, false);

				// A row without SEND_TYPE is treated as AUTO.
				String sendType = resultProp.getProperty("SEND_TYPE", "AUTO");

				resultProp.setProperty("AGENT_TABLE", list_table);
				log.debug("======== resultProp : {}   listTable : {}", resultProp.toString(),  list_table);

				if(sendType.equals("AUTO")){
					String postId = resultProp.getProperty("POST_ID", "").trim();
					// POST_ID "W1_42" gives workday "W1" and seqno "42"; any parts after the
					// second underscore are ignored.
					String[] postIdParts = postId.split("_");
					String workday = postIdParts.length > 0 ? postIdParts[0].trim() : "";
					String seqno = postIdParts.length > 1 ? postIdParts[1].trim() : "";

					String tempMemberId = resultProp.getProperty("MEMBER_ID", "");
					// MEMBER_ID is split at its last underscore, so "user_a_3" gives "user_a" and
					// sequence "3".
					int posMid = tempMemberId.lastIndexOf("_");
					String mId		= posMid < 0 ? "" : tempMemberId.substring(0, posMid).trim();
					String mIdSeq	= posMid < 0 ? "" : tempMemberId.substring(posMid+1).trim();

					resultProp.setProperty("WORKDAY"		, workday);
					resultProp.setProperty("SEQNO"			, seqno);
					resultProp.setProperty("MEMBER_ID"		, mId);
					resultProp.setProperty("MEMBER_ID_SEQ"	, mIdSeq);

					
					// The parsed fields are already written into the row, but the row is dropped
					// if POST_ID, workday, seqno or MEMBER_ID is empty or MEMBER_ID has no
					// underscore. The original MEMBER_ID is checked, not the split part.
					if("".equals(postId) || "".equals(workday) || "".equals(seqno) || "".equals(tempMemberId) || posMid < 0){
						log.debug("Data is invalid skip...AUTO UPDATE PARAM: {}", resultProp);
						continue;
					}

					listTable = resultProp.getProperty("LIST_TABLE", "").trim();

					autoList 	= autoListPpp.get(listTable);
					if( autoList == null) {
						autoList = new ArrayList<>();
						autoListPpp.put(listTable,autoList);
					}
					autoList.add(resultProp);

					ScheduleTblBean autoBean = autoSummaryPpp.get(postId);
					if(autoBean == null){
						autoBean = new ScheduleTblBean(postId);
						autoSummaryPpp.put(postId, autoBean);
					}

					// A non-numeric count throws NumberFormatException, which ends the loop and
					// rolls back both connections through the outer catch.
					int failCnt = Integer.parseInt(resultProp.getProperty("FAIL_CNT", "0"));
					int switchedCnt = Integer.parseInt(resultProp.getProperty("SWITCHED_CNT", "0"));
					int switchedFailCnt = Integer.parseInt(resultProp.getProperty("SWITCHED_FAIL_CNT", "0"));

					// Each counter is bumped once per row however large the count is, so FAIL_CNT
					// 5 still calls addFailCnt once.
					if(failCnt > 0){
						autoBean.addFailCnt();
						autoBean.addErrorCnt(resultProp.getProperty("ERROR_CODE", ""));
					}

					if(switchedCnt > 0){
						autoBean.addSwitchedCnt();
					}

					if(switchedFailCnt > 0){
						autoBean.addSwitchedFailCnt();
					}
					// addPush runs for every AUTO row that passes validation, whatever its counts.
					autoBean.addPush();
				}else if(sendType.equals("MASS")){
					String postId = resultProp.getProperty("POST_ID", "").trim();

					// MASS rows need only a POST_ID; unlike AUTO rows, their MEMBER_ID and POST_ID
					// are not split.
					if("".equals(postId)){
						log.debug("Data is invalid skip... MASS UPDATE PARAM : {}", resultProp);
						continue;
					}

					listTable = resultProp.getProperty("LIST_TABLE", "").trim();
					log.debug("======== resultProp : {}   listTable : {}", resultProp.toString(),  listTable);
					campList = campListPpp.get(listTable);
					if(campList == null){
						campList = new ArrayList<Properties>();
						campListPpp.put(listTable, campList);
					}
					campList.add(resultProp);

					ScheduleTblBean campBean = campSummaryPpp.get(postId);
					if(campBean == null){
						campBean = new ScheduleTblBean(postId);
						campSummaryPpp.put(postId, campBean);
					}

					int failCnt = Integer.parseInt(resultProp.getProperty("FAIL_CNT", "0"));
					int switchedCnt = Integer.parseInt(resultProp.getProperty("SWITCHED_CNT", "0"));
					int switchedFailCnt = Integer.parseInt(resultProp.getProperty("SWITCHED_FAIL_CNT", "0"));

					if(failCnt > 0){
						campBean.addFailCnt();
						campBean.addErrorCnt(resultProp.getProperty("ERROR_CODE", ""));
					}
					if(switchedCnt > 0){
						campBean.addSwitchedCnt();
					}
					if(switchedFailCnt > 0){
						campBean.addSwitchedFailCnt();
					}

					campBean.addPush();

				}else if(sendType.equals("TEST")){
					log.debug("[TEST] sended test data : {}", resultProp);
				}else{
					log.debug("[ERROR] not update target data : {}", resultProp);
				}

			} // while End


			log.debug("{}_{} update_process while end autoListPpp {} campListPpp {} campSummaryPpp {} autoSummaryPpp {}"
					, this.getName(), threadId
					, autoListPpp.size(), campListPpp.size(), campSummaryPpp.size(), autoSummaryPpp.size());

			// Row lists are written before summaries: AUTO lists, MASS lists, then MASS and AUTO
			// summaries.
			if(autoListPpp.size() > 0){
				listUpdate(_AUTO_, autoListPpp);
			}

			if(campListPpp.size() > 0){
				listUpdate(_MASS_, campListPpp);
			}

			if(campSummaryPpp.size() > 0){
				schdSummary(_MASS_,campSummaryPpp);
			}

			if(autoSummaryPpp.size() > 0){
				schdSummary(_AUTO_,autoSummaryPpp);
			}

		} catch (Exception e) {

			// Rollback errors are swallowed so that the original exception is the one logged.
			try{ SOURCE_CONNECTION.rollback(); }catch(Exception ee){}
			if (moduleConnection != null) { try{ moduleConnection.rollback(); }catch(Exception ee){} }

			log.error("KAKAOUpdator execute_main()...", e);
		} finally {
			// The result set is closed on both the success and the failure path.
			if (moduleKakaoResult != null) {
				moduleKakaoResult.close();
			}
		}
	}

	/**
	 * 요약정보 업데이트 - 이지로그용
	 * @param type AUTO / MASS
	 * @param schdMap 요약정보 맵
	 */
	private void schdSummary(String type, Map<String,ScheduleTblBean> schdMap){

		StringBuffer buff = new StringBuffer(512);
		String targetQuery;

		try{

			for(Map.Entry<String, ScheduleTblBean> target : schdMap.entrySet()){
				// The buffer is cleared for each entry, so every update starts from an empty
				// query.
				buff.setLength(0);

				ScheduleTblBean stBean = target.getValue();

				log.debug("{}_{} summary stBean data: {}", this.getName(), threadId, stBean.toString());

				if(type.equals(_AUTO_))
					targetQuery = QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO;
				else
					targetQuery = QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY;

				// The chosen query's ${...} placeholders are filled from the bean's values for
				// this type.
				StringConvertUtil.ConvertString(buff, targetQuery, stBean.getElement(type), "${", "}", true, false);

				// If no row is affected, only a debug message is written and the loop goes on.
				if( BASIC_KAKAO_UPDATE_STMT.executeUpdate(buff.toString()) < 1){
					log.debug("{}_{} schedule summary fail: {}", this.getName(), threadId, stBean.getName());
				}

			}
		}catch(Exception e){
			log.error("ERROR schdSummary... ", e);
		}
	}

	/**
	 * 대상 리스트 업데이트(적재데이터에 수신결과 대입)
	 * @param type AUTO / MASS
	 * @param targetList 리스트 테이블별 대상 데이터
	 */
	private void listUpdate(String type, Map<String, List<Properties>> targetList){

		StringBuffer buff = new StringBuffer(512);
		KakaoResultUpdator resultUpdator;
		List<Properties> targetListData;
		String listTable;

		log.debug("Taget Type is {}", type);

		try{
			log.info("{}_{} update_process listUpdate start, commit Interval : {} "
					, this.getName(), threadId, commitInterval);

			// Each list table gets its own KakaoResultUpdator, used in the fixed order init,
			// update, moduleUpdate, release.
			for(Map.Entry<String, List<Properties>> target : targetList.entrySet()){
				buff.setLength(0);

				listTable = target.getKey();
				targetListData = target.getValue();

				resultUpdator = new KakaoResultUpdator();
				resultUpdator.init(commitInterval);
				resultUpdator.update(targetListData, listTable, type);
				resultUpdator.moduleUpdate(targetListData);
				resultUpdator.release();
			}

		}catch(Exception e){
			log.error("ERROR UpdateError... ", e);
		}

		log.info("{}_{} update_process listUpdate end ", this.getName(), threadId);

	}
	/**
	 * parse SQL
	 * @param source
	 * @param mapping
	 * @param value
	 * @param start
	 * @param end
	 * @return
	 */
	protected String ppsParseSQL(String source, String mapping, String value, String start, String end){
		// The placeholder is start + mapping + end, so "MAX_ID" with "${" and "}" replaces
		// "${MAX_ID}". A null source or mapping returns the source unchanged.
		if(mapping == null || source == null) return source;
			return replace_target(source, start+mapping+end, value);
	}

	public static String replace_target(String target, String from, String to) {

		// A null in any argument returns null rather than the target.
		if(target == null) return null;
		if(from == null) return null;
		if(to == null) return null;

		int start = 0;
		int endPos = 0;

		// Matching resumes after the inserted text, so a replacement that contains the pattern
		// cannot loop forever. For example, "a${X}b${X}" with "${X}" to "1": the match at 1 gives
		// "a1b${X}" with start 2, the match at 3 gives "a1b1", and the search then ends.
		while ((endPos = target.indexOf(from, start)) != -1) {
			target = (target.substring(0, endPos)
			+ to + target.substring(endPos + from.length()));

			start = endPos + to.length();
		}

		return target;
	}

	@Override
	public void release_Resource() {
	}

	@Override
	public void execute_initiate() throws Exception {
		// Names the task with a serial date from Cal.getSerialDate.
		this.setName("KAKAOUpdator_at_".concat(Cal.getSerialDate()));
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		Tracer.error("KAKAOUpdator", "init error", thw);
	}

}
