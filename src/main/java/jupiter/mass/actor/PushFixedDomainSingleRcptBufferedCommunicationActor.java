/*
 * Drains recipient records from the actor's inner buffer and turns each one, through setMapping,
 * into a map of push fields drawn from the record, the content's schedule properties and the
 * member hash. When the ActiveMQ switch is off, each map is inserted with one prepared statement.
 * When it is "Y", work() updates the per-list send table and inserts an in-app row for each
 * recipient. It also gathers APNS and GCM payloads into four protobuf request builders and sends
 * them to a JMS queue once a buffered batch is drained. One pooled connection runs with
 * auto-commit off and is committed every commitSize recipients; if a commit throws, the buffered
 * records are replayed one at a time, each with its own commit.
 */
package jupiter.mass.actor;

import com.humuson.tms.common.security.HumusonEncryptor;
import com.humuson.tms.common.util.StringUtils;
import com.humuson.tms.constrants.CommonType;
import com.humuson.tms.constrants.StatusType;
import com.humuson.tms.mq.model.MgsPush;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

/**
 * Statement, connection and result-set fields live on the instance so that work() and setMapping
 * share them; the static fields hold configuration and SQL read once when the class loads.
 */
public class PushFixedDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor {
	private static final Logger log = LoggerFactory.getLogger(PushFixedDomainSingleRcptBufferedCommunicationActor.class);

	/**
	 * EMS_CONNECTION carries every insert and update in work() inside one manual transaction;
	 * EMS_CONNECTION2 is borrowed only for short lookups, returned with recycle() in work() and
	 * with close() in setMapping.
	 */
	private eMsConnection EMS_CONNECTION = null;
	private eMsConnection EMS_CONNECTION2 = null;

	/**
	 * PSTMT serves only the path with the queue switch off; the other three serve the queue path,
	 * and SEND_LIST_UPDATE_PSTMT is repointed per recipient at a statement cached by list table
	 * name.
	 */
	private eMsPreparedStatement PSTMT = null;
	private eMsPreparedStatement INAPP_MSG_INSERT_PSTMT = null;
	private eMsPreparedStatement SCHD_INFO_UPDATE_PSTMT = null;
	private eMsPreparedStatement SEND_LIST_UPDATE_PSTMT = null;

	/**
	 * Reused by both the app-key lookup in work() and the OS lookup in setMapping, so the two
	 * lookups must not overlap on one instance.
	 */
	private eMsStatement EMS_STATEMENT = null;

	private eMsResultSet rs = null;

	/**
	 * Incremented once per work() call on any instance and never decremented in this class.
	 */
	public static int th_cnt = 0;

	/**
	 * Filled by the static block from SqlManager; their ${...} placeholders are bound from the map
	 * passed to each executeUpdate.
	 */
	public static String QUERY_INSERT_PUSH_SEND = null;
	public static String QUERY_INSERT_INAPP_MSG = null;
	public static String QUERY_UPDATE_SEND_LIST = null;
	public static String QUERY_UPDATE_SCHD_INFO = null;
	public static String QUERY_SELECT_PUSH_CERT_INFO = null;

	public static String QUERY_SELECT_PUSH_OS_INFO = null;

	/**
	 * Every spareCount-th recipient counted in totalSendCount adds sparePlusMinute to spareMinute.
	 * For example, count 100 and plus 2 raise it by 2 after the 100th, 200th and later sends. A
	 * spareCount of 0 makes the modulo throw ArithmeticException per recipient.
	 */
	public static int sparePlusMinute = 0;
	public static int spareCount 	= 0;

	/**
	 * Number of recipients processed between commits; also the point at which the schedule row
	 * receives its pushed and failed counts.
	 */
	public static int commitSize = 1000;

	/**
	 * The queue path is on by default, because the property falls back to "Y".
	 */
	public static String activeMqUseYN	= "";
	public static String activeMqAddr	= "";
	public static String activeMqQueName= "";
	public static String encryptYn 		= "";
	/**
	 * Used only to encrypt the member phone in setMapping when encryptYn is "Y"; it is read
	 * without a default.
	 */
	public static String encKey 		= "";

	static {
		// A non-numeric value in any of these properties throws NumberFormatException while the
		// class initializes, so the actor cannot load.
		sparePlusMinute = Integer.parseInt(eMsSystem.getProperty("push.spare.time.plus.minute" , "0"));
		commitSize		= Integer.parseInt(eMsSystem.getProperty("commit.size" , "1000"));
		spareCount		= Integer.parseInt(eMsSystem.getProperty("push.spare.time.plus.count" , "1"));

		activeMqAddr	 = eMsSystem.getProperty("batch.activemq.addr" , "");
		activeMqQueName	 = eMsSystem.getProperty("batch.activemq.request.que.name" , "");
		activeMqUseYN	 = eMsSystem.getProperty("batch.activemq.use.yn" , "Y");

		QUERY_INSERT_PUSH_SEND = SqlManager.getQuery("COMMON", "QUERY_INSERT_PUSH_SEND");
		QUERY_SELECT_PUSH_CERT_INFO = SqlManager.getQuery("COMMON", "QUERY_SELECT_PUSH_CERT_INFO");
		QUERY_SELECT_PUSH_OS_INFO = SqlManager.getQuery("COMMON", "QUERY_SELECT_PUSH_OS_INFO");

		QUERY_INSERT_INAPP_MSG = SqlManager.getQuery("COMMON", "QUERY_INSERT_INAPP_MSG") ;
		QUERY_UPDATE_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_UPDATE_SEND_LIST") ;
		QUERY_UPDATE_SCHD_INFO = SqlManager.getQuery("COMMON", "QUERY_UPDATE_SCHD_INFO") ;

		encryptYn = eMsSystem.getProperty("member.info.encrypt.yn", "N");
		encKey = eMsSystem.getProperty("member.info.encrypt.key");
	}

	/**
	 * Nothing to set up here; connections and statements are opened in each work() call and closed
	 * in its finally block.
	 */
	public PushFixedDomainSingleRcptBufferedCommunicationActor() throws Exception {
	}

