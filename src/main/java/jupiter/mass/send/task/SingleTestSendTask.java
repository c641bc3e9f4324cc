package jupiter.mass.send.task;

import java.util.Properties;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.common.task.AbstractDBMailSendTask;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.basic.InstanceFactory;
import mercury.contents.common.producer.ContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.parallel.task.SpoolControlTask;

/**
 * SINGLE TEST 스레드 <BR>
 * 테스트 패킷을 발송하기 위해 사용하는 스레드이다. <BR>
 */

public class SingleTestSendTask extends AbstractDBMailSendTask {
	private static final Logger log = LoggerFactory.getLogger(SingleTestSendTask.class);

	public static String QUERY_TEST_LIST_SAMPLING_QUERY = null;

	/* 정적 DB 쿼리셋팅 */
	static {
		try {
			// If the sampling query cannot be loaded, the whole JVM exits, so no instance ever
			// runs with a null query.
			QUERY_TEST_LIST_SAMPLING_QUERY = SqlManager.getQuery("WINDFORCE_COMMON", "QUERY_TEST_LIST_SAMPLING_QUERY");
		} catch (Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}

	/** 생성자 */
	public SingleTestSendTask() throws Exception {
		if (log.isDebugEnabled()) {
		}
	}

	/**
	 * SET TASK PROPERTY <BR>
	 * 
	 * @param Properties
	 *            prop
	 */
    @Override
	public void setTaskProperty(Properties prop) {
		TASK_PROPERTY = prop;
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
		// POST_ID must be set, or concat throws NullPointerException. For POST_ID "100": work file
		// "100_real_test_" plus the serial date, task ID "100_TEST", thread name
		// "100_SingleTestSendTask".
		WORK_FILE_ID = POST_ID.concat("_real_test_").concat(Cal.getSerialDate());
		setTaskID(POST_ID.concat("_TEST"));
		setName(POST_ID + "_SingleTestSendTask");
	}

	/**
	 * EXECUTE CONTENT LOAD <BR>
	 * 
	 * @exception Exception
	 */
    @Override
	protected void execute_ContentLoad() throws Exception {
		// TASK_ID is overwritten before the content producer reads TASK_PROPERTY in process().
		TASK_PROPERTY.setProperty("TASK_ID", TASK_PROPERTY.getProperty("POST_ID") + "_CONTENTS");

		//콘텐츠 인스턴스를 생성하고 바인딩 함
		String send_state = TASK_PROPERTY.getProperty("SEND_STATE");

		//sendType
		String send_type = TASK_PROPERTY.getProperty("SEND_TYPE");

		//sendType, sendState
		ContentPD targetContentPD = (ContentPD)InstanceFactory.getInstance(send_type, send_state, (short) 5);

		//태스크 프로퍼티
		targetContentPD.process(TASK_PROPERTY);

		//태스크 프로퍼티에서 콘텐츠 인포로 콘텐츠를 만듬
		ContentInfo sendContentInfo = targetContentPD.getContentInfo();
		
		//컨텐츠 뿌려주는 인스턴스에서 인포를 넘김
		ContentInfoManager.registContentInfo(sendContentInfo);
		ContentInfoManager.putContentInfo(sendContentInfo, false);

		if (log.isDebugEnabled()) log.debug("call execute_ContentLoad");
	}

	/**
	 * EXECUTE LIST MAKE <BR>
	 * 
	 * @exception Exception
	 */
    @Override
	protected void execute_ListMake() throws Exception {
	}

	/**
	 * EXECUTE LIST LOAD <BR>
	 * 
	 * @exception Exception
	 */
    @Override
	protected void execute_ListLoad() throws Exception {
		TASK_PROPERTY.setProperty("TASK_NAME", TASK_PROPERTY.getProperty("POST_ID") + "_SPOOLING");

		SpoolControlTask task = (SpoolControlTask) venus.spool.common.basic.InstanceFactory.getInstance(TASK_PROPERTY, (short) 7);

		task.setTaskProperty(TASK_PROPERTY);
		task.setParallelInfo(false, "서버 설정값");

		// Throwable also catches OutOfMemoryError. Spooling errors are logged and rethrown, so the
		// spool info is not published.
		try {
			task.internal_execute();
		} catch (Throwable oom) {
			log.error(getName(), oom);
			throw new Exception(oom);
		}

		mailSpoolInfo = task.getSpoolInfo();
		SpoolInfoManager.putSpoolInfo(mailSpoolInfo, false);
	}

	/**
	 * EXECUTE FINISH <BR>
	 * 
	 * @exception Exception
	 */
    @Override
	protected void execute_Finish() throws Exception {
	}

	/**
	 * EXECUTE START UP <BR>
	 * 
	 * @exception Exception
	 */
    @Override
	protected void execute_Startup() throws Exception {
	}

	/**
	 * EXECUTE STOP CHECK <BR>
	 * 
	 * @return boolean STOPCHECK
	 */
    @Override
	protected boolean execute_StopCheck() {
		// Never reports a stop, so a test send always runs to the end of its list.
		return false;
	}

	/**
	 * BufferedAgentPool를 리턴한다.
	 * 
	 * @param domain : SMS/LMS/MMS/EMAIL
	 * 
	 * @return 버퍼 풀
	 */
    @Override
	protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
		return BufferedAgentPool.getBufferedObjectPool("single", domain);
	}

    /**
     * Test spool failures here are only logged, never re-queued.
     */
    @Override
	protected void processSyntaxErrorSpool(String spool) throws Exception {
		log.error("TEST SPOOL SYNTAX ERROR : {}", spool);
	}

    @Override
	protected void passDomainNotFound(String spool, Throwable e) throws Exception {
		log.error("TEST SPOOL DOMAIN INVALID : {}", spool.concat("=>").concat(e.toString()));
	}

    @Override
	protected void passRejectDomain(String spool) throws Exception {
		log.error("TEST SPOOL DOMAIN REJECTED : {}", spool);
	}
}
