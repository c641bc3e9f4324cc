/*
 * Builds a test spool for one post. setTaskProperty copies the task settings and makes the task ID
 * unique per run. makeSpoolFile reads one sample row, then writes one single-recipient record for
 * each token in the colon-separated TEST_LIST, all carrying that sample's member ID, name and
 * mapping line. makeSpoolInfo registers spool info under POST_ID_TEST_SEQ. On success,
 * execute_Finish writes the spool info path for POST_ID into the test config row named by SEQ.
 * addSpool is empty because records are appended directly in makeSpoolFile.
 */
package venus.spool.mass.task;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.io.FileElement;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.mass.basic.MassBasicDefaultMappingGenerator;
import venus.spool.parallel.task.AbstractDbSpoolTask;

public class SingleTestSpoolTask extends AbstractDbSpoolTask {
	
	private final static Logger log = LoggerFactory.getLogger(SingleTestSpoolTask.class);
	
	public static String QUERY_TEST_LIST_SAMPLING_QUERY	= null;
	public static String QUERY_UPDATE_TEST_SPOOL_CONF	= null;
	
	static {
		
		// Both queries load at class init; any failure logs the message and ends the JVM with
		// status 1, so the task never runs with a null query.
		try {
			
			QUERY_TEST_LIST_SAMPLING_QUERY 				= SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_TEST_LIST_SAMPLING_QUERY");
			QUERY_UPDATE_TEST_SPOOL_CONF				= SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_UPDATE_TEST_SPOOL_CONF");
	
		} catch(Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}
	
	private String seq	= null;
	
	public SingleTestSpoolTask() throws Exception {
		super();
	}
	
	@Override
	public void setTaskProperty(Properties prop) {
		
		TASK_PROPERTY			= prop;
		
		POST_ID					= TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE			= TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE				= TASK_PROPERTY.getProperty("LIST_TABLE");
		
		// Appends System.currentTimeMillis() to POST_ID, so two test runs for the same post get
		// different task IDs, unlike the retry tasks that use POST_ID alone.
		setTaskID(POST_ID.concat(String.valueOf(System.currentTimeMillis())));
		setName(POST_ID + "_SingleTestSpoolTask");
		
		// SEQ is kept on the instance for execute_Finish; makeSpoolInfo reads SEQ straight from
		// TASK_PROPERTY instead.
		setSeq(TASK_PROPERTY.getProperty("SEQ"));
		WORK_FILE_ID	 		= POST_ID.concat("_real_test_").concat(Cal.getSerialDate());
		
		SPOOL_ANALYZER.setSendType("MTEST");
		SPOOL_ANALYZER.setNextSpoolGenerate("N");
		SPOOL_ANALYZER.setLimitDate("19000101");
		SPOOL_ANALYZER.setPostID(POST_ID);
		SPOOL_ANALYZER.setListTable(LIST_TABLE);
		SPOOL_ANALYZER.setStep(0);
	}
	
	@Override
	public void makeSpoolFile() throws Exception {
		
		String this_day				= Cal.getDayDate();
		// Places the file in a per-day subdirectory of SPOOL_WORKING_DIRECTORY and names it
		// WORK_FILE_ID plus "_test.spool".
		String __WORK_FILE_NAME__	= FileElement.CheckSubDirectory(SPOOL_WORKING_DIRECTORY, this_day)
										+ "/" + WORK_FILE_ID + "_test.spool";
			
		if(log.isDebugEnabled())
			log.debug("spool filename:" + __WORK_FILE_NAME__);

		openSpooler(__WORK_FILE_NAME__);
			
		eMsStatement __EMS_EXEC_STATEMENT__ = null;
		eMsResultSet base_rs				= null;
			
		Exception ex						= null;
		
		try {
			
			__EMS_EXEC_STATEMENT__		= EMS_CONNECTION.createStatement();
			
			TMP_STRING_BUFFER.setLength(0);
			// Replaces each ${NAME} placeholder in the sampling query with the task property of
			// that name before the query runs.
			StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_TEST_LIST_SAMPLING_QUERY, TASK_PROPERTY, "${", "}", true, false);
			
			base_rs						= __EMS_EXEC_STATEMENT__.executeQuery(TMP_STRING_BUFFER.toString());
			
			Properties prop				= new Properties();
			// Only the first row is used as the sample; an empty result aborts with an exception
			// before any record is written.
			if(base_rs.next()) {
				
				base_rs.putToMap(prop, true);
			}
			else {
				throw new RuntimeException("NO SAMPLE LIST...");
			}
			
			String __TMP_SAMPLING_STRING__	= prop.getProperty("TOTAL_SPOOL_LINE");
			
			// Splits TEST_LIST on ":"; for example "a:b:c" yields three tokens and so three
			// records.
			List __TARGET_LIST__	= StringUtil.toStringList(TASK_PROPERTY.getProperty("TEST_LIST"), ":", new LinkedList());
			if(__TARGET_LIST__ == null || __TARGET_LIST__.size() < 1)
				throw new RuntimeException("NO TEST LIST...");
			
			String _TARGET_TOKEN_			= null;
			Iterator iter					= __TARGET_LIST__.iterator();
			while(iter.hasNext()) {
				
				_TARGET_TOKEN_				= iter.next().toString();
				// Tokens that StringUtil.isError flags are skipped, so they produce no record.
				if(StringUtil.isError(_TARGET_TOKEN_))
					continue;
				
				SPOOL_ANALYZER.setTokenID(_TARGET_TOKEN_);
				SPOOL_ANALYZER.setMemberID(prop.getProperty("TMS_M_ID"));
				SPOOL_ANALYZER.setMemberName(prop.getProperty("TMS_M_NAME"));
				// The sample's TOTAL_SPOOL_LINE is the mapping for every token, so each test
				// receiver gets the same content and member fields.
				SPOOL_ANALYZER.setMapping(__TMP_SAMPLING_STRING__);
				
				appendSpooler(SPOOL_ANALYZER.composeSingleRcptSend());
			}
		}
		catch(Exception e) {
			
			ex					= e;
			throw ex;
		}
		finally{
			
			// If the statement or query failed, base_rs is still null and close throws; that
			// exception is swallowed so the statement is still recycled and the spooler closed.
			try { base_rs.close(); } catch(Exception ignore){}
			EMS_CONNECTION.recycleStatement(__EMS_EXEC_STATEMENT__);
			
			closeSpooler();
		}
	}
	
