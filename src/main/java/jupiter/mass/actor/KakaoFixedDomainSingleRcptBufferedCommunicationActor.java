/*
 * Reads recipient entries from INNER_BUFFERED_BIN, turns each one into a named-parameter map, and
 * inserts that map as one row into a separate database set up from the kakao.db.* system
 * properties. work() drives the process. It splits each popped entry into spools, parses each
 * spool into RCPT_ARRAY, maps it with setMapping and runs the shared prepared insert. Each outcome
 * goes to resultLog through success_process or error_process. The query text, the connect info and
 * th_cnt are static and shared by every instance, while the connection and statement belong to one
 * instance and are released when work() ends.
 */
package jupiter.mass.actor;

import com.humuson.tms.common.util.StringUtils;
import com.humuson.tms.constrants.ChannelType;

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
import pluto.lang.eMsLocale;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

/**
 * Kakao Sender SQL Writer
 */
public class KakaoFixedDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor {
	
	private static final Logger log = LoggerFactory.getLogger(KakaoFixedDomainSingleRcptBufferedCommunicationActor.class);
	
	/**
	 * Marker inside the content. Text before it is the message body, and text after it is the
	 * substitute SMS text.
	 */
	private static final String KAKAO_DELIM = "/**KAKAO_DELIM**/";
	/**
	 * Marker inside the content. Everything after its last occurrence is taken as the button
	 * definitions.
	 */
	private static final String KAKAO_BUTTON = "/**KAKAO_BUTTON**/";

	/**
	 * Taken from the pool at the start of work() and recycled in that method's outer finally.
	 */
	private eMsConnection TMS_CONNECTION = null;	
	private eMsPreparedStatement PSTMT = null;

	private static String QUERY_INSERT_KAKAO_SEND = null;	
	private static ConnectInfo TARGET_CONNECT_INFO = null;	
		
	/**
	 * Incremented once each time work() starts, and appears only in debug log lines.
	 */
	private static int th_cnt = 0;
	
	/**
	 * Byte threshold between SMS and LMS for substitute text, defaulting to 90. A non-numeric
	 * property makes the class fail to initialise.
	 */
	private final static int SMS_LIMIT_BYTE;
	
	static{
		// Runs once at class load, so changes to these properties take effect only after a
		// restart.
		SMS_LIMIT_BYTE = Integer.parseInt(eMsSystem.getProperty("sms.limit.byte", "90"));
		QUERY_INSERT_KAKAO_SEND = SqlManager.getQuery("COMMON", "QUERY_INSERT_KAKAO_SEND");
		TARGET_CONNECT_INFO = new ConnectInfo();
		TARGET_CONNECT_INFO.setDRIVER(eMsSystem.getProperty("kakao.db.driver"));
		TARGET_CONNECT_INFO.setDB_URL(eMsSystem.getProperty("kakao.db.url"));
		TARGET_CONNECT_INFO.setDB_UID(eMsSystem.getProperty("kakao.db.id"));
		TARGET_CONNECT_INFO.setDB_PASS(eMsSystem.getProperty("kakao.db.pass"));
		TARGET_CONNECT_INFO.setDB_INIT_QUERY(eMsSystem.getProperty("kakao.db.init"));

		TARGET_CONNECT_INFO.setDB_BASE_CHARSET(eMsSystem.getProperty("kakao.db.base.charset"));
		TARGET_CONNECT_INFO.setDB_OUT_CHARSET(eMsSystem.getProperty("kakao.db.out.charset"));
		TARGET_CONNECT_INFO.setDB_IN_CHARSET(eMsSystem.getProperty("kakao.db.in.charset"));
	}
	
