/*
 * Builds spool files of send targets from a database query and filters out recipients along the
 * way. execute_initiate takes a pooled connection and creates the shared buffer and queues, so it
 * must run before execute_ListLoad. execute_ListLoad fills ${...} query templates from
 * TARGET_PROPERTIES and streams the target rows. It sets aside rows with no marketing consent and
 * rows over fatigue limits, and spools the rest, rolling to a new file every SPOOL_LIMIT rows. The
 * batch helpers each take their own pooled connection to write filter results, fatigue raw rows
 * and send-list history. release_Resource later returns the main connection.
 */
package venus.spool.common.task;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.util.StringConvertUtil;

/**
 * The query template fields start null; UPDATE_TARGET_LIST_QUERY also acts as a switch, since
 * leaving it null spools rows directly with no send-list history update.
 */
public abstract class AbstractDbSpoolTask extends SpoolControlTask {

	// 로거 선언
	private static final Logger log = LoggerFactory.getLogger(AbstractDbSpoolTask.class);

	protected final int COMMIT_INTEVER =  1000;
	/**
	 * Flush threshold for the fatigue queues: the add that brings a queue to 1000 entries triggers
	 * its batch write.
	 */
	protected final int UPDATE_ADDBATCH_CNT = 1000;

	/**
	 * Put in place of ${LIST_TABLE} by plain string replace before a statement is prepared; this
	 * field, not the LIST_TABLE property, names the table in the update templates.
	 */
	protected String LIST_TABLE = null;
	/**
	 * Owned from execute_initiate to release_Resource; only the select and schedule-update
	 * statements use it, while each batch write borrows a separate pooled connection.
	 */
	protected eMsConnection EMS_CONNECTION= null;

	/**
	 * Scratch buffer shared by every query build; each use resets its length to 0 first, and it is
	 * nulled on release, so execute_initiate must run again before reuse.
	 */
	protected StringBuffer TMP_STRING_BUFFER = null;

	/* 쿼리문과 바인딩 하는 변수 */
	protected String SELECT_TARGET_LIST_QUERY = null;
	protected String SELECT_DIVIDE_TARGET_LIST_QUERY = null;
	protected String UPDATE_MKT_N_FILTER = null;
	protected String UPDATE_FATIGUE_N_FILTER = null;
	protected String UPSERT_FATIGUE_LIST_TABLE = null;
	protected String UPDATE_SCHD_FILTERED_TARGET = null;
	protected String UPDATE_TARGET_LIST_QUERY = null;
	protected String INSERT_FATIGUE_RAW = null;

	protected String SELECT_TARGET_FATIGUE_LIST_QUERY = null;

	/**
	 * Member ids waiting for the fatigue-filter update, flushed by updateFatigueList.
	 */
	private List<String> FILTER_TARGET_LIST = null;
	/**
	 * Member ids waiting for the fatigue raw insert, flushed by insertFatigueRawList.
	 */
	private List<String> INSERT_FATIGUE_TARGET_LIST = null;
	/**
	 * Gates the end-of-run schedule update for the fatigue filter count.
	 */
	private boolean FILTER_UPDATE_SCHD_FLAG = false;

	/**
	 * Defaults to a transaction-type task with the default execute interval.
	 */
	public AbstractDbSpoolTask() throws Exception{
		super(Task.TYPE_TRANSACTION, Task.DEFAULT_EXECUTE_INTERVAL);
	}

	public AbstractDbSpoolTask(short type)throws Exception{
		super(type, Task.DEFAULT_EXECUTE_INTERVAL);
	}

	public AbstractDbSpoolTask(short type, long interval)throws Exception{
		super(type, interval);
	}

	@Override
	public void execute_initiate() throws Exception {
		super.execute_initiate();
		if (log.isDebugEnabled()) {
			log.debug(" Request Connection");
		}
		EMS_CONNECTION = ConnectionPool.getConnection();
		if (log.isDebugEnabled()) {
			log.debug(" Get-Connetion " + EMS_CONNECTION.getName());
		}
		TMP_STRING_BUFFER = new StringBuffer(1024);

		FILTER_TARGET_LIST = new ArrayList<>();
		INSERT_FATIGUE_TARGET_LIST = new ArrayList<>();
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		log.error(getName(), thw);
	}

