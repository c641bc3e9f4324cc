package pluto.common.task;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.schedule.Task;

/**
 * Keeps the list of addresses that refused mail (TMS_DENY_EMAIL) the mail send skips; each run reloads it
 * (MAIL_FILTER/QUERY_SELECT_DENY_EMAIL_LIST), and the first check loads it when no run has yet.
 */
public class DenyFilterTask extends Task {

	private static final Logger log = LoggerFactory.getLogger(DenyFilterTask.class);

	private static Set<String> LIST = null;

	public static boolean checkDenyEmail(String email) throws Exception {
		Set<String> list = LIST;
		if (list == null) {
			list = load();
		}
		return email != null && list.contains(email.trim().toLowerCase());
	}

	private static synchronized Set<String> load() throws Exception {
		Set<String> set = new HashSet<String>();
		eMsConnection conn = null;
		eMsStatement stmt = null;
		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.createStatement();
			eMsResultSet rs = stmt.executeQuery(SqlManager.getQuery("MAIL_FILTER", "QUERY_SELECT_DENY_EMAIL_LIST"));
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

	public DenyFilterTask() {
		super();
		setName("DenyFilterTask");
		setTaskID("DenyFilterTask");
	}

	public void execute() throws Exception {
		log.debug("{} addresses loaded", load().size());
	}

	public void execute_initiateError(Throwable thw) {
		log.error(getName(), thw);
	}

	public void release_Resource() {
	}
}