	public KakaoFixedDomainSingleRcptBufferedCommunicationActor() throws Exception{
		super();
	}
	
	
	@Override
	protected void work() throws Exception {
		try {
			log.info("QUERY_INSERT_KAKAO_SEND : {}",QUERY_INSERT_KAKAO_SEND);
			// get TMS connection
			TMS_CONNECTION = ConnectionPool.getConnection(TARGET_CONNECT_INFO);

			// "${" and "}" delimit the named parameters, which executeUpdate fills by key from the
			// map built in setMapping.
			PSTMT = TMS_CONNECTION.prepareStatement(QUERY_INSERT_KAKAO_SEND, "${", "}");
			th_cnt ++;
			//no step
			CURR_STEP = -1;
			// An RCPT_TO that is already set is reused. Otherwise one is popped without blocking,
			// and an empty buffer ends work().
			while(true){
				// pop up value
				if(RCPT_TO == null)	RCPT_TO = INNER_BUFFERED_BIN.popupNoWait();
	
				if(RCPT_TO == null) break;
				if(log.isDebugEnabled()) log("pop up:"+RCPT_TO.toString());
				// get a spool to process
				if(splitRcptInfo() == null) {
					if(log.isDebugEnabled()) log("split fail continue");
					continue;
				}

				log.debug("START : [th_cnt] => {} / [size] => {}" , th_cnt, PARSED_RCPT_INFO.size());

				try {
					// All recipients from one split entry share a single transaction, which the
					// finally below closes.
					TMS_CONNECTION.setAutoCommit(false);
					
					long time = System.currentTimeMillis();
					Map<String, String> kakaoSendHash = null; 
			
					//loop in rcpt list
					while(PARSED_RCPT_INFO.size() > 0) {
						Object NEXT_SPOOL = PARSED_RCPT_INFO.removeFirst();
						
						//parse spool
						if(!parseRcptInfo(NEXT_SPOOL)){
							if(log.isDebugEnabled()) log("parseRcptInfo fail continue");
							continue;
						}
	
						//test connection delay
						if(connection_delay > 0){
							// Optional pause of connection_delay milliseconds before each
							// recipient. Interruptions and other exceptions from sleep are
							// ignored.
							try{Thread.currentThread().sleep(connection_delay);}catch(Exception ee){}
						}
	
						//agent application 
						start_process(RCPT_ARRAY);
	
						try {
							// Failures are caught per recipient, so one bad row is reported
							// through error_process and the rest of the batch still runs.
							kakaoSendHash = setMapping(RCPT_ARRAY);
							// An insert that affects zero rows is reported as a failure rather
							// than a success.
							if(PSTMT.executeUpdate(kakaoSendHash) > 0) {
								success_process(RCPT_ARRAY);
							} else {
								error_process(RCPT_ARRAY, "KAKAO QUE INSERT CNT IS 0");
							}
						}catch(Exception e) {
							log.error("KAKAO Sender ERROR", e);
							error_process(RCPT_ARRAY, e.getMessage());
						}
					}
					
					log.debug("END : [th_cnt] => {} / [size] => {} / [loop_time] => {} ms" ,th_cnt, PARSED_RCPT_INFO.size(), (System.currentTimeMillis() - time));
				} catch (Exception e) {
					// Reached only by errors outside the per-recipient handler, such as
					// setAutoCommit.
					TMS_CONNECTION.rollback();
					log.error("KAKAO ERROR."  , e );
					log.error("KAKAO 1TO1 - ROLLBACK!!! KAKAO 등록 오류. {}", RCPT_ARRAY.toString());
				} finally {
					// Runs after both success and rollback. It commits any pending inserts and
					// switches autocommit back on before the next entry is popped.
					if( TMS_CONNECTION != null ){
						log.debug("COMMIT TRUE : [th_cnt] {} / [size] {}" , th_cnt, PARSED_RCPT_INFO.size());
						TMS_CONNECTION.commit();
						TMS_CONNECTION.setAutoCommit(true);
					}
				} 
			}
		} finally {
			// Releases the connection and closes the statement even when the loop exits by
			// exception.
			if( TMS_CONNECTION != null ){
				TMS_CONNECTION.recycle();
			}
			if( PSTMT != null ){
				PSTMT.close();
			}
		}
	}

	/**
	 * kakao end
	 */
	@Override
	protected void success_process(final String[] _AGENT_ARRAY_) {
		// Records the accepted-send result with fixed codes "54" and "10" at log level 2.
		resultLog(_AGENT_ARRAY_, "54", "10", "250 KAKAO Message accepted for send", ( short )2);
	}
	
	/**
	 * kakao failmake log 
	 */
	protected void error_process(final String[] _AGENT_ARRAY_, String errorMessage) {
		// Records a failure with code "55", using the return code and log level held in sendState,
		// and adds the message to the text.
		resultLog(_AGENT_ARRAY_, "55", sendState.getRETURN_CODE() , "KAKAO fail " + errorMessage, sendState.getLogLevel());
	}
	
	
	
