package jupiter.mass.send.task;

import java.util.List;
import java.util.Properties;

import jupiter.common.actor.ListMaker;
import jupiter.common.pool.BufferedAgentPool;
import jupiter.common.task.CommonStepMailSendTask;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.producer.ContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.mail.MailSendingInstanceFactory;
import pluto.reporter.Reporter;
import pluto.util.Cal;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.parallel.task.SpoolControlTask;

/**
 * 실시간 일괄(이더넷 리얼 타임)발송 및 전송실패시 FailOver일괄 수행자
 * 
 */
public class SingleBaseSendTask extends CommonStepMailSendTask {
    private static final Logger log = LoggerFactory.getLogger(SingleBaseSendTask.class);
	
	protected static List QUERY_UPDATE_STATE_INFO = null; 
	protected static List QUERY_UPDATE_STATE_START= null; 
	protected static List QUERY_UPDATE_STATE_END  = null; 

	protected static String QUERY_CHECK_STOP_FLAG = null;
	/**
	 * Alarms stay off until init reads "process.notify.flag".
	 */
	protected static boolean PROCESS_ALAM = false;	

	static{
		// A failed lookup is only logged: the class still loads, and that query stays null.
		try {
			QUERY_UPDATE_STATE_INFO = SqlManager.getMultiQuery("WINDFORCE_COMMON", "QUERY_UPDATE_STATE_INFO"); 
			QUERY_UPDATE_STATE_START= SqlManager.getMultiQuery("WINDFORCE_COMMON", "QUERY_UPDATE_STATE_START"); 
			QUERY_UPDATE_STATE_END  = SqlManager.getMultiQuery("WINDFORCE_COMMON", "QUERY_UPDATE_STATE_END"); 

			QUERY_CHECK_STOP_FLAG   = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_CHECK_STOP_FLAG");
		} catch(Exception e) {
			log.error(e.getMessage());
		}
		PROCESS_ALAM   = false;
	}
	/**
	 * 인스턴스 팩토리에서 호출될 메서드로 초기화 Object를 받아 전달받은 정보로 static변수들을 초기화 한다.
	 * @param tmp Object 초기화 매개변수 Object
	 * @exception Exception
	 */
	public static final void init(Object tmp) throws Exception {
		Properties prop = (Properties) tmp;
		// Only "true", in any case, enables alarms; a missing key means false.
		PROCESS_ALAM   = prop.getProperty("process.notify.flag", "false").equalsIgnoreCase("true");
	}
	/**
	 * 기본 생성자로 부모 생성자를 호출한다.
	 * @exception Exception
	 */
	public SingleBaseSendTask() throws Exception { }

	/**
	 * 작업을 시작할때 외부에서 PROP을 설정한다.
	 * 기본 attr인 POST_ID, CHANNEL_TYPE, LIST_TABLE을 초기화 한다.
	 * @param prop Properties 발송대상을 담고있는 데이타 프라퍼티 객체
	 */
  public void setTaskProperty(Properties prop) {
		
		// POST_ID must be present, because concat runs on it.
		TASK_PROPERTY     = prop; 
   		POST_ID           = TASK_PROPERTY.getProperty("POST_ID");
   		CHANNEL_TYPE	  = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
   		LIST_TABLE	      = TASK_PROPERTY.getProperty("LIST_TABLE"	);
   		// Files are named POST_ID + "_real_one_" + serial date, which keeps them apart from retry
   		// files.
   		WORK_FILE_ID      = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());


  		setTaskID(POST_ID);
  		setName  (POST_ID + "_SingleBaseSendTask");

