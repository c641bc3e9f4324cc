/*
 * Starts mail send tasks for schedules found in the database, limited by the mail.thread.size
 * setting. The static block loads the five queries, and init must be called once before any run:
 * it reads the list maker class and the thread limit, then resets thread status rows. On each run,
 * execute_initiate opens one pooled connection with two statements. execute then reads the search
 * and input schedule queries and starts a task per row until the combined row count passes the
 * limit, and release_Resource returns the statements and connection. Failure while loading the
 * queries or resetting the status rows ends the JVM with exit code 1.
 */
package jupiter.common.task;

import java.util.LinkedList;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.mail.MailSendingInstanceFactory;
import pluto.schedule.AlreadyRegistTaskException;
import pluto.schedule.Task;
import pluto.schedule.TaskManager;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

/**
 * <pre>
 *  실시간으로 등록되는 스케쥴 체크
 * 	1. 등록된 스케쥴마다 발송 Task를 실행한다.
 * 	2. 이때 Task 수는 mail.thread.size 로 제한을 둔다.
 *  
 * </pre>
 */
public class RealTimeCheckTask extends Task {

	private final static Logger log = LoggerFactory.getLogger(RealTimeCheckTask.class);
	
	/** * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * Static Variables
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	
	/** 실시간 체크하기 위한 DB쿼리 */
	public static String QUERY_SELECT_REAL_SEARCH_TARGET_SCHEDULE = null;
		
	/**
	 * Second schedule query; its rows are handled after those of the search query and count
	 * against the same limit.
	 */
	public static String QUERY_SELECT_REAL_INPUT_TARGET_SCHEDULE = null;
	
	/** 실시간 체크하기 전 쓰레드 상태를 초기화 하기 위해 사용하는 DB쿼리 */
	public static String QUERY_SELECT_INIT_REALTIME_THREAD_STATUS_INFO = null;
	
	public static String QUERY_UPDATE_INIT_REALTIME_THREAD_STATUS_EACH = null;
	
	public static String QUERY_UPDATE_INIT_REALTIME_THREAD_STATUS_ALL = null;
	
	/**
	 * Rows seen in the current execute_createTask call across both result sets; reset to 0 at the
	 * start of each call.
	 */
	private static int schedule_count = 0;
	
	/**
	 * Thread limit as text, read in init with "30" as the default. It stays empty until init runs,
	 * and Integer.parseInt fails on an empty string, so execute cannot run before init.
	 */
	private static String mail_thread_size = "";
	
	static {

		// If any query cannot be loaded, the process ends at class load, before any task exists.
		try {

			QUERY_SELECT_REAL_SEARCH_TARGET_SCHEDULE = SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SELECT_REAL_SEARCH_TARGET_SCHEDULE");

			QUERY_SELECT_REAL_INPUT_TARGET_SCHEDULE = SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SELECT_REAL_INPUT_TARGET_SCHEDULE");
			
			QUERY_SELECT_INIT_REALTIME_THREAD_STATUS_INFO = SqlManager.getQuery("COMMON", "QUERY_SELECT_INIT_REALTIME_THREAD_STATUS_INFO");
			
			QUERY_UPDATE_INIT_REALTIME_THREAD_STATUS_EACH = SqlManager.getQuery("COMMON", "QUERY_UPDATE_INIT_REALTIME_THREAD_STATUS_EACH");
			
			QUERY_UPDATE_INIT_REALTIME_THREAD_STATUS_ALL = SqlManager.getQuery("COMMON", "QUERY_UPDATE_INIT_REALTIME_THREAD_STATUS_ALL");
			
		} catch(Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}

	
	
	/** * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * Static LIST_MAKE_CLASS
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	
	public static String LIST_MAKER_CLASS_NAME	= "";
	
	
	/** * * * * * * * * * * * * * * * * * * * * * * * * * * * * *  
	 * Instance Variables
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	protected eMsConnection EMS_CONNECTION = null;
	protected eMsStatement __SELECT_SEARCH_STATEMENT__ = null;
	protected eMsStatement __SELECT_INPUT_STATEMENT__ = null;
	
	/**
	 * MAIL_ID of the last schedule a task was built for in the latest run, or "NO ID" when that
	 * row gives none.
	 */
	public String MAIL_ID = "";

	/** * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	 * Constructor
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

	public RealTimeCheckTask() {
		super(Task.TYPE_INTERVAL);
		// The suffix is the current time in milliseconds modulo 100000, e.g. 1700000012345 gives
		// 12345; execute_initiate later renames the task by serial date.
		setName("RealTimeCheckTask_at_" + System.currentTimeMillis()%100000);
		setTaskID("RealTimeCheckTask");
	}

	
	
	/**
	 * Resets realtime thread status rows before scheduling starts. Each row from the info query
	 * fills the ${...} placeholders of the per-row update, and each row whose update changed
	 * anything is counted. If the limit is still above that count, the bulk update runs with
	 * MAX_SIZE set to the gap; for example, a limit of 30 and 25 counted rows give MAX_SIZE 5.
	 */
	private static void update_init_thread_status()throws Exception{

		eMsConnection conn = null;
		eMsStatement select_stmt = null;
		eMsStatement stmt = null;
		eMsResultSet rs = null;
		
		// This local counter is separate from the static schedule_count used by
		// execute_createTask.
		int schedule_count = 0;
		int RESULT_UPDATE = 0;
		
		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.createStatement();
			select_stmt = conn.createStatement();
			rs = select_stmt.executeQuery(QUERY_SELECT_INIT_REALTIME_THREAD_STATUS_INFO);

			StringBuffer sb = new StringBuffer();
			Properties BASE_SCHDULE = new Properties();
			
			while(rs.next()) {
				// Cleared for each row so that columns from the previous row cannot fill
				// placeholders in this one.
				BASE_SCHDULE.clear();
				rs.putToMap(BASE_SCHDULE, false);
				
				sb.setLength(0);
				StringConvertUtil.ConvertString(sb, QUERY_UPDATE_INIT_REALTIME_THREAD_STATUS_EACH, BASE_SCHDULE , "${", "}", true, false);
				RESULT_UPDATE = stmt.executeUpdate(sb.toString());
				
				if(RESULT_UPDATE > 0) {
					schedule_count++;
				}
			}
			
			if (Integer.parseInt(mail_thread_size) > schedule_count) {
				BASE_SCHDULE.clear();
				sb.setLength(0);
				int target_count = Integer.parseInt(mail_thread_size) - schedule_count;
				BASE_SCHDULE.setProperty("MAX_SIZE", String.valueOf(target_count));
				StringConvertUtil.ConvertString(sb, QUERY_UPDATE_INIT_REALTIME_THREAD_STATUS_ALL, BASE_SCHDULE , "${", "}", true, false);
				stmt.executeUpdate(sb.toString());
			}
		}catch(Exception e) {
			log.error("error", e);
			System.exit(1);
		} finally {
			if(rs != null) {
				rs.close();
			} if(conn != null) {
				conn.recycleStatement(select_stmt);
				conn.recycleStatement(stmt);
				conn.recycle();
			}
		}
	}
	
