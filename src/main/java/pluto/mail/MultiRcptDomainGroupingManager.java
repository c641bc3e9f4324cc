package pluto.mail;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Groups spool lines by recipient domain, one MultiRcptInfo per domain. An add returns the
 * domain's group once it holds its size, else null; a new domain beyond MAX_DOMAIN_SIZE throws
 * DomainFullException so the caller pushes and drops groups first.
 */
public class MultiRcptDomainGroupingManager {

	public static final int MAX_DOMAIN_SIZE = 1000;

	/**
	 * Group size of addMultipleRcptElement, the actors' RCPT_CONTAIN_LIMIT.
	 */
	public static final int MULTIPLE_RCPT_SIZE = 5;

	private final Hashtable<String, MultiRcptInfo> groups = new Hashtable<String, MultiRcptInfo>();

	public synchronized MultiRcptInfo addSingleRcptElement(String spool, String domain, int size) throws DomainFullException {
		MultiRcptInfo info = groups.get(domain);
		if (info == null) {
			if (groups.size() >= MAX_DOMAIN_SIZE) throw new DomainFullException(domain);
			info = new MultiRcptInfo(domain, size);
			groups.put(domain, info);
		}
		return info.addElement(spool) ? info : null;
	}

	public MultiRcptInfo addMultipleRcptElement(String spool, String domain) throws DomainFullException {
		return addSingleRcptElement(spool, domain, MULTIPLE_RCPT_SIZE);
	}

	public Enumeration elements() {
		return groups.elements();
	}

	public void remove(String domain) {
		groups.remove(domain);
	}

	public void clear() {
		groups.clear();
	}
}
