package pluto.mail;

import java.util.ArrayList;

/**
 * The "ip=host" entries of one DNSList, lowest MX preference first.
 */
public class DNSSearchResult extends ArrayList<String> {

	public DNSSearchResult(int initialCapacity) {
		super(initialCapacity);
	}
}
