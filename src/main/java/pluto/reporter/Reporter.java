package pluto.reporter;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports send failures and, when asked, send progress to the operator through the "REPORT" log.
 */
public class Reporter {

	private static final Logger log = LoggerFactory.getLogger("REPORT");

	/**
	 * @param id      what failed (post id, mail id)
	 * @param source  the reporting task
	 * @param msgKey  the kind of failure, e.g. mailsendtask.exec.err
	 */
	public static void report(String id, String source, String msgKey, Throwable thw) {
		log.error("[{}] {} {} : {}", msgKey, id, source, thw == null ? "" : thw.toString());
	}

	/** a notice about a schedule (its POST_ID and MAIL_ID) */
	public static void report(Properties schedule, String message) {
		log.info("[notify] {} {} : {}", schedule.getProperty("POST_ID", ""), schedule.getProperty("MAIL_ID", ""), message);
	}
}