	@Override
	public void release_Resource(){
		if(EMS_CONNECTION != null){
			EMS_CONNECTION.recycle();
		}
		this.TMP_STRING_BUFFER = null;
	}

	@SuppressWarnings({
		"unused", "rawtypes", "unchecked"
	})
	@Override
	protected void execute_ListLoad(Properties TARGET_PROPERTIES) throws Exception {
		String postId = TARGET_PROPERTIES.getProperty("POST_ID");
		// SEND_STATE defaults to TEST; in TEST runs the marketing filter, the fatigue filter, the
		// raw inserts, the fatigue table names and the schedule count update are all skipped.
		String send_state = TARGET_PROPERTIES.getProperty("SEND_STATE", "TEST");
		String FATIGUE_USE_YN = TARGET_PROPERTIES.getProperty("FATIGUE_FILTER_YN", "N");

		log.info("fatigue Filter: " + postId + ": " + FATIGUE_USE_YN);
		log.info("Mkt Check: " + TARGET_PROPERTIES.getProperty("MKT_YN"));

		log.info("spool make start [postId:{}]", postId);

		eMsStatement __SELECT_STATEMENT__= null;
		eMsStatement __SELECT_FATIGUE_STATEMENT__= null;
		eMsStatement __UPDATE_STATEMENT__= null;

		eMsResultSet rs = null;
		eMsResultSet fatigueResultSet = null;
		Exception ex = null;

		eMsPreparedStatement PS_SELECT_SEND_LIMIT_VALUE = null;
		eMsPreparedStatement PS_UPDATE_SEND_RESULT = null;
		eMsPreparedStatement PS_INSERT_SEND_LIMIT_VALUE = null;
		eMsPreparedStatement PS_UPDATE_SEND_LIMIT_VALUE = null;
		try{
			// select, update 쿼리실행 객체 생성
			__SELECT_STATEMENT__ = EMS_CONNECTION.createStatement();
			__SELECT_FATIGUE_STATEMENT__ = EMS_CONNECTION.createStatement();
			__UPDATE_STATEMENT__ = EMS_CONNECTION.createStatement();

			// DIVIDE_CNT applies only when it is set and DIVIDE_SEND_USE_YN is Y. For example,
			// DIVIDE_CNT=500 with Y gives 500, while with N the task's own SPOOL_LIMIT is used. A
			// non-numeric value throws, and the catch below rethrows it.
			int SPOOL_LIMIT = Integer.parseInt(TARGET_PROPERTIES.getProperty("DIVIDE_CNT" ,"-1"));
			if(SPOOL_LIMIT == -1 || "N".equals(TARGET_PROPERTIES.getProperty("DIVIDE_SEND_USE_YN","N"))) {
				SPOOL_LIMIT  = AbstractDbSpoolTask.this.SPOOL_LIMIT;
			}

			///////////////////////////////////////////////////

			TMP_STRING_BUFFER.setLength(0);

			log.info("TARGET_PROPERTIES : {}" , TARGET_PROPERTIES);
			log.info("TARGET_PROPERTIES_TEST : {}" , this.TASK_PROPERTY);

			//어뷰징 필터링 로직 START
			if("Y".equals(FATIGUE_USE_YN)
			&& "Y".equals(TARGET_PROPERTIES.getProperty("MKT_YN"))
			&& "Y".equals(TARGET_PROPERTIES.getProperty("FILTER_USE_YN" ,"N"))

			){

				// Loads the day and month limits used by the per-row fatigue check. With several
				// result rows the last one wins. With none, the limits stay unset and default to 0
				// later, so any count of 0 or more is filtered.
				if(!send_state.equals("TEST")){

					log.info("SELECT_TARGET_FATIGUE_LIST_QUERY : {}" , SELECT_TARGET_FATIGUE_LIST_QUERY);

					StringConvertUtil.ConvertString(TMP_STRING_BUFFER, SELECT_TARGET_FATIGUE_LIST_QUERY, TARGET_PROPERTIES, "${", "}", true, false);

					log.info("fatigueQuery {}", TMP_STRING_BUFFER);

					fatigueResultSet = __SELECT_FATIGUE_STATEMENT__.executeQuery(TMP_STRING_BUFFER.toString());

					while(fatigueResultSet.next()){
						TARGET_PROPERTIES.setProperty("DAY_LIMIT", fatigueResultSet.getString("FATIGUE_DAY_LIMIT"));
						TARGET_PROPERTIES.setProperty("MONTH_LIMIT", fatigueResultSet.getString("FATIGUE_MONTH_LIMIT"));
					}
					TMP_STRING_BUFFER.setLength(0);
				}

			}

			// These are set after the fatigue-limit query is built, so only the target-list query
			// can use them.
			if(postId != null && !send_state.equals("TEST")){
				TARGET_PROPERTIES.setProperty("FATIGUE_DAY_TABLE" , getFatigueListTableName(CHANNEL_TYPE,"DAY" ));
				TARGET_PROPERTIES.setProperty("FATIGUE_MONTH_TABLE" , getFatigueListTableName(CHANNEL_TYPE,"MONTH" ));
			}

			//어뷰징 필터링 로직 END

			if("Y".equals(TARGET_PROPERTIES.getProperty("DIVIDE_SEND_USE_YN" ,"N"))) {
				// PK_INDEX is "PK_" plus the LIST_TABLE property without its first four
				// characters, e.g. "TMS_SEND_LIST" gives "PK_SEND_LIST". A missing or shorter
				// property throws.
				String pkIndexName = "PK_"+ TARGET_PROPERTIES.getProperty("LIST_TABLE").substring(4);
				TARGET_PROPERTIES.setProperty("PK_INDEX", pkIndexName);
				TARGET_PROPERTIES.setProperty("SPOOL_LIMIT", String.valueOf(SPOOL_LIMIT));
				// 분할 발송시 대상자 추출 쿼리
				StringConvertUtil.ConvertString(TMP_STRING_BUFFER, SELECT_DIVIDE_TARGET_LIST_QUERY,TARGET_PROPERTIES, "${", "}", true, false);
			} else {
				String pkIndexName = "PK_"+ TARGET_PROPERTIES.getProperty("LIST_TABLE").substring(4);
				TARGET_PROPERTIES.setProperty("PK_INDEX", pkIndexName);
				// 일반 발송시 대상자 추출 쿼리
				StringConvertUtil.ConvertString(TMP_STRING_BUFFER, SELECT_TARGET_LIST_QUERY,TARGET_PROPERTIES, "${", "}", true, false);
			}

			log.info("TARGET_PROPERTIES : {}" , TARGET_PROPERTIES);
			log.info("SELECT_TARGET_LIST_QUERY : {} " , TMP_STRING_BUFFER.toString());

			rs = __SELECT_STATEMENT__.executeQuery(TMP_STRING_BUFFER.toString());
			// Reused for every spooled row and cleared before each fill; after the loop it holds
			// the last row that passed the filters.
			Properties TARGET_INFO = new Properties();

			// Sum of the counts returned by fatigue-filter flushes; it grows in steps of up to
			// 1000, not per row.
			int filterCnt = 0;

			//MKT FILTER 리스트
			List<Properties> filteredMemberId = new ArrayList<>();

			//List composition
			List<Properties> listTargetInfo = new ArrayList<>();


			while(rs.next()){

				/* 스케줄 필터링 명(MKT) 업데이트 START */
				if(filteredMemberId.size()%1000==0 && filteredMemberId.size()!=0){
					Properties UPDATE_INFO = new Properties();
					UPDATE_INFO.setProperty("POST_ID", POST_ID);

					eMsConnection conn = null;
					eMsPreparedStatement ps = null;

					try{
						conn = ConnectionPool.getConnection();
						// With autocommit off, the batch commits as one unit or rolls back.
						// Autocommit is restored before the connection goes back to the pool.
						conn.setAutoCommit(false);
						String query = UPDATE_MKT_N_FILTER.replace("${LIST_TABLE}", LIST_TABLE);
						ps = conn.prepareStatement(query, "${", "}");

						for(Properties map : filteredMemberId){
							map.put("POST_ID", POST_ID);
							// MEMBER_ID is the full TMS_M_ID value, not the part before the
							// underscore used for fatigue queueing; POST_ID here is the task
							// field, not the local postId.
							map.put("MEMBER_ID", map.get("TMS_M_ID"));
							ps.addBatch(map);
						}

						ps.executeBatch();
						conn.commit();

					}catch(Exception e){
						log.error("error:", e);
						if (conn != null) conn.rollback();
					}finally{
						if (ps != null){
							conn.recycleStatement(ps);
						}
						if(conn !=null){
							conn.commit();
							conn.setAutoCommit(true);
							conn.recycle();
						}
					}

					// FILTER_CNT written here is this batch's size only, e.g. 1000.
					UPDATE_INFO.setProperty("FILTER_CNT", filteredMemberId.size()+ "");
					TMP_STRING_BUFFER.setLength(0);
					StringConvertUtil.ConvertString(this.TMP_STRING_BUFFER, UPDATE_SCHD_FILTERED_TARGET, UPDATE_INFO, "${", "}", true, false);

					// A schedule row count below 1 is only logged; the run continues.
					if (__UPDATE_STATEMENT__.executeUpdate(this.TMP_STRING_BUFFER.toString()) < 1)
						log.error("CAMP SCHD FILTER CNT UPDATE FAIL / FILTER_CNT :  "+ filteredMemberId.size());
					filteredMemberId = new ArrayList<>();
				}

				// MKT FILTER
				if(!send_state.equals("TEST") && "N".equals(rs.getString("MKT_FLAG"))
				&& "Y".equals(TARGET_PROPERTIES.getProperty("MKT_YN"))
				){
					log.info("Mkt Filter");
					Properties resultProp = new Properties();
					rs.putToMap(resultProp, false);
					filteredMemberId.add(resultProp);
					continue;
				}

				// 어뷰징 필터
				if("Y".equals(FATIGUE_USE_YN) && "Y".equals(TARGET_PROPERTIES.getProperty("MKT_YN")) && !send_state.equals("TEST") && "Y".equalsIgnoreCase(TARGET_PROPERTIES.getProperty("FILTER_USE_YN" ,"N"))
				){
					// A row is filtered when either count reaches its limit. With DAY_LIMIT 3,
					// DAY_CNT 3 is filtered; DAY_CNT 2 with MONTH_CNT 9 against MONTH_LIMIT 10
					// passes. A null count throws and ends the run.
					if(	Integer.parseInt(rs.getString("DAY_CNT")) >= Integer.parseInt(TARGET_PROPERTIES.getProperty("DAY_LIMIT" ,"0"))
					||	Integer.parseInt(rs.getString("MONTH_CNT")) >= Integer.parseInt(TARGET_PROPERTIES.getProperty("MONTH_LIMIT" ,"0")) ){

						String memberId = rs.getString("TMS_M_ID");
						// updateFatigueList only queues the id unless the queue fills, so this
						// adds 0 on most rows.
						filterCnt+=updateFatigueList(memberId, UPDATE_FATIGUE_N_FILTER, false,TARGET_PROPERTIES.getProperty("SITE_ID"));
						continue;
					}
				}

				String memberId = "";
				// Keeps the text before the first underscore: "abc_123" gives "abc". A leading
				// underscore gives index 0, so "_123" is kept whole.
				if(rs.getString("TMS_M_ID").indexOf("_") > 0 ) {
					memberId = rs.getString("TMS_M_ID").split("_")[0];
				} else {
					memberId = rs.getString("TMS_M_ID");
				}

				// 어뷰징 raw 테이블 적재 대상 추가
				if("Y".equals(FATIGUE_USE_YN) && "Y".equals(TARGET_PROPERTIES.getProperty("MKT_YN"))
				&& postId != null && !send_state.equals("TEST")
				){
					// lastYn false means this flushes only when the queue reaches 1000; the
					// remainder is flushed after the loop.
					insertFatigueRawList(INSERT_FATIGUE_TARGET_LIST, memberId, TARGET_PROPERTIES.getProperty("SITE_ID"), TARGET_PROPERTIES.getProperty("POST_ID"), INSERT_FATIGUE_RAW,"MONTH" , true , false);
				}

				/* 사용자 속성 및 메세지 속성을 Properties로 생성 */
				TARGET_INFO.clear();
				rs.putToMap(TARGET_INFO, APPEND_TOTAL_SPOOL);

				//Update sendlist 이력을 남길 경우
				if (UPDATE_TARGET_LIST_QUERY != null) {
					Properties resultProp = new Properties();
					rs.putToMap(resultProp, false);

					listTargetInfo.add(resultProp);
					// After the clear the size is 0 again, so the next group triggers at 1000.
					if (listTargetInfo.size() % 1000 == 0) {
						listTargetInfo = updateBatchSendList(listTargetInfo, SPOOL_LIMIT);
						for(Properties targetInfo : listTargetInfo){
							addSpoolCount++;
							// The counter is raised before the test, so a file holds SPOOL_LIMIT rows.
							// With a limit of 1000 the switch comes on the 1001st row, and that row
							// goes into the new file as its first.
							if(++SPOOL_ATTACH_COUNT > SPOOL_LIMIT){
								SPOOL_ATTACH_COUNT =  1;
								/* 파일명 증가 처리 */
								String nextSpoolFileName = openNextSpooler();
								log.debug("SWITCH SPOOL", nextSpoolFileName);
							}
							addSpool(targetInfo);
						}
						listTargetInfo.clear();
					}

				} else { //Update sendlist 이력을 남기지 않을 경우 기존 로직

					// Without history the row is counted and spooled at once.
					addSpoolCount++;

					if(++SPOOL_ATTACH_COUNT > SPOOL_LIMIT){
						SPOOL_ATTACH_COUNT =  1;
						/* 파일명 증가 처리 */
						String nextSpoolFileName = openNextSpooler();
						log.debug("SWITCH SPOOL", nextSpoolFileName);
					}
					addSpool(TARGET_INFO);
				}

				/* 하나의 값이라도 정상적으로 수행되면 리스트에 값이 있음 */
				LIST_APPEND_FLAG = true;
			}

			///////////////////////////////////////////////////
			if(listTargetInfo.size() > 0) {
				listTargetInfo = updateBatchSendList(listTargetInfo, SPOOL_LIMIT);
				for(Properties targetInfo : listTargetInfo){
					addSpoolCount++;
					if(++SPOOL_ATTACH_COUNT > SPOOL_LIMIT){
						SPOOL_ATTACH_COUNT =  1;
						/* 파일명 증가 처리 */
						String nextSpoolFileName = openNextSpooler();
						log.debug("SWITCH SPOOL", nextSpoolFileName);
					}
					addSpool(targetInfo);
				}
				listTargetInfo.clear();
			}

			if (TARGET_INFO != null) {
				// With no row spooled, TARGET_INFO is empty and the id becomes "0".
				this.lastSpoolMemberId = TARGET_INFO.getProperty("TMS_M_ID", "0");
			}

			log.info("make spool end [lastMemberId:" + this.lastSpoolMemberId+ ", addSpoolCount:" + addSpoolCount + "]");


			// 필터 스케쥴 업데이트 START
			FILTER_UPDATE_SCHD_FLAG = true;

			//MKT Update
			if(!filteredMemberId.isEmpty()){
				// Same flush as in the loop, for the rows left over; this UPDATE_INFO also carries
				// LIST_TABLE.
				Properties UPDATE_INFO = new Properties();
				UPDATE_INFO.setProperty("LIST_TABLE", LIST_TABLE);
				UPDATE_INFO.setProperty("POST_ID", POST_ID);

				eMsConnection conn = null;
				eMsPreparedStatement ps = null;

				try{
					conn = ConnectionPool.getConnection();
					conn.setAutoCommit(false);
					String query = UPDATE_MKT_N_FILTER.replace("${LIST_TABLE}", LIST_TABLE);
					ps = conn.prepareStatement(query, "${", "}");

					for(Properties map : filteredMemberId){
						map.put("POST_ID", POST_ID);
						map.put("MEMBER_ID", map.get("TMS_M_ID"));
						ps.addBatch(map);
					}

					ps.executeBatch();
					conn.commit();

				}catch(Exception e){
					log.error("error:", e);
					if (conn != null) conn.rollback();
				}finally{
					if (ps != null) conn.recycleStatement(ps);
					if(conn !=null){
						conn.commit();
						conn.setAutoCommit(true);
						conn.recycle();
					}
				}

				UPDATE_INFO.setProperty("FILTER_CNT", filteredMemberId.size()+ "");
				TMP_STRING_BUFFER.setLength(0);
				StringConvertUtil.ConvertString(this.TMP_STRING_BUFFER, UPDATE_SCHD_FILTERED_TARGET, UPDATE_INFO, "${", "}", true, false);

				if (__UPDATE_STATEMENT__.executeUpdate(this.TMP_STRING_BUFFER.toString()) < 1)
					log.error("CAMP SCHD FILTER CNT UPDATE FAIL / FILTER_CNT :  "+ filteredMemberId.size());
			}

			//어뷰징
			if("Y".equals(FATIGUE_USE_YN) && "Y".equals(TARGET_PROPERTIES.getProperty("MKT_YN")) ){
				if (!INSERT_FATIGUE_TARGET_LIST.isEmpty())
					insertFatigueRawList(INSERT_FATIGUE_TARGET_LIST,null, TARGET_PROPERTIES.getProperty("SITE_ID"), TARGET_PROPERTIES.getProperty("POST_ID"), INSERT_FATIGUE_RAW ,"MONTH"  , true, true);

				if (!FILTER_TARGET_LIST.isEmpty())
					filterCnt+=updateFatigueList(null, UPDATE_FATIGUE_N_FILTER, true, TARGET_PROPERTIES.getProperty("SITE_ID"));

				if(FILTER_UPDATE_SCHD_FLAG && postId != null && !send_state.equals("TEST")){
					log.info("FATIGUE FILTER START");

					Properties UPDATE_INFO = new Properties();
					UPDATE_INFO.setProperty("LIST_TABLE", LIST_TABLE);
					UPDATE_INFO.setProperty("POST_ID", POST_ID);
					UPDATE_INFO.setProperty("CHANNEL_TYPE", CHANNEL_TYPE);
					UPDATE_INFO.setProperty("WORKDAY", TARGET_PROPERTIES.getProperty("WORKDAY" ,"0"));
					UPDATE_INFO.setProperty("SEQNO", TARGET_PROPERTIES.getProperty("SEQNO" ,"0"));
					UPDATE_INFO.setProperty("FILTER_CNT", filterCnt+ "");
					TMP_STRING_BUFFER.setLength(0);
					StringConvertUtil.ConvertString(this.TMP_STRING_BUFFER, UPDATE_SCHD_FILTERED_TARGET, UPDATE_INFO, "${", "}", true, false);
					log.info("FILTER_UPDATE_SCHD_FLAG!!! {}" , TMP_STRING_BUFFER.toString());
					if (__UPDATE_STATEMENT__.executeUpdate(this.TMP_STRING_BUFFER.toString()) < 1){
						log.error("CAMP SCHD FILTER CNT UPDATE FAIL / FILTER_CNT :  {} ", filterCnt);
					}
					log.info("FATIGUE FILTER END (update filterCnt : {})" , filterCnt);
				}
			}

		}catch (Exception e) {
			// Logged and rethrown after the finally block has closed the result sets and recycled
			// the statements.
			log.error("Exception", e);
			log.info(e.toString());
			ex = e;
			throw ex;
		}finally {
			log.info("spool make end [postId:{}" + TARGET_PROPERTIES.getProperty("POST_ID") + "]");
			try {
				if (rs != null) rs.close();
				if (fatigueResultSet != null) fatigueResultSet.close();
			} catch (Exception e) {}
			if (PS_SELECT_SEND_LIMIT_VALUE != null) {
				PS_SELECT_SEND_LIMIT_VALUE.close();
				PS_SELECT_SEND_LIMIT_VALUE = null;
			}
			if (PS_UPDATE_SEND_RESULT != null) {
				PS_UPDATE_SEND_RESULT.close();
				PS_UPDATE_SEND_RESULT = null;
			}
			if (PS_INSERT_SEND_LIMIT_VALUE != null) {
				PS_INSERT_SEND_LIMIT_VALUE.close();
				PS_INSERT_SEND_LIMIT_VALUE = null;
			}
			if (PS_UPDATE_SEND_LIMIT_VALUE != null) {
				PS_UPDATE_SEND_LIMIT_VALUE.close();
				PS_UPDATE_SEND_LIMIT_VALUE = null;
			}
			// Only the statements are recycled here; the main connection stays open until
			// release_Resource.
			EMS_CONNECTION.recycleStatement(__UPDATE_STATEMENT__);
			EMS_CONNECTION.recycleStatement(__SELECT_FATIGUE_STATEMENT__);
			EMS_CONNECTION.recycleStatement(__SELECT_STATEMENT__);
		}
	}
	/*
	 * 어뷰징 관련 업데이트
	 * */
	protected int updateFatigueList(String memberId ,String query ,boolean lastFlag  , String SiteId) throws SQLException{
		int filterCnt = 0;

		if(memberId != null)FILTER_TARGET_LIST.add(memberId);

		// The queue is cleared after a flush even when some ids failed, so those ids are not
		// retried later.
		if(FILTER_TARGET_LIST.size() >=UPDATE_ADDBATCH_CNT || lastFlag){
			eMsConnection con = null;
			eMsPreparedStatement psUpdateFatigueList = null;
			Properties prop = new Properties();
			prop.clear();
			prop.setProperty("POST_ID", POST_ID);
			prop.setProperty("SITE_ID", SiteId);
			prop.setProperty("CHANNEL_TYPE" ,CHANNEL_TYPE);
			query = query.replace("${LIST_TABLE}", LIST_TABLE);

			try{
				con = ConnectionPool.getConnection();
				psUpdateFatigueList =  con.prepareStatement(query ,"${", "}");
				con.setAutoCommit(false);

				for(String targetMemberId : FILTER_TARGET_LIST){
					prop.setProperty("MEMBER_ID", targetMemberId);
					 psUpdateFatigueList.addBatch(prop);
					 filterCnt++;
				 }
				psUpdateFatigueList.executeBatch();
			}catch (Exception e) {
				con.rollback();
				filterCnt = 0;

				log.debug(e.toString());
				log.debug("CATCH LOGIC!!!! START :  {}", filterCnt);

				for(String targetMemberId : FILTER_TARGET_LIST){
					prop.setProperty("MEMBER_ID", targetMemberId);
					try {
						filterCnt +=  psUpdateFatigueList.executeUpdate(prop);
						con.commit();
					} catch (Exception e2) {
						log.info(e2.toString());
					}
				}
				log.info("CATCH LOGIC!!!! END :  {}", filterCnt);
			}finally{
				if(psUpdateFatigueList != null){
					psUpdateFatigueList.close();
				}
				// The batch is committed only here, and this connection is closed rather than
				// recycled.
				if(con != null){
					con.commit();
					con.setAutoCommit(true);
					con.close();
				}
			}
			FILTER_TARGET_LIST.clear();
			log.debug("FATIGUE TARGET UPDATE SEND_LIST CNT : {}", filterCnt);
		}

		return filterCnt;

	}