	/**
	 * config 에서 class 명을 얻어옴
	 * @param tmp
	 * @throws Exception
	 */
	
	public static void init(Object tmp) throws Exception {
		// tmp must be a Properties, or the cast throws ClassCastException.
		Properties prop = (Properties)tmp;
		LIST_MAKER_CLASS_NAME = prop.getProperty("make.class");
		// Must be set before update_init_thread_status, which parses it.
		mail_thread_size = eMsSystem.getProperty("mail.thread.size", "30");
		
		try {
			update_init_thread_status();
		} catch (Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
		
	}

	
	@Override
	public void execute_initiate() throws Exception {

		setName("RealTimeCheckTask_at_" + Cal.getSerialDate());

		if(log.isDebugEnabled()) log.debug("execute_initiate");
		// The connection and both statements stay open across execute and are only given back in
		// release_Resource.
		EMS_CONNECTION = ConnectionPool.getConnection();
		try {
			__SELECT_SEARCH_STATEMENT__ = EMS_CONNECTION.createStatement();
			__SELECT_INPUT_STATEMENT__ = EMS_CONNECTION.createStatement();
		}catch(Exception e) {
			// If a statement cannot be created, the search statement and connection are returned
			// and a fresh connection is tried once; a second failure propagates to the caller.
			EMS_CONNECTION.recycleStatement(__SELECT_SEARCH_STATEMENT__);
			__SELECT_SEARCH_STATEMENT__ = null;
			EMS_CONNECTION.recycle();
			EMS_CONNECTION = ConnectionPool.getConnection();
			__SELECT_SEARCH_STATEMENT__ = EMS_CONNECTION.createStatement();
			__SELECT_INPUT_STATEMENT__ = EMS_CONNECTION.createStatement();
		}
	}


	@Override
	public void execute_initiateError(Throwable thw) { 
		log.error("execute_initiateError", thw);
	}


	@Override
	public void release_Resource() {
		if(log.isDebugEnabled()) log.debug("release_Resource");
		if(null != EMS_CONNECTION) {
			EMS_CONNECTION.recycleStatement(__SELECT_SEARCH_STATEMENT__);
			EMS_CONNECTION.recycleStatement(__SELECT_INPUT_STATEMENT__);
			EMS_CONNECTION.recycle();
		}
	}


	/**
	 * 등록된 스케쥴을 조회하여 발송 Task를 실행
	 */
	@Override
	public void execute() throws Exception {
		execute_createTask(QUERY_SELECT_REAL_SEARCH_TARGET_SCHEDULE, QUERY_SELECT_REAL_INPUT_TARGET_SCHEDULE);
		if(log.isDebugEnabled()) log.debug("execute_createTask END");
	}
	
	/**
	 * synchronized keeps two runs of the same instance apart, and it is required for this.wait
	 * below, which needs the object's monitor.
	 */
	private synchronized void execute_createTask(String TARGET_SEARCH_QUERY, String TARGET_INPUT_QUERY) throws Exception {

		eMsResultSet __RESULT_OF_SEARCH_SCHEDULE__ = null;
		eMsResultSet __RESULT_OF_INPUT_SCHEDULE__ = null;
		
		try {
			
			__RESULT_OF_SEARCH_SCHEDULE__ = __SELECT_SEARCH_STATEMENT__.executeQuery(TARGET_SEARCH_QUERY);
			__RESULT_OF_INPUT_SCHEDULE__ = __SELECT_INPUT_STATEMENT__.executeQuery(TARGET_INPUT_QUERY);
			
			LinkedList TARGET_SCHEDULE_SEARCH_LIST = null;
			
			LinkedList TARGET_SCHEDULE_INPUT_LIST = null;
			
			

			String.valueOf(System.nanoTime());
			
			// Both loops share this counter, so the limit applies to search and input rows
			// combined. For example, a limit of 30 with 20 search rows and 15 input rows starts
			// all 20 search tasks and the first 10 input tasks, and skips 5; skipped rows are
			// still read.
			schedule_count = 0;

			while(__RESULT_OF_SEARCH_SCHEDULE__.next()){
				
				schedule_count++;

				if(Integer.parseInt(mail_thread_size) >= schedule_count) {
					
					TARGET_SCHEDULE_SEARCH_LIST = new LinkedList();
					Properties SCHEDULE_SEARCH_INFO = new Properties();
					
					
					SCHEDULE_SEARCH_INFO.setProperty("SEND_TYPE", "O");
					SCHEDULE_SEARCH_INFO.setProperty("SEND_STATE", "REAL");
					SCHEDULE_SEARCH_INFO.setProperty("LIST_MAKER", LIST_MAKER_CLASS_NAME);
					__RESULT_OF_SEARCH_SCHEDULE__.putToMap(SCHEDULE_SEARCH_INFO, false);//조회 결과를 Map으로 한번에 넣음
					MAIL_ID = SCHEDULE_SEARCH_INFO.getProperty("MAIL_ID", "NO ID");
					TARGET_SCHEDULE_SEARCH_LIST.add(SCHEDULE_SEARCH_INFO);
					
					
					
					try {
						// The factory builds the send task from this schedule's properties, which
						// are also set as its task property before TaskManager starts it.
						Task make_info = (Task)MailSendingInstanceFactory.getInstance(SCHEDULE_SEARCH_INFO, (short)4);
						make_info.setTaskProperty(SCHEDULE_SEARCH_INFO);
						TaskManager.executeTask(make_info);
						// wait releases the monitor and pauses up to 500 ms before the next
						// schedule; an interrupt is ignored.
						try { this.wait(500);} catch(Exception e) {};
					}catch(AlreadyRegistTaskException e) {
						// A schedule whose task is already registered is logged at info level and
						// skipped, and the loop goes on.
						log.info("AlreadyRegistTaskException is skip [msg:{}]", e.getMessage());
					}catch(Exception e) {
						log.error(this.getName(), e);
					}

				}
			}
			
			while(__RESULT_OF_INPUT_SCHEDULE__.next()){

				
				schedule_count++;

				if(Integer.parseInt(mail_thread_size) >= schedule_count) {
					TARGET_SCHEDULE_INPUT_LIST = new LinkedList();
					Properties SCHEDULE_INPUT_INFO = new Properties();
					SCHEDULE_INPUT_INFO.setProperty("SEND_TYPE", "O");
					SCHEDULE_INPUT_INFO.setProperty("SEND_STATE", "REAL");
					SCHEDULE_INPUT_INFO.setProperty("LIST_MAKER", LIST_MAKER_CLASS_NAME);
					__RESULT_OF_INPUT_SCHEDULE__.putToMap(SCHEDULE_INPUT_INFO, false);//조회 결과를 Map으로 한번에 넣음
					MAIL_ID = SCHEDULE_INPUT_INFO.getProperty("MAIL_ID", "NO ID");
					TARGET_SCHEDULE_INPUT_LIST.add(SCHEDULE_INPUT_INFO);
					
					try {
						Task make_info = (Task)MailSendingInstanceFactory.getInstance(SCHEDULE_INPUT_INFO, (short)4);
						make_info.setTaskProperty(SCHEDULE_INPUT_INFO);
						TaskManager.executeTask(make_info);
						try { this.wait(500);} catch(Exception e) {};
					}catch(AlreadyRegistTaskException e) {
						// Unlike the search loop, a duplicate here is logged at error level and
						// without its message.
						log.error("AlreadyRegistTaskException is skip");
					}catch(Exception e) {
						log.error(this.getName(), e);
					}
				}
			}
		}catch(Exception e){
			// Query or cursor errors are logged and rethrown after the finally block closes both
			// result sets.
			log.error("error", e);
			throw e;
		}finally{
			try {
				if(null != __RESULT_OF_SEARCH_SCHEDULE__ ) __RESULT_OF_SEARCH_SCHEDULE__.close();
				if(null != __RESULT_OF_INPUT_SCHEDULE__ ) __RESULT_OF_INPUT_SCHEDULE__.close();
			}catch(Exception e){}
		}
	}
}
