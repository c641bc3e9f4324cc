/*
 * Groups a post's test recipients by domain and pushes each ready group into the "bulk" pool, in
 * the same way as BulkBaseSendTask. setTaskProperty adds "_TEST" to the task id and sets
 * SPOOL_ANALYZER up for a test send. The send loop has no periodic stop check and no domain
 * filter. Any domain lookup exception, not only NameNotKnownException, skips the line. A
 * NoSpoolFileException from the popper is not caught, so it leaves execute_ListSend.
 */
package jupiter.mass.send.task;

import java.util.Enumeration;
import java.util.Properties;

import jupiter.common.pool.BufferedAgentPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.mail.DomainFullException;
import pluto.mail.MultiRcptDomainGroupingManager;
import pluto.mail.MultiRcptInfo;
import pluto.mail.mx.LookupCacheManager;
import pluto.util.Cal;

import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.popper.Popper;

public class BulkTestSendTask extends SingleTestSendTask {

	private static final Logger log = LoggerFactory.getLogger(BulkTestSendTask.class);
	
	public BulkTestSendTask() throws Exception {
		super();
	}
	
	public void setTaskProperty(Properties prop) {

		TASK_PROPERTY = prop;
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
		// The "_TEST" suffix keeps this task's id apart from the real send task for the same
		// POST_ID.
		setTaskID(POST_ID.concat("_TEST"));
		setName(POST_ID + "_BulkTestSendTask");

		// Example: POST_ID "P1" gives "P1_bulk_test_" followed by Cal.getSerialDate().
		WORK_FILE_ID = POST_ID.concat("_bulk_test_").concat(Cal.getSerialDate());

		/**
		 * step설정
		 */
		SPOOL_ANALYZER.setSendType("MTEST");
		SPOOL_ANALYZER.setNextSpoolGenerate("N"); //대량발송에서는 nextSpool 을 생성하지 않는다.
		// The limit date is a fixed literal here, while PersonalResendTask sets it to the current
		// day.
		SPOOL_ANALYZER.setLimitDate("19000101");
		SPOOL_ANALYZER.setPostID(POST_ID);
		SPOOL_ANALYZER.setListTable(LIST_TABLE);
		SPOOL_ANALYZER.setStep(0);
	}
	
