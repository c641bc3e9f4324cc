/*
 * Reads SMS send results through a configured query and routes each row by CHANNEL_TYPE: test rows
 * are skipped, automatic rows go to SmsAutoUpdator and all others to SmsCampUpdator, in batches
 * grouped by LIST_TABLE. execute runs excute_init and then execute_main, which passes the
 * SMS_LIST_TABLE task property to update_process. setTaskProperty must run first, because
 * TASK_PROPERTY supplies the thread id, batch size and id range. Rows that finish the loop are
 * also gathered in SMS_TARGETLIST, and smsTableBatchUpdate writes them back with
 * UPDATE_TMS_SMS_QUE_LOG and then empties the list.
 */
package jupiter.mass.log.updator;

import com.humuson.tms.constrants.CommonType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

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

/**
 * @Class Name : SmsUpdator.java
 */
public class SmsUpdator extends Task {

	/** Logger */
	private static final Logger log = LoggerFactory.getLogger(SmsUpdator.class);

	private String QUERY_SELECT_TARGET_SMS_LIST_TABLE = null;

	/**
	 * Holds @{SMS_LIST_TABLE} text markers and ${...} bind markers; update_process writes the
	 * substituted text back into this field.
	 */
	private String QUERY_TARGET_SMS_RESULT_QUERY = null;

	/**
	 * These are static, so each construction reassigns the text for every instance.
	 */
	public static String QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = null;

	public static String QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO = null;

	/**
	 * Per-row update on the SMS queue log, run by smsTableBatchUpdate with each Properties in
	 * SMS_TARGETLIST as bind values.
	 */
	public String UPDATE_TMS_SMS_QUE_LOG = null;
	
	private String THREAD_ID = null;

	/**
	 * Rows per flush; setTaskProperty replaces the default with CHECK_INTERVAL.
	 */
	private int LIMIT_SMS_UPDATE_CNT = 1000;

	protected Hashtable<String, ScheduleTblBean> CAMP_SCHEDULE_PPT = new Hashtable<String, ScheduleTblBean>();
	protected Hashtable<String, ScheduleTblBean> AUTO_SCHEDULE_PPT = new Hashtable<String, ScheduleTblBean>();

	protected List<Properties> AUTO_TARGETLIST = null;
	protected List<Properties> CAMP_TARGETLIST = null;
	/**
	 * Rows waiting for smsTableBatchUpdate, which empties the list after every run, even a failed
	 * one.
	 */
	protected List<Properties> SMS_TARGETLIST = null;

	/**
	 * Filled once at class load from the sms.db.* properties and shared by all instances and both
	 * methods that open connections.
	 */
	private static ConnectInfo connectInfo = new ConnectInfo();
	private static String moduleName = null;

	static {
		// Upper-cased, this names the SqlManager group for the module's own queries.
		moduleName = eMsSystem.getProperty("module.name", "common_update");

		connectInfo.setDRIVER(eMsSystem.getProperty("sms.db.driver"));
		connectInfo.setDB_URL(eMsSystem.getProperty("sms.db.url"));
		connectInfo.setDB_UID(eMsSystem.getProperty("sms.db.id"));
		connectInfo.setDB_PASS(eMsSystem.getProperty("sms.db.pass"));
		connectInfo.setDB_INIT_QUERY(eMsSystem.getProperty("sms.db.init"));
		connectInfo.setDB_BASE_CHARSET(eMsSystem.getProperty("sms.db.base.charset"));
		connectInfo.setDB_OUT_CHARSET(eMsSystem.getProperty("sms.db.out.charset"));
		connectInfo.setDB_IN_CHARSET(eMsSystem.getProperty("sms.db.in.charset"));
	}

	public SmsUpdator() {
		
		this.QUERY_SELECT_TARGET_SMS_LIST_TABLE = SqlManager.getQuery(moduleName.toUpperCase(), "QUERY_SELECT_TARGET_SMS_LIST_TABLE");
		this.QUERY_TARGET_SMS_RESULT_QUERY = SqlManager.getQuery(moduleName.toUpperCase(), "QUERY_TARGET_SMS_RESULT_QUERY");
		SmsUpdator.QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = SqlManager.getQuery("MASS_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY");   
		SmsUpdator.QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO = SqlManager.getQuery("AUTO_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO");
		this.UPDATE_TMS_SMS_QUE_LOG = SqlManager.getQuery(moduleName.toUpperCase(), "UPDATE_TMS_SMS_QUE_LOG");

		this.AUTO_TARGETLIST = new ArrayList<Properties>();
		this.CAMP_TARGETLIST = new ArrayList<Properties>();
		this.SMS_TARGETLIST = new ArrayList<Properties>();
	}

