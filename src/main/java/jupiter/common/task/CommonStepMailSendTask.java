/*
 * Writes send-progress records for a DB-driven mail task to SmtpLogger and updates the task's job
 * state in the database. Each record is built by filling the inherited shared composer under its
 * lock and passing it to SmtpLogger.put, so writers on other threads cannot mix fields.
 * updateTaskState logs a step-0 system record, stores the new state in TASK_PROPERTY, and then
 * runs the configured update queries with that state filled in. The three spool failure handlers
 * first parse the spool into SPOOL_ANALYZER. When the spool is at step 0 they write a "54/--"
 * start record, and they always write a "55" failure record whose code gives the cause: 10 for
 * syntax, 20 for domain not found, 30 for a rejected domain.
 */
package jupiter.common.task;

import java.util.Iterator;
import java.util.List;

import jupiter.common.actor.ListMaker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsStatement;
import pluto.log.SmtpLogger;
import pluto.mail.MailSendingInstanceFactory;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

public abstract class CommonStepMailSendTask extends AbstractDBMailSendTask {

	private final static Logger log = LoggerFactory.getLogger(CommonStepMailSendTask.class);
	
	/** 업무성 메일 발송시작시 발송상태를 로그에 남기고 update 해주는 작업 */
	protected List INSTANCE_QUERY_UPDATE_STATE_INFO = null;


	/** * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * Constructor
	 * * * * * * * * * * * * * * * * * * * * * * * * * * */

	public CommonStepMailSendTask() throws Exception {
		// Defaults to a transaction task at the scheduler's default interval.
		this(Task.TYPE_TRANSACTION, Task.DEFAULT_EXECUTE_INTERVAL);
	}
	
	public CommonStepMailSendTask(short type) throws Exception { this(type, Task.DEFAULT_EXECUTE_INTERVAL); }
	
	public CommonStepMailSendTask(short type, long interval) throws Exception {
		super(type, interval);
	}


	/** * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * Method 
	 * * * * * * * * * * * * * * * * * * * * * * * * * * */


