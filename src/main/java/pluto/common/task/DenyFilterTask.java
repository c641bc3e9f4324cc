package pluto.common.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.schedule.Task;

/**
 * Keeps the list of addresses that refused mail (TMS_DENY_EMAIL) the mail send skips; each run reloads it
 * (MAIL_FILTER/QUERY_SELECT_DENY_EMAIL_LIST), and the first check loads it when no run has yet.
 */
public class DenyFilterTask extends Task {

	private static final Logger log = LoggerFactory.getLogger(DenyFilterTask.class);

	private static final EmailListFilter LIST = new EmailListFilter("QUERY_SELECT_DENY_EMAIL_LIST");

	public static boolean checkDenyEmail(String email) throws Exception {
		return LIST.contains(email);
	}

	public DenyFilterTask() {
		super();
		setName("DenyFilterTask");
		setTaskID("DenyFilterTask");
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
