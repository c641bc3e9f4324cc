/*
 * Drains recipient records from a shared buffer and inserts one LMS send row per recipient into a
 * separately configured SMS module database, logging each outcome. A static block reads the
 * encryption settings, the insert query and the module connection settings once per class load.
 * work() opens one connection and one prepared statement, pops batches, splits them into parsed
 * recipients, and maps each one through setMapping into a named-parameter map for the insert. Each
 * batch runs with auto-commit off and is committed in the finally block, including after a
 * rollback.
 */
package jupiter.mass.actor;

import com.humuson.tms.constrants.CommonType;

import java.util.Enumeration;
import java.util.HashMap;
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
import pluto.secure.crypto.CryptoUtil;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

public class LmsFixedDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor{

	private static final Logger log = LoggerFactory.getLogger(LmsFixedDomainSingleRcptBufferedCommunicationActor.class);
	private static final String SEND_TYPE = "SEND_TYPE";
	private static final String POST_ID = "POST_ID";
	private static final String TO_NUMBER	 = "TO_NUMBER";
	private static final String FROM_NUMBER = "FROM_NUMBER";
	/**
	 * When "Y", setMapping takes the phone number from index 11 and decrypts it; otherwise it uses
	 * the plain number at index 3.
	 */
	private static String encYn = null;
	/**
	 * An empty key selects the two-argument decrypt call; any other value is passed through as the
	 * key.
	 */
	private static String encKey = null;
	private static String smsModuleName = null;
	/**
	 * Holds ${name} placeholders, which the prepared statement fills from the keys of the map
	 * built by setMapping.
	 */
	public static String queryInsertLmsSend = null;
	/**
	 * Static counter bumped on each work() call; it only appears in log output.
	 */
	private static int th_cnt = 0;
	
	/**
	 * Built from the sms.db.* properties and shared by every instance, so all actors write to the
	 * same module database.
	 */
	private static ConnectInfo moduleConnectionInfo = null;
	
