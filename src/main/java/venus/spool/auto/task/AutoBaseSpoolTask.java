/*
 * Database spool task for automatic sends, built on AbstractDbSpoolTask. Loading the class reads
 * its SQL text from SqlManager into static fields. setTaskProperty copies those queries into the
 * inherited per-instance slots and primes the shared SPOOL_ANALYZER from the task properties.
 * addSpool takes one target row's properties, overwrites the recipient fields on the analyzer and
 * appends the composed record to the spooler. makeSpoolInfo registers the spool description with
 * ID POST_ID, and execute_Finish looks it up by POST_ID to record the spool config path in the
 * database, so execute_Finish must run after makeSpoolInfo.
 */
package venus.spool.auto.task;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.eMsStatement;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.auto.basic.BasicDefaultMappingGenerator;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.AbstractDbSpoolTask;

public class AutoBaseSpoolTask extends AbstractDbSpoolTask {

    private static final Logger log = LoggerFactory.getLogger(AutoBaseSpoolTask.class);
		
	protected static List QUERY_UPDATE_STATE_START = null;
	protected static List QUERY_UPDATE_STATE_END = null;
	protected static List QUERY_UPDATE_STATE_INFO = null;
	
	public static String QUERY_SELECT_BASE_SEND_LIST = null;
	public static String QUERY_SELECT_BASE_DIVIDE_SEND_LIST = null;
	
	public static String QUERY_CHECK_STOP_FLAG = null;
	public static String QUERY_UPDATE_MKT_N_FILTER = null;
	public static String QUERY_UPDATE_SCHD_FILTERED_TARGET = null;
	
	public static String QUERY_UPDATE_FATIGUE_N_FILTER = null;
	public static String QUERY_SELECT_FATIGUE_LIST = null;
	public static String QUERY_INSERT_FATIGUE_RAW = null;
	
	protected static String QUERY_UPDATE_SPOOL_CONF = null;
	    
	protected String INSTANCE_QUERY_CHECK_STOP_FLAG = null;
	protected List INSTANCE_QUERY_UPDATE_STATE_INFO= null;
	
	static {
		try {
			
		    QUERY_UPDATE_STATE_START = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_START");
		    QUERY_UPDATE_STATE_END = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_END");

		    QUERY_CHECK_STOP_FLAG = SqlManager.getQuery("COMMON", "QUERY_CHECK_STOP_FLAG");
		    QUERY_UPDATE_STATE_INFO = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_INFO");
		    
			QUERY_SELECT_BASE_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_BASE_SEND_LIST");
			QUERY_SELECT_BASE_DIVIDE_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_BASE_DIVIDE_SEND_LIST");
			
			QUERY_UPDATE_SPOOL_CONF = SqlManager.getQuery("COMMON", "QUERY_UPDATE_SPOOL_CONF");
			QUERY_UPDATE_SCHD_FILTERED_TARGET = SqlManager.getQuery("FATIGUE", "QUERY_UPDATE_SCHD_FILTERED_TARGET");
			
			QUERY_UPDATE_FATIGUE_N_FILTER = SqlManager.getQuery("FATIGUE", "QUERY_UPDATE_FATIGUE_N_FILTER");
			QUERY_SELECT_FATIGUE_LIST = SqlManager.getQuery("FATIGUE", "QUERY_SELECT_FILTER_USEYN");
			QUERY_INSERT_FATIGUE_RAW = SqlManager.getQuery("FATIGUE", "QUERY_INSERT_FATIGUE_RAW");
		    QUERY_UPDATE_MKT_N_FILTER = SqlManager.getQuery("COMMON", "QUERY_UPDATE_MKT_N_FILTER");
		} catch (Exception e) {
			log.error(e.getMessage());
			// Any failure while loading the queries stops the JVM with status 1, since the task
			// cannot run without them.
			System.exit(1);
		}

	}


