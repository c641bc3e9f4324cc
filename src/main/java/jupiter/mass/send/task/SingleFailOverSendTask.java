package jupiter.mass.send.task;

import java.util.List;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.basic.InstanceFactory;
import mercury.contents.common.producer.ContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.util.Cal;

/**
 * @description   실시간 FailOver일괄 수행자
 * 이더넷(리얼타임)발송에서 전송된 대상중 메일 전송에 실패한 대상에 한하여
 * FailOver를 수행한다.
 * 
 */

public class SingleFailOverSendTask extends SingleBaseSendTask {
  private static final Logger log = LoggerFactory.getLogger(SingleFailOverSendTask.class);
	/**
	 * If the lookup fails, this stays null; the failure is only logged.
	 */
	protected static List QUERY_UPDATE_STATE_RETRY_START = null;
	
	static{
		try {
			QUERY_UPDATE_STATE_RETRY_START = SqlManager.getMultiQuery("WINDFORCE_COMMON", "QUERY_UPDATE_STATE_RETRY_START");
		} catch(Exception e) {
			log.error(e.getMessage());
		}
	}
	/**
	 * 기본 생성자로 부모 생성자를 호출한다.
	 * @exception Exception
	 */
	public SingleFailOverSendTask(
) throws Exception {
		super(
);
	}

	/**
	 * 작업을 시작할때 외부에서 PROP을 설정한다.
	 * 기본 attr인 POST_ID, CHANNEL_TYPE, LIST_TABLE을 초기화 한다.
	 * @param prop Properties 발송대상을 담고있는 데이타 프라퍼티 객체
	 */
	public void setTaskProperty(Properties prop) {
		// Same setup as the parent, but the work file is POST_ID + "_real_retry_" + serial date,
		// so retry files do not collide with "_real_one_" files.
		TASK_PROPERTY     = prop; 
   		POST_ID           = TASK_PROPERTY.getProperty("POST_ID"      );
   		CHANNEL_TYPE	  = TASK_PROPERTY.getProperty("CHANNEL_TYPE" );
   		LIST_TABLE	      = TASK_PROPERTY.getProperty("LIST_TABLE");

		setTaskID(POST_ID);
		setName(POST_ID + "_SingleFailOverSendTask");

		WORK_FILE_ID      = POST_ID.concat("_real_retry_").concat(Cal.getSerialDate());

		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
		INSTANCE_QUERY_CHECK_STOP_FLAG   = QUERY_CHECK_STOP_FLAG;
    }
	/**
	 * 실시간 재시도 작업시작시 필요한 업데이트를 수행한다.
	 * @exception Exception
	 */

   protected void execute_Startup() throws Exception  {
    // UPDATE 현재 작업중
    updateTaskState("90", "36");
		// Unlike the parent, there is no alarm and failures are only logged, so the retry still
		// goes ahead.
		eMsConnection emsConnection = null;
		try {
			emsConnection = ConnectionPool.getConnection();
			// Uses the retry start query instead of the parent's QUERY_UPDATE_STATE_START.
			emsConnection.executeUpdateList(QUERY_UPDATE_STATE_RETRY_START, TASK_PROPERTY, "${", "}", false);
		} catch (Exception e) {
			log.error(getName(), e);
		} finally {
			if(emsConnection != null) emsConnection.recycle();
		}
   }
	
  /**
   * Only TASK_ID is reset here; TASK_NAME keeps whatever value an earlier step left in
   * TASK_PROPERTY.
   */
  protected void execute_ContentLoad() throws Exception {
    // UPDATE 현재 작업중
		updateTaskState("34", "34", "Start ContentMake");
		TASK_PROPERTY.setProperty("TASK_ID",   TASK_PROPERTY.getProperty("POST_ID") + "_CONTENTS");
		String send_state = TASK_PROPERTY.getProperty("SEND_STATE");
		String send_type = TASK_PROPERTY.getProperty("SEND_TYPE");


		// Uses the same content producer lookup as the parent, by send type and send state.
		ContentPD targetContentPD = (ContentPD) InstanceFactory.getInstance(send_type, send_state,   (short) 5);
		targetContentPD.process(TASK_PROPERTY);

		ContentInfo sendContentInfo = targetContentPD.getContentInfo();
		ContentInfoManager.registContentInfo(sendContentInfo);
  	}
}
