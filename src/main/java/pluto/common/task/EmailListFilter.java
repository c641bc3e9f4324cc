/*
 * Holds a named address list as a set of trimmed, lowercased strings read by a MAIL_FILTER query.
 * Each load builds and swaps in a whole new set.
 */
package pluto.common.task;

import java.util.HashSet;
import java.util.Set;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;

/**
 * An address list the mail send skips, read by a MAIL_FILTER query; the first check loads it when no
 * reload has run yet.
 */
class EmailListFilter {

	private final String QUERY_NAME;

	private volatile Set<String> LIST = null;

	EmailListFilter(String queryName) {
		this.QUERY_NAME = queryName;
	}

	boolean contains(String email) throws Exception {
		// The volatile field is read once, so a concurrent reload cannot swap the set during a
		// check. Lookups are normalised the same way, so " A@B" matches a stored "a@b".
		Set<String> list = LIST;
		if (list == null) {
			list = load();
		}
		return email != null && list.contains(email.trim().toLowerCase());
	}

	synchronized Set<String> load() throws Exception {
		Set<String> set = new HashSet<String>();
		eMsConnection conn = null;
		eMsStatement stmt = null;
		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.createStatement();
			eMsResultSet rs = stmt.executeQuery(SqlManager.getQuery("MAIL_FILTER", QUERY_NAME));
			while (rs.next()) {
				set.add(rs.getString(1).trim().toLowerCase());
			}
			rs.close();
		} finally {
			if (conn != null) {
				conn.recycleStatement(stmt);
				conn.recycle();
			}
		}
		LIST = set;
		return set;
	}
}
