package pluto.panopticon.monitor;

import java.util.HashSet;
import java.util.Set;

import pluto.config.eMsSystem;

/**
 * The domains mail is not sent to now: the setting mail.send.domain.filter (comma separated).
 */
public class MailSendDomainFilter {

	private static Set<String> domains() {
		Set<String> set = new HashSet<String>();
		for (String item : eMsSystem.getProperty("mail.send.domain.filter", "").split(",")) {
			if (item.trim().length() > 0) {
				set.add(item.trim().toLowerCase());
			}
		}
		return set;
	}

	public static boolean isFilterPresent() {
		return !domains().isEmpty();
	}

	/** true when the domain is held back */
	public static boolean isTargetDomain(String domain) {
		return domain != null && domains().contains(domain.trim().toLowerCase());
	}
}
