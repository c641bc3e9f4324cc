/*
 * Sends SMS by inserting one row per recipient into a separately configured SMS database. Static
 * setup reads the encryption switch and key, the insert query and the connection settings from
 * system properties. work opens one connection and prepared statement, then repeatedly takes a
 * buffered entry and splits it into parsed recipients. For each recipient it runs parseRcptInfo,
 * setMapping and the insert, logging success or error. Each batch runs with autocommit off and is
 * committed at its end; the statement and connection are released once the loop ends, either
 * normally or by an exception.
 */
package jupiter.mass.actor;

import com.humuson.tms.constrants.CommonType;

import java.util.Enumeration;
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
import pluto.secure.crypto.CryptoUtil;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

/**
 * Inserts each recipient's SMS message into the SMS module database.
 */

public class SmsFixedDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor 
{
    private static final Logger log = LoggerFactory.getLogger(SmsFixedDomainSingleRcptBufferedCommunicationActor.class);
    private static final String SEND_TYPE = "SEND_TYPE" ;
    private static final String POST_ID = "POST_ID" ;
    private static final String TO_NUMBER = "TO_NUMBER" ;
    private static final String FROM_NUMBER = "FROM_NUMBER" ;

    /**
     * When encYn is "Y", setMapping reads the phone number from slot 11 and decrypts it, using
     * encKey when that key is not empty.
     */
    private static String encYn = null;
    private static String encKey = null;
    private static String smsModuleName = null;
    /**
     * Insert statement with ${KEY} placeholders, filled by name from memberHash.
     */
    public static String queryInsertSmsSend = null;
    static 
    {
    	
    	encYn = eMsSystem.getProperty("member.info.encrypt.yn","N");
    	encKey = eMsSystem.getProperty("member.info.encrypt.key","");
    	smsModuleName = eMsSystem.getProperty("sms.module.name", "imc");
        queryInsertSmsSend = SqlManager.getQuery("IMC", "QUERY_INSERT_SMS_SEND");
    }
    
    /**
     * Reason text for the latest failure, appended to the error log message. It changes only when
     * a new failure sets it.
     */
    private String errorMessage = null;
    /**
     * Insert parameters for the current recipient. setMapping fills the map and work clears it
     * after every insert attempt, so keys never carry over between recipients.
     */
    private Map<String, String> memberHash = new Hashtable<>();
    
    /**
     * Counts calls to work across all instances; it is used only in debug logs.
     */
    private static int th_cnt = 0;

    /**
     * Connection settings for the SMS database, built once from the sms.db.* properties and shared
     * by every instance.
     */
    private static ConnectInfo moduleConnectionInfo = null;

    static 
    {
        moduleConnectionInfo =  new ConnectInfo();
        moduleConnectionInfo.setDRIVER(eMsSystem.getProperty("sms.db.driver"));
        moduleConnectionInfo.setDB_URL(eMsSystem.getProperty("sms.db.url"));
        moduleConnectionInfo.setDB_UID(eMsSystem.getProperty("sms.db.id")) ;
        moduleConnectionInfo.setDB_PASS(eMsSystem.getProperty("sms.db.pass")) ;
        moduleConnectionInfo.setDB_INIT_QUERY(eMsSystem.getProperty("sms.db.init"));
        
        moduleConnectionInfo.setDB_BASE_CHARSET(eMsSystem.getProperty("sms.db.base.charset"));
        moduleConnectionInfo.setDB_OUT_CHARSET(eMsSystem.getProperty("sms.db.out.charset"));
        moduleConnectionInfo.setDB_IN_CHARSET(eMsSystem.getProperty("sms.db.in.charset"));
    }

    public SmsFixedDomainSingleRcptBufferedCommunicationActor() throws Exception 
    { }

