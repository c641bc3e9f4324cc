/*
 * Periodic interval task that finds personal resend work in the database and resends it through
 * the "single" pools. execute_ListLoad runs the work query and builds a SpoolControlTask for each
 * row, registering the SpoolInfo that task yields. Only spools with files are kept in
 * SPOOLINFO_LIST. execute_ListSend sets mailSpoolInfo to each kept spool in turn, calls the
 * inherited execute_MassResend_ListSend, then flushes all pools. All SQL is loaded once from the
 * "PERSONAL_RESEND" query group at class load. Several lifecycle hooks are empty overrides.
 */
package jupiter.mass.send.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.common.task.CommonStepMailSendTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.SpoolControlTask;

/**
 * 개인 재발송 태스크
 */
public class PersonalResendTask extends CommonStepMailSendTask {
	
   private static final Logger log = LoggerFactory.getLogger(PersonalResendTask.class);

   /**
    * Shared between load and send: cleared at the start of each execute_ListLoad, then read by
    * execute_ListSend.
    */
   public ArrayList SPOOLINFO_LIST = new ArrayList();
	
	/*개인 재발송 WORK INFO QUERY*/
	protected static String QUERY_SELECT_PERSONAL_RESEND_WORK_INFO = null;
	
	/*개인 재발송 STATE UPDATE QUERY*/
	protected static String QUERY_UPDATE_LIST_STATE_QUERY = null;
	
	/*개인 재발송 LIST LOAD QUERY*/
	protected static String QUERY_SELECT_LIST_LOAD_QUERY = null;
	
	/*개인 재발송 TABLE INFO QUERY*/
	protected static String QUERY_SELECT_RESEND_TABLE_INFO = null;

    protected static String instance_QUERY_TARGET_TABLE_INFO = null;
    protected static String QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO = null;
	
	static {
		try {
				  	
		// If any query fails to load, the error is logged and System.exit(1) stops the whole JVM
		// during class initialization.
		QUERY_SELECT_PERSONAL_RESEND_WORK_INFO = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_PERSONAL_RESEND_WORK_INFO");	
		QUERY_UPDATE_LIST_STATE_QUERY = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_UPDATE_LIST_STATE_QUERY");
		QUERY_SELECT_LIST_LOAD_QUERY = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_LIST_LOAD_QUERY");
		QUERY_SELECT_RESEND_TABLE_INFO = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_RESEND_TABLE_INFO");
        QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO");
		   	    
        } catch (Exception e) {
			log.error(e.getMessage()); 
			System.exit(1);
        }		
	}
	
	public PersonalResendTask() throws Exception{
		// Scheduled as an interval task with an interval value of 1.
		super(Task.TYPE_INTERVAL,1L);
        setName("PersonalResendTask");
		setTaskID("PersonalResendTask");
		if(log.isDebugEnabled())
			log.debug("PERSONAL RESEND Instance Create...");
	}
	
	public static void init(Object tmp) throws Exception {
		// The argument must be a Properties, or the cast throws ClassCastException; otherwise this
		// only logs.
		Properties prop = (Properties)tmp;	
		if(log.isDebugEnabled())
			log.debug("PERSONAL RESEND INIT...");
	}
	
    /**
    * property setting dummy method
    */    
	public void setTaskProperty(Properties prop) {
		//no job
	}
	
	/**
	 * 발송 취소 스팟 처리시 오버라이딩 처리 없음..
	 */
	public void doErrorProcess(Throwable thr) {
	}
	
	/**
	 * 실시간, 재발송 LIST 생성시 오버라이딩
	 */
	protected void execute_ListMake() throws Exception {
	}
		
	/**
	 * content load 처리 없음...
	 */
	protected void execute_ContentLoad() throws Exception {
		//no job...
	}
	
	/**
	 * 공통 초기화 처리(OVERRIDING) 
	 */
	public void execute_initiate() throws Exception {
		super.execute_initiate();
		// A fresh work file id is made on each initiate from the serial date.
		WORK_FILE_ID = "personal_resend_".concat(Cal.getSerialDate());
		// The analyzer's limit date is today's date from Cal.getDayDate, with the step reset to 0.
		SPOOL_ANALYZER.setLimitDate(Cal.getDayDate());
		SPOOL_ANALYZER.setStep(0);
		if(log.isDebugEnabled())
			log.debug("REAL TIME Instance Initiate...");
	}
	
	public void release_Resource() {
		super.release_Resource();
	}
	

	/**
	 * Empty, so state updates passed through this hook are not written.
	 */
	protected void updateTaskState(String __TYPE__,String __STATE__,String __STATE_MSG__) {
		//cancel , resume 오버라이딩
	}
		
