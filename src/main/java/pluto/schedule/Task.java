package pluto.schedule;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.eMsFileWriter;
import pluto.lang.Name;
import pluto.util.Cal;

/**
 * This class is <b>Task Unit of Execution</b>
 * this class can set transaction or interval.
 * if this class set transaction then this class execute 1 times to destroy.
 * if this class set Interval then this class execute periodically.
 */
public abstract class Task extends Name {

	private static final Logger log = LoggerFactory.getLogger(Task.class);

	public static final short TYPE_TRANSACTION = 1;

	public static final short TYPE_INTERVAL = 2;

	public static final long DEFAULT_EXECUTE_INTERVAL = 60 * 1000L;

	/**
	 * True while a run is in progress; setEnd clears it. start_flag, once set by internal_execute,
	 * is never cleared here.
	 */
	protected boolean work_flag = true;

	protected boolean start_flag = false;

	/**
	 * Stays -1 until the first interval run ends; isValidTime returns false while it is negative.
	 */
	protected long next_execute_time = -1L;
	
	protected List<String> dependsList = new ArrayList<String>();
	
	protected Properties TASK_PROPERTY = null;

	private short TASK_TYPE = TYPE_TRANSACTION;
	
	private long TASK_EXEC_INTERVAL = DEFAULT_EXECUTE_INTERVAL;
	
	/**
	 * setTaskID ignores null or empty values, so tasks without an ID share "1". TaskManager then
	 * rejects the second one as a duplicate.
	 */
	private String TASK_ID = "1";
	
	/**
	 * Optional log writer; when null, logging goes to the default logger.
	 * Closed at the end of each execution.
	 */
	protected eMsFileWriter LOG_CHANNEL = null;

	/**
	 * Initialize method
	 */
	protected Task(){
		this(TYPE_TRANSACTION,DEFAULT_EXECUTE_INTERVAL);
	}
	
	/**
	 * Initialize method
	 * 
	 * @param type
	 *            execution type
	 */
	protected Task(short type) {
		this(type ,DEFAULT_EXECUTE_INTERVAL);
	}

	/**
	 * Initialize method
	 * 
	 * @param type
	 *            execution type
	 * @param interval
	 *            if type is <b>INTERVAL</b> then this argument set interval
	 *            this time is msec, if type <b>TRANSACTION</b> then not care
	 *            this time.
	 */
	protected Task(short type, long interval) {
		this.TASK_TYPE = type;
		this.TASK_EXEC_INTERVAL = interval;
	}

	
	public final void setExecutionType(short type, String interval) {
		TASK_TYPE = type;
		try {
			// A null or non-numeric interval falls back to 60000 ms.
			this.TASK_EXEC_INTERVAL = Long.parseLong(interval);
		} catch (Exception ignore) {
			this.TASK_EXEC_INTERVAL = DEFAULT_EXECUTE_INTERVAL;
		}
	}
	
	/**
	 * Set execution type and interval this method use only initialize process.
	 * 
	 * @see pluto.schedule.Task#execute_initiate()
	 * @see pluto.schedule.Task#Task(short, long)
	 * @param type
	 *            execution type
	 * @param interval
	 *            Task execution interval msec
	 */
	public final void setExecutionType(short type, long interval) {
		this.TASK_TYPE = type;
		this.TASK_EXEC_INTERVAL = interval;
	}

	/**
	 * 
	 * @param out
	 *            If LogWriter not set on . then the default slf4j logger is used
	 */
	protected final void setLogWrtier(eMsFileWriter out) {
		LOG_CHANNEL = out;
	}

	/**
	 * This method is log store. Writes to LOG_CHANNEL if it is not null (set by
	 * setLogWrtier(pluto.io.eMsFileWriter)), otherwise to the default logger.
	 * 
	 * @see pluto.schedule.Task#setLogWrtier(pluto.io.eMsFileWriter)
	 * @param logStr
	 *            store character string
	 */
	public void log(String logStr) {
		if (LOG_CHANNEL == null) {
			log.debug(logStr);
			return;
		}
		try {
			// Each line is written as date, tab, message.
			LOG_CHANNEL.write(Cal.getDate());
			LOG_CHANNEL.write("\t");
			LOG_CHANNEL.println(logStr);
		} catch (Throwable e) {
			log.error("error", e);
		}
	}

	/**
	 * This method is log store
	 * 
	 * @param thw
	 *            error to log
	 */
	public void log(Throwable thw) {
		if (LOG_CHANNEL == null) {
			log.error("default logging:", thw);
			return;
		}
		try {
			// A timestamp and header line go to the channel, followed by thw's message and
			// stack trace.
			LOG_CHANNEL.print(Cal.getDate());
			LOG_CHANNEL.print(" ---- STACK TRACE ----");
			LOG_CHANNEL.println();
			StringWriter sw = new StringWriter();
			thw.printStackTrace(new PrintWriter(sw));
			LOG_CHANNEL.println(sw.toString());
		} catch (Throwable e) {
			log.error("log write error", e);
		}
	}

