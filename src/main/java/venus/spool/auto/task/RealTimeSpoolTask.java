/*
 * Spools realtime sends for one post, including fatigue, filter and marketing handling through
 * inherited query fields. setTaskProperty merges the send properties, reads the post and device
 * keys and wires all queries; execute_initiate, called after it, renames WORK_FILE_ID with a
 * "realtime_" prefix. makeSpoolFile loads the target-table rows, stamps each with run-wide values
 * including a POST_ID rebuilt from WORKDAY and SEQNO, and feeds them to execute_ListLoad into one
 * spool file. makeSpoolInfo generates fresh default mappings from TASK_PROPERTY and registers the
 * metadata, and addSpool turns one row into one recipient line.
 */
package venus.spool.auto.task;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.io.FileElement;
import pluto.schedule.Task;
import pluto.util.Cal;

import venus.spool.auto.basic.BasicDefaultMappingGenerator;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.AbstractDbSpoolTask;

/**
 * 실시간 발송 대상을 스풀 파일로 생성하는 태스크.
 */
public class RealTimeSpoolTask extends AbstractDbSpoolTask {

 	private final static Logger log = LoggerFactory.getLogger(RealTimeSpoolTask.class);

	public static String QUERY_SELECT_REALTIME_SCHEDULE_INFO	= null;
	public static String QUERY_SELECT_LIST_LOAD_QUERY			= null;		
	public static String QUERY_UPDATE_LIST_STATE_QUERY			= null;

	protected static String QUERY_SELECT_REALTIME_TABLE_INFO		= null;
	protected static String QUERY_SELECT_REALTIME_INPUT_SCHEDULE_INFO		= null;

	public static String QUERY_UPDATE_SCHD_FILTERED_TARGET = null;
	public static String QUERY_UPDATE_FATIGUE_N_FILTER = null;
	public static String QUERY_SELECT_FATIGUE_LIST = null;
	public static String QUERY_INSERT_FATIGUE_RAW = null;

	public static String QUERY_UPDATE_MKT_N_FILTER = null;
	
	protected String	instance_QUERY_TARGET_TABLE_INFO	= null;
	
		static {
			// A failure to load any of these queries ends the JVM with exit code 1.
			try {
				QUERY_SELECT_REALTIME_SCHEDULE_INFO	= SqlManager.getQuery("COMMON",    "QUERY_SELECT_REALTIME_SCHEDULE_INFO");
				QUERY_SELECT_LIST_LOAD_QUERY			= SqlManager.getQuery("COMMON","QUERY_SELECT_LIST_LOAD_QUERY");
				QUERY_UPDATE_LIST_STATE_QUERY			= SqlManager.getQuery("COMMON","QUERY_UPDATE_LIST_STATE_QUERY");
				QUERY_SELECT_REALTIME_TABLE_INFO 	= SqlManager.getQuery("COMMON",  "QUERY_SELECT_REALTIME_TABLE_INFO" );
				QUERY_SELECT_REALTIME_INPUT_SCHEDULE_INFO 	= SqlManager.getQuery("COMMON",  "QUERY_SELECT_REALTIME_INPUT_SCHEDULE_INFO");
				
				QUERY_UPDATE_FATIGUE_N_FILTER = SqlManager.getQuery("FATIGUE","QUERY_UPDATE_FATIGUE_N_FILTER");
				QUERY_SELECT_FATIGUE_LIST = SqlManager.getQuery("FATIGUE","QUERY_SELECT_FILTER_USEYN");
				QUERY_INSERT_FATIGUE_RAW = SqlManager.getQuery("FATIGUE","QUERY_INSERT_FATIGUE_RAW");

				QUERY_UPDATE_SCHD_FILTERED_TARGET = SqlManager.getQuery("FATIGUE","QUERY_UPDATE_SCHD_FILTERED_TARGET");
				QUERY_UPDATE_MKT_N_FILTER = SqlManager.getQuery("COMMON","QUERY_UPDATE_MKT_N_FILTER");
			} catch (Exception e) {
				log.error(e.getMessage());
				System.exit(1);
			}
		}

	/**
	 * Name and task ID are placeholders until setTaskProperty replaces them with values based on
	 * POST_ID.
	 */
	public RealTimeSpoolTask() throws Exception {
		super(Task.TYPE_INTERVAL,1L);
		this.setName("RealTimeSpoolTask");
		this.setTaskID("RealTimeSpoolTask");
	}

	public static void init(Object obj) throws Exception {
	}