	/**
	 * 어뷰징 관련 업데이트(raw table)
	 * @param query
	 * @return
	 * @throws SQLException
	 */
	protected int insertFatigueRawList(List<String> targetReceiveList, String memberId , String SiteId ,String postId, String query, String dateType , boolean useYn , boolean lastYn ) throws SQLException{
		int filterCnt = 0;
		if(useYn) {
			if(memberId != null) targetReceiveList.add(memberId);

			if(targetReceiveList.size() >= UPDATE_ADDBATCH_CNT || lastYn){
				eMsConnection con = null;
				eMsPreparedStatement sUpsertFatigueList = null;
				Properties prop =new Properties();
				prop.clear();
				prop.setProperty("CHANNEL_TYPE" ,CHANNEL_TYPE);
				prop.setProperty("SITE_ID", SiteId);
				prop.setProperty("POST_ID", postId);
				try{
					con = ConnectionPool.getConnection();
					sUpsertFatigueList =  con.prepareStatement(query , "${", "}");
					con.setAutoCommit(false);
					for(String targetMemberId : targetReceiveList){
						prop.setProperty("MEMBER_ID", targetMemberId);
						sUpsertFatigueList.addBatch(prop);
						filterCnt++;
					}

					sUpsertFatigueList.executeBatch();
				}catch (Exception e) {
					con.rollback();
					filterCnt = 0;
					log.debug(e.toString());
					log.debug("CATCH LOGIC!!!! START :  {}", filterCnt);
					for(String targetMemberId : targetReceiveList){
						try {
							prop.setProperty("MEMBER_ID", targetMemberId);
							filterCnt += sUpsertFatigueList.executeUpdate(prop);
							con.commit();
						} catch (Exception ex) {
							log.info("error :  {}", ex.toString());
						}
					}
					log.debug("CATCH LOGIC!!!! END :  {}", filterCnt);
				}finally{
					// The work commits here on both the success and the retry path.
					con.commit();
					con.setAutoCommit(true);
					con.recycleStatement(sUpsertFatigueList);
					con.recycle();
				}

				targetReceiveList.clear();
				log.info("FATIGUE LIST UPSERT CNT : {}", filterCnt);
			}
		}
		return filterCnt;
	}
	/**
	 * Maps a channel code and period to a fatigue table, e.g. "SM","DAY" gives
	 * TMS_FATIGUE_SMS_DAY_LIST. Unknown codes get the generic tables, and a period other than DAY
	 * or MONTH gives an empty string. A null channel throws.
	 */
	protected String getFatigueListTableName(String ChannelType, String dateType){
		String targetFatigueListTable = "";
		log.info("ChannelType {} , dateType {}" , ChannelType ,dateType);

		switch(ChannelType){
			case "EM":
				if(dateType.equals("DAY")){
					targetFatigueListTable = "TMS_FATIGUE_EMAIL_DAY_LIST";
				}else if(dateType.equals("MONTH")){
					targetFatigueListTable = "TMS_FATIGUE_EMAIL_MONTH_LIST";
				}
				break;
			case "SM":
				if(dateType.equals("DAY")){
					targetFatigueListTable = "TMS_FATIGUE_SMS_DAY_LIST";
				}else if(dateType.equals("MONTH")){
					targetFatigueListTable = "TMS_FATIGUE_SMS_MONTH_LIST";
				}
				break;
			case "KA":
				if(dateType.equals("DAY")){
					targetFatigueListTable = "TMS_FATIGUE_KAKAO_DAY_LIST";
				}else if(dateType.equals("MONTH")){
					targetFatigueListTable = "TMS_FATIGUE_KAKAO_MONTH_LIST";
				}
				break;
			case "PU":
				if(dateType.equals("DAY")){
					targetFatigueListTable = "TMS_FATIGUE_PUSH_DAY_LIST";
				}else if(dateType.equals("MONTH")){
					targetFatigueListTable = "TMS_FATIGUE_PUSH_MONTH_LIST";
				}
				break;
			default:
				if(dateType.equals("DAY")){
					targetFatigueListTable = "TMS_FATIGUE_DAY_LIST";
				}else if(dateType.equals("MONTH")){
					targetFatigueListTable = "TMS_FATIGUE_MONTH_LIST";
				}
				break;
		}
		return targetFatigueListTable;
	}

