/*
 * Runs a test mail send as a set of step methods. Content is built and registered, a list maker
 * writes the target list, and a spool control task loads that list into spool info for sending.
 * Progress goes to a schedule table through one query whose placeholders are filled from the
 * shared TASK_PROPERTY: status 30 at startup, 40 at finish and 41 on error. execute_ListLoad
 * depends on execute_ListMake having run first, because it reads the list maker that step stores.
 */
package jupiter.auto.send.task;

import java.util.Properties;

import jupiter.common.actor.ListMaker;
import jupiter.common.pool.BufferedAgentPool;
import jupiter.common.task.AbstractNoDBMailSendTask;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.producer.ContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsStatement;
import pluto.mail.MailSendingInstanceFactory;
import pluto.reporter.Reporter;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.task.SpoolControlTask;

public class AutoTestSendTask extends AbstractNoDBMailSendTask  {
	private static final Logger log = LoggerFactory.getLogger(AutoTestSendTask.class);
	
    
    /**
     * Set by execute_ListMake and read by execute_ListLoad; it is null until the list step runs,
     * so loading first throws NullPointerException.
     */
    protected ListMaker INNER_LIST_MAKER = null;
    /**
     * Created on first use; maps each list maker's ID to its mapping header, so a second maker
     * with the same ID replaces the earlier header.
     */
    protected Properties MAPPING_HEADER_INFO = null;
    public int send_cnt = 0;
    
    protected String MAIL_ID = "";
    /**
     * Loaded once at class initialization; the process exits if loading fails.
     */
    private static String QUERY_LIST_UPDATE_TEST_SCHEDULE = null;
    
    static {
        try {
            QUERY_LIST_UPDATE_TEST_SCHEDULE  = SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_LIST_UPDATE_WF_TEST_SCHEDULE");
        } catch (Exception e) {
        	log.error(e.getMessage());
        	System.exit(1);
        }
    }
    
    public AutoTestSendTask() throws Exception {
    }

    /**
     * TASK_PROPERTY holds the caller's object itself, so the status keys written later by
     * update_test_status also appear in the caller's Properties.
     */
    public void setTaskProperty(Properties prop) {
        TASK_PROPERTY = prop;
        POST_ID = TASK_PROPERTY.getProperty("POST_ID");
        CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
        setTaskID(POST_ID);
        
        // MAIL_ID only feeds the task name: with no MAIL_ID and POST_ID P1 the name is "[NO ID]
        // P1_TestSendTask".
        MAIL_ID = TASK_PROPERTY.getProperty("MAIL_ID", "NO ID");
        setName("["+MAIL_ID + "] "+ POST_ID + "_TestSendTask");
        
        // A missing POST_ID makes this concat throw NullPointerException.
        WORK_FILE_ID = POST_ID.concat("_test_").concat(Cal.getSerialDate());
    }

    public void execute_initiate() throws Exception {
        
    }
    