	/**
	 * TaskID set
	 * 
	 * @param ID
	 *            TaskID
	 */
	public void setTaskID(String ID) {
		if(ID == null || "".equals(ID)){
			return;
		}
		this.TASK_ID = ID;
	}

	public String getTaskID() {
		return TASK_ID;
	}
	
	public void setTaskProperty(Properties prop){
		this.TASK_PROPERTY = prop;
		
		// prop must not be null. A missing TASK_ID keeps the current ID.
		setTaskID(TASK_PROPERTY.getProperty("TASK_ID"));
		setName(TASK_PROPERTY.getProperty("TASK_NAME"));
		
	}

	/**
	 * null becomes an empty list, so depends never sees null. A non-null list is kept by
	 * reference.
	 */
	public void setDependsList(List<String> list){
		if(list == null){
			dependsList = new ArrayList<String>();
		}else{
			this.dependsList = list;
		}
	}
	
	public boolean depends(String taskId){
		return dependsList == null ? false : dependsList.contains(taskId);
	}
	
	/**
	 * One run: execute_initiate, then execute, then release_Resource and setEnd. If
	 * execute_initiate throws, execute is skipped and execute_initiateError runs instead. Both
	 * paths release and end exactly once. Runs longer than 5000 ms are logged at info.
	 */
	public void internal_execute() {
		long startTime = System.currentTimeMillis();
		// Set before initiation, so TaskManager.check treats the task as started from here on.
		this.start_flag = true;
		this.work_flag = true;
		try {
			if(log.isDebugEnabled()){
				log.debug("[{}] execute_initiate start",getName());
			}
			execute_initiate();
			if(log.isDebugEnabled()){
				log.debug("[{}] execute_initiate end",getName());
			}
		} catch (Throwable thw) {
			log.error("[{}], execute_initiate error",getName(),thw);
			execute_initiateError(thw);
			release_Resource();
			setEnd();
			return;
		}
		try {
			execute();
			doSuccessProcess();
		} catch (Throwable thw) {
			log.error("[{}], execute error",getName(),thw);
			doErrorProcess(thw);
		} finally {
			long elapseTime = System.currentTimeMillis() - startTime;
			
			if(elapseTime > 5000){
				log.info("{} execute  [elapseTime:{} ms]",getTaskID(),elapseTime);
			}
			
			release_Resource();
			setEnd();
		}
	}

	public void doErrorProcess(Throwable thw) {
		log.error(getName(),thw);
	}
	
	public void doSuccessProcess(){
		
	}

	/**
	 * If you can get END state then return true
	 * 
	 * @return this Task Execute End or continue loop
	 */
	public final boolean isEnd() {
		// Interval tasks never end, so TaskManager keeps them and reruns them. Transaction tasks
		// end once work_flag goes false.
		if(TASK_TYPE == TYPE_INTERVAL){
			return false;
		}
		return !work_flag;
	}

	public final boolean isStarted() {
		return start_flag;
	}

	/**
	 * Closes LOG_CHANNEL after every run, so a writer that was set once serves only one run.
	 * Interval timing counts from the end of the run: with 60000 ms, a run ending at t is due
	 * after t + 60000.
	 */
	private void setEnd() {
		if (LOG_CHANNEL != null) {
			LOG_CHANNEL.close();
		}
		this.work_flag = false;
		if (this.TASK_TYPE == TYPE_INTERVAL) {
			this.next_execute_time = System.currentTimeMillis()
					+ this.TASK_EXEC_INTERVAL;
		}
	}

	/**
	 * If this Task object type is <b>TRANSACTION</b> then this method return
	 * <b>FALSE</b>.
	 * 
	 * @return This Task Execute time
	 */
	public boolean isValidTime() {
		if (TASK_TYPE == TYPE_TRANSACTION) {
			return false;
		}

		if (next_execute_time < 0) {
			return false;
		}

		// Due only when no run is in progress and the time is strictly past next_execute_time.
		return !work_flag && System.currentTimeMillis() > next_execute_time;
	}

	/**
	 * @return always <b>2</b> (<b>TYPE_INTERVAL</b>)
	 */
	public short getType() {
		return TYPE_INTERVAL;
	}

	/**
	 * Called by the TaskManager when the ended task is removed; does nothing
	 * by default.
	 */
	public void destroy() {

	}

	/**
	 * this method is toString on pluto.lang.Name#getName() method
	 */
	public String toString() {
		return getName();
	}

	public abstract void execute() throws Exception;

	public void execute_initiate() throws Exception {
	}

	/**
	 * Initialize fail case.. Call by Worker Thread
	 * 
	 * @param thw
	 *            error
	 */
	public abstract void execute_initiateError(Throwable thw);

	/**
	 * Call method of end in Task
	 * 
	 * <b>before isEnd() method</b>
	 * 
	 */
	public abstract void release_Resource();

}