	@SuppressWarnings("rawtypes")
	public Map<String, String> setMapping(String[] array) throws Exception {
		Map<String, String> sendHash = new HashMap<String, String>();
				
		String send_type="";
		String post_id="";			
		String member_id="";
		String from_number="";
		String to_number="";				
		String content="";
		String list_table="";
		String rowId="";
		String smsType="";
		
		try{
			send_type = array[0];
			post_id = array[1];
			member_id = array[2];
			from_number = array[6];
			to_number = array[3];			
			content = array[4];
			list_table = array[10];
			rowId = array[12];
			
			sendHash.put("MEMBER_ID",member_id);
			sendHash.put("TO_NUMBER",to_number);
			sendHash.put("POST_ID",post_id);

			sendHash.put("CONTENT",content);
			sendHash.put("ETC1",send_type);
			sendHash.put("ETC2",post_id);
			sendHash.put("ETC3",member_id);
			sendHash.put("ETC4",list_table);
			sendHash.put("ETC5","N");
			sendHash.put("ROW_ID", rowId);
			
			// Each schedule property has its ${...} placeholders expanded from _MEMBER_HASH_. The
			// result is added only if the key is not CONTENT and not already set, so the fixed
			// keys above win over same-named properties.
			ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(post_id);
			Properties scheduleInfoProp = sendContentInfo.getScheduleInfo();
			
			StringBuffer buffer = new StringBuffer(512);
			Enumeration<?> eNum = scheduleInfoProp.propertyNames();

			while( eNum.hasMoreElements() ){
				String key = eNum.nextElement().toString();
				String value = scheduleInfoProp.getProperty(key);
				buffer.setLength(0); // clear
				
				StringConvertUtil.ConvertString(buffer, value, _MEMBER_HASH_, "${", "}",true, false);
				
				if( key.equals("CONTENT") || sendHash.containsKey(key)  ) continue;
				sendHash.put(key, StringUtil.trimNull(buffer));
			}
			// These two overwrite any expanded value with the raw property, defaulting to an empty
			// string.
			sendHash.put("BILL_CODE",scheduleInfoProp.getProperty("BILL_CODE",""));
			sendHash.put("TEMPLATE_CODE",scheduleInfoProp.getProperty("TEMPLATE_CODE",""));
			String swichYn = scheduleInfoProp.getProperty("SWITCH_YN","N");
			smsType = scheduleInfoProp.getProperty("SMS_TYPE","NO");
			
			String buttonInfos = "";
			if (content.lastIndexOf(KAKAO_BUTTON) > 0 && content.length() > 0) {
				int kakao_button_idx = content.lastIndexOf(KAKAO_BUTTON);
				int kakao_button_length = KAKAO_BUTTON.length();
				buttonInfos = content.substring(kakao_button_idx + kakao_button_length , content.length()).trim();
				content = content.substring(0,kakao_button_idx);
			}
			sendHash.put("KAKAO_BUTTONS", buttonInfos);
			
			if("Y".equals(swichYn) || content.indexOf(KAKAO_DELIM) > 0  ) {
				String kakaoContent = "";
				String smsContent = "";
				if(content.length() > 0) {
					int idx1 = content.indexOf(KAKAO_DELIM);
					int idx2 = KAKAO_DELIM.length();
					kakaoContent = (idx1 < 0 ? content : content.substring(0 , idx1)).trim();
					smsContent = idx1 < 0 ? "" : content.substring(idx1 + idx2 , content.length()).trim(); 
				}
				
				sendHash.put("RESEND_TYPE", getResendType(smsContent));
				
				sendHash.put("RESEND_CALLBACK", scheduleInfoProp.getProperty("FROM_NUMBER"));
				// 문자 카카오를 하나로 보낸다
				if ("KA".equals(smsType)) {
					sendHash.put("RESEND_MT_MESSAGE_REUSE","Y");
				} else {
					sendHash.put("RESEND_MT_MESSAGE_REUSE","N");
					sendHash.put("RESEND_TITLE", _MEMBER_HASH_.getAsString("SUBJECT"));
					// 대체문자를 카카오와 별개로 보낸다
					sendHash.put("RESEND_MESSAGE",smsContent);
				}

				sendHash.put("KAKAO_CONTENT", kakaoContent); 
				// 구분자 없을경우 대체 문자 미사용, 내용만 전달
			} else {
				// Without substitute text, every resend field gets a neutral value so each named
				// parameter still has a key.
				sendHash.put("RESEND_TYPE", "NO");
				sendHash.put("RESEND_CALLBACK", "");
				sendHash.put("RESEND_TITLE", "");
				sendHash.put("RESEND_MESSAGE", "");
				sendHash.put("RESEND_MT_MESSAGE_REUSE","N");
				sendHash.put("KAKAO_CONTENT", content);//대체발송을 사용 안할때 
			}
			
			sendHash.put("USER_ID", scheduleInfoProp.getProperty("USER_ID",""));
			sendHash.put("USER_DEPT", scheduleInfoProp.getProperty("USER_DEPT",""));
			
			log.debug("============================ SEND HASH START ============================");
			log.debug("{}", sendHash);
			log.debug("============================ SEND HASH END ============================");
		}catch (Exception e) {
			log.error("KAKAO __KAKAO_SEND_HASH__ put Exception", e);
			log("KAKAO __KAKAO_SEND_HASH__ put Exception is "+ e.getMessage() );
			// Rethrown so the per-recipient handler in work() reports the recipient through
			// error_process.
			throw e;
		}
		return sendHash;
	}	
			
