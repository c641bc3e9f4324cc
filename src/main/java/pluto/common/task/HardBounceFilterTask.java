package pluto.common.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.schedule.Task;

/**
 * Keeps the list of hard-bounced addresses (TMS_HARDBOUNCE_SUMMARY) the mail send skips; each run reloads it
 * (MAIL_FILTER/QUERY_SELECT_HARDBOUNCE_LIST), and the first check loads it when no run has yet.
 */
public class HardBounceFilterTask extends Task {

	private static final Logger log = LoggerFactory.getLogger(HardBounceFilterTask.class);

	private static final EmailListFilter LIST = new EmailListFilter("QUERY_SELECT_HARDBOUNCE_LIST");

	public static boolean checkErrEmail(String email) throws Exception {
		return LIST.contains(email);
	}

	public HardBounceFilterTask() {
		super();
		setName("HardBounceFilterTask");
		setTaskID("HardBounceFilterTask");
	}

	public void execute() throws Exception {
		log.debug("{} addresses loaded", LIST.load().size());
	}

	public void execute_initiateError(Throwable thw) {
		log.error(getName(), thw);
	}

	public void release_Resource() {
	}
}