    @Override
    protected void work() throws Exception 
    {
        th_cnt++;
        eMsConnection emsConnection = null;
        eMsPreparedStatement pstmt = null;
        
        try 
        {
            emsConnection = ConnectionPool.getConnection(moduleConnectionInfo);

            // The markers ${ and } delimit the named parameters in the query text.
            pstmt = emsConnection.prepareStatement(queryInsertSmsSend, "${", "}");

            CURR_STEP = -1;
            while(true)
            {
                if(RCPT_TO == null)
                {
                    RCPT_TO = INNER_BUFFERED_BIN.popupNoWait();
                }

                // A null from the non-blocking pop means nothing is buffered, which ends the loop
                // and leads to the statement and connection being closed.
                if(RCPT_TO == null)
                {
                    break;
                }
 
                if (log.isDebugEnabled())
                {
                    log("pop up:" + RCPT_TO.toString());
                }
 
                // A null from splitRcptInfo skips the entry; otherwise PARSED_RCPT_INFO holds the
                // recipients to insert.
                if(splitRcptInfo() == null)
                {
                    if (log.isDebugEnabled())
                        log("split fail continue"); 
                    continue;
                }

                log.debug("SMS 1TO1 - START : [th_cnt]: {} / [size]: {}", th_cnt, PARSED_RCPT_INFO.size());
                
                int i = 0;
                // SMS INSERT
                try 
                {
                	// Autocommit is off for the whole batch, so its rows are committed together in
                	// the finally block below.
                	emsConnection.setAutoCommit(false);
                    long time = System.currentTimeMillis();
                	
                    while(PARSED_RCPT_INFO.size() > 0)
                    {
                        log.debug("[cnt]: {}", i++);
                        Object nextSpool = PARSED_RCPT_INFO.removeFirst();
                         
                        // parseRcptInfo has already logged start and error for a rejected
                        // recipient, so the recipient is just skipped.
                        if(!parseRcptInfo(nextSpool)) 
                        {
                            if (log.isDebugEnabled())
                                log("parseRcptInfo fail continue"); 
                            continue;
                        }

                        // Optional pause before each recipient, in milliseconds as Thread.sleep
                        // takes it; any exception from the sleep is ignored.
                        if(connection_delay > 0) 
                        {
                            try 
                            {
                                Thread.currentThread();
                                Thread.sleep(connection_delay);
                            } catch (Exception e) 
                            { }
                        }
 
                        // Status log
                        start_process(RCPT_ARRAY);

                        try 
                        {
                        	// A null mapping is turned into an exception so that it takes the same
                        	// error path as a failed insert.
                        	if (setMapping(RCPT_ARRAY) == null)
                        	{
                        		throw new Exception("setMapping failed");
                        	}
                            log.debug("MEMBER HASH: {}", memberHash);
                            int insertCnt = pstmt.executeUpdate(memberHash);
                            
                            // Success needs at least one affected row; zero rows is recorded as an
                            // error with its own message.
                            if (insertCnt > 0) 
                            {
                                success_process(RCPT_ARRAY);
                            } 
                            else 
                            {
                                errorMessage = "insert count 0";
                                error_process(RCPT_ARRAY);
                            }
                        } 
                        catch (Exception e) 
                        {
                            errorMessage = e.toString();
                            error_process(RCPT_ARRAY);
                            
                            log.error("SMS INSERT ERROR", e);
                        } 
                        finally 
                        {
                        	// Cleared in every case, so the next recipient starts from an empty
                        	// parameter map.
                        	memberHash.clear();
                        }
                    }

                    log.debug("SMS 1TO1 - END : [th_cnt]: {} / [size]: {} / [loop_time]: {}", th_cnt, PARSED_RCPT_INFO.size(), (System.currentTimeMillis() - time)+"ms");
                } 
                catch (Exception e) 
                {
                    // Reached when an exception escapes the recipient loop for this batch.
                    emsConnection.rollback();
                    log.error("SMS 1TO1 - ROLLBACK!!! SMS 등록 오류", e);
                } 
                finally 
                {
                    // Commits the batch and restores autocommit before the next buffered entry is
                    // taken.
                    if (emsConnection != null) 
                    {
                        log.debug("SMS 1TO1 - COMMIT TRUE : [th_cnt]: {} / [size]: {}", th_cnt, PARSED_RCPT_INFO.size());

                        emsConnection.commit();
                        emsConnection.setAutoCommit(true);
                    }
                }
            }
        } 
        finally 
        {
            // The statement is closed before the connection is destroyed.
            if (pstmt != null)
                pstmt.close();
            if (emsConnection != null)
                emsConnection.destroy();
        }
    }

    @Override
    protected void success_process(String[] _AGENT_ARRAY_)
    {
        resultLog(_AGENT_ARRAY_, "54", "10", "250 SMS Message accepted for send", (short) 2);
    }
 
    @Override
    protected void error_process(String[] _AGENT_ARRAY_)
    {
        // Takes the return code and log level from sendState, and appends errorMessage to the
        // result text.
        resultLog(_AGENT_ARRAY_, "55", sendState.getRETURN_CODE(), "SMS fail " + errorMessage, sendState.getLogLevel());
    }
    