	/**
	 * 발송 대상 이력을 배치로 업데이트하고, 실패 시 건별로 재시도하여 실패 건은 목록에서 제외
	 *
	 * @param list
	 * @return
	 * @throws Exception
	 */
	public List<Properties> updateBatchSendList(List<Properties> list, int spoolLimit) throws Exception {

		int insertCnt=0;
		eMsConnection conn= null;
		eMsPreparedStatement ps = null;
		try{

			conn = ConnectionPool.getConnection();
			conn.setAutoCommit(false);

			String query = UPDATE_TARGET_LIST_QUERY.replace("${LIST_TABLE}", LIST_TABLE);
			ps = conn.prepareStatement( query, "${", "}");

			for( Properties map : list ){
				insertCnt++;
				ps.addBatch(map);
			}

			ps.executeBatch();
			conn.commit();

		}catch (Exception e) {
			log.error("error:", e);
			conn.rollback();
			insertCnt=0;
			int size = list.size();
			for (int i = size-1; i >= 0; i--) {
				try {
					// Retried updates are not committed one by one; the finally block commits them
					// together.
					insertCnt += ps.executeUpdate(list.get(i));
				}catch(Exception ee) {
					list.remove(i);
				}
			}
		}finally {
			if (ps != null) conn.recycleStatement(ps);
			if (conn !=null){
				conn.commit();
				conn.setAutoCommit(true);
				conn.recycle();
			}
		}

		log.info("updateBatchSendList Cnt:{}", insertCnt);

		return list;
	}

	/**
	 * Builds two property maps with WORKDAY and TMS_M_ID and prints them; it touches no task
	 * state.
	 */
	public static void main(String[] args) {
	    List<Properties> list = new ArrayList<Properties>();

		Properties prop = new Properties();
	    	prop.put("WORKDAY", "2020");
	    	prop.put("TMS_M_ID", "test19218_4300547");
	    list.add(prop);

	    	prop = new Properties();
	    	prop.put("WORKDAY", "2020");
	    	prop.put("TMS_M_ID", "test192185_4300547");
	    list.add(prop);

	    for(Properties data : list) {
	    	System.out.println(data.toString());
	    }

	}
}
