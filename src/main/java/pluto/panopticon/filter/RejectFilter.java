package pluto.panopticon.filter;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import pluto.config.eMsSystem;
import venus.spool.common.parser.SpoolAnalyzer;

/**
 * Rejects recipients whose address or domain is listed in the setting reject.filter.list
 * (comma separated, case-insensitive). Without that setting there is no filter.
 */
public class RejectFilter {

	private final Set<String> rejected;

	private RejectFilter(Set<String> rejected) {
		this.rejected = rejected;
	}

	/**
	 * @return the filter for the task, or null when nothing is to be rejected
	 */
	public static RejectFilter getFilterInstance(Properties taskProperty) {
		String list = eMsSystem.getProperty("reject.filter.list", "");
		Set<String> set = new HashSet<String>();
		for (String item : list.split(",")) {
			if (item.trim().length() > 0) {
				set.add(item.trim().toLowerCase());
			}
		}
		return set.isEmpty() ? null : new RejectFilter(set);
	}

	/** true when the parsed recipient's address or domain is rejected */
	public boolean isFiltered(SpoolAnalyzer analyzer) {
		String token = analyzer.getTokenID();
		String domain = analyzer.getDomain();
		return (token != null && rejected.contains(token.trim().toLowerCase()))
				|| (domain != null && rejected.contains(domain.trim().toLowerCase()));
	}
}
