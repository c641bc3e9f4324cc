/*
 * Coordinates a stop request for a post id between the requesting thread and the sending side
 * through one static table. execute registers POST_ID with its ACT value, then polls every 100 ms
 * for up to 10 seconds until the value becomes ACT plus "_OK", writing OK, TIME_OUT, or "working"
 * for an id already pending into the request's RESULT. isStop, called by senders, both detects and
 * acknowledges a pending entry; doStop only detects it.
 */
package pluto.net.communicator;

import java.util.Hashtable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.Name;
import pluto.util.Cal;

public class MailSendStopActor extends Name implements InfoActor {

	private static final Logger log = LoggerFactory.getLogger(MailSendStopActor.class);

	private static Hashtable<String, String> SEND_STOP_HASH = null;

	static {
		SEND_STOP_HASH = new Hashtable<String, String>();
	}

	/**
	 * Only checks presence and leaves the entry as is, so a waiting execute is not released by
	 * this call.
	 */
	public static boolean doStop(String post_id) {
		if (SEND_STOP_HASH.containsKey(post_id)) {
			return true;
		}
		return false;
	}

	/**
	 * Overwrites the value with "STOP_OK", which matches execute's expected flag only when ACT was
	 * "STOP".
	 */
	public static boolean isStop(String post_id) {
		if (SEND_STOP_HASH.containsKey(post_id)) {
			SEND_STOP_HASH.put(post_id, "STOP_OK");
			return true;
		}
		return false;
	}

	public MailSendStopActor() {
		super();

		setName("MailSendStopActor" + Cal.getSerialDate());
	}

	@Override
	public void execute(InfoBeans arg) throws Exception {

		String result = "";

		Properties prop = arg.getArgs();

		String post_id = prop.getProperty("POST_ID");
		String act = prop.getProperty("ACT");

		if (log.isDebugEnabled()) {
			log.debug("[POST_ID] :" + post_id);
		}

		// Check and insert happen under one lock so two requests for the same post id cannot both
		// register; the second one gets "working".
		synchronized (SEND_STOP_HASH) {
			if (SEND_STOP_HASH.containsKey(post_id)) {
				result = "working";
				prop.setProperty("RESULT", result);
				return;
			} else {
				SEND_STOP_HASH.put(post_id, act);
			}
		}

		long act_time = System.currentTimeMillis();
		String ok_flag = act + "_OK";
		// 최대 10초동안 기다린다.
		while (true) {
			// For ACT "STOP" the loop waits for "STOP_OK". The entry is removed on both outcomes
			// so a later request for the same id can register again.
			if (SEND_STOP_HASH.get(post_id).equals(ok_flag)) {
				result = "OK";
				SEND_STOP_HASH.remove(post_id);
				break;
			} else if (System.currentTimeMillis() - act_time > 10000) {
				result = "TIME_OUT";
				SEND_STOP_HASH.remove(post_id);
				break;
			}
			Thread.sleep(100);
		}

		prop.setProperty("RESULT", result);
	}

}
