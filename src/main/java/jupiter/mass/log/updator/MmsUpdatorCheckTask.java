/*
 * Scans the MMS list tables on each interval run, measures the pending ID range in each, and hands
 * out slices of that range to update tasks. execute_initiate must run first, because execute and
 * release_Resource share the connection and statement it opens. For each table name found, execute
 * reads MIN_ID, MAX_ID and TO_CNT, and getThreadInfo splits the range into chunks.
 * execute_createTask then builds one instance of the configured task class per chunk and submits
 * it to TaskManager. The chunk size and the task class come from static fields set by init.
 */
package jupiter.mass.log.updator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.AlreadyRegistTaskException;
import pluto.schedule.Task;
import pluto.schedule.TaskManager;
import pluto.util.Cal;

public class MmsUpdatorCheckTask extends Task {

	private static final Logger log = LoggerFactory.getLogger(MmsUpdatorCheckTask.class);

	private static String MAX_THREAD_SIZE		= "10";
	/**
	 * Chunk size per spawned task, kept as a decimal string and parsed in getThreadInfo; init
	 * replaces the default.
	 */
	private static String ONE_THREAD_CNT		= "1000";
	private static String CHANNEL_TYPE			= "";
	/**
	 * Fully qualified class that execute_createTask instantiates by reflection; with the default
	 * empty name Class.forName fails and the error is only logged.
	 */
	private static String UPDATE_CLASS_NAME		= "";
	public static String QUERY_SELECT_TARGET_RANGE = null;
	public static String QUERY_SELECT_TARGET_MMS_LIST_TABLE = null;
	
