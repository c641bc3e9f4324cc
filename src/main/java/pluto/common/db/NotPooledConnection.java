/*
 * Keeps a single database connection usable: ensureOpen probes the current connection with the
 * configured init query, and if the connection is missing or closed, or the probe fails, it
 * discards it and opens a fresh one through DriverManager. Debug messages go through the inherited
 * log(String) method, which subclasses may route elsewhere.
 */
package pluto.common.db;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.eMsConnection;
import pluto.util.StringConvertUtil;

public class NotPooledConnection extends eMsConnection {
	private static final Logger log = LoggerFactory.getLogger(NotPooledConnection.class);
	
	public static void init(Object tmp) throws Exception
	{
	}

	public  boolean expire ()
	{
		return false;
	}

	public  synchronized void ensureOpen ()
		throws SQLException
	{
		if (log.isDebugEnabled())
			log("check ensureOpen");
		Statement stmt = null;
		try
		{
			if (log.isDebugEnabled())
				log("NotPooledConnection ensureOpen #1 CHECK CONNECTION");

			// An open connection is reused; running the init query here doubles as a liveness
			// check, and any failure drops to the catch and then reconnects.
			if (conn != null && !conn.isClosed())
			{
				if (log.isDebugEnabled())
					log("NotPooledConnection ensureOpen #2 NOT CLOSE");
				stmt = conn.createStatement();
				if (log.isDebugEnabled())
					log("NotPooledConnection ensureOpen #2-1 CREATE STATEMENT OK");

				if (CONNECT_INFO.getDB_INIT_QUERY() != null)
				{
					if (log.isDebugEnabled())
						log("NotPooledConnection ensureOpen #2-3 EXEC SQL:" + CONNECT_INFO.getDB_INIT_QUERY());
					stmt.execute(CONNECT_INFO.getDB_INIT_QUERY());
					if (log.isDebugEnabled())
						log("NotPooledConnection ensureOpen #2-4 EXEC SQL:" + CONNECT_INFO.getDB_INIT_QUERY() + " =>OK");
				}
				return;
			}
			if (log.isDebugEnabled())
			{
				log("Already Closed...");
			}
			if (log.isDebugEnabled())
				log("NotPooledConnection ensureOpen #3 CLOSE continue");
		}
		catch (Exception e)
		{
			// Errors are only logged, so control continues to the reconnect steps below.
			log(StringConvertUtil.exToString(e));
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
			}
			catch (Throwable t)
			{
				log.error(t.getMessage());
			}
		}

		if (log.isDebugEnabled())
			log("NotPooledConnection ensureOpen #4 CREATE NEW CONNECTION");
		// Resources tied to the old connection are released before it is closed, and close errors
		// are ignored since it is being dropped anyway.
		releaseConnection ();
		cleanRecycleStatements ();
		try
		{	if (conn != null)
				conn.close ();
		}
		catch (Throwable t)
		{
		}
		if (log.isDebugEnabled())
			log("NotPooledConnection ensureOpen #4-1 ENSURE CON CLOSE OK");

		// Without a user id, only the URL is passed, so any credentials then come from the URL
		// alone.
		if (CONNECT_INFO.getDB_UID() == null)
			conn = DriverManager.getConnection (CONNECT_INFO.getDB_URL());
		else
			conn = DriverManager.getConnection (CONNECT_INFO.getDB_URL(), CONNECT_INFO.getDB_UID(), CONNECT_INFO.getDB_PASS());

		if (log.isDebugEnabled())
			log("NotPooledConnection ensureOpen #4-2 CREAT CONN OK");

		try
		{
			stmt = conn.createStatement ();
			if (CONNECT_INFO.getDB_INIT_QUERY() != null)
			{
				if (log.isDebugEnabled())
					log("EXEC INIT QUERY:" + CONNECT_INFO.getDB_INIT_QUERY());
				stmt.execute (CONNECT_INFO.getDB_INIT_QUERY());
			}
			if (log.isDebugEnabled())
				log("NotPooledConnection ensureOpen #4-3 CHECK STATEMENT OK");
		}
		catch (Exception e)
		{
			// A failing init query on the new connection is only logged and not rethrown, so the
			// fresh connection is kept.
			log.error("{}:CONNECTION CHECK QUERY EXEC ERROR", getName(), e);
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close ();
			}
			catch (Exception e)
			{
			}
		}

	}
}