   /**
	* sets task properties.
	*/
	public void setTaskProperty(Properties prop) {
		    
		// Properties accumulate across calls: new values are merged into any existing
		// TASK_PROPERTY rather than replacing it.
		if(TASK_PROPERTY == null)TASK_PROPERTY = new Properties();
		
		if(prop != null){
			log.info("prop !!!!!!! {}",prop);
			TASK_PROPERTY.putAll(prop);
		}
		
		this.POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		this.CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		this.rowid = TASK_PROPERTY.getProperty("ROW_ID");
		this.os = TASK_PROPERTY.getProperty("OS");
		this.notiflag = TASK_PROPERTY.getProperty("NOTI_FLAG");
		this.LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
		
		// POST_ID is required here, since concat on a null POST_ID throws; for "P1" the ID starts
		// with "P1_real_one_" followed by Cal.getSerialDate().
		WORK_FILE_ID = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());

		this.setTaskID(POST_ID);
		this.setName(POST_ID + "_" + "AutoBaseSpoolTask");
		
		UPDATE_MKT_N_FILTER = QUERY_UPDATE_MKT_N_FILTER;
		
		SELECT_TARGET_LIST_QUERY = QUERY_SELECT_BASE_SEND_LIST;
		SELECT_DIVIDE_TARGET_LIST_QUERY = QUERY_SELECT_BASE_DIVIDE_SEND_LIST;
		SELECT_TARGET_FATIGUE_LIST_QUERY = QUERY_SELECT_FATIGUE_LIST;
		// Cleared, so this task supplies no target-list update query.
		UPDATE_TARGET_LIST_QUERY = null;
		
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
		
		UPDATE_SCHD_FILTERED_TARGET = QUERY_UPDATE_SCHD_FILTERED_TARGET;
		
		APPEND_TOTAL_SPOOL = false;
		
        INSTANCE_QUERY_CHECK_STOP_FLAG = QUERY_CHECK_STOP_FLAG;
        
        UPDATE_FATIGUE_N_FILTER = QUERY_UPDATE_FATIGUE_N_FILTER;
        INSERT_FATIGUE_RAW = QUERY_INSERT_FATIGUE_RAW;
        
        SPOOL_ANALYZER.setSendType("AUTO");
    
