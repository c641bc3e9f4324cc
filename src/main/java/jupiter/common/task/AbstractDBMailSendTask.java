/*
 * Base for mail send tasks that query the database; it adds stop detection, error reporting and a
 * system status log entry to AbstractMailSendTask. execute_initiate creates the scratch buffer
 * that execute_StopCheck uses, and release_Resource drops it, so query-based stop checks work only
 * between those two calls. A stop is found either through MailSendStopActor for the task's POST_ID
 * or, when INSTANCE_QUERY_CHECK_STOP_FLAG is set, by that query returning a row. Both paths write
 * the same system log entry through the shared Composer.
 */
package jupiter.common.task;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.log.Composer;
import pluto.log.Log;
import pluto.log.SmtpLogger;
import pluto.net.communicator.MailSendStopActor;
import pluto.reporter.Reporter;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

/**
 * DB 조회 기반 메일 발송 공통 Task
 */

public abstract class AbstractDBMailSendTask extends AbstractMailSendTask implements Log {
	private final static Logger log = LoggerFactory.getLogger(AbstractDBMailSendTask.class);
	
	protected String LIST_TABLE = null;
	/**
	 * Query template filled from TASK_PROPERTY; while it is null, only the MailSendStopActor check
	 * runs.
	 */
	protected String INSTANCE_QUERY_CHECK_STOP_FLAG  = null;

	/**
	 * Reused to render the stop query; it is null before execute_initiate and after
	 * release_Resource.
	 */
	protected StringBuffer TMP_STRING_BUFFER = null;
	
	protected Composer composer = null;
	

	protected AbstractDBMailSendTask() throws Exception {
		// Defaults to a transaction-type task with the default execute interval.
		this(Task.TYPE_TRANSACTION,Task.DEFAULT_EXECUTE_INTERVAL);
	}

	/* (non-Javadoc)
	 * @see jupiter.common.task.AbstractMailSendTask#AbstractMailSendTask(short, long)
	 */
	protected AbstractDBMailSendTask(short type) throws Exception {
		this(type,Task.DEFAULT_EXECUTE_INTERVAL);
	}

	/* (non-Javadoc)
	 * @see jupiter.common.task.AbstractMailSendTask#AbstractMailSendTask(short, long)
	 */
	protected AbstractDBMailSendTask(short type, long interval) throws Exception {
		super(type, interval);
		// Obtained once in the constructor and used by writeSystemLog for every status entry.
		composer = Composer.getComposerInstance();
	}			

	/* (non-Javadoc)
	 * @see jupiter.common.task.AbstractMailSendTask#execute_initiate()
	 */
	public void execute_initiate() throws Exception {
		super.execute_initiate();	
		TMP_STRING_BUFFER = new StringBuffer(1024);
	}

	/* (non-Javadoc)
	 * @see jupiter.common.task.AbstractMailSendTask#execute_initiateError(java.lang.Throwable)
	 */
	public void execute_initiateError(Throwable thw) {
		log.error(getName(), thw);
		// SQL errors during initiation are only logged, while other failures are also reported
		// under the POST_ID.
		if (!(thw instanceof SQLException))
		{
			Reporter.report(POST_ID,getName(), "mailsendtask.init.err", thw);
		}
	}
	
	/* (non-Javadoc)
	 * @see jupiter.common.task.AbstractMailSendTask#doErrorProcess(java.lang.Throwable)
	 */
	public void doErrorProcess(Throwable thw) {
		log.error(getName(), thw);
		// Unlike initiation errors, every execution error is reported, whether it is an SQL error
		// or not.
		Reporter.report(POST_ID,getName(), "mailsendtask.exec.err", thw);
	}

	/* (non-Javadoc)
	 * @see jupiter.common.task.AbstractMailSendTask#release_Resource()
	 */
	public void release_Resource() {
		TMP_STRING_BUFFER = null;		
	}