	@Override
	public void setTaskProperty(Properties prop) {
		// 초기 설정값 셋팅
		this.TASK_PROPERTY = prop;
		this.setName("SmsUpdator");
		this.setTaskID("SmsUpdator_"+this.TASK_PROPERTY.getProperty("THREAD_ID"));
		this.THREAD_ID = this.TASK_PROPERTY.getProperty("THREAD_ID");
		// A missing or non-numeric CHECK_INTERVAL throws NumberFormatException; a value of 0 makes
		// the modulo checks in update_process throw ArithmeticException.
		this.LIMIT_SMS_UPDATE_CNT = Integer.parseInt(this.TASK_PROPERTY.getProperty("CHECK_INTERVAL"));
	}

	@Override
	public void execute() {
		if (log.isDebugEnabled()) {
			log.debug("CALL SmsUpdator===> execute()");
		}
		// Catching Throwable means a failed run is only logged, and releaseResource still runs.
		try {
			// execute_init 초기화
			excute_init();

			// execute_main 실행
			execute_main();

		} catch (Throwable thw) {
			log.error("SmsUpdator CALL execute() ERROR", thw);
		} finally {
			releaseResource();
		}
	}

	protected void excute_init() throws Throwable {
		if (log.isDebugEnabled()) {
			log.debug("CALL SmsUpdator===> execute_init()");
		}

	}

	protected void releaseResource() {
		if (log.isDebugEnabled()) {
			log.debug("CALL SMSUpdator===> releaseResource()");
		}
	}

	protected void execute_main() throws Throwable {

		if (log.isDebugEnabled()) {
			log.debug("CALL SMSUpdator===> execute_main()");
		}

		update_process(this.TASK_PROPERTY.getProperty("SMS_LIST_TABLE", ""));

	}

