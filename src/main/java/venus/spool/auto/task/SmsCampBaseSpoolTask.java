/*
 * Sets up a mass SMS campaign spool task. A static block loads the shared SQL statements once, and
 * setTaskProperty merges the task properties and copies those statements into the inherited
 * per-task query slots. addSpool feeds each recipient row through the shared spool analyzer, and
 * execute_Finish writes the spool configuration path back to the database. setTaskProperty must
 * run first, since the other methods rely on the analyzer and properties it prepares, while the
 * startup hook does nothing.
 */
package venus.spool.auto.task;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.eMsStatement;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.AbstractDbSpoolTask;

public class SmsCampBaseSpoolTask extends AbstractDbSpoolTask {
	
	private static final Logger log = LoggerFactory
			.getLogger(SmsCampBaseSpoolTask.class);
		
	//---------------------------------------------------------------------------
	// Static Database Statements (공통)
	//---------------------------------------------------------------------------
	protected static List QUERY_UPDATE_STATE_START = null;	
	protected static List QUERY_UPDATE_STATE_END = null;	
	protected static List QUERY_UPDATE_STATE_INFO = null;	
	public static String QUERY_SELECT_BASE_SEND_LIST = null;
	public static String QUERY_SELECT_BASE_DIVIDE_SEND_LIST = null;	// 분할전송용 SQL
	public static String QUERY_UPDATE_MKT_N_FILTER = null;	// MKT_N 필터용 SQL
	public static String QUERY_UPDATE_SCHD_FILTERED_TARGET = null;	//최종 전송 타겟 업데이트	
	public static String QUERY_CHECK_STOP_FLAG = null;	// STOP_FLAG 확인 쿼리 스트링

	public static String QUERY_UPDATE_FATIGUE_N_FILTER 	= null;			//Fatigue 필터링용 쿼리
	public static String QUERY_SELECT_FATIGUE_LIST 	= null;
	public static String QUERY_INSERT_FATIGUE_RAW = null;

	protected static String QUERY_UPDATE_SPOOL_CONF = null;		// Spool 설정 정보 갱신 쿼리
	
	/**
	 * setTaskProperty fills these per-instance copies from the static statements.
	 */
	protected String INSTANCE_QUERY_CHECK_STOP_FLAG = null;	// STOP_FLAG 확인 쿼리 스트링
	
	protected List INSTANCE_QUERY_UPDATE_STATE_INFO = null;
	