	@Override
	protected void all_error_process(){
		// Reports the current recipient first, then hands the remaining parsed list to
		// parsedListAllErrorProcess.
		error_process(RCPT_ARRAY, "ALL ERROR");
		parsedListAllErrorProcess();				
	}
	
	/**
	 * Picks the substitute channel by encoded size. With the default limit of 90, 90 bytes gives
	 * SMS and 91 bytes gives LMS, while null, empty or unencodable text gives "NO".
	 */
	private String getResendType(String smsContent)  {
		if(StringUtils.isNull(smsContent)){
			return "NO";
		}
		
		int bytes = getBytes(smsContent);
		
		if( bytes == 0){
			return "NO";
		}else if( bytes > SMS_LIMIT_BYTE  ){
			return ChannelType.LMS.getCode();
		}else{
			return ChannelType.SMS.getCode();
		}
	}
	private int getBytes(String content)  {
		try {
			// Counts bytes in eMsLocale.CHAR_SET, so multi-byte characters count more than once
			// toward SMS_LIMIT_BYTE. An encoding failure returns 0.
			return content.getBytes(eMsLocale.CHAR_SET).length;
		}catch(Exception e) {
			//ignore
		}
		
		return 0;
	}
	
	/**
	 * Standalone run that prints the pieces of a sample string split at KAKAO_DELIM and at the
	 * last KAKAO_BUTTON, without setMapping's index-0 conditions.
	 */
	public static void main(String[] args) {
		String content = "testetestestsetaaaaaatestestsetsetsaaaae/**KAKAO_BUTTON**/{button:[{name=}]}";
		String buttonInfos = "";
		String kakaoContent = "";
		String smsContent = "";
		boolean buttonUseYn = false;
		boolean resendToSmsUseYn = false;
		
		int buttonIdx = 0;
		int buttonLength = KAKAO_BUTTON.length();
		
		int smsContentIdx = 0;
		int contnetLength = KAKAO_DELIM.length();
		
		if (content.length() > 0) {
			if (content.indexOf(KAKAO_DELIM) > 0) {
				// Going by the code, this flag is set when the delimiter is found and the other
				// flag when the button marker is found.
				buttonUseYn = true;
				smsContentIdx = content.indexOf(KAKAO_DELIM);
			}
			
			if (content.indexOf(KAKAO_BUTTON) > 0) {
				resendToSmsUseYn = true;
				buttonIdx = content.indexOf(KAKAO_BUTTON);
			}
		}
		int idx1 = content.indexOf(KAKAO_DELIM);
		int idx2 = KAKAO_DELIM.length();
		kakaoContent = content.substring(0, idx1).trim();
		smsContent = content.substring(idx1 + idx2, content.length()).trim();
		
		System.out.println(kakaoContent);
		System.out.println(smsContent);
		
		if (content.length() > 0) {
			int idx3 = content.lastIndexOf(KAKAO_BUTTON);
			int idx4 = KAKAO_BUTTON.length();
			buttonInfos = content.substring( idx3 + idx4 , content.length()).trim();
			content = content.substring(0,idx3);			
			System.out.println(idx3);
			System.out.println(idx4);
		}
		System.out.println(buttonInfos);
		System.out.println(content);
	}
}
