/*
 * Drains buffered recipients, turns each one into a named-parameter map and inserts MMS send rows
 * into a separate SMS-module database. The static block reads the module settings, queries and
 * connection data once per class. work() prepares the statements once per call, then pops
 * recipient entries until the buffer is empty and handles each recipient inside one transaction
 * per entry. For a non-IMC module it first gets a contents sequence and writes one attachment row
 * per file before the send row. For IMC it puts numbered attachment names into the send row
 * itself, and setMapping supplies every value these inserts use.
 */
package jupiter.mass.actor;

import com.humuson.tms.constrants.CommonType;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.secure.crypto.CryptoUtil;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

public class MmsFixedDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor {
	private final static Logger log = LoggerFactory.getLogger(MmsFixedDomainSingleRcptBufferedCommunicationActor.class);
	private static final String SEND_TYPE = "SEND_TYPE";
	private static final String POST_ID = "POST_ID";
	private static final String TO_NUMBER = "TO_NUMBER";
	private static final String FROM_NUMBER = "FROM_NUMBER";
	private static final String MMS_ATTACH_FILE_LIST = "MMS_ATTACH_FILE_LIST";
	private static final String MMS_CONTENTS_SEQ = "MMS_CONTENTS_SEQ";
	/**
	 * Set only by the static block, so a change to these settings takes effect only after the
	 * class is loaded again.
	 */
	private static String encYn = null;
	private static String encKey = null;
	private static String smsModuleName = null;
	private static String dbType = null;

	/**
	 * The send insert is always read from the IMC query section, while the contents queries come
	 * from the configured module's section.
	 */
	public static String queryInsertMmsSend = null;
	public static String queryInsertMmsContentInfo = null;
	public static String querySelectMmsContentSeq = null;
	public static String queryInsertMmsContentSeq = null;

	/**
	 * Counts work() calls across all instances of this class and appears only in debug logs.
	 */
	private static int th_cnt = 0;

	/**
	 * Built from the sms.db.* properties, so MMS rows go to the module database given by these
	 * settings.
	 */
	private static ConnectInfo moduleConnectionInfo = null;
	private String errorMessage = null;
	/**
	 * One map is reused for every recipient: the sequence row, setMapping and the attachment
	 * handling fill it, executeUpdate binds it by ${KEY}, and it is cleared after each recipient;
	 * as a Hashtable it throws on a null value.
	 */
	private Map<String, Object> memberHash = new Hashtable<String, Object>();

	static {
		encYn = eMsSystem.getProperty("member.info.encrypt.yn", "N");
		encKey = eMsSystem.getProperty("member.info.encrypt.key", "");
		smsModuleName = eMsSystem.getProperty("sms.module.name", "imc");

		queryInsertMmsSend = SqlManager.getQuery("IMC", "QUERY_INSERT_MMS_SEND");
		if (!"IMC".equals(smsModuleName.toUpperCase())){
			queryInsertMmsContentInfo = SqlManager.getQuery(smsModuleName.toUpperCase(),
					"QUERY_INSERT_MMS_CONTENTS_INFO");
			querySelectMmsContentSeq = SqlManager.getQuery(smsModuleName.toUpperCase(),
					"QUERY_SELECT_MMS_CONTENTS_SEQ");
		}

		dbType = eMsSystem.getProperty("db.type", "");
		// The sequence insert exists only for mssql with an external module; work() runs it just
		// before selecting the sequence.
		if ("mssql".equals(dbType) && !"IMC".equals(smsModuleName.toUpperCase())){
			queryInsertMmsContentSeq = SqlManager.getQuery(smsModuleName.toUpperCase(),
					"QUERY_INSERT_MMS_CONTENTS_SEQ");
		}
		moduleConnectionInfo = new ConnectInfo();
		moduleConnectionInfo.setDRIVER(eMsSystem.getProperty("sms.db.driver"));
		moduleConnectionInfo.setDB_URL(eMsSystem.getProperty("sms.db.url"));
		moduleConnectionInfo.setDB_UID(eMsSystem.getProperty("sms.db.id"));
		moduleConnectionInfo.setDB_PASS(eMsSystem.getProperty("sms.db.pass"));
		moduleConnectionInfo.setDB_INIT_QUERY(eMsSystem.getProperty("sms.db.init"));
		moduleConnectionInfo.setDB_BASE_CHARSET(eMsSystem.getProperty("sms.db.base.charset"));
		moduleConnectionInfo.setDB_OUT_CHARSET(eMsSystem.getProperty("sms.db.out.charset"));
		moduleConnectionInfo.setDB_IN_CHARSET(eMsSystem.getProperty("sms.db.in.charset"));
	}

