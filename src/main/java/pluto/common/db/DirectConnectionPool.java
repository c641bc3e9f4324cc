package pluto.common.db;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.ConnectInfo;
import pluto.db.ConnectionPoolImpl;
import pluto.db.eMsConnection;

////////////////////////////////////////////////////////////////////////////////
/**
 * DirectConnectionPool Class.
 * ConnectionPool's default: no pooling, every get opens a new connection of the
 * connection.class (eMsConnection.getInstance); the caller's close/recycle ends it.
 */
////////////////////////////////////////////////////////////////////////////////
public class DirectConnectionPool implements ConnectionPoolImpl {

	private static final Logger log = LoggerFactory.getLogger(DirectConnectionPool.class);

	public DirectConnectionPool() {
	}

	public void inner_init(Properties prop) throws Exception {
	}

	/**
	 * a connection to the info.file's "ems" entry.
	 */
	public eMsConnection get() throws Exception {
		return get(eMsConnection.getConnectInfo("ems"));
	}

	public eMsConnection get(ConnectInfo info) throws Exception {
		eMsConnection conn = eMsConnection.getInstance();
		if (info.getDB_ID() != null) conn.setName(info.getDB_ID());
		conn.execute(info);
		if (log.isDebugEnabled()) log.debug("connection opened:" + info.getDB_URL());
		return conn;
	}
}

/* eof */