	public void setTaskProperty(java.util.Properties send_info) {

		// TASK_PROPERTY is merged into, so keys from earlier calls persist unless send_info
		// overrides them; a null send_info keeps existing values.
		if(TASK_PROPERTY == null) {
			TASK_PROPERTY	= new Properties();
		}

		if(send_info != null) {
			TASK_PROPERTY.putAll(send_info);
		}

		POST_ID			= TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE	= TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		rowid 			= TASK_PROPERTY.getProperty("ROW_ID");
		os 				= TASK_PROPERTY.getProperty("OS");
		notiflag 		= TASK_PROPERTY.getProperty("NOTI_FLAG");
		LIST_TABLE		= TASK_PROPERTY.getProperty("LIST_TABLE");

		// This "_real_one_" name is overwritten by execute_initiate, so it only survives if
		// makeSpoolFile runs without that step.
		WORK_FILE_ID	= (POST_ID).concat("_real_one_").concat(Cal.getSerialDateMilli());

		this.setTaskID(POST_ID);
		this.setName(POST_ID + "_RealTimeSpoolTask");

		SELECT_TARGET_LIST_QUERY	= QUERY_SELECT_LIST_LOAD_QUERY;
		UPDATE_TARGET_LIST_QUERY	= QUERY_UPDATE_LIST_STATE_QUERY;
		instance_QUERY_TARGET_TABLE_INFO	= QUERY_SELECT_REALTIME_TABLE_INFO;


		// These assignments hand the fatigue, filter and marketing queries to inherited fields of
		// the base class.
		UPDATE_FATIGUE_N_FILTER = QUERY_UPDATE_FATIGUE_N_FILTER;
		INSERT_FATIGUE_RAW = QUERY_INSERT_FATIGUE_RAW;
		SELECT_TARGET_FATIGUE_LIST_QUERY = QUERY_SELECT_FATIGUE_LIST;
		UPDATE_SCHD_FILTERED_TARGET = QUERY_UPDATE_SCHD_FILTERED_TARGET;
		UPDATE_MKT_N_FILTER = QUERY_UPDATE_MKT_N_FILTER;

		SPOOL_ANALYZER.setSendType("AUTO");
		SPOOL_ANALYZER.setNextSpoolGenerate("Y");
		SPOOL_ANALYZER.setLimitDate(Cal.getDayDate());
		SPOOL_ANALYZER.setStep(0);
	}


	public void execute_initiate() throws Exception {
		super.execute_initiate();
		// For POST_ID "P1" this yields "realtime_P1_" followed by Cal.getSerialDateMilli(), the
		// name makeSpoolFile uses for the spool file.
		WORK_FILE_ID = "realtime_".concat(POST_ID+"_").concat(Cal.getSerialDateMilli());
		SPOOL_ANALYZER.setLimitDate(Cal.getDayDate());
		SPOOL_ANALYZER.setStep(0);
	}


	public void makeSpoolFile() throws Exception {

		eMsStatement	__EMS_EXEC_STATEMENT__		= null;
		eMsResultSet	RS_SELECTED_SCHEDULE_INFO	= null;

		// Rows are buffered fully before the spool file is opened, so the statement is recycled
		// before writing begins.
		LinkedList TARGET_TABLE_LIST = new LinkedList();

		if(log.isDebugEnabled()) log.debug("CALL GET TARGET TABLE LIST SQL");
		try{
			__EMS_EXEC_STATEMENT__		= EMS_CONNECTION.createStatement();
			RS_SELECTED_SCHEDULE_INFO	= __EMS_EXEC_STATEMENT__.executeQuery(instance_QUERY_TARGET_TABLE_INFO);


			while ( RS_SELECTED_SCHEDULE_INFO.next() ) {

				Properties prop	= new Properties();

				RS_SELECTED_SCHEDULE_INFO.putToMap(prop, false);

				TARGET_TABLE_LIST.addLast(prop);
			}
		} catch(Exception e) {
			log.error("error", e);
			throw e;
		} finally {
		  // When the query never ran the result set is null, and the empty catch swallows that so
		  // the statement is still recycled.
		  try { RS_SELECTED_SCHEDULE_INFO.close();            } catch(Exception x) {}
		  EMS_CONNECTION.recycleStatement(__EMS_EXEC_STATEMENT__);
		}


		String this_day = Cal.getDayDate();

		String __SPOOL_FILE_NAME__ = FileElement.CheckSubDirectory(SPOOL_WORKING_DIRECTORY, this_day) + "/" + WORK_FILE_ID + ".spool";

		// Clearing the file list and the append flag per run lets the finally block delete the
		// spool file when the flag is still false after loading.
		SPOOL_FILE_LIST.clear();

		LIST_APPEND_FLAG	= false;

		try {
			openSpooler(__SPOOL_FILE_NAME__);

			Iterator iter = TARGET_TABLE_LIST.iterator();
			while(iter.hasNext()) {

				Properties prop = (Properties)iter.next();

				// Properties rejects null values, so if WORKDAY, SEQNO, SEND_STATE, SITE_ID or one
				// of the flag keys is missing, setProperty throws NullPointerException, which is
				// logged and rethrown.
				prop.setProperty("WORKDAY", TASK_PROPERTY.getProperty("WORKDAY"));
				prop.setProperty("SEQNO", TASK_PROPERTY.getProperty("SEQNO"));
				prop.setProperty("SEND_STATE", TASK_PROPERTY.getProperty("SEND_STATE"));
				// The row's POST_ID is replaced by WORKDAY and SEQNO joined with "_", e.g. "W" and
				// "7" give "W_7"; string concatenation turns a missing part into "null" rather
				// than throwing.
				prop.setProperty("POST_ID", TASK_PROPERTY.getProperty("WORKDAY") + "_" + TASK_PROPERTY.getProperty("SEQNO"));
				prop.setProperty("SITE_ID", TASK_PROPERTY.getProperty("SITE_ID"));

				// Fatigue, filter and marketing flags are copied onto every row so each row passed
				// to execute_ListLoad carries them.
				prop.setProperty("FATIGUE_FILTER_YN", TASK_PROPERTY.getProperty("FATIGUE_FILTER_YN"));
				prop.setProperty("FILTER_USE_YN", TASK_PROPERTY.getProperty("FILTER_USE_YN"));

				prop.setProperty("MKT_YN", TASK_PROPERTY.getProperty("MKT_YN"));

				execute_ListLoad(prop);
			}
		} catch(Exception e) {
			log.error("error", e);
			throw e;
		} finally {
		  // The spooler is closed on both success and failure before the empty-file check.
		  closeSpooler();

			if(!LIST_APPEND_FLAG)	{
				deleteSpooler();
				if(log.isDebugEnabled()) log.debug(this.getName() + "NO APPEND LIST FILE");
			}
		}

	}


