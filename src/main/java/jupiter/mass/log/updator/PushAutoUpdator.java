/*
 * Moves one push result row into the auto-send tables and flags its queue-log row. init_con opens
 * one pooled connection and prepares on it twelve month send-list statements, an open statement, a
 * click statement and a queue-log statement. update uses those statements for each row, so
 * init_con must run before the first update. release must run after the last one to close the
 * statements and return the connection to the pool.
 */
package jupiter.mass.log.updator;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;

/**
 * Auto-send twin of PushCampUpdator: moves one push queue-log row into the auto send list of its month
 * (RTN_TYPE S), the auto open table (R) or the auto click table (C), then marks the queue-log row's
 * CHECK_FLAG (Y, or F when the update failed). Auto test sends (REQ_UID "AT...") only mark the queue log.
 */
public class PushAutoUpdator extends PushUpdator {
	private static final Logger log = LoggerFactory.getLogger(PushAutoUpdator.class);

	/**
	 * Held from init_con until release; every prepared statement below lives on this connection.
	 */
	protected eMsConnection UPDATOR_CONNECTION = null;

	// one send-list statement per month, index 0 = TMS_AUTO_SEND_LIST_01
	private eMsPreparedStatement[] SEND_LIST_PSTMT = new eMsPreparedStatement[12];
	private eMsPreparedStatement SEND_OPEN_LIST_PSTMT = null;
	private eMsPreparedStatement SEND_CLICK_LIST_PSTMT = null;
	/**
	 * Its @{PUSH_LIST_TABLE} is fixed to the queue-log table given to init_con, so one init_con
	 * serves one queue-log table.
	 */
	private eMsPreparedStatement PUSH_QUE_LOG_PSTMT = null;

	/**
	 * Query texts are read once per instance at construction. The @{} markers are replaced by
	 * ppsParseSQL before preparing; the ${} markers are handed to prepareStatement.
	 */
	private String UPDATE_TMS_PUSH_LIST_N = SqlManager.getQuery("AUTO_UPDATE", "UPDATE_TMS_PUSH_LIST_N");
	private String UPDATE_TMS_AUTO_SEND_OPEN_N = SqlManager.getQuery("AUTO_UPDATE", "UPDATE_TMS_AUTO_SEND_OPEN_N");
	private String UPDATE_TMS_AUTO_SEND_CLICK_N = SqlManager.getQuery("AUTO_UPDATE", "UPDATE_TMS_AUTO_SEND_CLICK_N");
	private String UPDATE_TMS_PUSH_QUE_LOG = SqlManager.getQuery("COMMON_UPDATE", "UPDATE_TMS_PUSH_QUE_LOG");

	public void init_con(String queLogTable) throws Exception {
		try {
			UPDATOR_CONNECTION = ConnectionPool.getConnection();
			for (int month = 1; month <= 12; month++) {
				// Month 3 gives the table name getMonthListTableName returns for "3" and "AUTO",
				// prepared into slot 2.
				String sql = ppsParseSQL(UPDATE_TMS_PUSH_LIST_N, "LIST_TABLE", getMonthListTableName(Integer.toString(month), "AUTO"), "@{", "}");
				SEND_LIST_PSTMT[month - 1] = UPDATOR_CONNECTION.prepareStatement(sql, "${", "}");
			}
			SEND_OPEN_LIST_PSTMT = UPDATOR_CONNECTION.prepareStatement(UPDATE_TMS_AUTO_SEND_OPEN_N, "${", "}");
			SEND_CLICK_LIST_PSTMT = UPDATOR_CONNECTION.prepareStatement(UPDATE_TMS_AUTO_SEND_CLICK_N, "${", "}");
			PUSH_QUE_LOG_PSTMT = UPDATOR_CONNECTION.prepareStatement(ppsParseSQL(UPDATE_TMS_PUSH_QUE_LOG, "PUSH_LIST_TABLE", queLogTable, "@{", "}"), "${", "}");
		} catch (Exception e) {
			log.error("init_con {}", queLogTable, e);
			// On any failure, the statements prepared so far are closed and the connection is
			// returned before the exception is rethrown.
			release();
			throw e;
		}
	}

	public void release() throws Exception {
		for (int i = 0; i < SEND_LIST_PSTMT.length; i++) {
			// Nulling each month slot keeps a second release from closing that statement again.
			if (SEND_LIST_PSTMT[i] != null) {
				SEND_LIST_PSTMT[i].close();
				SEND_LIST_PSTMT[i] = null;
			}
		}
		if (SEND_OPEN_LIST_PSTMT != null) SEND_OPEN_LIST_PSTMT.close();
		if (SEND_CLICK_LIST_PSTMT != null) SEND_CLICK_LIST_PSTMT.close();
		if (PUSH_QUE_LOG_PSTMT != null) PUSH_QUE_LOG_PSTMT.close();
		if (UPDATOR_CONNECTION != null) {
			UPDATOR_CONNECTION.recycle();
			UPDATOR_CONNECTION = null;
		}
	}

	public void update(Properties pushSendResultValue, String list_table) throws Exception {
		try {
			// CHECK_FLAG Y is set first and stays unless the catch replaces it with F.
			pushSendResultValue.setProperty("CHECK_FLAG", "Y");
			pushSendResultValue.setProperty("PUSH_LIST_TABLE", list_table);
			// A null REQ_UID or OS throws here, so that row ends with CHECK_FLAG F.
			if (!pushSendResultValue.getProperty("REQ_UID").startsWith("AT")) {
				String rtnType = pushSendResultValue.getProperty("RTN_TYPE");
				String ios = pushSendResultValue.getProperty("OS").equals("I") ? "1" : "0";
				// OS "I" gives ios 1 and android 0; any other OS value gives ios 0 and android 1.
				String android = "1".equals(ios) ? "0" : "1";
				if ("S".equals(rtnType)) {
					String listTable = pushSendResultValue.getProperty("LIST_TABLE");
					// A LIST_TABLE ending "_07" gives month 7 and slot 6. A suffix that is not a
					// number from 1 to 12 throws, and the row is flagged F.
					int month = Integer.parseInt(listTable.substring(listTable.lastIndexOf('_') + 1));
					SEND_LIST_PSTMT[month - 1].executeUpdate(pushSendResultValue);
				} else if (OPEN_TYPE.equals(rtnType)) {
					pushSendResultValue.setProperty("OPEN_CNT_IOS", ios);
					pushSendResultValue.setProperty("OPEN_CNT_ANDROID", android);
					SEND_OPEN_LIST_PSTMT.executeUpdate(pushSendResultValue);
				} else if (CLICK_TYPE.equals(rtnType)) {
					pushSendResultValue.setProperty("CLICK_CNT_IOS", ios);
					pushSendResultValue.setProperty("CLICK_CNT_ANDROID", android);
					SEND_CLICK_LIST_PSTMT.executeUpdate(pushSendResultValue);
				}
			}
			// This runs for every row, including test sends and rows whose RTN_TYPE matches no
			// branch.
			PUSH_QUE_LOG_PSTMT.executeUpdate(pushSendResultValue);
		} catch (Exception e) {
			log.error("PushAutoUpdator update", e);
			pushSendResultValue.setProperty("CHECK_FLAG", "F");
			// If this second write also fails, its exception leaves update to the caller.
			PUSH_QUE_LOG_PSTMT.executeUpdate(pushSendResultValue);
		}
	}
}
