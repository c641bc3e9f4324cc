/*
 * Builds the spool file for an administrator-triggered personal resend of one post and registers
 * its spool metadata. setTaskProperty must run first: it merges the send properties into
 * TASK_PROPERTY, derives POST_ID, WORK_FILE_ID and the queries, and primes the shared
 * SPOOL_ANALYZER. makeSpoolFile then loads the target-table rows, stamps each with the run's
 * WORKDAY and SEQNO and passes it to execute_ListLoad while one spool file is open. makeSpoolInfo
 * describes that file, reusing the default mappings already held for the same POST_ID. addSpool
 * turns one row into one recipient line through SPOOL_ANALYZER.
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

import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.AbstractDbSpoolTask;

/**
 * 관리자 재발송 FileGenerator
 */
public class PersonalResendSpoolTask extends AbstractDbSpoolTask {

 	private final static Logger log = LoggerFactory.getLogger(PersonalResendSpoolTask.class);

	protected LinkedList	TARGET_INFO_LIST 	= null;

	protected static String	QUERY_SELECT_PERSONAL_RESEND_WORK_INFO	=	null;
	protected static String	QUERY_UPDATE_LIST_STATE_QUERY			=	null;
	protected static String	QUERY_SELECT_LIST_LOAD_QUERY			=	null;
	protected static String	QUERY_SELECT_RESEND_TABLE_INFO			=	null;

	/**
	 * Per-instance copy of the table-info query, assigned in setTaskProperty and run at the start
	 * of makeSpoolFile.
	 */
	protected String	instance_QUERY_TARGET_TABLE_INFO	= null;
	
