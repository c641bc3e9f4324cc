package pluto.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsStatement;

/**
 * Writes the targets a list maker filtered out (SEND_STATE "00", to be switched to another channel)
 * into the send list and adds their number to the schedule's FILTER_CNT
 * (FILTER_RESULT/QUERY_INSERT_FILTER_LIST, QUERY_UPDATE_FILTER_CNT; values from the schedule, then the target).
 */
public class FilterUtils {

	public void procFilterResult(List<Map<String, String>> dataList, Properties schedule) throws Exception {
		String insert = SqlManager.getQuery("FILTER_RESULT", "QUERY_INSERT_FILTER_LIST");
		eMsConnection conn = null;
		eMsStatement stmt = null;
		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.createStatement();
			int count = 0;
			Map<String, String> values = new HashMap<String, String>();
			for (Map<String, String> target : dataList) {
				values.clear();
				for (String key : schedule.stringPropertyNames()) {
					values.put(key, schedule.getProperty(key));
				}
				values.putAll(target);
				count += stmt.executeUpdate(insert, values, "${", "}");
			}
			for (String key : schedule.stringPropertyNames()) {
				if (!values.containsKey(key)) {
					values.put(key, schedule.getProperty(key));
				}
			}
			values.put("FILTER_CNT", String.valueOf(count));
			stmt.executeUpdate(SqlManager.getQuery("FILTER_RESULT", "QUERY_UPDATE_FILTER_CNT"), values, "${", "}");
		} finally {
			if (conn != null) {
				conn.recycleStatement(stmt);
				conn.recycle();
			}
		}
	}
}