	protected void execute_ListLoad() throws Exception {
	    
		// Clearing first keeps spools from an earlier run from being sent again.
		SPOOLINFO_LIST.clear(); 
		SpoolInfo spInfo = null;
		Vector v = null;
		eMsConnection conn = null;
		eMsStatement  __EMS_EXEC_STATEMENT__ = null;	
		eMsResultSet rs = null;
				
		String sPostId = "";

		try {

		    conn = ConnectionPool.getConnection();			
		    __EMS_EXEC_STATEMENT__ = conn.createStatement();
		    
			// One statement serves both the work query and the failure update in the catch below.
			rs = __EMS_EXEC_STATEMENT__.executeQuery(QUERY_SELECT_PERSONAL_RESEND_WORK_INFO);

			
			Properties prop = new Properties();
            
			SpoolControlTask targetTask = null;
			while(rs.next()) {
			
				// A single Properties object is reused and cleared per row, so no value leaks from
				// one row into the next.
				prop.clear();
			
				rs.putToMap(prop,false);
				// the failure update below closes the row that failed
				sPostId = prop.getProperty("POST_ID");
	            					
				// Expects SpoolInfoManager to already hold spool info for this POST_ID, whose
				// mapping header is copied into the row.
				prop.setProperty("MAPPINGHEADER", 
						SpoolInfoManager.getSpoolInfo(prop.getProperty("POST_ID")).getMappingHeader());
									
			    targetTask = (SpoolControlTask)InstanceFactory.getInstance(prop,(short)7);
				targetTask.setTaskProperty(prop);
				// The control task is built from the row's properties; its SpoolInfo is read once
				// internal_execute returns.
				targetTask.internal_execute();
								
				spInfo = targetTask.getSpoolInfo();
				// Key example: id "P1" and send state "R" give "P1_R" followed by the serial date.
				SpoolInfoManager.registSpoolInfo(spInfo, spInfo.getID()+"_"+spInfo.getSendState()+Cal.getSerialDate());

				v = spInfo.getSpoolFilesInfo();
				// Spools with a null or empty file list stay registered but are not queued for
				// sending.
				if (v != null && v.size() > 0) {
				    SPOOLINFO_LIST.add(spInfo);
				}
				try {
					// Pauses one second between rows; any exception from the wait is ignored.
					wait_thread(1000);
				} catch (Exception e) {}
			} 			
		} catch (Exception e) {
			// Any failure stops processing the remaining rows. The work row for the last POST_ID
			// read is then updated through ${...} substitution; before the first row that id is
			// "". If the statement was never created, the update throws and only the second
			// handler logs.
			log.error(getName(),e);
			try {
                
			    Properties oProp = new Properties();
	            
			    oProp.setProperty("POST_ID",sPostId);
				
	            if (log.isDebugEnabled()) {
	                log.debug("QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO : " + QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO);                    
	                log.debug("oProp : " + oProp);
	                log.debug("__EMS_EXEC_STATEMENT__ :  " +__EMS_EXEC_STATEMENT__);
	            }

			    __EMS_EXEC_STATEMENT__.executeUpdate(StringConvertUtil.ConvertString(QUERY_UPDATE_PERSONAL_RESEND_WORK_INFO , oProp,
	                "${","}",false,false));

			} catch (Exception e2) {
	            log.error(getName(),e2);
			}

		} finally {
			// Resources are released in reverse order, and the connection is handed back with
			// recycle rather than closed.
			if(rs != null) try {rs.close();} catch (Exception e) {}
				if (__EMS_EXEC_STATEMENT__ != null) __EMS_EXEC_STATEMENT__.close();
				if (conn != null) conn.recycle();
		}
	}

	protected void execute_Startup() throws Exception {
		//no job...
	}

	protected void execute_Finish() throws Exception {
		//no job...
	}
		
	protected synchronized void execute_ListSend() throws Exception {

		// The list is created when the object is built, so this branch runs only if the public
		// field was set to null; an empty list just sends nothing.
		if (SPOOLINFO_LIST == null) {
		    log.debug(" No Real Data.... So Skip ");

		} else {

			Iterator it = SPOOLINFO_LIST.iterator();
			while (it.hasNext()) {
			
			    // mailSpoolInfo is overwritten with each entry before the inherited call.
			    mailSpoolInfo = (SpoolInfo)it.next(); 
				super.execute_MassResend_ListSend();
				// Waits 100 ms on this object's monitor, releasing the lock. Unlike wait_thread,
				// an InterruptedException here leaves the method.
				wait(100);

			}
		}

		// Runs even when no spool was sent.
		BufferedAgentPool.flushAll();
	}
	
	/**
	 * 단일 발송용 BufferedAgentPool 을 반환한다.
	 * @param domain
	 * @return
	 * @throws Exception
	 */
	protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
		// Personal resends use the "single" pool category, keyed by domain.
		return BufferedAgentPool.getBufferedObjectPool("single", domain);
	}	
	
	private synchronized void wait_thread(long time) throws InterruptedException {
		// All exceptions from the timed wait are swallowed.
		try{
			wait(time);		
		}catch(Exception e){    				
		}
	}
}
