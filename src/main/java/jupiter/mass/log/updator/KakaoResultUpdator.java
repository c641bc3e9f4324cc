package jupiter.mass.log.updator;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.util.StringConvertUtil;

/**
 * Writes Kakao result rows into one send list (@{LIST_TABLE}) and flags them done in the Kakao
 * agent table (kakao.db), committing every commit-interval rows.
 */
public class KakaoResultUpdator {

	private static final Logger log = LoggerFactory.getLogger(KakaoResultUpdator.class);

	protected static final ConnectInfo KAKAO_CONNECT_INFO = new ConnectInfo();

	static {
		KAKAO_CONNECT_INFO.setDRIVER(eMsSystem.getProperty("kakao.db.driver"));
		KAKAO_CONNECT_INFO.setDB_URL(eMsSystem.getProperty("kakao.db.url"));
		KAKAO_CONNECT_INFO.setDB_UID(eMsSystem.getProperty("kakao.db.id"));
		KAKAO_CONNECT_INFO.setDB_PASS(eMsSystem.getProperty("kakao.db.pass"));
		KAKAO_CONNECT_INFO.setDB_INIT_QUERY(eMsSystem.getProperty("kakao.db.init"));
		KAKAO_CONNECT_INFO.setDB_BASE_CHARSET(eMsSystem.getProperty("kakao.db.base.charset"));
		KAKAO_CONNECT_INFO.setDB_OUT_CHARSET(eMsSystem.getProperty("kakao.db.out.charset"));
		KAKAO_CONNECT_INFO.setDB_IN_CHARSET(eMsSystem.getProperty("kakao.db.in.charset"));
	}

	private final String group;
	protected int commitInterval = 1000;
	private eMsConnection tmsConnection = null;
	private eMsConnection moduleConnection = null;

	public KakaoResultUpdator() {
		this("COMMON_UPDATE");
	}

	/**
	 * group holds QUERY_UPDATE_KAKAO_MASS_SEND_LIST, QUERY_UPDATE_KAKAO_AUTO_SEND_LIST and
	 * QUERY_UPDATE_KAKAO_MODULE_FLAG.
	 */
	protected KakaoResultUpdator(String group) {
		this.group = group;
	}

	public void init(String commitInterval) {
		try {
			this.commitInterval = Integer.parseInt(commitInterval.trim());
		} catch (Exception e) {
			this.commitInterval = 1000;
		}
		if (this.commitInterval < 1) this.commitInterval = 1000;
	}

	/**
	 * type is "AUTO" or "MASS". Returns the number of rows written.
	 */
	public int update(List<Properties> rows, String listTable, String type) throws Exception {
		if (tmsConnection == null) tmsConnection = ConnectionPool.getConnection();
		String name = "AUTO".equals(type) ? "QUERY_UPDATE_KAKAO_AUTO_SEND_LIST" : "QUERY_UPDATE_KAKAO_MASS_SEND_LIST";
		String query = StringConvertUtil.ppsParseSQL(SqlManager.getQuery(group, name), "LIST_TABLE", listTable, "@{", "}");
		return execute(tmsConnection, query, rows);
	}

	/**
	 * Flags the rows done in their agent table; the table name is the first row's AGENT_TABLE (a call
	 * holds the rows of one table), or the fixed table of the query when the rows carry none.
	 */
	public int moduleUpdate(List<Properties> rows) throws Exception {
		if (rows.isEmpty()) return 0;
		if (moduleConnection == null) moduleConnection = ConnectionPool.getConnection(KAKAO_CONNECT_INFO);
		String query = StringConvertUtil.ppsParseSQL(SqlManager.getQuery(group, "QUERY_UPDATE_KAKAO_MODULE_FLAG"), "AGENT_TABLE",
				rows.get(0).getProperty("AGENT_TABLE", ""), "@{", "}");
		return execute(moduleConnection, query, rows);
	}

	private int execute(eMsConnection conn, String query, List<Properties> rows) throws Exception {
		eMsPreparedStatement pstmt = null;
		int cnt = 0, done = 0;
		try {
			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement(query, "${", "}");
			for (Properties row : rows) {
				cnt += pstmt.executeUpdate(row);
				if (++done % commitInterval == 0) conn.commit();
			}
			conn.commit();
			return cnt;
		} catch (Exception e) {
			log.error("kakao result update error", e);
			conn.rollback();
			throw e;
		} finally {
			if (pstmt != null) pstmt.close();
			conn.setAutoCommit(true);
		}
	}

	public void release() {
		if (tmsConnection != null) tmsConnection.recycle();
		if (moduleConnection != null) moduleConnection.recycle();
		tmsConnection = null;
		moduleConnection = null;
	}
}