	/**
	 * Runs one pass over the buffer. It opens the connection and statements, sets up JMS and the
	 * app-key maps when the queue is on, and then loops: it pops RCPT_TO, splits it into
	 * PARSED_RCPT_INFO, maps and writes each part, and commits every commitSize rows. After each
	 * buffered batch it sends the request builders. The pass ends when popupNoWait returns null.
	 * The finally block closes the statements, commits, restores auto-commit, recycles the
	 * connection and shuts down JMS.
	 */
	@Override
	protected void work() throws Exception {
		log.info("Push Sending init Start....");
		// Used only for the elapsed-time log in the outermost finally block.
		final long startTime = System.currentTimeMillis();

		// Keyed by APP_GRP_KEY with the APP_KEY as value. These maps are filled only on the queue
		// path. A recipient whose group is missing from its OS map gets no payload and is logged
		// as a RequestBuilderError.
		Map<String, String> currentAppKeyMapIos = new HashMap<>();
		Map<String, String> currentAppKeyMapAndroid = new HashMap<>();
		
		// processCount counts recipients handled since the last commit. insertedCount and
		// failedCount become PUSHED_CNT and FAIL_CNT of the schedule update, and all three reset
		// after it.
		int processCount = 0;
		int insertedCount = 0;
		int failedCount = 0;
		
		ActiveMQConnectionFactory connectionFactory = null;
		Connection connection = null;
		Session session = null;
		Destination destination = null;
		MessageProducer producer = null;
		// One list-table update statement per distinct LIST_TABLE. They are prepared on
		// EMS_CONNECTION, so they share its transaction, and they are closed in the finally block.
		HashMap<String,eMsPreparedStatement> updateSendListPreparedMap = null;
		
		try {
			this.EMS_CONNECTION = ConnectionPool.getConnection();
			// The "${" and "}" arguments mark the named placeholders that each executeUpdate(map)
			// fills from the map's keys.
			this.PSTMT = this.EMS_CONNECTION.prepareStatement(QUERY_INSERT_PUSH_SEND, "${", "}");
			this.INAPP_MSG_INSERT_PSTMT = this.EMS_CONNECTION.prepareStatement(QUERY_INSERT_INAPP_MSG, "${", "}");
			this.SCHD_INFO_UPDATE_PSTMT = this.EMS_CONNECTION.prepareStatement(QUERY_UPDATE_SCHD_INFO, "${", "}");
			
			updateSendListPreparedMap = new HashMap<String,eMsPreparedStatement>();
			
			th_cnt++;			
			
			CURR_STEP = -1;

			// Holds every record array added since the last commit, so a failed commit can replay
			// them one by one.
			ArrayList<String[]> currentList	= new ArrayList<String[]>();

			// Normal and fast builders for each platform. They stay null when the queue switch is
			// off, because only the queue path touches them.
			MgsPush.Request.Builder gcmRequestBuilder = null;
			MgsPush.Request.Builder apnsRequestBuilder	= null;

			MgsPush.Request.Builder gcmFastRequestBuilder	= null;
			MgsPush.Request.Builder apnsFastRequestBuilder	= null;
			MgsPush.PushPayload.Builder pushPayloadBuilder	= null;

			CommonType sendCommonType = null;
			
			StringBuilder sb	= null;
			String id			= null;

			// Non-transacted, auto-acknowledged session with NON_PERSISTENT delivery, so queued
			// requests are not kept by the broker across restarts.
			if("Y".equals(activeMqUseYN)){
				connectionFactory = new ActiveMQConnectionFactory(activeMqAddr);
				connection = connectionFactory.createConnection();
				connection.start();
				session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
				destination = session.createQueue(activeMqQueName);
				producer = session.createProducer(destination);
				producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

				gcmRequestBuilder = MgsPush.Request.newBuilder();
				gcmFastRequestBuilder = MgsPush.Request.newBuilder();
				apnsRequestBuilder = MgsPush.Request.newBuilder();
				apnsFastRequestBuilder = MgsPush.Request.newBuilder();

				pushPayloadBuilder = MgsPush.PushPayload.newBuilder();
				sb = new StringBuilder();
				
				// The cert query is expanded with a null property source before it runs; its
				// result fills the two app-key maps.
				Properties prop = null;
				
				StringBuffer TMP_STRING_BUFFER = new StringBuffer(1024);
				
				StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_SELECT_PUSH_CERT_INFO, prop, "${", "}", true, false);
				
				/* app 정보 가져오기 */
				try {
					
					this.EMS_CONNECTION2 = ConnectionPool.getConnection();
					
					this.EMS_STATEMENT = this.EMS_CONNECTION2.createStatement();
					
					this.rs = this.EMS_STATEMENT.executeQuery(TMP_STRING_BUFFER.toString());
					
					// Only OS codes "I" and "A" are kept. If two rows share an APP_GRP_KEY, the
					// later row overwrites the earlier one.
					while (this.rs.next()) {
						if("I".equals(rs.getString("OS"))){
							currentAppKeyMapIos.put(rs.getString("APP_GRP_KEY"), rs.getString("APP_KEY"));
						} else if ("A".equals(rs.getString("OS"))){
							currentAppKeyMapAndroid.put(rs.getString("APP_GRP_KEY"), rs.getString("APP_KEY"));
						}
					}
				}catch (Exception e) {
					log.error("[QUERY_SELECT_PUSH_CERT_INFO] Exception... {}" , e);
					// Rethrowing ends work() before any recipient is popped; the outer finally
					// still closes the prepared statements and the JMS resources.
					throw e;
				}finally {
					if(this.rs != null)
						this.rs.close();
				
					if(this.EMS_STATEMENT != null)
						this.EMS_STATEMENT.close();
				
					// The lookup connection goes back to the pool before the loop starts, so the
					// loop holds only EMS_CONNECTION.
					if(this.EMS_CONNECTION2 != null)
						this.EMS_CONNECTION2.recycle();
				}
			}

			// A non-null RCPT_TO is reused rather than popped again. popupNoWait does not block,
			// so the pass ends as soon as the buffer is empty.
			MessagingLoop: while (true) {
				if (this.RCPT_TO == null) {
					this.RCPT_TO = this.INNER_BUFFERED_BIN.popupNoWait();
				}

				if (this.RCPT_TO == null)
					break MessagingLoop;

				if (log.isDebugEnabled()) {
					log("pop up:" + this.RCPT_TO.toString());
				}

				// splitRcptInfo fills PARSED_RCPT_INFO; a null result skips this entry without
				// touching the transaction.
				if (splitRcptInfo() == null) {
					if (log.isDebugEnabled()) {
						log("split fail continue");
					}
					continue MessagingLoop;
				}
				
				try {
					// Auto-commit is switched off so the updates for many recipients are grouped
					// until the commitSize check or the end of the batch.
					this.EMS_CONNECTION.setAutoCommit(false);
					
					long sendCurrTime = System.currentTimeMillis();
	
					Map<String, String> __PUSH_SEND_HASH__ = null;
					
					while (this.PARSED_RCPT_INFO.size() > 0) {
						Object NEXT_SPOOL = this.PARSED_RCPT_INFO.removeFirst();
	
						if (!parseRcptInfo(NEXT_SPOOL)) {
							if (log.isDebugEnabled()) {
								log("parseRcptInfo fail continue");
							}
	
							continue;
						}
	
						// Optional per-recipient pause in milliseconds; any exception from sleep
						// is ignored and processing goes on.
						if (this.connection_delay > 0) {
							try {
								Thread.currentThread();
								Thread.sleep(this.connection_delay);
							} catch (Exception e) {
							}
						}
	
						// The record is buffered before mapping, so a recipient whose mapping
						// later throws is still replayed if the next commit fails.
						currentList.add(this.RCPT_ARRAY);
	
						// Defaults that remain in effect when the queue switch is off, since only
						// the queue branch reads these fields from the map.
						String notiFlag		= "N";
						String os			= "A";
						String appGrpKey	= "";
						String serverId		= "01";
						int priority		= 0;
						String pushType		= "MP";
						try{
							// spareMinute is read at this moment, so recipients mapped after a
							// spare step carry the larger SPARE_MINUTE.
							__PUSH_SEND_HASH__ = setMapping(this.RCPT_ARRAY , spareMinute);
							
							if("Y".equals(activeMqUseYN)) {
								
								// The list table name is put into QUERY_UPDATE_SEND_LIST at its
								// @{LIST_TABLE} marker once and then reused. For example, a
								// hundred recipients from the same list table share one prepared
								// statement.
								if(updateSendListPreparedMap.containsKey(__PUSH_SEND_HASH__.get("LIST_TABLE"))) {
									SEND_LIST_UPDATE_PSTMT = updateSendListPreparedMap.get(__PUSH_SEND_HASH__.get("LIST_TABLE"));
								} else {
									String query = StringConvertUtil.ppsParseSQL(QUERY_UPDATE_SEND_LIST, "LIST_TABLE", __PUSH_SEND_HASH__.get("LIST_TABLE"), "@{", "}");
									SEND_LIST_UPDATE_PSTMT = this.EMS_CONNECTION.prepareStatement(query, "${", "}");
									updateSendListPreparedMap.put(__PUSH_SEND_HASH__.get("LIST_TABLE"), SEND_LIST_UPDATE_PSTMT);
								}
							
								os = __PUSH_SEND_HASH__.get("OS");
								notiFlag = __PUSH_SEND_HASH__.get("NOTI_FLAG");
								appGrpKey = __PUSH_SEND_HASH__.get("APP_GRP_KEY");
								serverId = __PUSH_SEND_HASH__.get("SERVER_ID");
								pushType = __PUSH_SEND_HASH__.get("PUSH_TYPE");
								
								// sendCommonType stays set after this recipient, so the commit
								// block and the post-loop schedule update see the last recipient's
								// test state.
								if(__PUSH_SEND_HASH__.get("SEND_STATE").equals(CommonType.TEST.getCode())){
									sendCommonType = CommonType.TEST;
								} else {
									sendCommonType = null;
								}
								
								// Test sends get a device payload even when NOTI_FLAG is not "Y";
								// live sends need NOTI_FLAG "Y".
								if ("Y".equals(notiFlag) || CommonType.TEST.equals(sendCommonType)) {
									// The payload id joins four values with "&&". For example, a
									// non-resend record with device d1, REQ_UID r1 and customer c1
									// gives "PUSH_ID_VALUE&&d1&&r1&&c1".
									sb.setLength(0);
									// a personal resend's id names its send type (MASSRESEND, AUTORESEND): its answers are the resend's lines
									id = sb.append(this.RCPT_ARRAY[0].endsWith("RESEND") ? this.RCPT_ARRAY[0] : "PUSH_ID_VALUE").append("&&")
											.append(__PUSH_SEND_HASH__.get("DEVICE_ID")).append("&&")
											.append(__PUSH_SEND_HASH__.get("REQ_UID")).append("&&")
											.append(__PUSH_SEND_HASH__.get("CUST_ID")).toString();
	
									// setMapping defaults PRIORITY to "4", so records without a
									// sixteenth field go to the fast builders; a non-numeric value
									// throws and is caught below for this recipient only.
									priority = Integer.parseInt(__PUSH_SEND_HASH__.get("PRIORITY"));
									
									// Type "OM" gets no device payload, is not counted as inserted
									// or failed, and triggers no schedule update; type "OP" gets
									// no in-app row.
									if(pushType != null && (!"OM".equals(pushType))) {
									
										if ("I".equals(os) && currentAppKeyMapIos.containsKey(appGrpKey)) {
											if (priority > 0)
												apnsFastRequestBuilder = this.apnsBuilder(apnsFastRequestBuilder, pushPayloadBuilder, __PUSH_SEND_HASH__, currentAppKeyMapIos, appGrpKey, serverId, id);
											else
												apnsRequestBuilder = this.apnsBuilder(apnsRequestBuilder, pushPayloadBuilder, __PUSH_SEND_HASH__, currentAppKeyMapIos, appGrpKey, serverId, id);
										} else if ("A".equals(os) && currentAppKeyMapAndroid.containsKey(appGrpKey)) {
											if (priority > 0) 
												gcmFastRequestBuilder = this.fcmBuilder(gcmFastRequestBuilder, pushPayloadBuilder, __PUSH_SEND_HASH__, currentAppKeyMapAndroid, appGrpKey, serverId, id);
											else
												gcmRequestBuilder = this.fcmBuilder(gcmRequestBuilder, pushPayloadBuilder, __PUSH_SEND_HASH__, currentAppKeyMapAndroid, appGrpKey, serverId, id);
										} else {
											log.error("[RequestBuilderError] id: {}", id);
										}
									}
								}
		
								// For live sends, a deliverable recipient moves its list row to
								// SENDING with code "05", and the rest move to ERROR with code
								// "44". Test sends leave the list row untouched.
								if ("Y".equals(notiFlag)) {
									if (!CommonType.TEST.equals(sendCommonType)) {
										__PUSH_SEND_HASH__.put("SEND_STATE", StatusType.SENDING.getCode());
										__PUSH_SEND_HASH__.put("ERROR_CODE", "05");
		
										if ((this.SEND_LIST_UPDATE_PSTMT.executeUpdate(__PUSH_SEND_HASH__) <= 0)) {
											log.info("[QUERY_UPDATE_SEND_LIST][05] update Count 0");
										}
									}
								} else {
									// A failure is counted only when the ERROR update hits at
									// least one row and the type is not "OM".
									if (!CommonType.TEST.equals(sendCommonType)) {
										__PUSH_SEND_HASH__.put("SEND_STATE", StatusType.ERROR.getCode());
										__PUSH_SEND_HASH__.put("ERROR_CODE", "44");
								
										if ((this.SEND_LIST_UPDATE_PSTMT.executeUpdate(__PUSH_SEND_HASH__) > 0)) {
			
											if(pushType != null && (!"OM".equals(pushType))) {
												failedCount=failedCount+1;
												log.info("failedCount: {}", failedCount);
											}
								
										} else {
											log.info("[QUERY_UPDATE_SEND_LIST][44] update Count 0");
										}
									}
								}
		
								// The in-app row is written for test sends too, and for every push
								// type except "OP".
								if(pushType != null && (!"OP".equals(pushType))) {
									if( this.INAPP_MSG_INSERT_PSTMT.executeUpdate(__PUSH_SEND_HASH__) <= 0){
										log.info("INAPP_MSG INSERT FAIL => DEVICE_ID:{}", __PUSH_SEND_HASH__.get("DEVICE_ID"));
									}
								}
								
								// totalSendCount is shared by all actors, so the spare step
								// follows the global send count rather than this actor's own
								// count.
								int tempCheckTotalCount = totalSendCount.incrementAndGet();

								if(tempCheckTotalCount % spareCount == 0){
									synchronized (spareMinute) {
										spareMinute += sparePlusMinute;
									}
									log.info("Change Spare Minute: getName: {}, totalCount: {}, spareMinute: {}", getName(), totalSendCount.get() , spareMinute);
								}
								
								// Counted for every non-"OM" recipient, whether or not a payload
								// was built, so PUSHED_CNT counts recipients rather than queued
								// payloads.
								if(pushType != null && (!"OM".equals(pushType))) {
									insertedCount++;
								}
								
								processCount++;
							}else {
								// With the queue off, a recipient counts as inserted only when the
								// insert affects a row; processCount grows either way.
								if (this.PSTMT.executeUpdate(__PUSH_SEND_HASH__) > 0) {
									insertedCount++;
									
									int tempCheckTotalCount = totalSendCount.incrementAndGet();

									if(tempCheckTotalCount % spareCount == 0){
										synchronized (spareMinute) {
											spareMinute += sparePlusMinute;
										}
										log.info("Change Spare Minute: getName: {}, totalCount: {}, spareMinute: {}", getName(), totalSendCount.get() , spareMinute);
									}
								}
								processCount++;
							}
							
						}catch (Exception e) {
							log.error("[PushFixedDomainSingleRcptBufferedCommunicationActor error] e:{}", e);
							if (__PUSH_SEND_HASH__ != null) {
								log.error("MEMBER_ID:{},POST_ID:{}", __PUSH_SEND_HASH__.get("MEMBER_ID"), __PUSH_SEND_HASH__.get("POST_ID"));
							}
						
						}finally {
							
							// Runs after every recipient, including failed ones. With commitSize
							// 1000, it fires after the 1000th, 2000th and later processed
							// recipients. A recipient that throws before processCount++ while the
							// count is 0 also fires it.
							if ((processCount % commitSize == 0)) {
								if(this.EMS_CONNECTION != null){
									// Only the queue path writes the schedule counts and resets
									// the counters here. With the queue off, processCount keeps
									// growing, and the check fires at each multiple of commitSize.
									if("Y".equals(this.activeMqUseYN) && __PUSH_SEND_HASH__ != null) {
										__PUSH_SEND_HASH__.put("PUSHED_CNT", String.valueOf(insertedCount));
										__PUSH_SEND_HASH__.put("FAIL_CNT", String.valueOf(failedCount));
										
										if(!CommonType.TEST.equals(sendCommonType)) {
											if(pushType != null && (!"OM".equals(pushType))) {
					
												if(this.SCHD_INFO_UPDATE_PSTMT.executeUpdate(__PUSH_SEND_HASH__) <= 0) {
													log.info("CAMP_SCHD_INFO UPDATE CNT IS 0");
												}
											}
										}
										
										insertedCount = 0;
										processCount = 0;
										failedCount = 0;
										
									}
									
									
									try{
										// If the commit throws, the catch replays each buffered
										// record with its own commit, so one bad row does not lose
										// the others.
										this.EMS_CONNECTION.commit();
									}catch(Exception e) {
										log.error("Commit error : " , e);

										// Replay calls setMapping again, so each record gets a
										// fresh REQ_UID and MSG_UID suffix, and no JMS payload is
										// rebuilt. The outer notiFlag, pushType and sendCommonType
										// are overwritten with the last replayed record's values.
										Map<String, String> __PUSH_SEND_HASH__2 = null;
										
										// commit failed: process the buffered recipients one by one
										for (String [] queData : currentList ) {
											__PUSH_SEND_HASH__2 = setMapping(queData , spareMinute);

											eMsPreparedStatement PSTMT2ONE = null;
											
											// The test state is worked out again for each replayed
											// record, so test records skip the status and schedule
											// updates just as in the main path.
											if(__PUSH_SEND_HASH__2.get("SEND_STATE").equals(CommonType.TEST.getCode())) {
												sendCommonType = CommonType.TEST;
											} else {
												sendCommonType = null;
											}
											notiFlag = __PUSH_SEND_HASH__2.get("NOTI_FLAG");
											pushType = __PUSH_SEND_HASH__2.get("PUSH_TYPE");

											try {
												if("Y".equals(activeMqUseYN)) {

													String query = StringConvertUtil.ppsParseSQL(QUERY_UPDATE_SEND_LIST, "LIST_TABLE", __PUSH_SEND_HASH__2.get("LIST_TABLE"), "@{", "}");
													PSTMT2ONE = this.EMS_CONNECTION.prepareStatement(query, "${", "}");

													if(pushType != null && (!"OP".equals(pushType))) {
														this.INAPP_MSG_INSERT_PSTMT.executeUpdate(__PUSH_SEND_HASH__2);
													}
													
													try{
														if(!CommonType.TEST.equals(sendCommonType)) {
															if ("Y".equals(notiFlag)) {
																__PUSH_SEND_HASH__2.put("SEND_STATE", StatusType.SENDING.getCode());
																__PUSH_SEND_HASH__2.put("ERROR_CODE", "05");
																// Each replayed live record reports one pushed row
																// to the schedule update, and one failure only when
																// NOTI_FLAG is not "Y".
																__PUSH_SEND_HASH__2.put("PUSHED_CNT", "1");
																__PUSH_SEND_HASH__2.put("FAIL_CNT", "0");
															} else {
																__PUSH_SEND_HASH__2.put("SEND_STATE", StatusType.ERROR.getCode());
																__PUSH_SEND_HASH__2.put("ERROR_CODE", "44");
																__PUSH_SEND_HASH__2.put("PUSHED_CNT", "1");
																__PUSH_SEND_HASH__2.put("FAIL_CNT", "1");
															}
															
															if(PSTMT2ONE.executeUpdate(__PUSH_SEND_HASH__2) <= 0){
																log.info("SEND_LIST UPDATE CNT IS 0");
															}
															if (pushType != null && (!"OM".equals(pushType))) {
																if(this.SCHD_INFO_UPDATE_PSTMT.executeUpdate(__PUSH_SEND_HASH__2) <= 0){
																	log.info("SCHD_INFO UPDATE CNT IS 0");
																}
															}
														}
													}catch(Exception err2) {
														log.error("[Update error]",err2);
													}
												}else {
													// With the queue off, replay is simply the insert
													// again; the result is not checked.
													this.PSTMT.executeUpdate(__PUSH_SEND_HASH__2);
												}
	
												this.EMS_CONNECTION.commit();
											}catch(Exception err){
												log.error("[Insert TMS_PUSH_QUE error]",err);
											}finally {
												if(PSTMT2ONE != null){
													try{
														PSTMT2ONE.close();
													}catch(Exception e1){}
												}
											}
										}
									}finally {
										// The buffer is emptied whether the commit succeeded or
										// was replayed, so no record is replayed twice.
										currentList.clear();
									}
								}
							}
						}
					}// end of while loop.
					
					// Uses the map of the last recipient mapped in this batch. The batch therefore
					// needs at least one mapped recipient for this final schedule update and the
					// sends that follow.
					if ("Y".equals(this.activeMqUseYN)) {
						__PUSH_SEND_HASH__.put("PUSHED_CNT", String.valueOf(insertedCount));
						__PUSH_SEND_HASH__.put("FAIL_CNT", String.valueOf(failedCount));

						if (!CommonType.TEST.equals(sendCommonType)) {
							
									// The counters reset only when the update hits a row; for test
									// sends the update is skipped and the counts carry into the
									// next batch.
									if ((this.SCHD_INFO_UPDATE_PSTMT.executeUpdate(__PUSH_SEND_HASH__) > 0)) {
										insertedCount = 0;
										processCount = 0;
										failedCount = 0;
									} else {
										log.info("CAMP_SCHD_INFO UPDATE CNT IS 0");
									}
						}if (!apnsRequestBuilder.getPayloadList().isEmpty()){
							 producer.send(this.toMessage(apnsRequestBuilder.build(), session));
						 }
						 if (!gcmRequestBuilder.getPayloadList().isEmpty()) {
							 producer.send(this.toMessage(gcmRequestBuilder.build(), session));
						 }
						 if (!apnsFastRequestBuilder.getPayloadList().isEmpty()){
							 producer.send(this.toMessage(apnsFastRequestBuilder.build(), session), DeliveryMode.NON_PERSISTENT, 9, Message.DEFAULT_TIME_TO_LIVE);
						 }
						 if (!gcmFastRequestBuilder.getPayloadList().isEmpty()) {
							 producer.send(this.toMessage(gcmFastRequestBuilder.build(), session), DeliveryMode.NON_PERSISTENT, 9, Message.DEFAULT_TIME_TO_LIVE);
						 }

						 
						 // The sizes are logged after sending but before clearing, so they show
						 // how many payloads each request carried.
						 log.info("ActiveMQ SEND [END] APNS:{},GCM:{},APNS_fast:{},GCM_fast:{}" , apnsRequestBuilder.getPayloadList().size(), gcmRequestBuilder.getPayloadList().size() , apnsFastRequestBuilder.getPayloadList().size(), gcmFastRequestBuilder.getPayloadList().size());
						 // Clearing removes both the payloads and the request-level app key and
						 // server id, ready for the next batch.
						 if (apnsRequestBuilder != null) apnsRequestBuilder.clear();
						 if (gcmRequestBuilder != null) gcmRequestBuilder.clear();
						 if (apnsFastRequestBuilder != null) apnsFastRequestBuilder.clear();
						 if (gcmFastRequestBuilder != null) gcmFastRequestBuilder.clear();
	
						}
					}catch(JMSException je){
						// On any JMS failure in the batch, the connection is closed and the
						// session and producer are rebuilt with the same settings. The loop then
						// continues with the next record, after the finally block below has run.
						log.error("JMSException during send", je);
						if (connection != null) {
							try {
								connection.close();
							} catch (JMSException ce) {
								log.error("JMS connection close error", ce);
							}
						}
						connectionFactory = new ActiveMQConnectionFactory(activeMqAddr);
						connection = connectionFactory.createConnection();
						connection.start();
						session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
						destination = session.createQueue(activeMqQueName);
						producer = session.createProducer(destination);
						producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
						continue MessagingLoop;
	
					}catch (Exception e) {
						// Undoes every uncommitted list, in-app and schedule write since the last
						// successful commit.
						this.EMS_CONNECTION.rollback();
						log.error("ROLLBACK!!! PUSH 등록 오류 [" + this.RCPT_ARRAY.toString()+ "]",e);
					}finally {
						// Commits whatever the batch left open. If this throws, the buffered
						// records are replayed, and deliverable ones are set to PENDDING instead
						// of SENDING.
						if(this.EMS_CONNECTION != null) {
							try{
								this.EMS_CONNECTION.commit();
							}catch(Exception e) {
								log.error("Commit Error:{}", e);
								
								// This replay mirrors the one above, but uses its own notiFlag_fa
								// and pushType_fa, so the loop's variables are not overwritten.
								Map<String, String> __PUSH_SEND_HASH__3 = null;
								
								for (String [] queData : currentList ) {
									__PUSH_SEND_HASH__3 = setMapping(queData, spareMinute);
		
									eMsPreparedStatement PSTMT2ONE = null;
									
									if(__PUSH_SEND_HASH__3.get("SEND_STATE").equals(CommonType.TEST.getCode())) {
										sendCommonType = CommonType.TEST;
									} else {
										sendCommonType = null;
									}
									
									String notiFlag_fa = __PUSH_SEND_HASH__3.get("NOTI_FLAG");
									String pushType_fa = __PUSH_SEND_HASH__3.get("PUSH_TYPE");
									
									try {
										if("Y".equals(activeMqUseYN)) {
											
											String query = StringConvertUtil.ppsParseSQL(QUERY_UPDATE_SEND_LIST, "LIST_TABLE", __PUSH_SEND_HASH__3.get("LIST_TABLE"), "@{", "}");
											PSTMT2ONE = this.EMS_CONNECTION.prepareStatement(query, "${", "}");
											if(pushType_fa != null && (!"OP".equals(pushType_fa))) {
												this.INAPP_MSG_INSERT_PSTMT.executeUpdate(__PUSH_SEND_HASH__3);
											}
		
											try{
												if(!CommonType.TEST.equals(sendCommonType)) {
													if ("Y".equals(notiFlag_fa)) {
														__PUSH_SEND_HASH__3.put("SEND_STATE", StatusType.PENDDING.getCode());
														__PUSH_SEND_HASH__3.put("ERROR_CODE", "05");
														__PUSH_SEND_HASH__3.put("PUSHED_CNT", "1");
														__PUSH_SEND_HASH__3.put("FAIL_CNT", "0");
													} else {
														__PUSH_SEND_HASH__3.put("SEND_STATE", StatusType.ERROR.getCode());
														__PUSH_SEND_HASH__3.put("ERROR_CODE", "44");
														__PUSH_SEND_HASH__3.put("PUSHED_CNT", "1");
														__PUSH_SEND_HASH__3.put("FAIL_CNT", "1");
													}
													
													if(PSTMT2ONE.executeUpdate(__PUSH_SEND_HASH__3) <= 0){
														log.info("SEND_LIST UPDATE CNT IS 0");
													}
													if (pushType_fa != null && (!"OM".equals(pushType_fa)))
														if(this.SCHD_INFO_UPDATE_PSTMT.executeUpdate(__PUSH_SEND_HASH__3) <= 0){
														log.info("CAMP_SCHD_INFO UPDATE CNT IS 0");
														}
												}
											}catch(Exception err2) {
												log.error("[Update error]",err2);
											}
		
										}else{
											this.PSTMT.executeUpdate(__PUSH_SEND_HASH__3);
										}
		
										this.EMS_CONNECTION.commit();
									}catch(Exception err){
										log.error("[Insert TMS_PUSH_QUE error]",err);
									}finally {
										if(PSTMT2ONE != null){
											try{
												PSTMT2ONE.close();
											}catch(Exception e2){}
										}
									}
								}
							}finally {
								// The counters and buffer reset even when the replay throws, so
								// the next batch starts from zero.
								processCount = 0;
								insertedCount = 0;
								failedCount = 0;
								currentList.clear();
							}
						}
						// Runs after the finally block too, so currentList is empty before the
						// next record is popped.
						currentList.clear();
					}
					// Closes the transaction for the batch before the next pop.
					this.EMS_CONNECTION.commit();
			}
		}catch(JMSException je) {
			// Only JMS failures are logged here before they propagate; other exceptions leave
			// work() through the finally block unlogged.
			log.error("JMSExcption()", je);
			throw je;
		}finally{
			// Statements close before the connection is recycled; each cached list-table statement
			// is closed as well.
			if(this.PSTMT != null) {
				this.PSTMT.close();
			}
			if(this.INAPP_MSG_INSERT_PSTMT != null) {
				this.INAPP_MSG_INSERT_PSTMT.close();
			}
			if(this.SCHD_INFO_UPDATE_PSTMT != null) {
				this.SCHD_INFO_UPDATE_PSTMT.close();
			}
			if(updateSendListPreparedMap != null) {
				for (eMsPreparedStatement cachedPstmt : updateSendListPreparedMap.values()) {
					cachedPstmt.close();
				}
			}
			// The nested try makes sure the JMS producer, session and connection close even if the
			// final commit or recycle throws.
			try {
				if(this.EMS_CONNECTION != null){
					try {
						this.EMS_CONNECTION.commit();
						this.EMS_CONNECTION.setAutoCommit(true);
					} finally {
						this.EMS_CONNECTION.recycle();
					}
				}
			} finally {
				if (producer != null) producer.close();
				if (session != null) session.close();
				if (connection != null) {
					connection.stop();
					connection.close();
				}
				log.info("Push Sending End....elapsedTime:{}", System.currentTimeMillis() - startTime);
			}
		}
	}

	/**
	 * Writes the protobuf bytes of a Request, Response or ApnsFeedback into a new BytesMessage;
	 * any other object gives an empty message.
	 */
	public Message toMessage(Object object, javax.jms.Session session) throws JMSException {
		BytesMessage byteMessage = session.createBytesMessage();
		if (object instanceof MgsPush.Request) {
			byteMessage.writeBytes(((MgsPush.Request) object).toByteArray());
		} else if(object instanceof MgsPush.Response) {
			byteMessage.writeBytes(((MgsPush.Response) object).toByteArray());
		} else if (object instanceof MgsPush.ApnsFeedback) {
			byteMessage.writeBytes(((MgsPush.ApnsFeedback) object).toByteArray());
		}

		return byteMessage;
	} 

	/**
	 * Builds the APNS part: the text is title, newline, then message; the sound is empty and the
	 * message id is MSG_UID.
	 */
	private MgsPush.ApnsMessage makeApnsMqMessage(Map<String, String> pushMessage) {
		MgsPush.ApnsMessage.Builder apnsMsgBuilder = MgsPush.ApnsMessage.newBuilder();

		apnsMsgBuilder.setMessage(pushMessage.get("PUSH_TITLE") + "\n" + pushMessage.get("PUSH_MSG"))
			.setSound(StringUtils.validString(""))
			.setMsgType(pushMessage.get("CONTENT_TYPE"))
			.setMsgId(String.valueOf(pushMessage.get("MSG_UID")));

		// setMapping always stores PUSH_KEY "I", so maps from it always carry PUSH_KEY and
		// PUSH_VALUE here.
		if (!StringUtils.isNull(pushMessage.get("PUSH_KEY"))) {
			apnsMsgBuilder.setPushKey(pushMessage.get("PUSH_KEY")).setPushValue(StringUtils.validString(pushMessage.get("PUSH_VALUE")));
		}

		return apnsMsgBuilder.build();
	}

	/**
	 * Builds the GCM part from the mapped fields; PUSH_TTL comes from setMapping, where an empty
	 * property becomes "1800" seconds.
	 */
	private MgsPush.GcmMessage makeGcmMqMessage(Map<String, String> pushMessage) {
		MgsPush.GcmMessage.Builder gcmMsgBuilder = MgsPush.GcmMessage.newBuilder();

		// Integer.parseInt throws on a non-numeric PUSH_TTL, and POPUP_CONTENT must be present;
		// setMapping always sets it, possibly to an empty string.
		gcmMsgBuilder.setTimeToLive(Integer.parseInt(pushMessage.get("PUSH_TTL")))
				.setDelayWhileIdle(false)
				.setPushNotiMsg(StringUtils.validString(pushMessage.get("PUSH_MSG")))
				.setPushRichContent(StringUtils.validString(pushMessage.get("POPUP_CONTENT").toString()))
				.setPushNotiTitle(StringUtils.validString(pushMessage.get("PUSH_TITLE")))
				.setPushNotiImg(StringUtils.validString(pushMessage.get("PUSH_IMG")))
				.setMsgType(pushMessage.get("CONTENT_TYPE"))
				.setMsgId(pushMessage.get("MSG_UID"));

		// The push data is a JSON object with a single "l" entry holding PUSH_VALUE, or an empty
		// object when PUSH_KEY is null.
		JSONObject json = new JSONObject();

		if (!StringUtils.isNull(pushMessage.get("PUSH_KEY")))
			json.put("l", StringUtils.validString(pushMessage.get("PUSH_VALUE")));

		gcmMsgBuilder.setPushData(json.toString());

		return gcmMsgBuilder.build();
	}

	/**
	 * Reports a success through resultLog with fixed codes and log level 2.
	 */
	@Override
	protected void success_process(String[] _AGENT_ARRAY_) {
		resultLog(_AGENT_ARRAY_, "54", "10", "250 PUSH Message accepted for send",	(short) 2);
	}

	/**
	 * Reports a failure with the return code and log level held in sendState, prefixing the
	 * message with "PUSH fail".
	 */
	protected void error_process(String[] _AGENT_ARRAY_, String errorMessage) {
		resultLog(_AGENT_ARRAY_, "55", this.sendState.getRETURN_CODE(), "PUSH fail " + errorMessage, this.sendState.getLogLevel());
	}
	
	/**
	 * Builds the send map from one record. Index 1 is the post id, 2 the member id, 3 the token, 4
	 * the content, 10 the list table, 12 the row id, 13 the OS, 14 the notification flag and 15
	 * the optional priority. It derives REQ_UID and MSG_UID per send kind, then merges the
	 * schedule properties expanded with the member hash, then applies the switch content split.
	 */
	public Map<String, String> setMapping(String[] array , int spareMinute) throws Exception{
		Map<String, String> __PUSH_SEND_HASH__ = new HashMap<String, String>();
		
		String postId = "";
		String memberId = "";
		String token = "";
		String content = "";
		String contentPop = "";
		String listTable = "";
		String rowId = "";
		String os = "";
		String notiFlag = ""; 
		int idx1 = 0;
		// Length of the popup delimiter, 16 characters, used to skip past it when cutting the
		// content.
		int idx2 = "/**PUSH_DELIM**/".length();
		// The first 13 digits of System.nanoTime(), zero-padded if shorter. For example,
		// 123456789012345678 gives "1234567890123". This suffix makes MSG_UID and REQ_UID differ
		// between calls.
		long uniKey = System.nanoTime();
		String sUniKey = String.format("%013d", uniKey).substring(0,13);
		// "4" is above zero, so work() sends records without a priority field through the fast
		// builders.
		String priority = "4";
		int posMid = 0;
		String mId = "";
		String mIdSeq = "";
		String custId = "";
		String deviceId = "";
		
		ContentInfo sendContentInfo = null;
		
		Properties prop = null;
		
		int tokenIdx = 0;

		try {
			postId		= array[1];
			memberId	= array[2];
			token		= array[3];
			content		= array[4];
			listTable	= array[10];
			rowId		= array[12];
			os			= array[13];
			notiFlag	= array[14];
			// Priority is read only when the record has more than 15 elements and index 15 is not
			// null.
			if(array.length > 15 && array[15] != null){
				priority	= array[15];
			}

			if (content.length() > 0) {
				 idx1 = content.indexOf("/**PUSH_DELIM**/");
				if (idx1 > -1) {
					contentPop = content.substring(0, idx1).trim();
					content = content.substring(idx1 + idx2, content.length()).trim();
				}
			}
			
			sendContentInfo = ContentInfoManager.getContentInfo(postId);

			prop = sendContentInfo.getScheduleInfo();

			// For example, "tok^^dev1^^c9" gives token "tok", device "dev1" and customer "c9". A
			// token without "^^" is kept whole. A token that has nothing after "^^" splits to one
			// element, and tokens[1] throws.
			if (token.length() > 0) {
				tokenIdx = token.indexOf("^^");
				if (tokenIdx > -1) {
					String [] tokens = token.split("\\^\\^");

					token = tokens[0];
					deviceId = tokens[1];
					
					if(tokens.length > 2) {
						custId = tokens[2];
					}
				}
			}
			// Splits at the first underscore. For example, "M100_3" gives mId "M100" and mIdSeq
			// "3", and "A_B_C" gives "A" and "B_C". Ids without an underscore after position 0
			// leave both empty.
			if (memberId.lastIndexOf('_') > 0) {
				posMid = memberId.indexOf('_');
				mId = memberId.substring(0, posMid);
				mIdSeq = memberId.substring(posMid + 1);
			}
			
			// Text after the last underscore: for example, "LIST_07" gives "07"; a name without an
			// underscore is used whole.
			String list_table_num = listTable.substring(listTable.lastIndexOf("_") + 1);
			// Test sends are those whose SEND_STATE property is "TEST" or "WFTEST"; both
			// properties must exist, or the equals calls throw.
			if (prop.getProperty("SEND_STATE").equals("TEST") || prop.getProperty("SEND_STATE").equals("WFTEST")) {
				// Because the length is capped at 13, substring(0, 13) needs exactly 13
				// characters. For example, post id "1234567890123", customer "c9" and suffix
				// "5555555555555" give REQ_UID "CT1234567890123^c9-5555555555555".
				if (postId.length() <= 13 && !prop.getProperty("M_TYPE").equals("AUTO")) {
					
					if("Y".equals(this.activeMqUseYN)) {
						__PUSH_SEND_HASH__.put("REQ_UID", "CT" + postId.substring(0, 13) + "^" + custId + "-" + sUniKey);
					} else {
						__PUSH_SEND_HASH__.put("REQ_UID", "CT" + postId.substring(0, 13) + "^" + memberId + "-" + sUniKey);
					}
					
					__PUSH_SEND_HASH__.put("MSG_UID", postId + "-" + sUniKey);
					__PUSH_SEND_HASH__.put("MEMBER_ID", memberId);
					__PUSH_SEND_HASH__.put("CUST_ID", custId);
					
					prop.setProperty("DEVICE_ID", deviceId);

					// On the queue path, the test recipient's OS is read from the database using
					// the expanded properties, which now hold DEVICE_ID. The last row wins, and
					// the record's OS stays when no row comes back.
					if("Y".equals(this.activeMqUseYN)) {
						StringBuffer sb = new StringBuffer(1024);
						StringConvertUtil.ConvertString(sb, QUERY_SELECT_PUSH_OS_INFO, prop, "${", "}", true, false);
						
						try {
							this.EMS_CONNECTION2 = ConnectionPool.getConnection();
							
							this.EMS_STATEMENT = this.EMS_CONNECTION2.createStatement();
							
							this.rs = this.EMS_STATEMENT.executeQuery(sb.toString());
							
							while (this.rs.next()) {
								os = this.rs.getString("OS");
							}
						}catch (Exception e) {
							log.error("[QUERY_SELECT_PUSH_OS_INFO] Exception... {}" , e);
							throw e;
						}finally {
							if(this.rs != null)
								this.rs.close();
						
							if(this.EMS_STATEMENT != null)
								this.EMS_STATEMENT.close();
						
							if(this.EMS_CONNECTION2 != null)
								this.EMS_CONNECTION2.close();
						}
					}
					
				}else{
					// For example, post "P1_2", member "M1_3", list number "07" and suffix
					// "5555555555555" give "ATP1_2^M1_3|07-5555555555555"; MEMBER_ID takes only
					// the part before the underscore.
					__PUSH_SEND_HASH__.put("REQ_UID", "AT" + postId + "^" + memberId + "|" + list_table_num + "-" + sUniKey);
					
					__PUSH_SEND_HASH__.put("MSG_UID", postId + "-" + sUniKey);
					__PUSH_SEND_HASH__.put("MEMBER_ID", mId);
					__PUSH_SEND_HASH__.put("MEMBER_ID_SEQ", mIdSeq);
					__PUSH_SEND_HASH__.put("CUST_ID", mId);
				}
			} else {
				// Live post ids with an underscore whose length is not 13 take the "AA" branch,
				// where MSG_UID is the post and member joined with "^". All others take the "CC"
				// branch, which needs at least 13 characters.
				if (postId.indexOf('_') > -1 && postId.length() !=13) {
					__PUSH_SEND_HASH__.put("REQ_UID", "AA" + postId + "^" + memberId + "|" + list_table_num);
					__PUSH_SEND_HASH__.put("MSG_UID", postId.concat("^").concat(memberId));
					__PUSH_SEND_HASH__.put("MEMBER_ID", mId);
					__PUSH_SEND_HASH__.put("MEMBER_ID_SEQ", mIdSeq);
					__PUSH_SEND_HASH__.put("CUST_ID", mId);
					__PUSH_SEND_HASH__.put("MKT_YN", prop.getProperty("MKT_YN", "N"));
				} else {
					
					__PUSH_SEND_HASH__.put("REQ_UID", "CC" + postId.substring(0, 13) + "^" + memberId);
					if ((prop.getProperty("PUSH_TITLE", "").indexOf("${") >= 0  && prop.getProperty("PUSH_TITLE", "").indexOf("}")  >= 0 )|| (prop.getProperty("PUSH_MSG", "").indexOf("${") >= 0   && prop.getProperty("PUSH_MSG", "").indexOf("}")  >= 0  )) {
						__PUSH_SEND_HASH__.put("MSG_UID", postId.substring(0, 13).concat("^").concat(sUniKey));
	
					} else {
						__PUSH_SEND_HASH__.put("MSG_UID", postId.substring(0, 13));
					}
					__PUSH_SEND_HASH__.put("CUST_ID", memberId);
					__PUSH_SEND_HASH__.put("MEMBER_ID", memberId);
					__PUSH_SEND_HASH__.put("TOTAL_TYPE", prop.getProperty("TOTAL_TYPE"));
					__PUSH_SEND_HASH__.put("MKT_YN", prop.getProperty("MKT_YN", "N"));
				}
			}

			// Keys set before the property loop win over schedule properties of the same name,
			// because the loop adds only missing keys.
			__PUSH_SEND_HASH__.put("TOKEN_ID", token);
			__PUSH_SEND_HASH__.put("MEMBER_NAME", this._MEMBER_HASH_.getAsString("TMS_M_NAME", ""));
			__PUSH_SEND_HASH__.put("INFO_CP", "");

			__PUSH_SEND_HASH__.put("APP_GRP_KEY", prop.getProperty("APP_GRP_KEY"));
			__PUSH_SEND_HASH__.put("APP_GRP_ID",  prop.getProperty("APP_GRP_ID"));
			__PUSH_SEND_HASH__.put("DEVICE_ID",  deviceId);

			final StringBuffer buffer = new StringBuffer(512);			
			
			__PUSH_SEND_HASH__.put("CONTENT_TYPE", prop.getProperty("CONTENT_TYPE", "T"));
			
			// Each schedule property value is expanded against the member hash. For example, "Hi
			// ${TMS_M_NAME}" becomes "Hi " followed by that member's name. The result is added
			// unless the key is CONTENT or already set.
			Enumeration<?> eNum = prop.propertyNames();
			
			while (eNum.hasMoreElements()) {
				final String key = eNum.nextElement().toString();
				final String value = prop.getProperty(key);				
				buffer.setLength(0);

				StringConvertUtil.ConvertString(buffer, value, _MEMBER_HASH_, "${", "}", true, false);

				if (!key.equals("CONTENT") && !__PUSH_SEND_HASH__.containsKey(key)) 
					__PUSH_SEND_HASH__.put(key, StringUtil.trimNull(buffer));
			}
			
			// These keys, and all keys set later in this method, overwrite any value the property
			// loop stored under the same name.
			__PUSH_SEND_HASH__.put("POPUP_CONTENT", contentPop);
			__PUSH_SEND_HASH__.put("INAPP_CONTENT", content);
			__PUSH_SEND_HASH__.put("PUSH_KEY", "I");

			// The raw PUSH_TTL property is used rather than its expanded copy, and it falls back
			// to "1800" when missing or empty.
			String pushTtl = "".equals(prop.getProperty("PUSH_TTL", "")) ? "1800" : prop.getProperty("PUSH_TTL", "");

			__PUSH_SEND_HASH__.put("PUSH_TTL", pushTtl);
			__PUSH_SEND_HASH__.put("SPARE_MINUTE", spareMinute + "");
			__PUSH_SEND_HASH__.put("ROW_ID", rowId);

			// work() reads OS, NOTI_FLAG and LIST_TABLE only on the queue path, so they are stored
			// only there.
			if("Y".equals(this.activeMqUseYN)) {
				__PUSH_SEND_HASH__.put("OS", os);
				__PUSH_SEND_HASH__.put("NOTI_FLAG", notiFlag);
				__PUSH_SEND_HASH__.put("LIST_TABLE", listTable);
			}
			
			__PUSH_SEND_HASH__.put("ETC1", "");
			__PUSH_SEND_HASH__.put("ETC2", "");
			__PUSH_SEND_HASH__.put("ETC3", "");
			__PUSH_SEND_HASH__.put("ETC4", "");
			__PUSH_SEND_HASH__.put("ETC5", "");
			__PUSH_SEND_HASH__.put("ETC6", "");
			__PUSH_SEND_HASH__.put("PRIORITY", priority);

			// RESEND_TYPE is "NO" unless switch content is found below.
			final String swType = prop.getProperty("SWITCH_YN", "N");
			__PUSH_SEND_HASH__.put("RESEND_TYPE", "NO");

			// Any SWITCH_YN other than "N" splits the content at the KAKAO delimiter. The first
			// part becomes both CONTENT and INAPP_CONTENT, and the second part, if any, becomes
			// SWITCH_MSG.
			if(!swType.equals("N")) {
				String[] contentSplit = content.split("\\/\\*\\*KAKAO\\_DELIM\\*\\*\\/");
				__PUSH_SEND_HASH__.put("INAPP_CONTENT", contentSplit[0]);
				__PUSH_SEND_HASH__.put("CONTENT", contentSplit[0]);
				
				boolean isSwMapping = true;
				// A member-level SWITCH_YN of "N" turns switching off for this member even when
				// the schedule has it on.
				if(!StringUtils.isNull(this._MEMBER_HASH_.getAsString("SWITCH_YN", ""))) {
					if("N".equals(this._MEMBER_HASH_.getAsString("SWITCH_YN", ""))) {
						isSwMapping = false;
					}
				}
				
				if(isSwMapping && contentSplit.length > 1) {

					__PUSH_SEND_HASH__.put("SWITCH_MSG", contentSplit[1]);
					
					String to_number = this._MEMBER_HASH_.getAsString("TMS_M_PHONE", "");
					// The phone is encrypted only for the same post-id shape as the "AA" branch,
					// only when encryptYn is "Y", and only when the number is not empty.
					if(postId.indexOf('_') > -1 && postId.length() !=13 && "Y".equals(encryptYn) && to_number != null && !"".equals(to_number)) {
						to_number = HumusonEncryptor.encrypt(to_number, encKey, false);
					}
					
					__PUSH_SEND_HASH__.put("TMS_M_PHONE", to_number);
					
					if((contentSplit[1] != null && !"".equals(contentSplit[1]))) {
						if(swType.equals("S")) {
							// The byte count uses the platform default charset. For example, with
							// type "S", a 100-byte second part gives "LM" and a 60-byte one gives
							// "SM"; any other non-"N" type gives "KA".
							if(contentSplit[1].getBytes().length <= 90) {
								__PUSH_SEND_HASH__.put("RESEND_TYPE", "SM");
							}else {
								__PUSH_SEND_HASH__.put("RESEND_TYPE", "LM");
							}
						}else {
							__PUSH_SEND_HASH__.put("RESEND_TYPE", "KA");
						}
					}
					
				}else {
					__PUSH_SEND_HASH__.put("TMS_M_PHONE", "");
				}

			}else {
				__PUSH_SEND_HASH__.put("CONTENT", content);
				__PUSH_SEND_HASH__.put("TMS_M_PHONE", "");
			}
			
		} catch (Exception e) {
			// The failure is logged under the actor's name and rethrown, so work() handles this
			// recipient as failed.
			log.error(this.getName(), e);
			throw e;
		}
		
		return __PUSH_SEND_HASH__;
	}

	/**
	 * Request-level fields are set again on every call, so one request carries the app key and
	 * server id of the last recipient added. The shared payload builder is cleared before reuse,
	 * so no field leaks between recipients.
	 */
	protected MgsPush.Request.Builder apnsBuilder(MgsPush.Request.Builder rb, MgsPush.PushPayload.Builder pb, Map<String, String> __PUSH_SEND_HASH__, Map<String, String> appKeyMap, String appGrpKey, String serverId, String id) {
		rb.setAppKey(appKeyMap.get(appGrpKey))
				.setAckMode(MgsPush.Request.AckMode.ACK)
				.setPushChnType(MgsPush.PushChnType.APNS)
				.setSendType(MgsPush.Request.SendType.ONE2ONE)
				.setSeverId(serverId);
		// Without this clear, the previous recipient's token, id or message could remain in the
		// reused payload builder.
		pb.clear();
		pb.setToken(__PUSH_SEND_HASH__.get("TOKEN_ID"))
				.setId(id)
				.setApnsMessage(this.makeApnsMqMessage(__PUSH_SEND_HASH__));
		
		rb.addPayload(pb.build());
		
		return rb;
	}

	/**
	 * Same as apnsBuilder, but it marks the request as GCM and attaches the message built by
	 * makeGcmMqMessage.
	 */
	protected MgsPush.Request.Builder fcmBuilder(MgsPush.Request.Builder rb, MgsPush.PushPayload.Builder pb, Map<String, String> __PUSH_SEND_HASH__, Map<String, String> appKeyMap, String appGrpKey, String serverId, String id) {
		rb.setAppKey(appKeyMap.get(appGrpKey))
				.setAckMode(MgsPush.Request.AckMode.ACK)
				.setPushChnType(MgsPush.PushChnType.GCM)
				.setSendType(MgsPush.Request.SendType.ONE2ONE)
				.setSeverId(serverId);
		pb.clear();
		pb.setToken(__PUSH_SEND_HASH__.get("TOKEN_ID"))
				.setId(id)
				.setGcmMessage(this.makeGcmMqMessage(__PUSH_SEND_HASH__));
		
		rb.addPayload(pb.build());
		
		return rb;
	}

	/**
	 * Reports the current record as failed with "all error", then hands the rest of the parsed
	 * list to parsedListAllErrorProcess.
	 */
	@Override
	protected void all_error_process(){
		error_process(this.RCPT_ARRAY, "all error");
		this.parsedListAllErrorProcess();
	}

	/**
	 * Prints "1" from the "^^" split, then "12345678" and 2 from splitting on "9", showing how
	 * String.split cuts the record tokens.
	 */
	public static void main(String []args){
		String str = "123456789^^1";
		if(str.indexOf("^^") > -1){
			System.out.println(str.split("\\^\\^")[1]);
		}
		String [] contentSplit = str.split("9");
		System.out.println(contentSplit[0]);
		System.out.println(contentSplit.length);
	}

}