	/**
	 * Overloading from SingleBaseSendTask...
	 * @param domain
	 * @return
	 * @throws Exception
	 */
	protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
		return BufferedAgentPool.getBufferedObjectPool("bulk", domain);
	}		

	protected synchronized void execute_ListSend() throws Exception {

		/*발송대상자 Loading*/

		if (mailSpoolInfo != null) {
			SPOOL_POPPER = Popper.getInstance();
			// Unlike the real bulk task, a NoSpoolFileException from init is not caught here.
			SPOOL_POPPER.init(SPOOL_DIRECTORY, mailSpoolInfo.getSpoolFilesInfo());
		}

		if (SPOOL_POPPER == null) {
		    if (log.isDebugEnabled()) {
		        log.debug("No Test Data.... So Skip");
		    }
			return;
		}

		MultiRcptDomainGroupingManager _DOMAIN_MANAGER_ = new MultiRcptDomainGroupingManager();
		String _NEXT_SPOOL_ = null;
		MultiRcptInfo _RCPT_TARGET_LIST_ = null;

		while((_NEXT_SPOOL_ = (String) SPOOL_POPPER.next()) != null) {
			if(log.isDebugEnabled())
				log.debug("READ SPOOL:{}", _NEXT_SPOOL_);
			// Blank lines are skipped; this loop never runs a stop check.
			if(_NEXT_SPOOL_.trim().length() < 1) {
				continue;
			}
			
			try {
				String domain = SPOOL_ANALYZER.pickupDomain(_NEXT_SPOOL_);
				if(domain == null) {
					if(log.isDebugEnabled())
						log.debug("DOMAIN ERROR:{}", _NEXT_SPOOL_);
					processSyntaxErrorSpool(_NEXT_SPOOL_);
					continue;
				} else {
					/**
					 * DNS lookup check
					 */ 
					DOMAIN_NOT_FOUND_EXCEPTION = LookupCacheManager.isInvalidDomain(domain);
					// Any non-null lookup exception skips the line and goes to passDomainNotFound.
					if(DOMAIN_NOT_FOUND_EXCEPTION != null ) {
						passDomainNotFound(_NEXT_SPOOL_, DOMAIN_NOT_FOUND_EXCEPTION);
						continue;
					}
				}
				
				/*PUT DOMAIN MANAGER*/	
				try {
					// A null result means the line is only buffered; on DomainFullException every
					// group with a result is pushed, the table is cleared and the line is added
					// again.
					_RCPT_TARGET_LIST_ = _DOMAIN_MANAGER_.addMultipleRcptElement(_NEXT_SPOOL_, domain);
				} catch (DomainFullException e) {
					/*
					 DOMAIN의 HASHTABLE이 FULL
					 */
					Enumeration myEnum = _DOMAIN_MANAGER_.elements();
					while(myEnum.hasMoreElements()) {
						_RCPT_TARGET_LIST_ = (MultiRcptInfo) myEnum.nextElement();
						String result = null;
						if((result = _RCPT_TARGET_LIST_.getResult()) == null){
							_DOMAIN_MANAGER_.remove(_RCPT_TARGET_LIST_.getDomain());
							continue;
						}
						BufferedAgentPool pool = getBufferedObjectPool(_RCPT_TARGET_LIST_.getDomain());
						pool.push(result);	
					}
					_DOMAIN_MANAGER_.clear();
					_RCPT_TARGET_LIST_ = _DOMAIN_MANAGER_.addMultipleRcptElement(_NEXT_SPOOL_, domain);
				}
				
				if (_RCPT_TARGET_LIST_ == null){ //다음 RCPT 처리
					continue;
				} 
				
				if (log.isDebugEnabled()) {
				    log.debug(_RCPT_TARGET_LIST_.getDomain() + " is sending");				    				    
				}
				
				BufferedAgentPool pool = getBufferedObjectPool(_RCPT_TARGET_LIST_.getDomain());	
				pool.push(_RCPT_TARGET_LIST_.getResult());	
				
			} catch(OutOfMemoryError outError) {
				// After an OutOfMemoryError the line is re-registered with SpoolingManager, or
				// written to ErrorSpoolLogger if that fails.
				log.error("OOM error", outError);
				System.gc();
				wait_thread(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL); 
				try {
					SpoolingManager.registSpool(_NEXT_SPOOL_);
				} catch (Exception e) {
					log.error("error", e);
					ErrorSpoolLogger.put(_NEXT_SPOOL_);
				}
			} catch (Throwable err) {
				log.error("error", err);
				ErrorSpoolLogger.put(_NEXT_SPOOL_);
			}  
		}

		// Pushes the groups still pending once the popper is exhausted, then clears the manager
		// before the flush.
		Enumeration myEnum = _DOMAIN_MANAGER_.elements(); 
		while(myEnum.hasMoreElements()) {
			_RCPT_TARGET_LIST_ = (MultiRcptInfo) myEnum.nextElement();
			String result = null;
			if((result = _RCPT_TARGET_LIST_.getResult()) == null){
				_DOMAIN_MANAGER_.remove(_RCPT_TARGET_LIST_.getDomain());
				continue;
			}
			BufferedAgentPool pool = getBufferedObjectPool(_RCPT_TARGET_LIST_.getDomain());
			pool.push(result);	
		}	
		_DOMAIN_MANAGER_.clear();  
		
		if(log.isDebugEnabled())
		    log.debug("EXEC BufferedAgentPool.flushAll()");
		BufferedAgentPool.flushAll();

		if(log.isDebugEnabled())
			log.debug("EXEC execute_ListSend [OK]");
	}

	/**
	 * Interruptions and other exceptions are swallowed, so the caller's loop keeps going.
	 */
	private synchronized void wait_thread(long time) throws InterruptedException {
		try{
			wait(time);		
		}catch(Exception e){    				
		}
	}

}