	public MmsFixedDomainSingleRcptBufferedCommunicationActor() throws Exception {
	}

	@Override
	protected void work() throws Exception {
		th_cnt++;
		eMsConnection emsConnection = null;
		eMsResultSet rsSeq = null;
		eMsPreparedStatement pstmtSeq = null;
		eMsPreparedStatement pstmtInSeq = null;
		eMsPreparedStatement pstmtAttach = null;
		eMsPreparedStatement pstmt = null;
		try {
			// Statements are prepared once with ${ } placeholders and reused for every recipient
			// until the loop ends.
			emsConnection = ConnectionPool.getConnection(moduleConnectionInfo);
			if (!"IMC".equals(smsModuleName.toUpperCase())){
				pstmtSeq = emsConnection.prepareStatement(querySelectMmsContentSeq, "${", "}");
				pstmtAttach = emsConnection.prepareStatement(queryInsertMmsContentInfo, "${", "}");
				if ("mssql".equals(dbType)){
					pstmtInSeq = emsConnection.prepareStatement(queryInsertMmsContentSeq, "${", "}");
				}
			}
			pstmt = emsConnection.prepareStatement(queryInsertMmsSend, "${", "}");

			int cnt;
			CURR_STEP = -1;

			while (true) {
				// A recipient entry already held in RCPT_TO is used first; otherwise one is popped
				// without waiting, and null means the buffer is empty and work() returns.
				if (RCPT_TO == null) {
					RCPT_TO = INNER_BUFFERED_BIN.popupNoWait();
				}

				if (RCPT_TO == null) {
					break;
				}

				if (log.isDebugEnabled()) {
					log("pop up:" + RCPT_TO.toString());
				}

				// splitRcptInfo fills PARSED_RCPT_INFO, and a null result skips the entry without
				// touching the database.
				if (splitRcptInfo() == null) {
					if (log.isDebugEnabled()) {
						log("split fail continue");
					}
					continue;
				} else {
					log.debug("MMS 1TO1 - START : [th_cnt]: {} / [size]: {}",
							th_cnt, PARSED_RCPT_INFO.size());
					cnt = 0;
					try {
						// Autocommit is turned off so that all rows for the recipients of one
						// entry are committed together by the finally block below.
						emsConnection.setAutoCommit(false);
						long time = System.currentTimeMillis();
						while (PARSED_RCPT_INFO.size() > 0) {
							log.debug("[cnt]: {}", cnt++);
							Object NEXT_SPOOL = PARSED_RCPT_INFO.removeFirst();
							if (parseRcptInfo(NEXT_SPOOL) == false) {
								if (log.isDebugEnabled()) {
									log("parseRcptInfo fail continue");
								}
								continue;
							}
							// Optional per-recipient throttle; an interrupted sleep is ignored and
							// processing goes on.
							if (connection_delay > 0) {
								try {
									Thread.currentThread();
									Thread.sleep(connection_delay);
								} catch (Exception e) {
								}
							}

							start_process(RCPT_ARRAY);

							try {
								// 외부 모듈은 첨부파일 컨텐츠 시퀀스를 먼저 취득
								if (!"IMC".equals(smsModuleName.toUpperCase())) {
									// On mssql a sequence row is inserted first, then selected;
									// putToMap copies the first row's columns into memberHash,
									// where the attachment rows below read MMS_CONTENTS_SEQ.
									if ("mssql".equals(dbType)){
										pstmtInSeq.executeUpdate(null);
									}
									rsSeq = pstmtSeq.executeQuery(null);
									if(rsSeq.next())rsSeq.putToMap(memberHash, true);
								}
								// setMapping returns null on any failure, and the exception routes
								// this recipient to error_process in the catch below.
								if (setMapping(RCPT_ARRAY) == null) {
									throw new Exception("ERROR MMS setMapping");
								}
								// Counts attachment rows written; the send row is inserted only
								// when it is positive. Example: two attachment paths give two
								// inserts with ATTACH_FILE_SEQ "1" and "2" and the same
								// MMS_CONTENTS_SEQ, so preInsert becomes 2.
								int preInsert = 0;
								if (!"IMC".equals(smsModuleName.toUpperCase())){
									String[] mmsAttachFileList = (String[]) memberHash
											.get(MMS_ATTACH_FILE_LIST);
									// An empty list, as when MMS_ATTACH_CNT is 0 or missing,
									// throws, so an MMS with no attachment is recorded as an
									// error.
									if (mmsAttachFileList != null && mmsAttachFileList.length >= 1) {
										Map<String, String> mmsAttahFileMap = new HashMap<String, String>();
										mmsAttahFileMap.put(MMS_CONTENTS_SEQ, (String)memberHash.get(MMS_CONTENTS_SEQ));
										int mmsAttachFileSeq = 0;
										for (String mmsAttachFile : mmsAttachFileList) {
											mmsAttachFileSeq++;
											mmsAttahFileMap.put("ATTACH_FILE_SEQ", String.valueOf(mmsAttachFileSeq));
											mmsAttahFileMap.put("MMS_ATTACH_FILE_NAME", mmsAttachFile);
											preInsert += pstmtAttach.executeUpdate(mmsAttahFileMap);
										}
									} else {
										log.error("ERROR MMS ATTACH FILE IS NOT EXIST. {}", memberHash);
										throw new Exception("ERROR MMS ATTACH FILE IS NOT EXIST");
									}
								} else {
									// For IMC, two paths become MMS_ATTACH_FILE_NAME1 and
									// MMS_ATTACH_FILE_NAME2 in the send row, and preInsert is set
									// to 1 so the send insert runs.
									String[] mmsAttachFileList = (String[]) memberHash
											.get(MMS_ATTACH_FILE_LIST);
									if (mmsAttachFileList != null && mmsAttachFileList.length >= 1) {
										for (int fileNumber = 0; fileNumber < mmsAttachFileList.length; fileNumber++){
											memberHash.put("MMS_ATTACH_FILE_NAME" + (fileNumber + 1), mmsAttachFileList[fileNumber]);
										}
										preInsert = 1;
									} else {
										log.error("ERROR MMS ATTACH FILE IS NOT EXIST. {}", memberHash);
										throw new Exception("ERROR MMS ATTACH FILE IS NOT EXIST");
									}
								}

								log.debug("MMS MEMBER HASH: {}", memberHash);
								// An insert that affects no row counts as a failure, just like a
								// thrown exception.
								if (preInsert > 0) {
									if (pstmt.executeUpdate(memberHash) > 0) {
										success_process(RCPT_ARRAY);
									} else {
										error_process(RCPT_ARRAY);
									}
								} else {
									error_process(RCPT_ARRAY);
								}
							} catch (Exception e) {
								// Errors are caught per recipient, so one bad recipient does not
								// stop the rest of the entry.
								errorMessage = e.toString();
								error_process(RCPT_ARRAY);
								log.error("MMS INSERT ERROR", e);
							} finally {
								// Clearing stops keys of one recipient, such as the sequence or
								// numbered file names, from reaching the next one.
								memberHash.clear();
							}
						}
						log.debug("MMS 1TO1 - END : [th_cnt]: {} / [size]: {} / [loop_time]: {}",
								th_cnt, PARSED_RCPT_INFO.size(), (System.currentTimeMillis() - time) + "ms");
					} catch (Exception e) {
						// Reached only for exceptions outside the per-recipient catch; the finally
						// block then still commits and restores autocommit.
						emsConnection.rollback();
						log.error("MMS 1TO1 - ROLLBACK!!! MMS 등록 오류", e);
					} finally {
						if (emsConnection != null) {
							log.debug("MMS 1TO1 - COMMIT TRUE : [th_cnt]: {} / [size]: {}", th_cnt, PARSED_RCPT_INFO.size());
							emsConnection.commit();
							emsConnection.setAutoCommit(true);
						}
					}
				}
			}
		} finally {
			// Resources are closed once, after the recipient loop has ended or thrown.
			if (rsSeq != null) {
				rsSeq.close();
			}
			if (pstmtSeq != null) {
				pstmtSeq.close();
			}
			if (pstmtInSeq != null) {
				pstmtInSeq.close();
			}
			if (pstmtAttach != null) {
				pstmtAttach.close();
			}
			if (pstmt != null) {
				pstmt.close();
			}
			if (emsConnection != null) {
				emsConnection.destroy();
			}
		}
	}