  		// Hands the shared static queries to the instance fields used for state updates and stop
  		// checks.
  		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
  		INSTANCE_QUERY_CHECK_STOP_FLAG = QUERY_CHECK_STOP_FLAG;  		

	}
	/**
	 * 실시간 작업시작시 필요한 업데이트를 수행한다.
	 * @exception Exception
	 */

    protected void execute_Startup() throws Exception {
	
		// 알람을 보낸다.
		if(PROCESS_ALAM) Reporter.report(TASK_PROPERTY, TASK_PROPERTY.getProperty("USER_ID") + "/" + TASK_PROPERTY.getProperty("POST_NAME") + " Start");

		// UPDATE 현재 작업중
		updateTaskState("90", "30");

		eMsConnection emsConnection = null;
		try {
     		emsConnection = ConnectionPool.getConnection();
			 emsConnection.executeUpdateList(QUERY_UPDATE_STATE_START, TASK_PROPERTY, "${", "}", false);
		} catch (Exception e) {
			log.error(getName(), e);
			// A startup failure is rethrown, so the send does not go on. Finish only logs.
			throw new Exception(e);
		} finally {
			if(emsConnection != null) emsConnection.recycle();
		}		
   }
	/**
	 * 실시간 일괄작업 종료시 필요한 UPDATE를 수행한다.
	 * @exception Exception
	 */
    protected void execute_Finish() throws Exception {
  		// 발송이 완료되면 발송 상태를 업데이트 한다.
    	if(PROCESS_ALAM) Reporter.report(TASK_PROPERTY, TASK_PROPERTY.getProperty("USER_ID") + "/" + TASK_PROPERTY.getProperty("POST_NAME") + " End");

  		updateTaskState("90", "40");
		eMsConnection emsConnection = null;
		try {
			emsConnection = ConnectionPool.getConnection();
			emsConnection.executeUpdateList(QUERY_UPDATE_STATE_END, TASK_PROPERTY, "${", "}", false);
		} catch (Exception e) {
			log.error(getName(), e);
		} finally {
			if(emsConnection != null) emsConnection.recycle();
		}
   }

	protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {			
		return BufferedAgentPool.getBufferedObjectPool("single", domain);
	}	
	/**
	 * 실시간 일괄작업시 발송 대상자 목록을 생성한다.
	 * @exception Exception
	 */
	protected void execute_ListMake() throws Exception {
		ListMaker targetMaker = (ListMaker)MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 6);
		// the spool reads the list's columns (MAP1..MAP3), which the campaign's MAPPINGHEADER names, not the target query's
		String mappingHeader = TASK_PROPERTY.getProperty("MAPPINGHEADER");
		targetMaker.process(TASK_PROPERTY);
		TASK_PROPERTY.setProperty("MAPPINGHEADER", mappingHeader);
	}
	
	/**
	 * 실시간 일괄작업시 수신자 Spooling을 수행한다.
	 * @exception Exception
	 */
	protected void execute_ListLoad() throws Exception {
		// This overwrites TASK_ID and TASK_NAME in the shared TASK_PROPERTY; the content step
		// overwrites them again.
		TASK_PROPERTY.setProperty("TASK_ID",   TASK_PROPERTY.getProperty("POST_ID") + "_SPOOLING");
		TASK_PROPERTY.setProperty("TASK_NAME", TASK_PROPERTY.getProperty("POST_ID") + "_SPOOLING");
		

		// 스풀러 생성
	 	SpoolControlTask task = (SpoolControlTask) InstanceFactory.getInstance(TASK_PROPERTY, (short) 7);
		task.setTaskProperty(TASK_PROPERTY);
		
		// Spooling errors are logged and rethrown, so the spool info is not registered.
		try {
			task.internal_execute();
		} catch (Throwable error) {
			log.error(getName(), error);
			throw new Exception(error);
		}

		// 스풀 정보를 가져온다.
		mailSpoolInfo = task.getSpoolInfo();

		SpoolInfoManager.putSpoolInfo(mailSpoolInfo, false);
	}
	/**
	 * 실시간 일괄작업시 Contents정보를 로딩한다.<br>
	 *
	 * @exception Exception
	 */

    protected void execute_ContentLoad() throws Exception {
		updateTaskState("91", "91", "Start ContentMake");
		TASK_PROPERTY.setProperty("TASK_ID",   TASK_PROPERTY.getProperty("POST_ID") + "_CONTENTS");
		TASK_PROPERTY.setProperty("TASK_NAME", TASK_PROPERTY.getProperty("POST_ID") + "_CONTENTS");
		String send_state = TASK_PROPERTY.getProperty("SEND_STATE");
		String send_type = TASK_PROPERTY.getProperty("SEND_TYPE");

		// The content producer is chosen by send type and send state taken from the task
		// properties.
		ContentPD targetContentPD = (ContentPD) mercury.contents.common.basic.InstanceFactory.getInstance(send_type, send_state,  (short) 5);
		targetContentPD.process(TASK_PROPERTY);

		ContentInfo sendContentInfo = targetContentPD.getContentInfo();
		ContentInfoManager.registContentInfo(sendContentInfo);
		if(log.isDebugEnabled())log.debug("call execute_ContentLoad");
  	}
}