	static{
		encYn = eMsSystem.getProperty("member.info.encrypt.yn", "N");
		encKey = eMsSystem.getProperty("member.info.encrypt.key", "");
		smsModuleName = eMsSystem.getProperty("sms.module.name", "imc");
		queryInsertLmsSend = SqlManager.getQuery("IMC","QUERY_INSERT_LMS_SEND");
		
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
	
	public LmsFixedDomainSingleRcptBufferedCommunicationActor() throws Exception {
		super();
		
	}

	/**
	 * Filled from a caught exception just before error_process, so the logged failure text carries
	 * the cause.
	 */
	private String errorMessage = null;
	
	@Override
	protected void work() throws Exception {
		Map<String,String> memberHash=null;
		th_cnt++;
		
		eMsConnection emsConnection = null;
		eMsPreparedStatement pstmt =null;
		try{
			emsConnection = ConnectionPool.getConnection(moduleConnectionInfo);
			pstmt = emsConnection.prepareStatement(queryInsertLmsSend,"${", "}");
			
			// 서비스 시작/중지 설정
			CURR_STEP = -1;
			// Finishes a RCPT_TO that is already held before popping the next one without waiting;
			// the loop ends once the buffer returns null.
			while((RCPT_TO != null) || ((RCPT_TO = INNER_BUFFERED_BIN.popupNoWait()) != null)){
				if(log.isDebugEnabled()) log("pop up:"+RCPT_TO.toString());
				if(splitRcptInfo() == null){
					if(log.isDebugEnabled()) log("split fail continue");
					continue;
				}
				
				log.debug("LMS 1TO1 - START : [th_cnt]: {} / [size]: {}", th_cnt, PARSED_RCPT_INFO.size());

				try{

					// Turning auto-commit off makes each popped batch a single transaction.
					emsConnection.setAutoCommit(false);
					
					long time = System.currentTimeMillis();
					while(PARSED_RCPT_INFO.size() > 0){
						Object nextSpool = PARSED_RCPT_INFO.removeFirst();
						if(!parseRcptInfo(nextSpool)){
							if(log.isDebugEnabled()) log("parseRcptInfo fail continue");
							continue;
						}
						// connection_delay throttles every insert by that many milliseconds.
						if(connection_delay > 0){
							try{  Thread.currentThread();
							Thread.sleep(connection_delay);
							}catch(Exception e){}
						}
						// transaction 시작
						start_process(RCPT_ARRAY);
						// Reset for each recipient so that one failure's text does not carry over
						// to the next.
						errorMessage = null;
						try{
							memberHash = setMapping(RCPT_ARRAY);
							
							if(log.isDebugEnabled()) log.debug("MEMBER HASH: {}", memberHash);
							
							// Any affected row counts as accepted; zero rows is logged as a
							// failure.
							if(pstmt.executeUpdate(memberHash) > 0) {
								success_process(RCPT_ARRAY);
							} else {
								error_process(RCPT_ARRAY);
							}
							
						}catch(Exception e){
							errorMessage = e.toString();
							
							// WORK FAIL PROCESS 
							error_process(RCPT_ARRAY);
							log.error("LMS INSERT ERROR", e);
						} finally {
							// The map is cleared after each recipient, whether it succeeded or
							// failed.
							if (memberHash != null) memberHash.clear();
						}
					}
					
					if(log.isDebugEnabled()) 
						log.debug("LMS 1TO1 - END : [th_cnt]: {} / [size]: {} / [loop_time]: {}", new Object[] {th_cnt, PARSED_RCPT_INFO.size(), (System.currentTimeMillis() - time + "ms")});
					 
				} catch(Exception e) {
					// Reached only when an exception escapes the per-recipient loop; errors inside
					// one insert are handled above and do not roll back.
					emsConnection.rollback();
					log.error("LMS 1TO1 - ROLLBACK!!! LMS 등록 오류", e);
				} finally {
					if (emsConnection != null) {
						log.debug("LMS 1TO1 - COMMIT TRUE : [th_cnt]: {} / [size]: {}", th_cnt, PARSED_RCPT_INFO.size());
						// Restoring auto-commit after the commit leaves the connection in its
						// default mode for the next batch.
						emsConnection.commit();
						emsConnection.setAutoCommit(true);
					}
				}
			}
		} finally {
			// The statement and connection are released when the buffer drains or an exception
			// leaves the outer loop.
			if(pstmt != null) pstmt.close();
			if(emsConnection != null) emsConnection.destroy();
		}
	}

	@Override
	protected void success_process(String[] agentArray) {
		// Fixed result codes "54" and "10" at log level 2 mark an accepted message.
		resultLog(agentArray, "54", "10", "250 LMS Message accepted for send", (short)2);
	}

	@Override
	protected void error_process(String[] agentArray) {
		// The return code and log level come from sendState, and the text appends errorMessage.
		resultLog(agentArray, "55", sendState.getRETURN_CODE(), "LMS fail "+errorMessage, sendState.getLogLevel());
	}

	/**
	 * Reads positional fields 0 (send type), 1 (post id), 2 (member id), 3 or 11 (number), 4
	 * (content), 10 (list table) and 12 (row id). An array shorter than 13 throws, which is caught
	 * below.
	 */
	public Map<String,String> setMapping(String[] messageInfo) throws Exception
	{
		String sendType = null;
		String postID = null;
		String memberID = null;
		String toNumber = null;
		String content = null;
		String listTable = null;
		String rowId = null;
		Map<String,String> memberHash = new HashMap<String,String>();
		
		try
		{
			sendType = messageInfo[0];
			postID = messageInfo[1]; // POST_ID
			memberID = messageInfo[2]; // MEMBER_ID
			content = messageInfo[4]; // CONTENT
			listTable = messageInfo[10]; // LIST_TABLE
			rowId = messageInfo[12]; // ROW ID
			
			if (encYn.equals("Y"))
			{
				toNumber = messageInfo[11]; // encrypt data
				if (encKey.equals("")) memberHash.put(TO_NUMBER, CryptoUtil.decrypt(toNumber, "TELNO_ENCR"));
				else memberHash.put(TO_NUMBER, CryptoUtil.decrypt(toNumber, "TELNO_ENCR", encKey));
			}
			else
			{
				toNumber = messageInfo[3]; // TO_NUMBER
				memberHash.put(TO_NUMBER, toNumber);
			}
		
			memberHash.put(POST_ID, postID);
			memberHash.put("MEMBER_ID", memberID);
			memberHash.put("CONTENT", content);
			memberHash.put("LIST_TABLE", listTable);
			memberHash.put("ROW_ID", rowId);
			
			ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(postID);
			Properties scheduleInfoProp = sendContentInfo.getScheduleInfo();	
			
			String sendState = scheduleInfoProp.getProperty("SEND_STATE","");
			// The send type is chosen in order: a TEST or WFTEST state gives test; otherwise a
			// post id with "_" such as "123_4", or AUTORESEND, gives auto; anything else gives
			// campaign.
			if(sendState.equals("TEST") || sendState.equals("WFTEST")){ // TEST FLAG SETTING
				memberHash.put(SEND_TYPE, CommonType.TEST.getCode());
			}else if(postID.indexOf("_") > -1 || sendType.equals("AUTORESEND")){
				memberHash.put(SEND_TYPE, CommonType.AUTO.getCode());
			}else{
				memberHash.put(SEND_TYPE, CommonType.CAMP.getCode());
			}
			
			StringBuffer buffer = new StringBuffer(512);
			
			// Each schedule value is expanded against _MEMBER_HASH_ placeholders and added only
			// when its key is not CONTENT and not already present, so recipient fields take
			// priority over schedule values.
			for (Enumeration<?> eNum = scheduleInfoProp.propertyNames(); eNum.hasMoreElements();) {
				String key = eNum.nextElement().toString();
				String value = scheduleInfoProp.getProperty(key);
				buffer.setLength(0);
				
				StringConvertUtil.ConvertString(buffer, value, _MEMBER_HASH_, "${", "}", true, false);

				if(key.equals("CONTENT") == false && memberHash.containsKey(key) == false) {
					memberHash.put(key, StringUtil.trimNull(buffer));
				}
				
			}
			
			// These four keys are then set directly from the raw schedule properties, defaulting
			// to "" and replacing any expanded value added above.
			memberHash.put(FROM_NUMBER, scheduleInfoProp.getProperty(FROM_NUMBER,""));
			memberHash.put("USER_ID", scheduleInfoProp.getProperty("USER_ID",""));
			memberHash.put("USER_DEPT", scheduleInfoProp.getProperty("USER_DEPT",""));
			memberHash.put("SMS_ID", scheduleInfoProp.getProperty("SMS_ID",""));
			
			return memberHash;
		} catch (Exception e)
		{
			log.error("ERROR setMapping.",e);
			// Any failure is logged and yields null instead of a map.
			return null;
		}
	}

	@Override
	protected void all_error_process() {
		// Marks the current recipient as failed, then every remaining parsed recipient.
		error_process(RCPT_ARRAY);
		parsedListAllErrorProcess();
	}
}
