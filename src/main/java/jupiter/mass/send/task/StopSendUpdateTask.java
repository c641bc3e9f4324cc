/*
 * Applies a fixed list of STOP_SEND_UPDATE update queries to the database when an instance is
 * constructed; the thread's run does nothing.
 */
package jupiter.mass.send.task;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;

public class StopSendUpdateTask extends Thread {
	private static final Logger log = LoggerFactory.getLogger(StopSendUpdateTask.class);

	protected static List QUERY_LIST_UPDATE_INFO = null;

	/* 정적 DB 쿼리셋팅 */
	static {
		try {
			QUERY_LIST_UPDATE_INFO = SqlManager.getMultiQuery("STOP_SEND_UPDATE", "QUERY_LIST");
		} catch (Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}

	/** 생성자 */
	public StopSendUpdateTask() throws Exception {
		eMsConnection EMS_CONNECTION = null;
		try {
			EMS_CONNECTION = ConnectionPool.getConnection();
			// A null map is passed, so nothing is substituted into ${...} placeholders.
			EMS_CONNECTION.executeUpdateList(QUERY_LIST_UPDATE_INFO, null, "${", "}", false);
		} catch (Exception ignore) {
			// Failures propagate, so construction fails; the connection is still recycled.
			throw ignore;
		} finally {
			try {
				if (EMS_CONNECTION != null) EMS_CONNECTION.recycle();
			} catch (Exception _ignore) {
			}
		}
	}

	/**
	 * The process method to run
	 */
    @Override
	public void run() {
	}
}
