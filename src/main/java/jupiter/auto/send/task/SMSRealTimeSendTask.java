/*
 * Replaces the parent's send step for SMS, while reusing its content, list and spool loading. Each
 * SpoolInfo is read line by line through a Popper. When ENC_YN is Y, a line can be rebuilt with a
 * decrypted SMS part, and it can then be reshaped by a reject filter before being registered to a
 * BufferedAgentPool keyed by the lowercased SMS_TYPE. A failure on one line is written to
 * ErrorSpoolLogger; an out-of-memory error re-registers the original line with SpoolingManager
 * instead. pickupMsgType reads the message type that follows the last "|".
 */
package jupiter.auto.send.task;

import java.util.Iterator;
import java.util.Properties;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.mass.send.basic.SendStopException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.panopticon.filter.RejectFilter;

import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.popper.Popper;

public class SMSRealTimeSendTask extends RealTimeSendTask {
	private static final Logger log = LoggerFactory.getLogger(SMSRealTimeSendTask.class);
	
    /**
     * Query setup and the initial list come from the parent constructor.
     */
    public SMSRealTimeSendTask() throws Exception {
    	
    }
    
    /**
     * 발송 정보를 설정하고 스레드 Name/ID 를 구성한다.
     * @param sendInfo
     */
    @Override
    public void setTaskProperty(Properties sendInfo){

        this.TASK_PROPERTY = sendInfo;
        
        // 스레드를 구분하기 위한 스레드 별 고유번호를 생성한다.
        // 생성된 고유번호는 스레드의 Name/ID 설정에 사용된다.
        LIST_MAKER_CLASS_NAME  = this.TASK_PROPERTY.getProperty("LIST_MAKER", "");
        
        String task_seq = String.valueOf(System.nanoTime());

        String msg_type = this.TASK_PROPERTY.getProperty("MSG_TYPE");

        String msg_type_seq = this.TASK_PROPERTY.getProperty("MSG_TYPE_SEQ");

        // Same naming scheme as the parent, with the SmsRealTimeSendTask prefix. For example,
        // MSG_TYPE A with seq 1 gives the ID SmsRealTimeSendTask_A_1.
        this.setName("SmsRealTimeSendTask_" + msg_type + "_" + msg_type_seq + "_" + task_seq);

        this.setTaskID("SmsRealTimeSendTask_" + msg_type + "_" + msg_type_seq);
    }