	/* (non-Javadoc)
	 * @see jupiter.common.task.AbstractMailSendTask#execute_StopCheck()
	 */
	protected boolean execute_StopCheck()  {
				
		// a stop request of the engine's listener (MailSendStopActor) is acknowledged and stops the send
		if(POST_ID != null && MailSendStopActor.isStop(POST_ID)) {
			writeSystemLog("SYSTEM","90","32");
			return true;
		}
		// Checked after the MailSendStopActor test, so a stop request from the listener wins
		// without a database round trip.
		if(INSTANCE_QUERY_CHECK_STOP_FLAG == null) return false;
		
		eMsStatement __EMS_EXEC_STATEMENT__ = null;
		eMsResultSet rs = null;
		eMsConnection emsConnection = null;
			
		try {
			emsConnection = ConnectionPool.getConnection();
			__EMS_EXEC_STATEMENT__ = emsConnection.createStatement();
			
			TMP_STRING_BUFFER.setLength(0);
			// ${NAME} placeholders take their values from TASK_PROPERTY, the same syntax as the
			// other query templates.
			StringConvertUtil.ConvertString(TMP_STRING_BUFFER, INSTANCE_QUERY_CHECK_STOP_FLAG, TASK_PROPERTY,"${","}", true, false);
			
			rs = __EMS_EXEC_STATEMENT__.executeQuery(TMP_STRING_BUFFER.toString());
			// Any returned row is treated as the stop signal.
			if(rs.next()) {
				if(log.isDebugEnabled()) log.debug("CHECK STOP SIGNAL--BINGO");
				writeSystemLog("SYSTEM","90","32");
				return true;
			}
			if(log.isDebugEnabled()) log.debug("CHECK STOP SIGNAL--CONTINUE");
			return false;
		} catch (Exception ignore) {
			log.error(getName(), ignore);
			// A failed check is logged and treated as no stop, so sending goes on.
			return false;
		} finally {
			// Close errors are ignored so that the statement and connection are still handed back.
			try { if(rs!=null) rs.close(); } catch (Exception ignore) { }
			if(__EMS_EXEC_STATEMENT__!=null) {
				emsConnection.recycleStatement(__EMS_EXEC_STATEMENT__);				
			}
			if(emsConnection != null) {
				emsConnection.recycle();
			}				
		}
	}
	/**
	 * 시스템 상태 로그를 기록한다.
	 * 
	 * @param sTYPE
	 * @param sCODE_TYPE
	 * @param sCODE_CODE
	 */
	protected void writeSystemLog(String sTYPE,String sCODE_TYPE,String sCODE_CODE){
		
		// Holding the composer's lock keeps these property writes and the put together, so a
		// writer using the same lock cannot mix its fields into this entry.
		Object lock = composer.getLock();
		synchronized (lock){
			composer.setProperty("STYPE", sTYPE); //LOG TYPE
			composer.setProperty("T_TYPE", sCODE_TYPE); //T_TYPE
			composer.setProperty("T_CODE", sCODE_CODE); //T_CODE
			composer.setProperty("POST_ID", POST_ID); //POST_ID
			// The per-mail fields get fixed values here because the entry is written for the whole
			// POST_ID rather than for one recipient.
			composer.setProperty("M_ID","noid"); //M_ID
			composer.setProperty("STEP", String.valueOf(0)); // STEP 
			composer.setProperty("T_DATE", Cal.getDate()); //T_DATE
			composer.setProperty("MX_RECORD",""); //MX_RECORD
			composer.setProperty("DELAY",""); //DELAY
			composer.setProperty("TOKEN_ID", "noemail"); //TOKEN_ID
			composer.setProperty("DOMAIN", ""); //DOMAIN
			composer.setProperty("WORKER", getName());  //WORKER
			composer.setProperty("ETC_LOG", "MailSendTaskEnd");	
			composer.setProperty("LIST_TABLE","n");	
			// SmtpLogger receives the filled composer while the lock is still held.
			SmtpLogger.put(composer);
		}
	}		
}