    /**
     * Builds the insert parameters from the recipient array.
     * 
     * @param array
     * @return Map<String, String>
     * @throws Exception 
     */
    public Map<String, String> setMapping(String[] array) throws Exception 
    {
        String sendType = null;
        String postId = null;
        String memberId = null;
        String toNumber = null;
        String content = null;
        String listTable = null;
        String rowId = null;
        try 
        {
            // Slot positions follow parseRcptInfo: 0 send type, 1 post id, 2 member id, 4 rendered
            // body, 10 list table, 12 row id.
            sendType 			= array[0];
            postId 				= array[1];
            memberId 			= array[2];
            content 			= array[4];
            listTable			= array[10];
            rowId				= array[12];
            
            // With encryption on, the number comes from slot 11 and is decrypted under TELNO_ENCR,
            // using encKey only when one is configured; otherwise slot 3 is used unchanged.
            if(encYn.equals("Y")){
            	 toNumber 			= array[11];
            	 if(encKey.equals("")){
            		 memberHash.put(TO_NUMBER, CryptoUtil.decrypt(toNumber,"TELNO_ENCR"));
                 }else{
                	 memberHash.put(TO_NUMBER, CryptoUtil.decrypt(toNumber,"TELNO_ENCR",encKey));
                 }
            }else{
            	toNumber			= array[3];
            	memberHash.put(TO_NUMBER, toNumber);
            }
            
            
            memberHash.put(POST_ID, postId);
            memberHash.put("MEMBER_ID", memberId);
            memberHash.put("CONTENT", content);
            memberHash.put("LIST_TABLE", listTable);
            memberHash.put("ROW_ID", rowId);
            
            // Content info is looked up again by post id because its schedule properties supply
            // the send type and the extra insert columns.
            ContentInfo sendContentInfo   = ContentInfoManager.getContentInfo(postId);
            
            Properties scheduleInfoProp = sendContentInfo.getScheduleInfo();
            
            String sendState = scheduleInfoProp.getProperty("SEND_STATE","");

            // SEND_STATE TEST or WFTEST gives the test code. Otherwise a post id containing an
            // underscore, or send type AUTORESEND, gives the auto code, and anything else gives
            // the campaign code. For example, post id 123_4 in state RUN is auto.
            if(sendState.equals("TEST") || sendState.equals("WFTEST")){
            	memberHash.put(SEND_TYPE, CommonType.TEST.getCode()) ;
            }else{
    			if(postId.indexOf("_") > -1 || sendType.equals("AUTORESEND")){
    				memberHash.put(SEND_TYPE, CommonType.AUTO.getCode()) ;
    			}else{
    				memberHash.put(SEND_TYPE, CommonType.CAMP.getCode()) ;
    			}
    		}
            
            StringBuffer buffer = new StringBuffer(512);
    		// Every schedule property is expanded against the parser's member hash, replacing
    		// ${...} references. It is added under its own key unless the key is CONTENT or was
    		// already set above, so the body and earlier values are never overwritten.
    		Enumeration<?> eNum = scheduleInfoProp.propertyNames();
    		while(eNum.hasMoreElements()) {
    			String key = eNum.nextElement().toString();
    			String value = scheduleInfoProp.getProperty(key);
    			
    			buffer.setLength(0);
    			StringConvertUtil.ConvertString(buffer, value, _MEMBER_HASH_, "${", "}", true, false);
    			
    			if(!key.equals("CONTENT") && !memberHash.containsKey(key)){
        			memberHash.put(key, StringUtil.trimNull(buffer));
    			}
    			
    		}
            
            // These four keys are put last, so they always hold the raw schedule value, or an
            // empty string, even if the loop above stored an expanded value.
            memberHash.put(FROM_NUMBER, scheduleInfoProp.getProperty(FROM_NUMBER, ""));
            memberHash.put("USER_ID", scheduleInfoProp.getProperty("USER_ID",""));
            memberHash.put("USER_DEPT", scheduleInfoProp.getProperty("USER_DEPT",""));
            memberHash.put("SMS_ID", scheduleInfoProp.getProperty("SMS_ID",""));

        } 
        catch (Exception e) 
        {
            // Any failure is logged and reported as null; memberHash may then hold partial values
            // until work clears it.
            log.error("ERROR setMapping.", e);
            return null;
        }
        return memberHash;
    }
    @Override
    protected void all_error_process()
    {
        // Fails the current recipient first, then every recipient still queued in
        // PARSED_RCPT_INFO.
        error_process(RCPT_ARRAY);
    	parsedListAllErrorProcess();
    }
}
