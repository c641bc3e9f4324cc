/*
 * Takes recipient batches from the inherited buffer and writes MMS send requests into a separate
 * SMS module database, one transaction per batch. For each recipient, work() reads a contents
 * sequence, fills memberHash through setMapping from the recipient array and the post's schedule
 * properties, inserts one attachment row per file, then inserts the send row. Remote image URLs
 * are first downloaded into the local image folder. memberHash is an instance field shared by
 * setMapping and work() and is cleared after every recipient, so the calls must stay in that
 * order.
 */
package jupiter.mass.actor;

import com.humuson.tms.constrants.CommonType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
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

/**
 * Each recipient is reported through success_process or error_process depending on whether the
 * attachment and send inserts affected rows.
 */
public class B2MmsFixedDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor {

	private static final Logger log = LoggerFactory.getLogger(B2MmsFixedDomainSingleRcptBufferedCommunicationActor.class);

	// memberHash keys
	private static final String SEND_TYPE = "SEND_TYPE";
	private static final String POST_ID = "POST_ID";
	private static final String TO_NUMBER = "TO_NUMBER";
	private static final String FROM_NUMBER = "FROM_NUMBER";
	private static final String MMS_ATTACH_FILE_LIST = "MMS_ATTACH_FILE_LIST";
	private static final String MMS_CONTENTS_SEQ = "MMS_CONTENTS_SEQ";

	/**
	 * These settings are read once, when the class loads, and are shared by every instance.
	 */
	private static String encYn = null;
	private static String encKey = null;
	private static String smsModuleName = null;
	private static String dbType = null;

	private String errorMessage = null;
	/**
	 * Holds the named query parameters for the recipient being processed; it is filled by the
	 * sequence query and setMapping and emptied in work()'s finally block.
	 */
	private Map<String, Object> memberHash = new Hashtable<String, Object>();

	// [START] MMS ATTACH FILE SEQ QUERY OPERATION
	public static String queryInsertMmsSend = null;
  public static String LocalImagePath = null;
	public static String queryInsertMmsContentInfo = null;
	public static String querySelectMmsContentSeq = null;
	public static String queryInsertMmsContentSeq = null;

	/**
	 * Counts calls to work() across all instances and is used only in debug logs.
	 */
	private static int th_cnt = 0;
	// [END] MMS ATTACH FILE SEQ QUERY OPERATION

	// [START] MMS QUERY CACHE OPERATION
	static {
		encYn = eMsSystem.getProperty("member.info.encrypt.yn", "N");
		encKey = eMsSystem.getProperty("member.info.encrypt.key", "");
		smsModuleName = eMsSystem.getProperty("sms.module.name", "infobank");

		// The query set is picked by the upper-cased module name, so "infobank" loads the queries
		// kept under "INFOBANK".
		queryInsertMmsSend = SqlManager.getQuery(smsModuleName.toUpperCase(), "QUERY_INSERT_MMS_SEND");
		queryInsertMmsContentInfo = SqlManager.getQuery(smsModuleName.toUpperCase(), "QUERY_INSERT_MMS_CONTENTS_INFO");
		querySelectMmsContentSeq = SqlManager.getQuery(smsModuleName.toUpperCase(), "QUERY_SELECT_MMS_CONTENTS_SEQ");

		dbType = eMsSystem.getProperty("db.type", "");
		LocalImagePath = eMsSystem.getProperty("local.image.path", "C:/web/Apache2.2/htdocs/images/");

		// Only MSSQL loads an extra insert query, which work() runs before each sequence select.
		if ("mssql".equals(dbType)) {
			queryInsertMmsContentSeq = SqlManager.getQuery(smsModuleName.toUpperCase(), "QUERY_INSERT_MMS_CONTENTS_SEQ");
		}
	}

