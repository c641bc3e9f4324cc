package pluto.mail.mx;

/**
 * Names of DNS response codes (RFC 1035, 2136) and of the lookup result types kept in the disk
 * cache (0 success, -1 every resolver failed, -2 lookup error).
 */
public class DNS {

	private static final String[] RCODE_NAMES = { "NOERROR", "FORMERR", "SERVFAIL", "NXDOMAIN", "NOTIMP", "REFUSED",
			"YXDOMAIN", "YXRRSET", "NXRRSET", "NOTAUTH", "NOTZONE" };

	public static String codeName(int code) {
		if (code >= 0 && code < RCODE_NAMES.length) return RCODE_NAMES[code];
		switch (code) {
			case -1: return "RESOLVER_FAIL";
			case -2: return "LOOKUP_ERROR";
			case Integer.MIN_VALUE: return "NOT_SEARCHED";
			default: return "RCODE" + code;
		}
	}
}