	//---------------------------------------------------------------------------
	// Static Initializer
	//---------------------------------------------------------------------------
	static {
		// Any lookup failure is logged and the process exits with status 1, instead of continuing
		// with missing statements.
		try {
			QUERY_UPDATE_STATE_START = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_START");
			QUERY_UPDATE_STATE_END = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_END");
			QUERY_CHECK_STOP_FLAG = SqlManager.getQuery("COMMON", "QUERY_CHECK_STOP_FLAG");

			QUERY_UPDATE_STATE_INFO = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_INFO");
			QUERY_SELECT_BASE_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_BASE_SEND_LIST");	
			QUERY_SELECT_BASE_DIVIDE_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_BASE_DIVIDE_SEND_LIST");			
			QUERY_UPDATE_MKT_N_FILTER = SqlManager.getQuery("COMMON", "QUERY_UPDATE_MKT_N_FILTER");
			QUERY_UPDATE_SPOOL_CONF = SqlManager.getQuery("COMMON", "QUERY_UPDATE_SPOOL_CONF");			

			QUERY_UPDATE_FATIGUE_N_FILTER = SqlManager.getQuery("FATIGUE", "QUERY_UPDATE_FATIGUE_N_FILTER");
			QUERY_SELECT_FATIGUE_LIST = SqlManager.getQuery("FATIGUE", "QUERY_SELECT_FATIGUE_LIST");

			// These lookups repeat the two above, and the second one reads
			// QUERY_SELECT_FILTER_USEYN, so QUERY_SELECT_FATIGUE_LIST ends up holding that
			// statement, which setTaskProperty hands on as the fatigue list query.
			QUERY_UPDATE_FATIGUE_N_FILTER = SqlManager.getQuery("FATIGUE", "QUERY_UPDATE_FATIGUE_N_FILTER");
			QUERY_SELECT_FATIGUE_LIST = SqlManager.getQuery("FATIGUE", "QUERY_SELECT_FILTER_USEYN");
			
			QUERY_INSERT_FATIGUE_RAW = SqlManager.getQuery("FATIGUE", "QUERY_INSERT_FATIGUE_RAW");
						
			QUERY_UPDATE_SCHD_FILTERED_TARGET = SqlManager.getQuery("FATIGUE", "QUERY_UPDATE_SCHD_FILTERED_TARGET");
			
		}catch(Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}
	
	//---------------------------------------------------------------------------
	// Constructor
	//---------------------------------------------------------------------------
	public SmsCampBaseSpoolTask() throws Exception {
		super();
	}
	
	/**
	 * Spool 구성을 위한 변수 설정을 수행한다.
	 */
	@Override
	public void setTaskProperty(Properties prop) {
		// Properties are merged rather than replaced, so keys from an earlier call stay unless
		// they are overwritten, and a null argument keeps the current set.
		if(TASK_PROPERTY == null) {
			TASK_PROPERTY = new Properties();
		}

		if(prop != null) {
			TASK_PROPERTY.putAll(prop);
		}
		
		// POST_ID must be present, because the concat below throws on null; for POST_ID P1 the
		// work file ID becomes P1_real_one_ followed by Cal.getSerialDate().
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");

		// POST_ID 와 일련 날짜로 작업 파일 ID 를 구성한다.
		WORK_FILE_ID = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());
		
		setTaskID(POST_ID);
		setName(POST_ID + "_CampBaseSpoolTask");
		SELECT_TARGET_LIST_QUERY = QUERY_SELECT_BASE_SEND_LIST;
		// 분할 전송 Query 할당
		SELECT_DIVIDE_TARGET_LIST_QUERY = QUERY_SELECT_BASE_DIVIDE_SEND_LIST;
		UPDATE_MKT_N_FILTER = QUERY_UPDATE_MKT_N_FILTER;
		UPDATE_TARGET_LIST_QUERY = null;
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
		APPEND_TOTAL_SPOOL = true;	//Total Spooling 여부
		INSTANCE_QUERY_CHECK_STOP_FLAG = QUERY_CHECK_STOP_FLAG;	// STOP_FLAG 쿼리를 할당
		
		SELECT_TARGET_FATIGUE_LIST_QUERY = QUERY_SELECT_FATIGUE_LIST;  
		UPDATE_SCHD_FILTERED_TARGET 	= QUERY_UPDATE_SCHD_FILTERED_TARGET;
		
		UPDATE_FATIGUE_N_FILTER = QUERY_UPDATE_FATIGUE_N_FILTER;
		INSERT_FATIGUE_RAW = QUERY_INSERT_FATIGUE_RAW;		
		
		// MASS marks this as a campaign send, and the recipient-specific analyzer fields are left
		// for addSpool to set on each row.
		SPOOL_ANALYZER.setSendType("MASS");	
		SPOOL_ANALYZER.setNextSpoolGenerate("Y");
		SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(1)));
		SPOOL_ANALYZER.setPostID(POST_ID);
		SPOOL_ANALYZER.setListTable(LIST_TABLE);
		SPOOL_ANALYZER.setStep(0);
	}

	/**
	 * 수신자 정보를 Spool 에 추가한다.
	 */
	@Override
	protected void addSpool(Properties prop) throws Exception {
			// SPOOL_ANALYZER is reused for every row, so each field is overwritten here before the
			// line is composed; a missing key passes null to its setter, and the composed
			// single-recipient line is appended to the spool.
			SPOOL_ANALYZER.setRowid(prop.getProperty("ROW_ID"));
			SPOOL_ANALYZER.setOs(prop.getProperty("OS"));
			SPOOL_ANALYZER.setNotiflag(prop.getProperty("NOTI_FLAG"));
			SPOOL_ANALYZER.setTokenID(prop.getProperty("TMS_M_TOKEN"));
			SPOOL_ANALYZER.setMemberID(prop.getProperty("TMS_M_ID"));
			SPOOL_ANALYZER.setMemberName(prop.getProperty("TMS_M_NAME"));
			SPOOL_ANALYZER.setMapping(prop.getProperty("TOTAL_SPOOL_LINE"));
			appendSpooler(SPOOL_ANALYZER.composeSingleRcptSend());
	}	
	
	@Override
	protected void execute_Startup() throws Exception {
	};

	/**
	 * Spool Finish Procedure<br>
	 * Spool 설정 정보를 갱신한다.
	 *  
	 * @throws Exception
	 */
	@Override
	protected void execute_Finish(boolean success) throws Exception {

		eMsStatement stmt = null;
		
		// Errors are logged and rethrown, and the success flag is not read.
		try {
			stmt = EMS_CONNECTION.createStatement();
			
			Properties prop = new Properties();
			// Properties.setProperty rejects null values, so both POST_ID and MSG_TYPE must be set
			// in TASK_PROPERTY, or a NullPointerException is logged and rethrown.
			prop.setProperty("POST_ID", TASK_PROPERTY.getProperty("POST_ID"));
			prop.setProperty("MSG_TYPE", TASK_PROPERTY.getProperty("MSG_TYPE"));
			prop.setProperty("SPOOL_CONF", SpoolInfoManager.getSpoolInfo(TASK_PROPERTY.getProperty("POST_ID")).getSpoolInfoPath());
			
			// The shared buffer is cleared before the ${...} placeholders in
			// QUERY_UPDATE_SPOOL_CONF are filled from prop.
			TMP_STRING_BUFFER.setLength(0);
			StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_UPDATE_SPOOL_CONF, prop, "${", "}", true, false);
			stmt.executeUpdate(TMP_STRING_BUFFER.toString());
		}catch(Exception e) {
			log.error(getName(), e);
			throw e;
		}finally{
			// The statement is handed back to the connection whether the update succeeded or
			// failed.
			EMS_CONNECTION.recycleStatement(stmt);
		}

	};
	
}
