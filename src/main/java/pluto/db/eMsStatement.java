package pluto.db;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.util.StringConvertUtil;

////////////////////////////////////////////////////////////////////////////////
/**
 * eMsStatement Class.
 * plain statement of an eMsConnection (eMsConnection.createStatement): SQL text goes
 * through the connection's encode, results come back as eMsResultSet. While a query runs
 * the connection is marked busy for the idle monitor: a given timeout (seconds) limits the
 * query and the idle time, -1 neither, the forms without one leave the query unlimited and
 * allow DEFAULT_IDLE_LIMIT.
 */
////////////////////////////////////////////////////////////////////////////////
public class eMsStatement implements eMsStatementInterface {

	private static final Logger log = LoggerFactory.getLogger(eMsStatement.class);

	// idle limit (s) of the forms without a timeout
	public static final int DEFAULT_IDLE_LIMIT = eMsConnection.__DEFAULT_QUERY_TIMEOUT__ / 1000;

	private Statement stmt = null;
	private eMsConnection EMS_CONNECTION = null;

	public eMsStatement() {
	}

	public void connectTo(eMsConnection conn) throws SQLException {
		close();
		EMS_CONNECTION = conn;
		stmt = conn.createInnerStatement();

		if (eMsConnection.isMonitorPresent()) {
			synchronized (eMsConnection.MONITORED_TARGET_CONNECTIONS) {
				eMsConnection.MONITORED_TARGET_CONNECTIONS.put(conn, String.valueOf(conn.getName()));
			}
		}
	}

	public void close() {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (Exception e) {
				log.error("statement close error", e);
			}
			stmt = null;
		}
	}

	public boolean check(String SQL) {
		return true;
	}

	public static void releaseStmt(eMsStatement stmt) {
		if (stmt != null) stmt.close();
	}

	private void begin(int timeoutSec) throws SQLException {
		stmt.setQueryTimeout(timeoutSec > 0 ? timeoutSec : 0);
		EMS_CONNECTION.setIdleLimitTime(timeoutSec == 0 ? DEFAULT_IDLE_LIMIT : timeoutSec);
	}

	public boolean execute(String sql) throws SQLException {
		try {
			begin(0);
			return stmt.execute(EMS_CONNECTION.encode(sql));
		} finally {
			EMS_CONNECTION.releaseIdleLimitTime();
		}
	}

	public int executeUpdate(String sql) throws SQLException {
		return executeUpdate(sql, 0);
	}

	public int executeUpdate(String sql, int timeoutSec) throws SQLException {
		try {
			begin(timeoutSec);
			return stmt.executeUpdate(EMS_CONNECTION.encode(sql));
		} finally {
			EMS_CONNECTION.releaseIdleLimitTime();
		}
	}

	/**
	 * Fills start+KEY+end from map (quotes doubled); a null map runs sql as it is.
	 */
	public int executeUpdate(String sql, Map map, String start, String end) throws SQLException {
		return executeUpdate(StringConvertUtil.ConvertString(sql, map, start, end, true, false));
	}

	public eMsResultSet executeQuery(String sql) throws SQLException {
		return executeQuery(sql, 0);
	}

	public eMsResultSet executeQuery(String sql, int timeoutSec) throws SQLException {
		try {
			begin(timeoutSec);
			return new eMsResultSet(EMS_CONNECTION, stmt.executeQuery(EMS_CONNECTION.encode(sql)));
		} finally {
			EMS_CONNECTION.releaseIdleLimitTime();
		}
	}

	public eMsResultSet executeQuery(String sql, Map map, String start, String end) throws SQLException {
		return executeQuery(StringConvertUtil.ConvertString(sql, map, start, end, true, false));
	}
}

/* eof */