	static {
		// Any failure to load these queries ends the JVM with exit code 1, so the class never runs
		// with a null query.
		try {
			QUERY_SELECT_PERSONAL_RESEND_WORK_INFO	= SqlManager.getQuery("PERSONAL_RESEND","QUERY_SELECT_PERSONAL_RESEND_WORK_INFO"); 
			QUERY_UPDATE_LIST_STATE_QUERY			= SqlManager.getQuery("PERSONAL_RESEND","QUERY_UPDATE_LIST_STATE_QUERY"); 
			QUERY_SELECT_LIST_LOAD_QUERY			= SqlManager.getQuery("PERSONAL_RESEND","QUERY_SELECT_LIST_LOAD_QUERY"); 
			QUERY_SELECT_RESEND_TABLE_INFO			= SqlManager.getQuery("PERSONAL_RESEND","QUERY_SELECT_RESEND_TABLE_INFO"); 
		} catch (Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * The name and task ID given here are placeholders; setTaskProperty replaces both with values
	 * based on POST_ID.
	 */
	public PersonalResendSpoolTask() throws Exception {
		super(Task.TYPE_INTERVAL,1L);
		this.setName("PersonalResendSpoolTask");
		this.setTaskID("PersonalResendSpoolTask");
		TARGET_INFO_LIST = new LinkedList();
	}

	public static void init(Object obj) throws Exception {
	}

	public void execute_initiate() throws Exception {
		super.execute_initiate();		

		// WORK_FILE_ID stays the POST_ID-based name of setTaskProperty: the resend tasks of the channels
		// spool at the same time.
		SPOOL_ANALYZER.setLimitDate(Cal.getDayDate());		
		SPOOL_ANALYZER.setStep(0);
	}
				
	public void setTaskProperty(java.util.Properties send_info) {
		
		// TASK_PROPERTY is merged into rather than replaced, so keys from an earlier call that are
		// absent from send_info survive; a null send_info keeps the existing values unchanged.
		if(TASK_PROPERTY == null) {
			TASK_PROPERTY	= new Properties();	
		}
		
		if(send_info != null) {
			TASK_PROPERTY.putAll(send_info);	
		}
		
		POST_ID			= TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE	= TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE		= TASK_PROPERTY.getProperty("LIST_TABLE");
		
		// For POST_ID "P1" the ID becomes "P1_personal_resend_" followed by Cal.getSerialDate(); a
		// missing POST_ID makes this concat throw NullPointerException.
		WORK_FILE_ID	= (POST_ID).concat("_personal_resend_").concat(Cal.getSerialDate());

		this.setTaskID(POST_ID);
		this.setName(POST_ID + "_PersonalResendSpoolTask");

		SELECT_TARGET_LIST_QUERY	= QUERY_SELECT_LIST_LOAD_QUERY;
		UPDATE_TARGET_LIST_QUERY	= QUERY_UPDATE_LIST_STATE_QUERY;
		instance_QUERY_TARGET_TABLE_INFO	= QUERY_SELECT_RESEND_TABLE_INFO;


		// Send type "AUTORESEND" and step 0 are set here and again by execute_initiate, which also
		// refreshes the limit date to the current day.
		SPOOL_ANALYZER.setSendType("AUTORESEND");
		SPOOL_ANALYZER.setNextSpoolGenerate("Y");			
		SPOOL_ANALYZER.setLimitDate(Cal.getDayDate());
		SPOOL_ANALYZER.setStep(0);
	}

	public void makeSpoolFile() throws Exception {

		
		eMsStatement	__EMS_EXEC_STATEMENT__		= null;
		eMsResultSet	RS_SELECTED_SCHEDULE_INFO	= null;

		// All table rows are read into memory before the spool file is opened, so the statement is
		// recycled before any writing starts.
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
		  // If createStatement or executeQuery failed, the result set is still null; the empty
		  // catch absorbs the resulting exception so the statement is still recycled.
		  try { RS_SELECTED_SCHEDULE_INFO.close();            } catch(Exception x) {}
		  EMS_CONNECTION.recycleStatement(__EMS_EXEC_STATEMENT__);
		}

		
		String this_day = Cal.getDayDate();
		
		// The file name is the directory returned for today's subdirectory plus WORK_FILE_ID and
		// ".spool", e.g. ".../<day>/P1_personal_resend_<serial>.spool".
		String __SPOOL_FILE_NAME__ = FileElement.CheckSubDirectory(SPOOL_WORKING_DIRECTORY, this_day) + "/" + WORK_FILE_ID + ".spool";
		
		SPOOL_FILE_LIST.clear();
		
		// The flag is cleared before loading; if it is still false when the spooler closes, the
		// empty file is deleted in the finally block.
		LIST_APPEND_FLAG	= false;
		
		try {
			openSpooler(__SPOOL_FILE_NAME__);

			Iterator iter = TARGET_TABLE_LIST.iterator();						
			while(iter.hasNext()) {
				
				Properties prop = (Properties)iter.next();
				// Properties rejects null values, so a missing WORKDAY or SEQNO in TASK_PROPERTY
				// throws NullPointerException here, which is logged and rethrown.
				prop.setProperty("WORKDAY", TASK_PROPERTY.getProperty("WORKDAY"));
				prop.setProperty("SEQNO", TASK_PROPERTY.getProperty("SEQNO"));

				execute_ListLoad(prop);
			}
		} catch(Exception e) {
			log.error("error", e);
			throw e;
		} finally {
		  // The spooler is closed on both success and failure, and the delete check runs
		  // afterwards either way.
		  closeSpooler();

			if(!LIST_APPEND_FLAG)	{
				deleteSpooler();
				if(log.isDebugEnabled()) log.debug("NO APPEND LIST FILE");
			}
		}

	}

	protected void makeSpoolInfo() throws Exception {
		mailSpoolInfo	= new venus.spool.common.basic.SpoolInfo();
		mailSpoolInfo.setID(this.POST_ID);		
		mailSpoolInfo.setSendState("PERSONAL_RESEND");
		// The mapping header comes from MAPPING_HEADER_INFO keyed by POST_ID when that table
		// exists, otherwise from the MAPPINGHEADER task property, and falls back to "map_" when
		// either yields null.
		String mapheader = MAPPING_HEADER_INFO == null ? TASK_PROPERTY.getProperty("MAPPINGHEADER") :MAPPING_HEADER_INFO.getProperty(this.POST_ID);
		if (mapheader==null) mapheader = "map_";
		mailSpoolInfo.setMappingHeader(mapheader);
		mailSpoolInfo.setSpoolDelimit(eMsSystem.getProperty("spool.delimit","|"));
		String value = TASK_PROPERTY.getProperty("SERIAL_DELIM");
		mailSpoolInfo.setSerialDelimit(value==null ? "|" : value);		 	
		mailSpoolInfo.setSpoolFilesInfo(this.SPOOL_FILE_LIST);
		
		// Default and hash mappings are copied from the SpoolInfo already registered under this
		// POST_ID instead of being regenerated.
		SpoolInfo oldSpInfo = SpoolInfoManager.getSpoolInfo(this.POST_ID);				
		mailSpoolInfo.setDefaultMapping(oldSpInfo.getDefaultMapping());
		mailSpoolInfo.setDefaultHashMapping(oldSpInfo.getDefaultHashMapping());

		SpoolInfoManager.putSpoolInfo(mailSpoolInfo, true);

		if(this.SPOOL_FILE_LIST != null && this.SPOOL_FILE_LIST.size() > 0) {
			mailSpoolInfo.setSpoolFilesInfo(this.SPOOL_FILE_LIST);
		}
	}

	protected void addSpool(Properties prop) throws Exception {
		
		// SPOOL_ANALYZER is shared across rows, so every field is set on each call; a column
		// missing from the row passes null instead of leaving the previous row's value.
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
	 * Always returns false, so a personal resend never stops on a stop signal; each check only
	 * logs.
	 */
	protected boolean execute_StopCheck()
	{
		//자동 / 관리자 재발송은 일단 중단이 없다.
		log.info("CHECK STOP SIGNAL");
		return false;
	}


	/**
	 * Syntax-error spool lines are ignored by this task.
	 */
	protected void processSyntaxErrorSpool(String spool) throws Exception {
		
	}
	
};