	/**
	 * updateProcess
	 * 
	 * @param list_table
	 * @throws Exception
	 */
	public void update_process(String list_table) throws Exception {

		log.debug("update_process start");

		eMsConnection moduleConnection = null;
		eMsStatement moduleSmsStmt = null;
		eMsResultSet moduleSmsResult = null;
		
		// 자동/캠페인 업데이트 객체
		SmsAutoUpdator autoUpt = new SmsAutoUpdator();
		SmsCampUpdator campUpt = new SmsCampUpdator();

		Properties resultQueryProp = new Properties();
		resultQueryProp.setProperty("SMS_LIST_TABLE", list_table);
		// Properties rejects null values, so a missing MAX_ID or MIN_ID throws
		// NullPointerException before the connection is opened.
		resultQueryProp.setProperty("MAX_ID", this.TASK_PROPERTY.getProperty("MAX_ID"));
		resultQueryProp.setProperty("MIN_ID", this.TASK_PROPERTY.getProperty("MIN_ID"));

		try {
			moduleConnection = ConnectionPool.getConnection(connectInfo);
			moduleSmsStmt = moduleConnection.createStatement();

			// After the first call the @{SMS_LIST_TABLE} marker is gone, so a later call on this
			// instance keeps the first table name.
			this.QUERY_TARGET_SMS_RESULT_QUERY = ppsParseSQL(this.QUERY_TARGET_SMS_RESULT_QUERY, "SMS_LIST_TABLE", list_table, "@{", "}");
			// The ${...} markers are resolved by executeQuery from resultQueryProp.
			moduleSmsResult = moduleSmsStmt.executeQuery(this.QUERY_TARGET_SMS_RESULT_QUERY, resultQueryProp, "${", "}");

			// 실제 SMS 결과
			Properties smsSendResultValue = null;
			
			// 추출한 포스트ID_연번
			String postId = "";
			
			// 회원ID
			String memberId = "";
			
			// 처리일자
			String workDay = "";
			
			// 처리연번
			String seqNo = "";
			
			// 회원ID_시퀀스 원본
			String tempMemberId = "";
			
			// 회원아이디 시퀀스
			String memberIdSeq = "";

			
			// LIST_TABLE of the batch being built, kept separately for the automatic and campaign
			// paths; an empty string means no batch has started.
			String currentList = "";
			String nextList = "";
			String campCurrentList = "";
			String campNextList = "";

			// 결과 데이터를 읽어들이면서 처리.
			while (moduleSmsResult.next()) {

				smsSendResultValue = new Properties();
				smsSendResultValue.setProperty("SMS_LIST_TABLE", list_table);

				moduleSmsResult.putToMap(smsSendResultValue, false);

				postId = smsSendResultValue.getProperty("POST_ID").trim();

				// 테스트 발송 결과(LIST_TABLE NOTABLE)는 처리하지 않는다. (KakaoUpdator와 같이)
				if (smsSendResultValue.getProperty("CHANNEL_TYPE").equals(CommonType.TEST.getCode()))
					continue;
				
				// 자동의 경우만 포스트 ID를 받아서 처리한다. (자동)
				if (smsSendResultValue.getProperty("CHANNEL_TYPE").equals(CommonType.AUTO.getCode())) {

					// The last underscore splits POST_ID, so "A_B_5" gives WORKDAY "A_B" and SEQNO
					// "5".
					int posPostId = postId.lastIndexOf("_");
					
					// 형식이 올바르지 않을 경우 처리 하지 않음.
					if (posPostId < 0)
						continue;

					workDay = postId.substring(0, posPostId); // 처리일자
					seqNo = postId.substring(posPostId + 1); // 처리연번

					smsSendResultValue.setProperty("WORKDAY", workDay);
					smsSendResultValue.setProperty("SEQNO", seqNo);

					tempMemberId = smsSendResultValue.getProperty("MEMBER_ID").trim();
					
					// The first underscore splits MEMBER_ID, so "m1_2_3" gives M_ID "m1" and
					// M_ID_SEQ "2_3".
					int posMemberId = tempMemberId.indexOf("_");

					// 형식이 올바르지 않을 경우 처리 하지 않음.
					if (posMemberId < 0)
						continue;

					// 첫번째 데이터 처리.
					if (currentList.equals("")) {
						currentList = smsSendResultValue.getProperty("LIST_TABLE", "");
					}

					nextList = smsSendResultValue.getProperty("LIST_TABLE", "");

					memberId = tempMemberId.substring(0, posMemberId); // 회원ID					
					memberIdSeq = tempMemberId.substring(posMemberId + 1); // 회원아이디 시퀀스

					smsSendResultValue.put("M_ID", memberId);
					smsSendResultValue.put("M_ID_SEQ", memberIdSeq);

					// If addTargetData throws, the row is skipped completely and is never added to
					// SMS_TARGETLIST.
					if (currentList.equals(nextList)) {
						try {
							autoUpt.addTargetData(smsSendResultValue, list_table);
						} catch (Exception e) {
							continue;
						}
					} else {
						// When LIST_TABLE changes, the batch for the previous table is flushed
						// first (nothing is left to flush right after a LIMIT_SMS_UPDATE_CNT
						// flush), then the row starts the new table's batch.
						if (autoUpt.listTableBatchUpdate(currentList) > 0) {
							autoUpt.schdSummary();
						}
						currentList = nextList;
						autoUpt.addTargetData(smsSendResultValue, list_table);
					}

					// LIMIT_SMS_UPDATE_CNT 건마다 업데이트 한다.
					if (autoUpt.getSize() > 0 && autoUpt.getSize() % this.LIMIT_SMS_UPDATE_CNT == 0 ) { // 쓰레드당 건수
						log.debug("LIMIT_SMS_UPDATE_CNT : {}", this.LIMIT_SMS_UPDATE_CNT); 

						if (autoUpt.listTableBatchUpdate(currentList) > 0) {
							autoUpt.schdSummary();
							// The current row joins SMS_TARGETLIST only at the end of the loop, so
							// it is written in the next log update, not this one.
							this.smsTableBatchUpdate(list_table);
						}
					}
				} else {
					
					// 첫번째 데이터 처리.
					if (campCurrentList.equals("")) {
						log.debug("LIST_TABLE {}", smsSendResultValue.getProperty("LIST_TABLE", ""));
						campCurrentList = smsSendResultValue.getProperty("LIST_TABLE", "");
					}

					memberId = smsSendResultValue.getProperty("MEMBER_ID").trim();
					campNextList = smsSendResultValue.getProperty("LIST_TABLE", "");
					
					if (campCurrentList.equals(campNextList)) {
						try {
							campUpt.addTargetData(smsSendResultValue, list_table);
						} catch (Exception e) {
							continue;
						}
					}else {
						// Unlike the automatic path, a campaign table change also writes the SMS
						// log rows gathered so far.
						if (campUpt.listTableBatchUpdate(campCurrentList) > 0) {
							campUpt.schdSummary();
							this.smsTableBatchUpdate(list_table);
						}
						campCurrentList = campNextList;
						campUpt.addTargetData(smsSendResultValue, list_table);
					}
					
					if (campUpt.getSize() > 0 && (campUpt.getSize() % this.LIMIT_SMS_UPDATE_CNT == 0)) {
						if(campUpt.listTableBatchUpdate(campCurrentList) > 0) {
							campUpt.schdSummary();
							this.smsTableBatchUpdate(list_table);
						}						
					}
				}

				// Only rows that pass every format check and add without error get here.
				this.SMS_TARGETLIST.add(smsSendResultValue);

			}

			// 미처리된 자동 대상 업데이트 수행
			if (autoUpt.getSize() > 0) {
				autoUpt.listTableBatchUpdate(currentList);
				autoUpt.schdSummary();
			}
			// 미처리된 캠페인 대상 업데이트 수행
			if (campUpt.getSize() > 0) {
				campUpt.listTableBatchUpdate(campCurrentList);
				campUpt.schdSummary();
			}
			if (this.SMS_TARGETLIST.size() > 0) {				
				this.smsTableBatchUpdate(list_table);
			}

		} catch (Exception e) {
			// The error is logged and not rethrown; the finally block closes the result set,
			// statement and connection in that order.
			log.error("[ERROR] SmsUpdator update_process()", e);
		} finally {
			if (moduleSmsResult != null)
				moduleSmsResult.close();
			if (moduleSmsStmt != null)
				moduleSmsStmt.close();
			if (moduleConnection != null)
				moduleConnection.close();
		}
	}

