package jupiter.auto.send.task;

import java.util.List;
import java.util.Properties;

import jupiter.common.actor.ListMaker;
import jupiter.common.pool.BufferedAgentPool;
import jupiter.common.task.CommonStepMailSendTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.mail.MailSendingInstanceFactory;

/**
 * Base of the automatic (campaign / que-retry) send tasks: state updates through
 * COMMON/QUERY_UPDATE_STATE_INFO, the list maker's mapping header kept for the spool task,
 * sends through the "single" pool (the SMS_TYPE zone for an SMS or Kakao campaign).
 */
public abstract class AutoBaseSendTask extends CommonStepMailSendTask {

	private static final Logger log = LoggerFactory.getLogger(AutoBaseSendTask.class);

	protected static List QUERY_UPDATE_STATE_INFO = null;

	static {
		try {
			QUERY_UPDATE_STATE_INFO = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_INFO");
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}

	/** list id -> mapping header of the lists made by this task */
	protected Properties MAPPING_HEADER_INFO = null;

	public AutoBaseSendTask() throws Exception {
		super();
	}

	/**
	 * Runs the list maker the factory maps (type 6) and keeps its mapping header under the maker's id
	 * (an auto schedule's WORKDAY_SEQNO; a campaign's list has none, its header stays in MAPPINGHEADER; a
	 * list with no targets has no header). A send of a list made before (QueRetrySendTask) has no list
	 * maker in the map and makes none.
	 */
	@Override
	protected void execute_ListMake() throws Exception {
		ListMaker maker = null;
		try {
			maker = (ListMaker) MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 6);
		} catch (RuntimeException unmapped) {
			return;
		}
		maker.process(TASK_PROPERTY);
		if (MAPPING_HEADER_INFO == null) {
			MAPPING_HEADER_INFO = new Properties();
		}
		if (maker.getID() != null && maker.getMAPPING_HEADER() != null) {
			MAPPING_HEADER_INFO.setProperty(maker.getID(), maker.getMAPPING_HEADER());
		}
	}

	/**
	 * Loads the content (CONTENT_CONF of the row), then lets the task check it.
	 */
	@Override
	protected void execute_ContentLoad() throws Exception {
		super.execute_ContentLoad();
		execute_RegistContents();
	}

	protected void execute_RegistContents() throws Exception {
	}

	/** runs just before the spool is sent */
	protected void execute_SendStartUpdate() throws Exception {
	}

	@Override
	protected synchronized void execute_ListSend() throws Exception {
		execute_SendStartUpdate();
		super.execute_ListSend();
	}

	/**
	 * The "single" pool's zone of the recipient's domain, or the zone the row's SMS_TYPE names (an SMS or Kakao
	 * campaign; DONGBO_YN Y: the broadcast zone of SMS and LMS), as the SMS test send routes.
	 */
	@Override
	protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
		String smsType = TASK_PROPERTY.getProperty("SMS_TYPE", "").toLowerCase();
		if (!smsType.isEmpty()) {
			domain = "Y".equals(TASK_PROPERTY.getProperty("DONGBO_YN")) && smsType.matches("sms|lms") ? smsType + "d" : smsType;
		}
		return BufferedAgentPool.getBufferedObjectPool("single", domain);
	}
}