    protected void execute_ContentLoad() throws Exception {
        // Factory kind 5 must yield a ContentPD, or the cast throws ClassCastException.
        ContentPD INNER_CONTENT_PD = (ContentPD)MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 5);
        INNER_CONTENT_PD.process(TASK_PROPERTY);
        ContentInfo __CONTENT_INFO__ = INNER_CONTENT_PD.getContentInfo();
        ContentInfoManager.putContentInfo(__CONTENT_INFO__, false);
        ContentInfoManager.registContentInfo(__CONTENT_INFO__);
    }
    
    protected void execute_ListMake() throws Exception {
        INNER_LIST_MAKER = (ListMaker)MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 6);
        INNER_LIST_MAKER.process(TASK_PROPERTY);
        
        if (MAPPING_HEADER_INFO == null) MAPPING_HEADER_INFO = new Properties();
        MAPPING_HEADER_INFO.setProperty(INNER_LIST_MAKER.getID(), INNER_LIST_MAKER.getMAPPING_HEADER());
    }
    
    protected void execute_ListLoad() throws Exception {
        // TARGET_LIST_FILE is set before setTaskProperty so that the spool control task, which
        // gets the same Properties, sees the list made in execute_ListMake.
        SpoolControlTask targetTask = (SpoolControlTask)InstanceFactory.getInstance(TASK_PROPERTY, (short) 7);
        TASK_PROPERTY.setProperty("TARGET_LIST_FILE", (String)INNER_LIST_MAKER.getTargetList());
        targetTask.setTaskProperty(TASK_PROPERTY);
        targetTask.setMAPPING_HEADER_INFO(MAPPING_HEADER_INFO);
        targetTask.internal_execute();
        // The resulting spool info is kept in the inherited mailSpoolInfo field.
        mailSpoolInfo = targetTask.getSpoolInfo();
    }
    
    public void execute_initiateError(Throwable thw) {
        
    }
    
    protected void execute_Startup() throws Exception {
        // Status pairs used across the task: 30 from "--" at startup, 40 from 30 at finish, and 41
        // from 30 in doErrorProcess.
        update_test_status("30", "--");
    }

    
    protected void execute_SendStartUpdate() throws Exception {
        
    }
    
    protected void execute_Finish() throws Exception {
        update_test_status("40", "30");
    }
    
    /**
     * Puts the new status in JOB_STATUS and UPDATE_JOB_STATUS and the current one in
     * JOB_STATUS_NOW, fills the query's ${ } placeholders from TASK_PROPERTY, and runs the query
     * on a pooled connection.
     */
    protected void update_test_status(String status, String now_status) throws Exception {
        TASK_PROPERTY.setProperty("JOB_STATUS",     status);
        TASK_PROPERTY.setProperty("UPDATE_JOB_STATUS",     status);
        TASK_PROPERTY.setProperty("JOB_STATUS_NOW", now_status);
        
        eMsConnection conn = null;
        eMsStatement stmt = null;
        try {
            conn = ConnectionPool.getConnection();
            stmt = conn.createStatement();
            
            StringBuffer buffer = new StringBuffer();
            StringConvertUtil.ConvertString(buffer,  QUERY_LIST_UPDATE_TEST_SCHEDULE, TASK_PROPERTY, "${", "}", true, false);
            stmt.executeUpdate(buffer.toString());
        } catch (Exception e) {
            // Any failure is rethrown as a new Exception whose message is the task name followed
            // by the original exception's text.
            throw new Exception(this.getName() + e);
        } finally {
            // The connection is null only if getConnection failed; otherwise both statement and
            // connection go back to the pool.
            if (conn != null) {
                conn.recycleStatement(stmt);
                conn.recycle();
            }
        }
    }

    /**
     * Never signals a stop.
     */
    protected boolean execute_StopCheck() {
        return false;
    }    
    
    /**
     * Returns the address unchanged.
     */
    public String getDecryptMsgTo(String enMsgTo) throws Exception {
       return enMsgTo;
    }
    
    protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
        // Each domain gets a pool of the "single" kind.
        return BufferedAgentPool.getBufferedObjectPool("single", domain);
    }
    
    

    public void doErrorProcess(Throwable thw) {
        log.error(this.getName(), thw);
        try {
        	// A failure while writing status 41 is only logged, so the error is still reported
        	// below.
        	update_test_status("41", "30");
        } catch (Exception e) {
        	log.error(e.getMessage());
        }
        Reporter.report(this.getName(), this.getName(), "mailsendtask.exec.err" , thw);
    }
    public void release_Resource() {
        
    }
    
    
    protected void passDomainNotFound(String spool, Throwable ex) throws Exception  {
    	// Invalid-domain, syntax-error and rejected spools are only logged, not retried.
    	log.error("TEST SPOOL DOMAIN INVALID", spool.concat("=>").concat(ex.toString()));
    }

    protected void processSyntaxErrorSpool(String spool) throws Exception  {
    	log.error("TEST SPOOL SYNTAX ERROR", spool);
    }

    protected void passRejectDomain(String spool) throws Exception {
    	log.error("TEST SPOOL DOMAIN REJECTED", spool);
    }
}
