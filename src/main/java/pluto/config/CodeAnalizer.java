package pluto.config;

/**
 * Maps one SMTP reply line to the engine's two-digit result code. SendState gives the code its
 * level: "00" accepted, "40" (5xx, permanent: level 3) and "70" (4xx, temporary: level 4, so a
 * failure before the body goes back to the retry spool).
 */
public class CodeAnalizer {

	public static final String CONTINUE = "continue";
	public static final String ACCEPT = "00";
	public static final String PERMANENT_FAIL = "40";
	public static final String TEMPORARY_FAIL = "70";

	/**
	 * @param step the lowercased step: init, helo, mailfrom, rcpt, datainit, databody, quit, rset
	 * @return "continue" for a line of a multi-line reply ("250-..."), a result code, or null for a
	 *         line that is no SMTP reply or a reply the step does not expect
	 */
	public static String searchReturnCode(String step, String reply, String domain) {
		if (reply == null || reply.length() < 3) return null;
		for (int i = 0; i < 3; i++) {
			if (!Character.isDigit(reply.charAt(i))) return null;
		}
		if (reply.length() > 3 && reply.charAt(3) == '-') return CONTINUE;

		switch (reply.charAt(0)) {
			case '2':
				return ACCEPT;
			case '3':
				// only DATA gets an intermediate reply (354)
				return "datainit".equals(step) ? ACCEPT : null;
			case '4':
				return TEMPORARY_FAIL;
			case '5':
				return PERMANENT_FAIL;
			default:
				return null;
		}
	}
}