	/**
	 * Connection settings for the SMS module database come from the sms.db.* properties rather
	 * than the main database settings.
	 */
	private static ConnectInfo moduleConnectionInfo = null;
	static {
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

	// [END] MMS QUERY CACHE OPERATION

	public B2MmsFixedDomainSingleRcptBufferedCommunicationActor() throws Exception {
	}

	@Override
	protected void work() throws Exception {

      th_cnt ++;

			eMsConnection emsConnection = null;
			eMsResultSet rsSeq = null;
			eMsPreparedStatement pstmtSeq = null;
			eMsPreparedStatement pstmtInSeq = null;
			eMsPreparedStatement pstmtAttach = null;
			eMsPreparedStatement pstmt = null;

			try {
				// [START] MMS 트랜잭션 처리
		    	emsConnection = ConnectionPool.getConnection(moduleConnectionInfo);

				// Statements are prepared once per work() call and reused for every recipient;
				// "${" and "}" mark the named placeholders that are filled from the map passed to
				// each execute.
				if ("mssql".equals(dbType)) {
					pstmtInSeq = emsConnection.prepareStatement(queryInsertMmsContentSeq, "${", "}");
				}

				pstmtSeq = emsConnection.prepareStatement(querySelectMmsContentSeq, "${", "}");

				pstmtAttach = emsConnection.prepareStatement(queryInsertMmsContentInfo, "${", "}");
				pstmt = emsConnection.prepareStatement(queryInsertMmsSend, "${", "}");

				CURR_STEP = -1;

			while (true) {

				// A recipient left over from earlier is reused; otherwise the buffer is polled
				// without waiting, and an empty buffer ends work().
				if (RCPT_TO == null) {
					RCPT_TO = INNER_BUFFERED_BIN.popupNoWait();
				}

				if (RCPT_TO == null) {
					return;
				}

				if (log.isDebugEnabled()) {
					log("pop up:" + RCPT_TO.toString());
				}

				// 수신자를 Build하고 정합성을 검사한다.
				if (splitRcptInfo() == null) {
					if (log.isDebugEnabled()) {
						log("split fail continue");
					}
					continue;
				}

				log.debug("MMS 1TO1 - START : [th_cnt]: {} / [size]: {}", th_cnt, PARSED_RCPT_INFO.size());

				int i = 0;
				// 수신자 목록 단위 트랜잭션 처리
				try {
					// Auto-commit is turned off so that every recipient in the parsed list lands
					// in one transaction, which the finally block commits.
					emsConnection.setAutoCommit(false);

					long time = System.currentTimeMillis();
					while (PARSED_RCPT_INFO.size() > 0) {

						log.debug("[cnt]: {}", i++);

						Object NEXT_SPOOL = PARSED_RCPT_INFO.removeFirst();
						if (parseRcptInfo(NEXT_SPOOL) == false) {
							if (log.isDebugEnabled()) {
								log("parseRcptInfo fail continue");
							}
							continue;
						}

						// connection_delay is in milliseconds; if the sleep is interrupted, the
						// interrupt flag is set again and processing goes on.
						if (connection_delay > 0) {
							try {
								Thread.currentThread();
								Thread.sleep(connection_delay);
							}
							catch (Exception e) {
								Thread.currentThread().interrupt();
							}
						}

						// 성공, 재시도 대상 조건 체크에 따른 처리 요청
						start_process(RCPT_ARRAY);

							// Failures here are caught per recipient, so one bad recipient is
							// reported as an error without stopping the rest of the batch.
							try {

								// [START] Attach File Seq 조회
								if ("mssql".equals(dbType)) {
									// No parameters are bound (null map); on MSSQL this insert
									// runs before each sequence select.
									pstmtInSeq.executeUpdate(null);
								}

								// The first row's columns are copied into memberHash, and the
								// attachment inserts below read MMS_CONTENTS_SEQ from there.
								rsSeq = pstmtSeq.executeQuery(null);

								if (rsSeq.next()) {
									rsSeq.putToMap(memberHash, true);
								}
								// [END] Attach File Seq 조회

								// [START] setMapping Parameter 구성
								setMapping(RCPT_ARRAY);

								log.debug("MMS MEMBER HASH: {}", memberHash);
									// [END] setMapping Parameter 구성

									String[] mmsAttachFileList = (String[]) memberHash.get(MMS_ATTACH_FILE_LIST);

									// setMapping removes this list when it fails, so a mapping
									// error surfaces here as an exception and the recipient goes
									// to error_process.
									if (mmsAttachFileList == null || mmsAttachFileList.length < 1) {
										log.error("ERROR MMS ATTACH FILE IS NOT EXIST. {}", memberHash);
										throw new Exception("ERROR MMS ATTACH FILE IS NOT EXIST");
									}

									// [START] Attach File 처리
									int insertedAttachFileCount = 0;
									int mmsAttachFileSeq = 0;
									// One map is reused for every file: MMS_CONTENTS_SEQ stays
									// fixed while ATTACH_FILE_SEQ counts up, so two files give
									// rows "1" and "2" under the same contents sequence.
									Map<String, String> mmsAttahFileMap = new HashMap<String, String>();
									mmsAttahFileMap.put( MMS_CONTENTS_SEQ, (String) memberHash.get(MMS_CONTENTS_SEQ) );
									for (String mmsAttachFile : mmsAttachFileList) {
										mmsAttachFileSeq += 1;

										mmsAttahFileMap.put("ATTACH_FILE_SEQ", String.valueOf(mmsAttachFileSeq));
										mmsAttahFileMap.put("MMS_ATTACH_FILE_NAME", mmsAttachFile);

										insertedAttachFileCount += pstmtAttach.executeUpdate(mmsAttahFileMap);
									}
									// [END] Attach File 처리

									if (insertedAttachFileCount > 0) {
										// The send row is inserted only when at least one
										// attachment row was inserted, and success needs a
										// positive update count.
										int rtn = pstmt.executeUpdate(memberHash);

										if (rtn > 0) {
										success_process(RCPT_ARRAY);	// 성공처리
										} else {
											error_process(RCPT_ARRAY);	// 실패처리
										}
									} else {
										error_process(RCPT_ARRAY);	// 실패처리
									}

							} catch (Exception ex) {
								errorMessage = ex.toString();
								error_process(RCPT_ARRAY);   // 실패처리
								log.error("MMS INSERT ERROR", ex);
							} finally {
								// Clearing here keeps values from one recipient out of the next
								// recipient's parameters.
								memberHash.clear();
							}

					}

					// LOG Time
					log.debug("MMS 1TO1 - END : [th_cnt]: {} / [size]: {} / [loop_time]: {}", th_cnt, PARSED_RCPT_INFO.size() , (System.currentTimeMillis() - time) + "ms");

				} catch (Exception ex) {
					// A failure outside the per-recipient handler rolls back the whole batch.
					emsConnection.rollback();
					log.error("MMS 1TO1 - ROLLBACK!!! MMS 등록 오류", ex);
				} finally {

					if (emsConnection != null) {

						log.debug("MMS 1TO1 - COMMIT TRUE : [th_cnt]: {} / [size]: {}", th_cnt, PARSED_RCPT_INFO.size());

						emsConnection.commit();
						emsConnection.setAutoCommit(true);

					}
				}
			}

			} finally {

				if (rsSeq != null) { rsSeq.close(); }
				if (pstmtSeq != null) { pstmtSeq.close(); }
				if (pstmtInSeq != null) { pstmtInSeq.close(); }
				if (pstmtAttach != null) { pstmtAttach.close(); }
				if (pstmt != null) { pstmt.close(); }
				if (emsConnection != null) { emsConnection.destroy(); }

			}
		// [END] MMS 트랜잭션 처리

	} // end of work

	@Override
	public void success_process(String _AGENT_ARRAY_[]) {

		// Reports the recipient as accepted through the inherited resultLog, using fixed code
		// values.
		this.resultLog(_AGENT_ARRAY_, "54", "10", "250 MMS Message accepted for send" , (short) 2);
	} // end of success_process

	// 치환될 값을 치환 객체에 셋팅한다.
	public Map<String, Object> setMapping(String[] array) throws Exception {

		// [START] MMS SMS 공통진행 설정
		String sendType = null;
		String postId = null;
		String memberId = null;
		String toNumber = null;
		String content = null;
		String listTable = null;
		String rowId = null;
		// [END] MMS SMS 공통진행 설정
	    try {

			// [START] MMS SMS 공통진행 설정
			sendType	= array[0];
			postId		= array[1];
			memberId	= array[2];
			content		= array[4];
			listTable	= array[10];
			rowId		= array[12];

			// With encryption on, the phone number is taken from index 11 and decrypted, using
			// encKey when one is configured; otherwise the plain value at index 3 is used.
			if (encYn.equals("Y")) {
				toNumber = array[11];

				if (encKey.equals("")) {
					memberHash.put(TO_NUMBER, CryptoUtil.decrypt(toNumber, "TELNO_ENCR"));
				} else {
					memberHash.put(TO_NUMBER, CryptoUtil.decrypt(toNumber, "TELNO_ENCR", encKey));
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

			// 전송구분 설정
			ContentInfo sendContentInfo;
			Properties scheduleInfoProp;

			sendContentInfo = ContentInfoManager.getContentInfo(postId);
			scheduleInfoProp = sendContentInfo.getScheduleInfo();

			// Test states take priority; otherwise a post id containing "_" (for example "123_1")
			// or a send type of AUTORESEND gives AUTO, and anything else gives CAMP.
			String sendState = scheduleInfoProp.getProperty("SEND_STATE", "");
			if( sendState.equals("TEST") || sendState.equals("WFTEST") ) {		// 테스트전송
				memberHash.put(SEND_TYPE, CommonType.TEST.getCode());
			}
			else {
		  		if (postId.indexOf("_") > -1 || sendType.equals("AUTORESEND") ) {	// 자동재전송
		  			memberHash.put(SEND_TYPE, CommonType.AUTO.getCode());
		  		} else {
		  			memberHash.put(SEND_TYPE, CommonType.CAMP.getCode());
		  		}
			}

			// [START] MMS ATTACH FILES CREATE LIST
			int mmsAttachFileCount = Integer.parseInt(scheduleInfoProp.getProperty("MMS_ATTACH_CNT", "0"));
			// MMS_ATTACH_CNT defaults to "0", which gives an empty list that work() then rejects.
			String[] mmsAttachFileList = new String[mmsAttachFileCount];
			StringBuffer mmsAttachFiles = new StringBuffer(100);
			for (int i = 1; i <= mmsAttachFileCount; i++) {
			    // Reads MMS_ATTACH_PATH_1 through MMS_ATTACH_PATH_N. A missing entry is null,
			    // which makes the download call throw.
			    // S3 Image 및 Local Image 둘다 있을 수 있기 때문에 로컬로 이미지를 저장해야 함.
			    mmsAttachFileList[i-1] = saveImgFileFromAwsS3ToLocal(scheduleInfoProp.getProperty("MMS_ATTACH_PATH_" + i));
                mmsAttachFiles.append(mmsAttachFileList[i-1]);
			    mmsAttachFiles.append("|");
			}
			mmsAttachFiles.toString().replaceAll("|$", "");
			// The list holds the local names of downloaded files and other paths as configured.
			memberHash.put(MMS_ATTACH_FILE_LIST, mmsAttachFileList);
			// [END] MMS ATTACH FILES CREATE LIST

			StringBuffer buffer = new StringBuffer(512);
			// Each schedule value has its ${...} placeholders replaced from _MEMBER_HASH_ before
			// it is stored.
			Enumeration<?> eNum = scheduleInfoProp.propertyNames();
		    while (eNum.hasMoreElements()) {

		    	String key = eNum.nextElement().toString();
		    	String value = scheduleInfoProp.getProperty(key);
		    	buffer.setLength(0);

		    	StringConvertUtil.ConvertString(buffer, value, _MEMBER_HASH_, "${", "}", true, false);

		    	// CONTENT and keys already set above are skipped, so recipient values such as
		    	// TO_NUMBER and POST_ID win over schedule entries of the same name.
		    	if (!key.equals("CONTENT") && !memberHash.containsKey(key)) {
		    		memberHash.put(key, StringUtil.trimNull(buffer));
		    	}

		    }

		    // These four keys are written after the loop, so they hold the raw schedule values,
		    // with "" in place of missing ones, instead of the substituted values.
		    memberHash.put(FROM_NUMBER, scheduleInfoProp.getProperty(FROM_NUMBER, ""));
		    memberHash.put("USER_ID", scheduleInfoProp.getProperty("USER_ID", ""));
		    memberHash.put("USER_DEPT", scheduleInfoProp.getProperty("USER_DEPT", ""));
		    memberHash.put("SMS_ID", scheduleInfoProp.getProperty("SMS_ID", ""));

		    return memberHash;

		} catch (Exception ex) {
			// On any failure this returns null after dropping the attachment list; work() does not
			// use the return value and relies on the missing list instead.
			log.error("ERROR MMS setMapping", ex);
			memberHash.remove(MMS_ATTACH_FILE_LIST);
			return null;
		}
	}

	private String saveImgFileFromAwsS3ToLocal(String imageUrl) throws IOException {

	  // Values that do not start with "http" (in any letter case) are treated as already-local
	  // paths and returned unchanged.
	  if(!imageUrl.toLowerCase().startsWith("http")) {
	    return imageUrl;
	  }

	  // The file is saved under the last path segment only. For ".../images/pic.jpg" that is
	  // "pic.jpg", resolved against the configured local image path.
	  String fullPathFileNameForSave = new File(LocalImagePath, separateFileName(imageUrl)).getPath();

	  // The download is streamed in 2048-byte chunks into the target file, which is overwritten if
	  // it already exists; both streams are closed by try-with-resources.
	  try(InputStream is = new URL(imageUrl).openStream()) {
	    try (OutputStream os = new FileOutputStream(fullPathFileNameForSave)) {
	      byte[] b = new byte[2048];
	      int length;

	      while ((length = is.read(b)) != -1) {
	        os.write(b, 0, length);
	      }
	      os.flush();
	    }
	  }

	  return fullPathFileNameForSave;
  }

	private String separateFileName(String imageUrl) {
	  // Empty input, input without "/", and input whose only "/" is at index 0 are returned
	  // unchanged.
	  if(imageUrl.isEmpty()) {
	    return imageUrl;
    }

		// S3 URL 전체가 아닌 /images/~/~.image 폴더까지 만 넘어온경우 skip
	  if(imageUrl.indexOf("/") <= 0) {
	    return imageUrl;
    }

		return imageUrl.substring(imageUrl.lastIndexOf("/")+1,imageUrl.length());
  }

  /**
   * Marks the current recipient as failed and then passes every recipient still in the parsed list
   * to the inherited bulk error handler.
   */
  @Override
  protected void all_error_process() {
		error_process(RCPT_ARRAY);
		parsedListAllErrorProcess();
	} // end of all_error_process

}