	@Override
	public void success_process(String result[]) {
		resultLog(result,
				"54",
				"10",
				"250 MMS Message accepted for send", (short) 2);
	}

	/**
	 * Reads a fixed array layout: 0 send type, 1 post id, 2 member id, 3 plain phone, 4 content,
	 * 10 list table, 11 encrypted phone, 12 row id. Any exception, including a short array, is
	 * logged and yields null.
	 */
	public Map<String, Object> setMapping(String[] array) throws Exception {
		String sendType = null;
		String postId = null;
		String memberId = null;
		String toNumber = null;
		String content = null;
		String listTable = null;
		String rowId = null;

		try {
			sendType = array[0];
			postId = array[1];
			memberId = array[2];
			content = array[4];
			listTable = array[10];
			rowId = array[12];

			// With encryption on, the phone comes from array[11] and is decrypted with the default
			// key when no key is configured, otherwise with the configured key.
			if (encYn.equals("Y")) {
				toNumber = array[11];
				if (encKey.equals("")) {
					memberHash.put(TO_NUMBER, CryptoUtil.decrypt(toNumber, "TELNO_ENCR"));
				} else {
					memberHash.put(TO_NUMBER,
							CryptoUtil.decrypt(toNumber, "TELNO_ENCR", encKey));
				}
			} else {
				toNumber = array[3];
				memberHash.put(TO_NUMBER, toNumber);
			}

			memberHash.put(POST_ID, postId);
			memberHash.put("MEMBER_ID", memberId);
			memberHash.put("CONTENT", content);
			memberHash.put("LIST_TABLE", listTable);
			memberHash.put("ROW_ID", rowId);

			ContentInfo sendContentInfo = ContentInfoManager
					.getContentInfo(postId);
			Properties scheduleInfoProp = sendContentInfo.getScheduleInfo();

			String sendState = scheduleInfoProp.getProperty("SEND_STATE", "");

			// TEST or WFTEST state wins. Otherwise a post id with an underscore (for example
			// "123_4") or the AUTORESEND send type gives AUTO, and everything else is CAMP.
			if (sendState.equals("TEST") || sendState.equals("WFTEST")) {
				memberHash.put(SEND_TYPE, CommonType.TEST.getCode());
			} else if (postId.indexOf("_") > -1 || sendType.equals("AUTORESEND")) {
				memberHash.put(SEND_TYPE, CommonType.AUTO.getCode());
			} else {
				memberHash.put(SEND_TYPE, CommonType.CAMP.getCode());
			}

			// A non-numeric count throws NumberFormatException, which the catch below turns into a
			// null result.
			int mmsAttachFileCount = Integer.parseInt(scheduleInfoProp.getProperty("MMS_ATTACH_CNT", "0"));
			String[] mmsAttachFileList = new String[mmsAttachFileCount];
			for (int idx = 1; idx <= mmsAttachFileCount; idx++) {
				mmsAttachFileList[idx - 1] = scheduleInfoProp
						.getProperty("MMS_ATTACH_PATH_" + idx);
			}
			memberHash.put(MMS_ATTACH_FILE_LIST, mmsAttachFileList);

			StringBuffer buffer = new StringBuffer(512);
			// Each schedule property is expanded with ${ } values from _MEMBER_HASH_ and added
			// only if absent and not CONTENT. Example: a schedule property named TO_NUMBER is
			// skipped, so the recipient's number set above is kept.
			Enumeration<?> eNum = scheduleInfoProp.propertyNames();
			while (eNum.hasMoreElements()) {

				String key = eNum.nextElement().toString();
				String value = scheduleInfoProp.getProperty(key);

				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer, value, _MEMBER_HASH_,
						"${", "}", true, false);

				if (!key.equals("CONTENT") && !memberHash.containsKey(key)) {
					memberHash.put(key, StringUtil.trimNull(buffer));
				}
			}

			// These keys are written unconditionally with their raw schedule value or "",
			// replacing any expanded copy added by the loop above.
			memberHash
			.put(FROM_NUMBER, scheduleInfoProp.getProperty(FROM_NUMBER, ""));

			// 유저아이디, 부서이름, SMS아이디
			memberHash.put("USER_ID",scheduleInfoProp.getProperty("USER_ID",""));
			memberHash.put("USER_DEPT",scheduleInfoProp.getProperty("USER_DEPT",""));
    
			memberHash.put("SMS_ID",scheduleInfoProp.getProperty("SMS_ID",""));

			return memberHash;

		} catch (Exception e) {
			log.error("ERROR MMS setMapping", e);
			return null;
		}
	}

	@Override
	protected void all_error_process() {
		error_process(RCPT_ARRAY);
		parsedListAllErrorProcess();
	}
}