	@Override
	protected void addSpool(Properties prop) throws Exception {}
	
	@Override
	protected void execute_Finish(boolean success) throws Exception {
		
		// The superclass finish always runs first; the config update below happens only when the
		// run succeeded.
		super.execute_Finish(success);
                
		if(success) {
				
			eMsStatement stmt	= null;
				
			try {
				
				stmt 					= EMS_CONNECTION.createStatement();
				Properties prop			= new Properties();
				prop.setProperty("SEQ",		getSeq());
				// The spool info path is looked up by POST_ID and stored in the config row along
				// with SEQ.
				prop.setProperty("SPOOL_CONF", SpoolInfoManager.getSpoolInfo(POST_ID).getSpoolInfoPath());

				TMP_STRING_BUFFER.setLength(0);
				StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_UPDATE_TEST_SPOOL_CONF, prop, "${", "}", true, false);
				
				stmt.executeUpdate(TMP_STRING_BUFFER.toString());
			}
			catch(Exception e) {
				log.error(this.getName(), e);
				// The error is logged with the task name, then rethrown to the caller; the
				// statement is still recycled in finally.
				throw e;
	        }
			finally {
				EMS_CONNECTION.recycleStatement(stmt);
			}				
		}
	}

	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}
	
	@Override
	protected void makeSpoolInfo() throws Exception{
		
		mailSpoolInfo = new SpoolInfo();

		mailSpoolInfo.setID(TASK_PROPERTY.getProperty("POST_ID"));
		mailSpoolInfo.setSendState(TASK_PROPERTY.getProperty("SEND_STATE"));
		
		// mapping header setting
		mailSpoolInfo.setMappingHeader(getMappingHeader());
		
		// Both delimiters default to "|": the spool delimiter from the system property
		// spool.delimit, the serial delimiter from SERIAL_DELIM.
		mailSpoolInfo.setSpoolDelimit(eMsSystem.getProperty("spool.delimit", "|"));
		
		String value = TASK_PROPERTY.getProperty("SERIAL_DELIM");
		mailSpoolInfo.setSerialDelimit((value==null)? "|" : value);
		
		mailSpoolInfo.setSpoolFilesInfo(SPOOL_FILE_URL_LIST);
		
		log.debug("=================START test content ===================");
		// test set default mapping
		MassBasicDefaultMappingGenerator KEYVALUE_MAPPING_GENERATOR = new MassBasicDefaultMappingGenerator();
		KEYVALUE_MAPPING_GENERATOR.process(TASK_PROPERTY);
		
		mailSpoolInfo.setDefaultMapping(KEYVALUE_MAPPING_GENERATOR.getMapOfDefaultMapping());
		log.debug("========================END===========================");
		
		// For POST_ID "P1" and SEQ "3", the info is registered as "P1_TEST_3".
		String file_name = TASK_PROPERTY.getProperty("POST_ID") + "_TEST_" + TASK_PROPERTY.getProperty("SEQ");
		SpoolInfoManager.registSpoolInfo(mailSpoolInfo, file_name);
		
	}

}