	/**
	 * Uses its own pooled connection with auto-commit off and returns the length of the
	 * executeBatch result array, which is the number of batched rows, not a sum of update counts.
	 */
	public int smsTableBatchUpdate(String list_table) throws SQLException {
		int successCnt = 0;
		eMsConnection emscon = null;
		eMsPreparedStatement batchPstmt =  null;
		String query = "";

		try {
			emscon = ConnectionPool.getConnection(connectInfo);
			log.debug("UPDATE_TMS_SMS_QUE_LOG : {}", this.UPDATE_TMS_SMS_QUE_LOG);

			emscon.setAutoCommit(false); // Auto Commit 취소

			query = ppsParseSQL(this.UPDATE_TMS_SMS_QUE_LOG, "SMS_LIST_TABLE", list_table, "@{", "}");
			batchPstmt = emscon.prepareStatement(query, "${", "}");
			
			for (Properties prop : this.SMS_TARGETLIST) {
				batchPstmt.addBatch(prop);
			}

			successCnt = batchPstmt.executeBatch().length;
			
		} catch (Exception e) {
			log.error("batchUpdate error : {}", e);
			// After a batch failure, the batch is rolled back and each row is retried alone and
			// committed one by one, so one bad row does not block the others; a row that still
			// fails is only logged.
			emscon.rollback();
			for (Properties prop : this.SMS_TARGETLIST) {
				try {
					batchPstmt.executeUpdate(prop);
					emscon.commit();
				} catch (Exception ex) {
					log.error("batchUpdate oneToOne error : {}", ex);
				}
			}
		} finally {
			if (batchPstmt != null) emscon.recycleStatement(batchPstmt);
			if (emscon != null) {
				// This commit also covers the successful batch path, which does not commit in the
				// try block.
				emscon.commit();
				emscon.setAutoCommit(true); // Auto Commit 복원

				emscon.recycle();
			}			
			// The list is cleared on every path, so rows that failed are not retried on a later
			// call.
			this.SMS_TARGETLIST.clear();
		}
		return successCnt;
	}

	/**
	 * Builds the marker from start, mapping and end, for example "@{" + "SMS_LIST_TABLE" + "}"; a
	 * null value makes replace_target return null.
	 */
	protected String ppsParseSQL(String source, String mapping, String value, String start, String end) {
		if (mapping == null || source == null)
			return source;
		return replace_target(source, start + mapping + end, value);
	}

	/**
	 * Returns null if any argument is null. For example, "a @{T} b @{T}" with "@{T}" replaced by
	 * "X" gives "a X b X". The search resumes after the inserted text, so a replacement that
	 * contains from is never replaced again.
	 */
	public static String replace_target(String target, String from, String to) {
		if (target == null || from == null || to == null)
			return null;

		// from에 해당하는 문자열의 시작 위치
		int end;

		// 다음 검색 시작 위치
		int idx1 = 0;
		while ((end = target.indexOf(from, idx1)) != -1) {
			// from 부분을 to로 치환
			target = target.substring(0, end) + to + target.substring(end + from.length());
			// 치환된 문자열 뒤부터 다시 검색
			idx1 = end + to.length();
		}
		return target;
	}
	
	@Override
	public void release_Resource() {
	}
	
	@Override
	public void execute_initiate() throws Exception {
		// Each run's thread name carries the serial date from Cal.
		this.setName("SmsUpdator_at_".concat(Cal.getSerialDate()));
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		log.error("SmsUpdator init error", thw);
	}
	
	/**
	 * 월별 테이블 네이밍
	 * @param month
	 * @param type
	 * @return
	 */
	protected String getMonthListTableName(String month, String type) {
		// Pads a one-character month, so ("3", "AUTO") gives TMS_AUTO_SEND_LIST_03; any type other
		// than "AUTO" gives the CAMP name.
		month = month.length() == 1 ? "0"+month : month;
		
		if (type.equals("AUTO")) {
			return "TMS_AUTO_SEND_LIST_"+ month;
		} else {
			return "TMS_CAMP_SEND_LIST_"+ month;
		}
	}
}
