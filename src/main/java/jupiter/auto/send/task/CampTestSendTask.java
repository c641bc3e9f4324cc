/*
 * Sends a campaign test mail. Content is built and registered, a list maker writes the target
 * list, a spool control task loads it into spool info, and execute_ListSend pops each spool line
 * and hands it to a per-domain buffered agent pool. Along the way a line may be rewritten with a
 * decrypted recipient, dropped by the reject filter or by a cached unknown-domain result, or
 * logged as a syntax error. Status is written with one query filled from TASK_PROPERTY: 30 from
 * "--" at startup, 40 from 30 at finish, and 41 from 30 on error.
 */
package jupiter.auto.send.task;

import java.util.Properties;

import jupiter.common.actor.ListMaker;
import jupiter.common.pool.BufferedAgentPool;
import jupiter.common.task.AbstractNoDBMailSendTask;
import jupiter.mass.send.basic.SendStopException;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.producer.ContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsStatement;
import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.mail.MailSendingInstanceFactory;
import pluto.mail.mx.LookupCacheManager;
import pluto.mail.mx.exception.NameNotKnownException;
import pluto.panopticon.filter.RejectFilter;
import pluto.reporter.Reporter;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.popper.Popper;
import venus.spool.common.task.SpoolControlTask;

public class CampTestSendTask extends AbstractNoDBMailSendTask  {
	private static final Logger log = LoggerFactory.getLogger(CampTestSendTask.class);
	
    
    protected ListMaker INNER_LIST_MAKER = null;
    /**
     * Never assigned in this class, so execute_ListLoad passes it on as it stands, which is null
     * unless it is set from outside.
     */
    protected Properties MAPPING_HEADER_INFO = null;
    /**
     * Counts every popped line, empty ones included, because it is incremented before the empty
     * check; it is never reset here.
     */
    public int send_cnt = 0;

    
    
    protected String MAIL_ID = "";
    
    /**
     * Loaded once at class initialization; the process exits if loading fails.
     */
    private static String QUERY_UPDATE_TEST_STATUS = null;
    
    static {
        try {
        	QUERY_UPDATE_TEST_STATUS  = SqlManager.getQuery("TMS_EMAIL_TEST", "QUERY_UPDATE_TEST_STATUS");
        } catch (Exception e) {
        	log.error(e.getMessage());
        	System.exit(1);
        }
    }
    
    public CampTestSendTask() throws Exception {
    }

    public void setTaskProperty(Properties prop) {
        TASK_PROPERTY = prop;
        POST_ID = TASK_PROPERTY.getProperty("POST_ID");
        CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
        setTaskID(POST_ID);
        
        MAIL_ID = TASK_PROPERTY.getProperty("MAIL_ID", "NO ID");
        setName("["+MAIL_ID + "] "+ POST_ID + "_TestSendTask");
        
        // POST_ID must be present, or this concat throws NullPointerException.
        WORK_FILE_ID = POST_ID.concat("_test_").concat(Cal.getSerialDate());
    }

    public void execute_initiate() throws Exception {
        
    }
    