	/**
	 * 대상자 목록을 만드는 ListMaker를 생성하고 실행
	 */
	@Override
	protected void execute_ListMake() throws Exception {

		// The factory builds the list maker from this task's properties, and process runs it with
		// the same properties, so the target list is made within this call.
		ListMaker targetMaker = (ListMaker)MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short)6);
		targetMaker.process(TASK_PROPERTY);
	}


	protected void updateTaskState(String __TYPE__, String __STATE__) {
		// Uses "StateUpdate" as the log message when the caller gives none.
		updateTaskState(__TYPE__, __STATE__, "StateUpdate");
	}
	
	protected void updateTaskState(String __TYPE__, String __STATE__, String __STATE_MSG__) {

		// Holding the composer lock across every setProperty and the put keeps another thread from
		// overwriting fields in between; STEP "0" marks a task start or stop record rather than a
		// per-recipient one.
		synchronized(composer.getLock()) { 
			composer.setProperty("STYPE"	, "SYSTEM"					);
			composer.setProperty("T_TYPE"	, __TYPE__					);
			composer.setProperty("T_CODE"	, __STATE__					);
			composer.setProperty("POST_ID"	, POST_ID					);
			composer.setProperty("M_ID"		, "noid"					);
			composer.setProperty("STEP"		, "0"						);	//0일때는 태스크 시작,정지 로그를 남기는 것이 목적
			composer.setProperty("T_DATE"	, Cal.getDate()				);
			composer.setProperty("MX_RECORD", ""						);
			composer.setProperty("DELAY"	, ""						);
			composer.setProperty("TOKEN_ID"	, "noemail"					);		//이메일 주소
			composer.setProperty("DOMAIN"	, ""						);
			composer.setProperty("WORKER"	, getName()					);
			composer.setProperty("ETC_LOG"	, __STATE_MSG__		        );
			composer.setProperty("LIST_TABLE",	"n"						);
			SmtpLogger.put(composer);
		}

		// Stored so the update queries below can refer to the new state as ${UPDATE_JOB_STATUS};
		// for example, doErrorProcess sets it to "41".
		TASK_PROPERTY.setProperty("UPDATE_JOB_STATUS", __STATE__);

		eMsConnection emsConnection	= null;
		eMsStatement stmt = null;
		
		// Locking on the query list serializes state updates of this task, so two of them never
		// render into TMP_STRING_BUFFER at once.
		synchronized(INSTANCE_QUERY_UPDATE_STATE_INFO) {
			try {
				emsConnection = ConnectionPool.getConnection();
				stmt = emsConnection.createStatement();
				Iterator iter = INSTANCE_QUERY_UPDATE_STATE_INFO.iterator();
				while(iter.hasNext()) {
					String query = iter.next().toString();
					// Clearing the buffer first keeps the previous query's text out of this one.
					TMP_STRING_BUFFER.setLength(0);
					StringConvertUtil.ConvertString(
						TMP_STRING_BUFFER
						,query
						, TASK_PROPERTY
						, "${"
						, "}"
						, true, false
					);
					stmt.executeUpdate(TMP_STRING_BUFFER.toString());
				}
			}catch(Exception e) {
				// Errors are logged and not rethrown, so a failing query also skips the queries
				// after it, and the caller is not told.
				log.error(this.getName(), e);
			}finally {
				// The statement and connection go back to the pool only when a connection was
				// obtained; if getConnection failed, there is nothing to return.
				if(null != emsConnection) {
					emsConnection.recycleStatement(stmt);
					emsConnection.recycle();
				}
			}
		}
	}
	
	
	@Override
	public void doErrorProcess(Throwable thr) {
		// Records the failure as type and state "41", with the throwable's text passed through
		// StringUtil.nl2blank, before the parent's error handling runs.
		updateTaskState("41", "41", StringUtil.nl2blank(thr.toString()));
		super.doErrorProcess(thr);
	}


	@Override
	protected void processSyntaxErrorSpool(String spool) throws Exception {

		// Parsing first makes every SPOOL_ANALYZER getter below return this spool's values; the
		// analyzer is shared, so its values hold only until the next parse.
		SPOOL_ANALYZER.parse(spool);

		// A step 0 spool first gets a "54/--" start record, so its failure record has a start
		// record before it. Other steps get only the failure record.
		if(SPOOL_ANALYZER.getIntStep() == 0) {
			synchronized(composer.getLock()) { 
				composer.setProperty("STYPE"	, SPOOL_ANALYZER.getSendType()	);
				composer.setProperty("T_TYPE"	, "54"							);
				composer.setProperty("T_CODE"	, "--"							);
				composer.setProperty("POST_ID"	, SPOOL_ANALYZER.getPostID()	);
				composer.setProperty("M_ID"		, SPOOL_ANALYZER.getMemberID()	);
				composer.setProperty("STEP"		, SPOOL_ANALYZER.getStep()		);
				composer.setProperty("T_DATE"	, Cal.getDate()					);
				composer.setProperty("MX_RECORD", ""							);
				composer.setProperty("DELAY"	, ""							);
				composer.setProperty("TOKEN_ID"	, SPOOL_ANALYZER.getProperty("TOKEN_ENCRYPT"));	//이메일 주소
				composer.setProperty("DOMAIN"	, ""							);
				composer.setProperty("WORKER"	, getName()						);
				composer.setProperty("LIST_TABLE",	SPOOL_ANALYZER.getListTable());
				composer.setProperty("ETC_LOG"	, "250 Strart"					);
				SmtpLogger.put(composer);
			}
		}
		

		// Failure record with type "55" and code "10"; MX_RECORD and DOMAIN both carry
		// "SYNTAX_ERROR", and DELAY is "0".
		synchronized(composer.getLock()) { 
			composer.setProperty("STYPE"	, SPOOL_ANALYZER.getSendType()	);
			composer.setProperty("T_TYPE"	, "55"							);
			composer.setProperty("T_CODE"	, "10"							);
			composer.setProperty("POST_ID"	, SPOOL_ANALYZER.getPostID()	);
			composer.setProperty("M_ID"		, SPOOL_ANALYZER.getMemberID()	);
			composer.setProperty("STEP"		, SPOOL_ANALYZER.getStep()		);
			composer.setProperty("T_DATE"	, Cal.getDate()					);
			composer.setProperty("MX_RECORD", "SYNTAX_ERROR"				);
			composer.setProperty("DELAY"	, "0"							);
			composer.setProperty("TOKEN_ID"	, SPOOL_ANALYZER.getProperty("TOKEN_ENCRYPT"));	//이메일 주소
			composer.setProperty("DOMAIN"	, "SYNTAX_ERROR"				);
			composer.setProperty("WORKER"	, getName()						);
			composer.setProperty("ETC_LOG"	, "550 Syntax Error"			);
			composer.setProperty("LIST_TABLE",	SPOOL_ANALYZER.getListTable());
			SmtpLogger.put(composer);
		}
	}
	
	
	@Override
	protected void passDomainNotFound(String spool, Throwable e) throws Exception {
		
		SPOOL_ANALYZER.parse(spool);

		// A step 0 spool gets its "54/--" start record, which already carries the "no mx recored"
		// and "no domain" placeholders, ahead of the failure record.
		if(SPOOL_ANALYZER.getIntStep() == 0) { 
			synchronized(composer.getLock()) { 
				composer.setProperty("STYPE"	, SPOOL_ANALYZER.getSendType()	);
				composer.setProperty("T_TYPE"	, "54"							);
				composer.setProperty("T_CODE"	, "--"							);
				composer.setProperty("POST_ID"	, SPOOL_ANALYZER.getPostID()	);
				composer.setProperty("M_ID"		, SPOOL_ANALYZER.getMemberID()	);
				composer.setProperty("STEP"		, SPOOL_ANALYZER.getStep()		);
				composer.setProperty("T_DATE"	, Cal.getDate()					);
				composer.setProperty("MX_RECORD", "no mx recored"				);
				composer.setProperty("DELAY"	, "0"							);
				composer.setProperty("TOKEN_ID"	, SPOOL_ANALYZER.getProperty("TOKEN_ENCRYPT"));	//이메일 주소
				composer.setProperty("DOMAIN"	, "no domain"					);
				composer.setProperty("WORKER"	, getName()						);
				composer.setProperty("LIST_TABLE",	SPOOL_ANALYZER.getListTable());
				composer.setProperty("ETC_LOG"	, "250 Strart"					);
				SmtpLogger.put(composer);
			}
		}
		

		// Code "20" marks a missing domain; ETC_LOG puts "550 " before the exception's toString,
		// so the lookup failure's cause is kept in the log.
		synchronized(composer.getLock()) { 
			composer.setProperty("STYPE"	, SPOOL_ANALYZER.getSendType()	);
			composer.setProperty("T_TYPE"	, "55"							);
			composer.setProperty("T_CODE"	, "20"							);
			composer.setProperty("POST_ID"	, SPOOL_ANALYZER.getPostID()	);
			composer.setProperty("M_ID"		, SPOOL_ANALYZER.getMemberID()	);
			composer.setProperty("STEP"		, SPOOL_ANALYZER.getStep()		);
			composer.setProperty("T_DATE"	, Cal.getDate()					);
			composer.setProperty("MX_RECORD", "no mx record"				);
			composer.setProperty("DELAY"	, "0"							);
			composer.setProperty("TOKEN_ID"	, SPOOL_ANALYZER.getProperty("TOKEN_ENCRYPT"));	//이메일 주소
			composer.setProperty("DOMAIN"	, "no domain"					);
			composer.setProperty("WORKER"	, getName()						);
			composer.setProperty("ETC_LOG"	, "550 "+e.toString()			);
			composer.setProperty("LIST_TABLE",	SPOOL_ANALYZER.getListTable());
			SmtpLogger.put(composer);
		}
	}


	@Override
	protected void passRejectDomain(String spool) throws Exception {
		
		// Parsed first so that getDomain below returns the rejected spool's domain.
		SPOOL_ANALYZER.parse(spool);
		
		// Start record for step 0 spools, with MX_RECORD "NC" and the spool's own domain.
		if(SPOOL_ANALYZER.getIntStep() == 0) { 
			synchronized(composer.getLock()) { 
				composer.setProperty("STYPE"	, SPOOL_ANALYZER.getSendType()	);
				composer.setProperty("T_TYPE"	, "54"							);
				composer.setProperty("T_CODE"	, "--"							);
				composer.setProperty("POST_ID"	, SPOOL_ANALYZER.getPostID()	);
				composer.setProperty("M_ID"		, SPOOL_ANALYZER.getMemberID()	);
				composer.setProperty("STEP"		, SPOOL_ANALYZER.getStep()		);
				composer.setProperty("T_DATE"	, Cal.getDate()					);
				composer.setProperty("MX_RECORD", "NC"							);
				composer.setProperty("DELAY"	, "0"							);
				composer.setProperty("TOKEN_ID"	, SPOOL_ANALYZER.getProperty("TOKEN_ENCRYPT"));	//이메일 주소
				composer.setProperty("DOMAIN"	, SPOOL_ANALYZER.getDomain()	);
				composer.setProperty("WORKER"	, getName()						);
				composer.setProperty("LIST_TABLE",	SPOOL_ANALYZER.getListTable());
				composer.setProperty("ETC_LOG"	, "250 Strart"					);
				SmtpLogger.put(composer);
			}
		}
		
		// Code "30"; unlike the other two handlers, this record keeps the spool's real domain,
		// with ETC_LOG "550 TEMP REJECT DOMAIN".
		synchronized(composer.getLock()) { 
			composer.setProperty("STYPE"	, SPOOL_ANALYZER.getSendType()	);
			composer.setProperty("T_TYPE"	, "55"							);
			composer.setProperty("T_CODE"	, "30"							);
			composer.setProperty("POST_ID"	, SPOOL_ANALYZER.getPostID()	);
			composer.setProperty("M_ID"		, SPOOL_ANALYZER.getMemberID()	);
			composer.setProperty("STEP"		, SPOOL_ANALYZER.getStep()		);
			composer.setProperty("T_DATE"	, Cal.getDate()					);
			composer.setProperty("MX_RECORD", "NC"							);
			composer.setProperty("DELAY"	, "0"							);
			composer.setProperty("TOKEN_ID"	, SPOOL_ANALYZER.getProperty("TOKEN_ENCRYPT"));	//이메일 주소
			composer.setProperty("DOMAIN"	, SPOOL_ANALYZER.getDomain()	);
			composer.setProperty("WORKER"	, getName()						);
			composer.setProperty("ETC_LOG"	, "550 TEMP REJECT DOMAIN"		);
			composer.setProperty("LIST_TABLE",	SPOOL_ANALYZER.getListTable());
			SmtpLogger.put(composer);
		}	
	}


}