    /**
     * List 내부의 정보들을 전송한다.(List Send)
     * @exception java.lang.Exception
     */
    @Override
    protected synchronized void execute_ListSend() throws Exception{
    	
    	this.update_thread_status("E0");
        
    	if (spoolInfoList != null && !spoolInfoList.isEmpty()) {
    		log.info("{} Loading get spoolInfoList is {}", getTaskID(), spoolInfoList.toString());
    	} else {
    		log.debug("{} Loading get spoolInfoList is empty", getTaskID());
    		// A null list returns before any flush. An empty list skips the loop and reaches only
    		// the final flush.
    		if (spoolInfoList == null) return;
		}

    	for (Iterator it = spoolInfoList.iterator();it.hasNext();) {
    		this.mailSpoolInfo = (SpoolInfo)it.next();
    		if(this.mailSpoolInfo != null){
    			// A Popper is fetched for each entry. Entries with no spool files, or whose popper
    			// init throws, are skipped without affecting the others.
    			SPOOL_POPPER = Popper.getInstance();
                // 스풀 파일 정보가 없으면 건너뛴다.
    			if (mailSpoolInfo.getSpoolFilesInfo().isEmpty()) {
		    		log.debug("No Real Data.... So Skip");
		    		continue;
				}
        
            	try{
            		SPOOL_POPPER.init(SPOOL_DIRECTORY,mailSpoolInfo.getSpoolFilesInfo());
            	}catch(Exception e){
            		log.error(e.getMessage());
            		continue;
            	}
    		
                if(SPOOL_POPPER == null){
                	log.error("No Real Data.... So Skip");
                	return;
                	
                }
    			
                //Check stop signal.
                if(execute_StopCheck()) throw new SendStopException(this.getName().concat(" receive stop signal"));
                
                // 스팸필터가 구성된 정보를 가져온다
                RejectFilter instanceRejectFilter = RejectFilter.getFilterInstance(this.TASK_PROPERTY);
                
                // 다음 스풀 데이터
                String nextSpool = null;
                
                // Recycle Stop Check
                int spoolPatchCount = 0;
                
                BufferedAgentPool pool = null;
                
                String smsStr = null;
                String smsEn = null;
                
                String ori_Spool = null;
              //Current Spool information block domain mapping key value
                String smsType = this.TASK_PROPERTY.getProperty("SMS_TYPE");
                // SMS_TYPE "LMS", for example, gives pool domain "lms". When SMS_TYPE is missing,
                // every line is handed to processSyntaxErrorSpool instead of a pool.
                String domain = smsType == null ? null : smsType.toLowerCase();
                
                StringBuilder strBuffer = new StringBuilder(1024);
                
                while((nextSpool = (String)SPOOL_POPPER.next()) != null){
                	
                	if(nextSpool == null || nextSpool.length() < 1) continue;
                	
                	if(spoolPatchCount++%this.instance_STOP_CHECK_RECYCLE == 0 && execute_StopCheck()){
                		
                		throw new SendStopException(this.getName().concat(" receive stop signal"));
                	}
        			// ori_Spool keeps the line exactly as read, so both the retry and the error
        			// log can use the unmodified text.
        			try{
        				// 재등록을 위해 원본 스풀을 보관한다.
    					ori_Spool = nextSpool;
        				//정보 보호 대책 수립 - SMS 영역 암호화
        				if("Y".equals(ENC_YN)){
        					// The line becomes the secure part, the marker <TMS_DECRYPT>, the
        					// decrypted text, and then whatever of the original follows the secure
        					// part's length. For example, a line "ABC|x" with secure part "ABC"
        					// and decryption "hi" gives "ABC<TMS_DECRYPT>hi|x".
        					smsEn = getSecureSms(nextSpool);
        					smsStr = getDecryptSms(smsEn);
        					strBuffer.setLength(0);
        					nextSpool = strBuffer
        							.append(smsEn)
        							.append("<TMS_DECRYPT>")
        							.append(smsStr)
        							.append(nextSpool.substring(smsEn.length()))
        							.toString()
        							;
        				}else{
        					smsStr = getSecureSms(nextSpool);
        				}
        				
        				if(domain == null) {
        					processSyntaxErrorSpool(nextSpool);
        					continue;
        				}

        				// 스팸필터를 이용한 데이터를 검토한다.
        				if(instanceRejectFilter != null) {
		                	// The line is parsed and skipped if the filter rejects it. Otherwise
		                	// it is replaced by the analyzer's single-recipient form before
		                	// registration.
		                	SPOOL_ANALYZER.parse(nextSpool);
                    	    if(instanceRejectFilter.isFiltered(SPOOL_ANALYZER)) continue;
                    	    nextSpool = SPOOL_ANALYZER.composeSingleRcptSend();
		                }
                	    
                	    // Get Buffered Object
                		pool = getBufferedObjectPool(domain);

                		// regist spool data.
                		pool.registSpool(domain, nextSpool);
        			} catch (OutOfMemoryError e) {
        				// On out-of-memory, the task requests a GC, waits for the configured
        				// interval, and then re-registers the original line. If that also fails,
        				// the line goes to ErrorSpoolLogger.
        				log.error("OOM error",e);
                        System.gc();
        				
        				try{
        					wait(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL);
        				}catch(Exception ex){
        				}
        				
        				//잠시 대기 후, 현재의 스풀을 저장
        				try{ 
        					SpoolingManager.registSpool(ori_Spool); 
        				} catch(Exception ex){
        					log.error("regist error", ex);
        					ErrorSpoolLogger.put(ori_Spool + " => regist : " + ex.toString());
        				}
        				
		    		} catch (Throwable th) {
                    	log.error("error",th);
                        // With encryption on, the error log gets the original line; otherwise it
                        // gets the line as modified so far.
                        ErrorSpoolLogger.put(("Y".equals(ENC_YN) ? ori_Spool : nextSpool) + " => send : " + th.toString());
                    }
        		}
            
                if(log.isDebugEnabled()) log.debug("EXEC BufferedAgentPool.flushAll()");
                // The pool is flushed after each spool entry, and once more after the loop.
                BufferedAgentPool.flushAll();
                if(log.isDebugEnabled()) log.debug("EXEC execute_ListSend [OK]");
                
                try{ this.wait(100); }catch(Exception ex){}
    		}else{
    			log.debug("SMS SPOOL INFO IS NULL SO SKIP..");
    			// A null entry returns at once, skipping the remaining entries and the final
    			// flush.
    			return;
    		}
		}

        //Buffered Agent Flush ~
        BufferedAgentPool.flushAll();
    }
    
    /**
     * Returns the text after the last "|" when it is exactly SMS, LMS or MMS, and "SMS" otherwise.
     * It returns null when spool is null or contains no "|". For example, "a|b|LMS" gives "LMS",
     * while "a|b|" yields an empty tail and so gives "SMS".
     */
    public String pickupMsgType(String spool) throws Exception{
    	
    	if (spool == null)  return null;
    	
    	int idx1 = spool.lastIndexOf("|");
    	if (idx1 < 0) return null;
    	
    	String msgType = spool.substring(idx1+1, spool.length());
    	
    	if ("SMS".equals(msgType)) {
    		msgType = "SMS";
    	} else if ("LMS".equals(msgType)) {
    		msgType = "LMS";
    	} else if ("MMS".equals(msgType)) {
    		msgType = "MMS";
    	} else {
			msgType = "SMS";
		}
    	
    	return msgType;
    }
}