    protected void execute_ContentLoad() throws Exception {
        ContentPD INNER_CONTENT_PD = (ContentPD)MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 5);
        INNER_CONTENT_PD.process(TASK_PROPERTY);
        ContentInfo __CONTENT_INFO__ = INNER_CONTENT_PD.getContentInfo();
        ContentInfoManager.putContentInfo(__CONTENT_INFO__, false);
        ContentInfoManager.registContentInfo(__CONTENT_INFO__);
    }
    
    protected void execute_ListMake() throws Exception {
        INNER_LIST_MAKER = (ListMaker)MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 6);
        // No mapping header from the maker is recorded, so MAPPING_HEADER_INFO is left as it is.
        INNER_LIST_MAKER.process(TASK_PROPERTY);
    }
    
    protected void execute_ListLoad() throws Exception {
        SpoolControlTask targetTask = (SpoolControlTask)InstanceFactory.getInstance(TASK_PROPERTY, (short) 7);
        // Reads the list made in execute_ListMake, so that step must run first; the value is set
        // before setTaskProperty so the spool task sees it.
        TASK_PROPERTY.setProperty("TARGET_LIST_FILE", (String)INNER_LIST_MAKER.getTargetList());
        targetTask.setTaskProperty(TASK_PROPERTY);
        targetTask.setMAPPING_HEADER_INFO(MAPPING_HEADER_INFO);
        targetTask.internal_execute();
        mailSpoolInfo = targetTask.getSpoolInfo();
    }
    
    public void execute_initiateError(Throwable thw) {
        
    }
    
    protected void execute_Startup() throws Exception {
        update_test_status("30", "--");
    }

    
    protected void execute_SendStartUpdate() throws Exception {
        
    }
    
    protected void execute_Finish() throws Exception {
        update_test_status("40", "30");
    }
    
    /**
     * Puts the new status in JOB_STATUS and the current one in JOB_STATUS_NOW, fills the query's
     * ${ } placeholders from TASK_PROPERTY and runs it. A failure is logged and the original
     * exception rethrown, and the pooled statement and connection are returned whenever a
     * connection was obtained.
     */
    protected void update_test_status(String status, String now_status) throws Exception {
        TASK_PROPERTY.setProperty("JOB_STATUS",     status);
        TASK_PROPERTY.setProperty("JOB_STATUS_NOW", now_status);
        
        eMsConnection conn = null;
        eMsStatement stmt = null;
        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.createStatement();
            
            StringBuffer buffer = new StringBuffer();
            StringConvertUtil.ConvertString(buffer,  QUERY_UPDATE_TEST_STATUS, TASK_PROPERTY, "${", "}", true, false);
            stmt.executeUpdate(buffer.toString());
        } catch (Exception e) {
        	log.error(e.getMessage());
            throw e;
        } finally {
            if (conn != null) {
                conn.recycleStatement(stmt);
                conn.recycle();
            }
        }
    }
    
    protected synchronized void execute_ListSend() throws Exception {
        execute_test_ListSend();
    }
    
    /**
     * Synchronized so that the wait in the OutOfMemoryError handler holds this object's monitor,
     * since calling wait without it throws IllegalMonitorStateException.
     */
    protected synchronized void execute_test_ListSend() throws Exception {
        
    	if (log.isDebugEnabled()) {
    		log.debug("EXEC execute_test_ListSend");
    	}
        // Null spool info, or an empty spool file list, ends the step without sending anything.
        if (mailSpoolInfo != null) {
            SPOOL_POPPER = Popper.getInstance();
            if (mailSpoolInfo.getSpoolFilesInfo().isEmpty()) {
                log.debug("No Real Data.... So Skip");
                return;
            }
            try {
                // Task properties go to the popper before init; an init failure is logged and
                // rethrown, which ends the step.
                SPOOL_POPPER.setTaskProp(TASK_PROPERTY);
                SPOOL_POPPER.init(SPOOL_DIRECTORY, mailSpoolInfo.getSpoolFilesInfo());
            } catch (Exception ex) {
                log.error("spool popper error", ex);
                throw ex;
            }
            
            if (SPOOL_POPPER == null) {
                log.error("{} No Real Data.... So Skip", this.getName());
                return;
            }
            
            // One stop check runs before the loop; in this class it is always false.
            if (this.execute_StopCheck()) {
                throw new SendStopException(this.getName() + " receive stop signal");
            }
            
            // A null filter skips both the reject filtering and the single-recipient rewrite
            // below.
            RejectFilter instanceRejectFilter = RejectFilter.getFilterInstance(TASK_PROPERTY);
            
            String nextSpool = null;
            String ori_Spool = null;
            String domain = null;
            int spoolPatchCount = 0;
            
            BufferedAgentPool pool = null;
            
            StringBuilder strBuffer = new StringBuilder(1024);
            // Runs until the popper returns null; empty lines are counted but skipped.
            while ((nextSpool = (String)SPOOL_POPPER.next()) != null) {
                send_cnt++;
                if (nextSpool == null || nextSpool.length() < 1) continue;
                // spoolPatchCount is incremented after the test, so with a recycle value of 100
                // the check runs on the 1st, 101st and 201st non-empty line. A value of 0 would
                // throw ArithmeticException outside the try.
                if ((spoolPatchCount++) % instance_STOP_CHECK_RECYCLE == 0) {
                    if (this.execute_StopCheck()) {
                        throw new SendStopException(this.getName() + " receive stop signal");
                    }
                }       
                
                try {
                    // The line as popped is kept for the OutOfMemoryError retry, and for error
                    // logging when encryption is on.
                    ori_Spool = nextSpool;
                    
                    if ("Y".equals(this.ENC_YN)) {
                        // With ENC_YN set to Y, the line is rebuilt as the encrypted value, the
                        // <TMS_DECRYPT> marker, the decrypted value, and the rest of the line
                        // after the encrypted prefix. For a line "E|rest" where E decrypts to D,
                        // this gives "E<TMS_DECRYPT>D|rest". The line must begin with the
                        // encrypted value, because the rest is cut off by that value's length.
                        String secureEmail = this.getSecureEmail(nextSpool);
                        String emailStr = this.getDecryptEmail(secureEmail);
                        
                        strBuffer.setLength(0);
                        nextSpool = strBuffer.append(secureEmail).append("<TMS_DECRYPT>").append(emailStr)
                                    .append(nextSpool.substring(secureEmail.length())).toString();
                        domain = this.SPOOL_ANALYZER.pickupDomain(emailStr + "|");
                    } else {
                    	domain = this.SPOOL_ANALYZER.pickupDomain(nextSpool);
                    }
                    domain = this.SPOOL_ANALYZER.pickupDomain(nextSpool);
                    
                    // A null domain means the line could not be parsed; it is logged and skipped.
                    if (domain == null) {
                        /***********************
                         * Spool format Error 
                         */
                        this.processSyntaxErrorSpool(nextSpool);
                        continue;
                    } 
                    
                    if (instanceRejectFilter != null) {
                        // The analyzer must parse the line before the filter reads it. Filtered
                        // lines are dropped without logging; other lines are replaced by the
                        // analyzer's single-recipient form.
                        SPOOL_ANALYZER.parse(nextSpool);
                        
                        if (instanceRejectFilter.isFiltered(SPOOL_ANALYZER)) {
                            continue;         
                        } else {
                        	// keep only the single recipient in the spool
                        	nextSpool = this.SPOOL_ANALYZER.composeSingleRcptSend();
                        }
                    }
                    
                    /******************************************
                     * Block DOMAIN_NOT_FOUND 
                     */
                    DOMAIN_NOT_FOUND_EXCEPTION = LookupCacheManager.isInvalidDomain(domain);
                    // Only a cached NameNotKnownException skips the line; a null result or any
                    // other exception lets the line go on to the pool.
                    if (DOMAIN_NOT_FOUND_EXCEPTION != null && DOMAIN_NOT_FOUND_EXCEPTION instanceof NameNotKnownException) {
                        this.passDomainNotFound(nextSpool, DOMAIN_NOT_FOUND_EXCEPTION);
                        continue;
                    }
                    
                    // registSpool.
                    pool = this.getBufferedObjectPool(domain);
                    pool.registSpool(domain, nextSpool);
                    
                } catch (OutOfMemoryError outError) {
                    // On OutOfMemoryError the loop asks for garbage collection, waits the
                    // configured interval, and then registers the original line again with
                    // SpoolingManager. If that fails, the line goes to the error spool log.
                    log.error("OOM error ", outError);
                    System.gc();
                    try {wait(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL);} catch (Exception e) {}
                    try {SpoolingManager.registSpool(ori_Spool);} catch (Exception e) {log.error("error", e); ErrorSpoolLogger.put(ori_Spool);}
                }catch (Throwable err) {
                    // Any other error is logged, and the line is written to the error spool log,
                    // in its popped form when encryption is on; the loop then moves to the next
                    // line.
                    log.error("error", err);
                    ErrorSpoolLogger.put(("Y".equals(this.ENC_YN) ? ori_Spool : nextSpool) + " => send : " + err.toString());
                }
            }
            if (log.isDebugEnabled()) {
            	log.debug("EXEC BufferedAgentPool.flushAll()");
            }
            // Reached once after the loop ends, and only if no stop signal or other exception has
            // left it.
            BufferedAgentPool.flushAll();
            if (log.isDebugEnabled()) {
            	log.debug("EXEC execute_ListSend [OK]");
            }
        } else {
            log.debug("MAIL SPOOL INFO IS NULL SO SKIP..");
        }
    }
    
    /**
     * Never signals a stop, so the stop checks in the send loop never throw.
     */
    protected boolean execute_StopCheck() {
        return false;
    }    
    
    protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
        return BufferedAgentPool.getBufferedObjectPool("single", domain);
    }
    
    

    public void doErrorProcess(Throwable thw) {
        log.error(this.getName(), thw);
        try {
        	// A failure while writing status 41 is only logged, so the error report below still
        	// runs.
        	update_test_status("41", "30");
        } catch (Exception e) {
        	log.error(e.getMessage());
        }
        Reporter.report(this.getName(), this.getName(), "mailsendtask.exec.err" , thw);
    }
    public void release_Resource() {
        
    }
    
    
    /**
     * Skipped spools of all three kinds are only logged, not retried.
     */
    protected void passDomainNotFound(String spool, Throwable ex) throws Exception  {
    	log.error("TEST SPOOL DOMAIN INVALID", spool.concat("=>").concat(ex.toString()));
    }

    protected void processSyntaxErrorSpool(String spool) throws Exception  {
    	log.error("TEST SPOOL SYNTAX ERROR", spool);
    }

    protected void passRejectDomain(String spool) throws Exception {
    	log.error("TEST SPOOL DOMAIN REJECTED", spool);
    }
}