	protected void makeSpoolInfo() throws Exception {
		mailSpoolInfo	= new SpoolInfo();
		mailSpoolInfo.setID(this.POST_ID);
		mailSpoolInfo.setSendState("REAL");
		// Mapping header comes from MAPPING_HEADER_INFO by POST_ID when that table exists, else
		// from MAPPINGHEADER, and defaults to "map_" when null.
		String mapheader = MAPPING_HEADER_INFO == null ? TASK_PROPERTY.getProperty("MAPPINGHEADER") : MAPPING_HEADER_INFO.getProperty(this.POST_ID);

		if (mapheader==null) mapheader = "map_";
		mailSpoolInfo.setMappingHeader(mapheader);
		mailSpoolInfo.setSpoolDelimit(eMsSystem.getProperty("spool.delimit","|"));
		String value = TASK_PROPERTY.getProperty("SERIAL_DELIM");
		mailSpoolInfo.setSerialDelimit(value==null ? "|" : value);

		mailSpoolInfo.setSpoolFilesInfo(this.SPOOL_FILE_LIST);
		// Default and hash mappings are generated anew from TASK_PROPERTY, unlike the resend task,
		// which copies them from an already registered SpoolInfo.
		BasicDefaultMappingGenerator __DEFAULT_MAPPING_GENERATOR__ = new BasicDefaultMappingGenerator();
		__DEFAULT_MAPPING_GENERATOR__.process(TASK_PROPERTY);

		mailSpoolInfo.setDefaultMapping(__DEFAULT_MAPPING_GENERATOR__.getMapOfDefaultMapping());
		mailSpoolInfo.setDefaultHashMapping(__DEFAULT_MAPPING_GENERATOR__.getMapOfDefaultHashMapping());

		SpoolInfoManager.registSpoolInfo(mailSpoolInfo);
	}

	/**
	 * SPOOL_ANALYZER is shared, so each field is reset per row and a missing column becomes null;
	 * POST_ID here is the WORKDAY_SEQNO value set in makeSpoolFile.
	 */
	protected void addSpool(Properties prop) throws Exception {

		SPOOL_ANALYZER.setRowid(prop.getProperty("ROW_ID"));	
		SPOOL_ANALYZER.setOs(prop.getProperty("OS"));		
		SPOOL_ANALYZER.setNotiflag(prop.getProperty("NOTI_FLAG"));		

		SPOOL_ANALYZER.setPostID(prop.getProperty("POST_ID"));
		SPOOL_ANALYZER.setListTable(prop.getProperty("LIST_TABLE"));
		SPOOL_ANALYZER.setTokenID(prop.getProperty("TMS_M_TOKEN"));
		SPOOL_ANALYZER.setMemberID(prop.getProperty("TMS_M_ID"));
		SPOOL_ANALYZER.setMemberName(prop.getProperty("TMS_M_NAME"));
		SPOOL_ANALYZER.setSecureFlag(prop.getProperty("SECURE_FLAG"));
		SPOOL_ANALYZER.setAdditionalValue(prop.getProperty("ADDITIONAL_INFO"));
		SPOOL_ANALYZER.setMapping(prop.getProperty("MAPPING"));			
		appendSpooler(SPOOL_ANALYZER.composeSingleRcptSend());	


	}

	/**
	 * Always returns false, so realtime sends never stop on a stop signal; each check only logs.
	 */
	protected boolean execute_StopCheck()
	{
		//실시간 발송은 일단 중단이 없다.
		log.info("CHECK STOP SIGNAL");
		return false;
	}


	/**
	 * Syntax-error spool lines are ignored by this task.
	 */
	protected void processSyntaxErrorSpool(String spool) throws Exception {
		
	}
	
};