		SPOOL_ANALYZER.setNextSpoolGenerate("Y");

		
		// QUE_CLOSE_DATE falls back to Cal.getAddDayDate(1) when the property is absent.
		SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(1)));
		SPOOL_ANALYZER.setPostID(POST_ID);
		SPOOL_ANALYZER.setListTable(LIST_TABLE);
		
		SPOOL_ANALYZER.setRowid(rowid);
		SPOOL_ANALYZER.setOs(os);
		SPOOL_ANALYZER.setNotiflag(notiflag);
		SPOOL_ANALYZER.setStep(0);
		
	}
	

    /**
    * constructor
    */
    public AutoBaseSpoolTask() throws Exception {

    }


    protected void addSpool(Properties prop) throws Exception{
    	
		log.debug( "spoolAnalyzer: {}", prop.toString());
			
		// Overwrites the row-level values set in setTaskProperty, so the composed record carries
		// this row's recipient data.
		SPOOL_ANALYZER.setRowid(prop.getProperty("ROW_ID"));
		SPOOL_ANALYZER.setOs(prop.getProperty("OS"));
		SPOOL_ANALYZER.setNotiflag(prop.getProperty("NOTI_FLAG"));
		SPOOL_ANALYZER.setTokenID(prop.getProperty("TMS_M_TOKEN"));
		SPOOL_ANALYZER.setMemberID(prop.getProperty("TMS_M_ID"));
		SPOOL_ANALYZER.setMemberName(prop.getProperty("TMS_M_NAME"));
		SPOOL_ANALYZER.setSecureFlag(prop.getProperty("SECURE_FLAG"));
		SPOOL_ANALYZER.setAdditionalValue(prop.getProperty("ADDITIONAL_INFO"));
		
		
		SPOOL_ANALYZER.setMapping(prop.getProperty("MAPPING"));
		
		appendSpooler(SPOOL_ANALYZER.composeSingleRcptSend());
    }
    
    
    protected void makeSpoolInfo() throws Exception {
	
		mailSpoolInfo = new SpoolInfo() ;
		
		mailSpoolInfo.setID(TASK_PROPERTY.getProperty("POST_ID")) ;
		mailSpoolInfo.setSendState(TASK_PROPERTY.getProperty("SEND_STATE")) ;
		mailSpoolInfo.setMappingHeader(getMappingHeader());
		
		// Both delimiters default to "|": the spool delimiter comes from eMsSystem's spool.delimit
		// and the serial delimiter from SERIAL_DELIM.
		mailSpoolInfo.setSpoolDelimit(	eMsSystem.getProperty("spool.delimit", "|") ); 

		String value = TASK_PROPERTY.getProperty("SERIAL_DELIM");
		mailSpoolInfo.setSerialDelimit(value==null?"|":value);

		mailSpoolInfo.setSpoolFilesInfo(SPOOL_FILE_LIST);
		
		
	    // A fresh generator builds the default mapping tables from the task properties, and both
	    // tables are copied onto the spool info before it is registered.
	    BasicDefaultMappingGenerator __DEFAULT_MAPPING_GENERATOR__ = new BasicDefaultMappingGenerator() ;
	    
	    __DEFAULT_MAPPING_GENERATOR__.process(TASK_PROPERTY);
	    mailSpoolInfo.setDefaultMapping(__DEFAULT_MAPPING_GENERATOR__.getMapOfDefaultMapping());
		mailSpoolInfo.setDefaultHashMapping(__DEFAULT_MAPPING_GENERATOR__.getMapOfDefaultHashMapping());
		
		SpoolInfoManager.registSpoolInfo(mailSpoolInfo);
    }
    
    protected void execute_Startup() throws Exception {
    }



    protected void execute_Finish(boolean flag) throws Exception {
    	
    	eMsStatement __CONN_STATEMENT__ = null ;
		
    	try{
    		
	    	__CONN_STATEMENT__ = EMS_CONNECTION.createStatement() ;
	    
	    	
	    	Properties temp = new Properties();
	    	// Properties.setProperty rejects null values, so WORKDAY, SEQNO and CHANNEL_TYPE must
	    	// be present in TASK_PROPERTY; otherwise a NullPointerException is thrown, then logged
	    	// and rethrown below.
	    	temp.setProperty("WORKDAY", TASK_PROPERTY.getProperty("WORKDAY"));
	    	temp.setProperty("SEQNO", TASK_PROPERTY.getProperty("SEQNO"));
	    	temp.setProperty("CHANNEL_TYPE", TASK_PROPERTY.getProperty("CHANNEL_TYPE"));
	    	temp.setProperty("SPOOL_CONF", SpoolInfoManager.getSpoolInfo(TASK_PROPERTY.getProperty("POST_ID")).getSpoolInfoPath());
			
			// The shared buffer is cleared first so that text from earlier use does not prefix the
			// query.
			TMP_STRING_BUFFER.setLength(0); 
			// Replaces each ${KEY} placeholder in the query with the matching value from temp, for
			// example ${SEQNO} with the task's SEQNO.
			StringConvertUtil.ConvertString(TMP_STRING_BUFFER, 
				QUERY_UPDATE_SPOOL_CONF, 
				temp, "${", "}", true, false) ;
	
			__CONN_STATEMENT__.executeUpdate(TMP_STRING_BUFFER.toString());
		}catch(Exception e){
			log.error(getName(), e) ;
			throw e;
		}
		finally {
    		// Runs on both success and failure, so the statement is handed back to the connection
    		// either way.
    		EMS_CONNECTION.recycleStatement(__CONN_STATEMENT__);
		}

    }
    
}