	static{
		// Both queries are loaded once at class load; if either lookup throws, the JVM exits with
		// status 1.
		try {
			QUERY_SELECT_TARGET_RANGE = SqlManager.getQuery("COMMON_UPDATE", "QUERY_SELECT_TARGET_RANGE");
			QUERY_SELECT_TARGET_MMS_LIST_TABLE = SqlManager.getQuery("COMMON_UPDATE", "QUERY_SELECT_TARGET_MMS_LIST_TABLE");
		} catch (Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}


	public MmsUpdatorCheckTask(){
		super(Task.TYPE_INTERVAL);
		setName("MmsUpdatorCheckTask_at_".concat(Cal.getSerialDate()));
		setTaskID("MmsUpdatorCheckTask");
	}

	/**
	 * The argument must be a Properties, or the cast throws ClassCastException; the values replace
	 * the static defaults for every later task, so this must run before the first execute.
	 */
	public static void init(Object tmp) throws Exception {
		/* Properties ==> MAX_THREAD_SIZE, ONE_THREAD_CNT, CHANNEL_TYPE, UPDATE_CLASS_NAME */
		Properties prop	=(Properties)tmp;

		ONE_THREAD_CNT		= prop.getProperty("one.thread.cnt", "1000");
		MAX_THREAD_SIZE		= prop.getProperty("max.thread.size", "10");
		CHANNEL_TYPE		= prop.getProperty("channel.type", "PU");
		UPDATE_CLASS_NAME   = prop.getProperty("update.class.name", "");
	}

	protected eMsConnection EMS_CONNECTION = null;

	protected eMsStatement __SELECT_SEARCH_STATEMENT__ = null;	

	@Override
	public void execute_initiate() throws Exception {
		setName("MmsUpdatorCheckTask_at_".concat(Cal.getSerialDate()));
		if(log.isDebugEnabled()){
			log.info("MmsUpdatorCheckTask_START");
		}

		EMS_CONNECTION = ConnectionPool.getConnection();
		// If the first connection cannot produce a statement, it is recycled and one fresh
		// connection is tried; a second failure propagates to the caller.
		try{
			__SELECT_SEARCH_STATEMENT__ = EMS_CONNECTION.createStatement();
		}catch(Exception e){
			EMS_CONNECTION.recycle();
			EMS_CONNECTION = ConnectionPool.getConnection();
			__SELECT_SEARCH_STATEMENT__ = EMS_CONNECTION.createStatement();
		}
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		log.error(getName()," Request Connection Error");
		log.error(getName(), thw);
	}
	
	@Override
	public void release_Resource() {
		if (EMS_CONNECTION != null) {
			EMS_CONNECTION.recycleStatement(__SELECT_SEARCH_STATEMENT__);
			EMS_CONNECTION.recycle();
		}
	}
	

	@Override
	public void execute() throws Exception{
		eMsResultSet	__RESULT_OF_TARGET_RANGE			= null;
		eMsResultSet	__SMS_LIST_TABLE 					= null;
		Properties      TARGET_RANGE_INFO					= new Properties();
		Hashtable       info								= null;
		Properties		tValue								= new Properties();

		try{
			
			__SMS_LIST_TABLE = __SELECT_SEARCH_STATEMENT__.executeQuery(QUERY_SELECT_TARGET_MMS_LIST_TABLE);
			
			while(__SMS_LIST_TABLE.next()){
				// when both columns name the same table, keep it only once
				if(__SMS_LIST_TABLE.getString("LIST_TABLE1").equals(__SMS_LIST_TABLE.getString("LIST_TABLE2"))){
					tValue.setProperty("LIST_TABLE",__SMS_LIST_TABLE.getString("LIST_TABLE1").toString());
				}else{
					// Otherwise the row's columns are copied into tValue, so both distinct table
					// names end up among its values.
					__SMS_LIST_TABLE.putToMap(tValue,false);
				}
			}
			
			// Tags only single-chunk splits, one number per table; multi-chunk splits carry their
			// own 0-based index as THREAD_ID.
			int th_id = 1;
			Iterator iter = tValue.values().iterator();
			while(iter.hasNext()){
				String smsListTable = iter.next().toString();	
				info = new Hashtable();
				info.put("SMS_LIST_TABLE", smsListTable);

				// A fresh info map per table supplies this table's name for the ${SMS_LIST_TABLE}
				// marker in the range query.
				__RESULT_OF_TARGET_RANGE = __SELECT_SEARCH_STATEMENT__.executeQuery(QUERY_SELECT_TARGET_RANGE, info,"${","}");
				TARGET_RANGE_INFO = new Properties();
				
				while(__RESULT_OF_TARGET_RANGE.next()){
					__RESULT_OF_TARGET_RANGE.putToMap(TARGET_RANGE_INFO,false);
				}

				if(TARGET_RANGE_INFO.size()>0){
					// A missing or non-numeric TO_CNT throws NumberFormatException, which the
					// outer catch logs and rethrows, so the remaining tables are not processed
					// this run.
					if(Integer.parseInt(TARGET_RANGE_INFO.getProperty("TO_CNT"))>0){
						info			   =  getThreadInfo(TARGET_RANGE_INFO.getProperty("MIN_ID"), TARGET_RANGE_INFO.getProperty("MAX_ID"), smsListTable, th_id++);
						Enumeration        myEnum = info.elements();
			
						// Chunks are submitted in Hashtable enumeration order, which need not
						// follow their keys.
						while(myEnum.hasMoreElements()){
							TARGET_RANGE_INFO = (Properties)myEnum.nextElement();
							try{
								log.debug("TEST", TARGET_RANGE_INFO.toString());
								this.execute_createTask(TARGET_RANGE_INFO);
							}catch(Exception e){
								// A failure for one chunk is logged and the remaining chunks are
								// still submitted.
								log.error("POOL FLUSH EXCEPTION" , e);
							}
						}
					}
				}else{
					log.info("no data skip .....[OK]");
				}
			}
		}catch(Exception e){
			log.error("MMS update error", e);
			throw e;
		}finally{
			try{
				if(__RESULT_OF_TARGET_RANGE != null) __RESULT_OF_TARGET_RANGE.close();
				if(__SMS_LIST_TABLE != null) __SMS_LIST_TABLE.close();
			}catch (Exception e){}
		}
			
		if(log.isDebugEnabled()){
			log.debug("START is execute execute_createTask method...[OK]");
		}
	}

	
	/**
	 * synchronized is required by wait(500), which pauses up to half a second between submissions
	 * while releasing this object's monitor.
	 */
	private synchronized void execute_createTask(Properties info) throws Exception{
		try{
			try{
				Task make_info = (Task)getInstance(UPDATE_CLASS_NAME); // instantiate the configured update task class

				make_info.setTaskProperty(info);
				
				TaskManager.executeTask(make_info);
				
				try{
					wait(500);
				}catch(Exception e){}
			}catch(AlreadyRegistTaskException e){
				log.error("AlreadyRegistTaskException is skip");
			}catch(Exception e){
				log.error(getName(), e);
			}
		}catch(Exception e){
			log.error(e.getMessage());
			throw e;
		}finally{}
	}
	
	/**
	 * Example with min 100, max 1500 and a chunk size of 1000: range 1400 gives threadSize 2, so
	 * the chunks are 1500..500 and 500..100. With min 0 and max 25000, threadSize 25 is capped to
	 * 10 and the chunk size becomes 2500, giving 25000..22500 down to 2500..0.
	 */
	public static Hashtable getThreadInfo(String min, String max, String listTable, int th_id) throws Exception{
		int            oneThreadCnt      = Integer.parseInt(ONE_THREAD_CNT);
		int            threadSize        = 1;
		long           maxSeq            = Long.parseLong(max);
		long           minSeq            = Long.parseLong(min);
		
		int 		   range             = (int)(maxSeq-minSeq);
		int            remain            = 0;
		Properties     info              = null;
		Hashtable      selectInfo        = new Hashtable();
		
		remain = range;
		
		log.info("range ==> {}",range);
		threadSize	= divideCeil(remain, oneThreadCnt);
		// at most 10 threads; spread the range evenly over them
		if(threadSize > 10){
			threadSize      = 10;
			oneThreadCnt    = divideCeil(remain, threadSize);
		}
		
		log.info("threadSize ==> {}",threadSize);
		log.info("oneThreadCnt ==> {}",oneThreadCnt);
		// A range of 0 makes divideCeil return 0, so the maxSeq == minSeq test is what still
		// yields one chunk.
		if(threadSize == 1 || maxSeq == minSeq){
			info = new Properties();
			info.setProperty("MAX_ID", Long.toString(maxSeq));
			info.setProperty("MIN_ID", Long.toString(minSeq));
			info.setProperty("SMS_LIST_TABLE",listTable);
			info.setProperty("THREAD_ID",Integer.toString(th_id));
			selectInfo.put("1",info);
		}else{
			long           maxVal            = 0L;
			long           minVal            = 0L;
	
			for(int i =0; i < threadSize ; i++){
				info = new Properties();
	
				// Chunks walk down from maxSeq, and each chunk's MIN_ID equals the next chunk's
				// MAX_ID; the last chunk absorbs any remainder down to minSeq.
				maxVal  = maxSeq - (oneThreadCnt*i);
	
				if((i+1)== threadSize ){
					minVal  = minSeq;
				}else{
					minVal  = maxVal     - oneThreadCnt;
				}
				info.setProperty("MAX_ID", Long.toString(maxVal));
				info.setProperty("MIN_ID", Long.toString(minVal));
				info.setProperty("SMS_LIST_TABLE",listTable);
				info.setProperty("THREAD_ID",Integer.toString(i));

				log.info("info : {}", info.toString());
	
				selectInfo.put(Integer.toString(i),info);
			}
		}
		return selectInfo;
	}
	
	public Object getInstance(String className) throws Exception{
		Class classes = Class.forName(className);
		return classes.newInstance();
	}
	
	/**
	 * Rounds the quotient up for positive operands: 25000/1000 divides exactly to 25, while
	 * 1400/1000 leaves 400 and gives 2. A zero divisor's ArithmeticException is caught, and 0 is
	 * returned.
	 */
	public static int divideCeil(int dividend, int divisor) {

		int returnStr = 0;
		int temp;
		
		try{
			float leaves = dividend%divisor;

			if(leaves!=0){
			    temp =  (dividend/divisor)+1;
			}else {
			    temp =(dividend/divisor);
			}
			
			returnStr = temp;

		} catch (Exception e) {
		        return returnStr;
		}
		return returnStr;
	  
	}
}
