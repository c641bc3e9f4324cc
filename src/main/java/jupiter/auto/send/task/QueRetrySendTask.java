package jupiter.auto.send.task;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.SpoolControlTask;

public class QueRetrySendTask extends AutoBaseSendTask {

    private static final Logger log = LoggerFactory.getLogger(QueRetrySendTask.class);
	/**
	 * A load failure is only logged and leaves the list null; unlike the test task, this does not
	 * stop the JVM.
	 */
	protected static List QUERY_UPDATE_STATE_INFO = null;

	static{
		try{
			QUERY_UPDATE_STATE_INFO = SqlManager.getMultiQuery ("COMMON", "QUERY_UPDATE_STATE_INFO");		
		}catch(Exception ignore){
			log.error(ignore.getMessage());
		}
	}



	public QueRetrySendTask() throws Exception{
		super();
	}



    	/**
	 * task별로 지정된 property를 처리한다.
	 * 각 task별로 사용하는 property 명이 다를수 있기 때문에
	 * 북치고 장구치고를 한다.
	 *
	 * prop에서 필요한 데이터를
	 *
	 * 1. inner member prop로 옮긴다.
	 * 2. 추가 처리가 필요한 property를 처리한다.
	 */
	@Override
	public void setTaskProperty(Properties prop){

		TASK_PROPERTY = prop ;



		//update현황시 TASK_PROPERTY 셋팅에 사용
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");

		// POST_ID is required; a null value fails here on concat.
		WORK_FILE_ID = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());

		setTaskID(POST_ID);
		setName(POST_ID.concat("_QueRetrySendTask") );

		//override inner member
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
	}







	/**
	 * 생성이 끝난 리스트를 로딩한다.
	 *
	 * @exception java.lang.Exception
	 */
	@Override
	protected void execute_ListLoad() throws Exception{
		// MAPPINGHEADER must be on TASK_PROPERTY before the target task copies the properties.
		SpoolControlTask targetTask = (SpoolControlTask)InstanceFactory.getInstance(
            TASK_PROPERTY, (short) 7);
		
		//regist mappingheader information
		TASK_PROPERTY.setProperty("MAPPINGHEADER",
			SpoolInfoManager.getSpoolInfo(POST_ID).getMappingHeader());

		targetTask.setTaskProperty(TASK_PROPERTY) ;
		targetTask.setMAPPING_HEADER_INFO(MAPPING_HEADER_INFO);
		targetTask.internal_execute();

		// 로딩후 발송로드에 사용한 SpoolControlTask에서 mailSpoolInfo를 넘겨받는다.
		mailSpoolInfo = targetTask.getSpoolInfo() ;
	}


	/**
	 * Fails the run when no content info has been registered.
	 */
	protected void execute_RegistContents() throws Exception{
		if(SEND_CONTENT_INFO == null){ throw new RuntimeException("CONTENT INFO NOT FOUND") ; }
	}




	/**
	 * 모든 절차를 실행하기 전 실행해야 하는 절차를 정의
	 */
	@Override
	protected void execute_Startup()throws Exception{
		// Moves the state to 90, with 46 passed as the current code.
		updateTaskState("90","46");
	}



	/**
	 * 모든 절차를 실행한 후 실행해야 하는 절차를 정의
	 */
	@Override
	protected void execute_Finish()throws Exception {
		// Moves the state to 90, with 40 passed as the current code.
		updateTaskState("90","40");
	}



	@Override
	protected boolean execute_StopCheck(){
		// Always false, so this task never reports a stop.
		return false ;
	}


}
