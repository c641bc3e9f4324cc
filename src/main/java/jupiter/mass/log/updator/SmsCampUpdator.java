package jupiter.mass.log.updator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsStatement;
import pluto.util.StringConvertUtil;

/**
 * Collects SmsUpdator's campaign result rows, writes them into the send list (@{LIST_TABLE})
 * and the schedule counts (MASS_UPDATE/QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY).
 */
public class SmsCampUpdator {

	private static final Logger log = LoggerFactory.getLogger(SmsCampUpdator.class);

	private final String type;
	private final String queryUpdateSendList;
	private final List<Properties> targets = new ArrayList<Properties>();
	private final Map<String, ScheduleTblBean> summary = new LinkedHashMap<String, ScheduleTblBean>();

	public SmsCampUpdator() {
		this("MASS", SqlManager.getQuery("MASS_UPDATE", "QUERY_UPDATE_SMS_SEND_LIST"));
	}

	protected SmsCampUpdator(String type, String queryUpdateSendList) {
		this.type = type;
		this.queryUpdateSendList = queryUpdateSendList;
	}

	/**
	 * Queues one result row (POST_ID, MEMBER_ID, FAIL_CNT, ERROR_CODE, ...) and counts it for its
	 * schedule. A row without POST_ID or MEMBER_ID, or with a FAIL_CNT that is not a number, is
	 * refused.
	 */
	public void addTargetData(Properties row, String smsListTable) throws Exception {
		String postId = row.getProperty("POST_ID", "").trim();
		if (postId.isEmpty() || row.getProperty("MEMBER_ID", "").trim().isEmpty()) {
			throw new Exception("invalid result row of " + smsListTable + ": " + row);
		}
		int failCnt = Integer.parseInt(row.getProperty("FAIL_CNT", "0").trim());

		targets.add(row);
		ScheduleTblBean bean = summary.get(postId);
		if (bean == null) {
			bean = new ScheduleTblBean(postId);
			summary.put(postId, bean);
		}
		bean.addPush();
		if (failCnt > 0) {
			bean.addFailCnt();
			bean.addErrorCnt(row.getProperty("ERROR_CODE", ""));
		}
	}

	public int getSize() {
		return targets.size();
	}

	/**
	 * Writes the queued rows into listTable and empties the queue. Returns the number of rows
	 * written, 0 when none were queued.
	 */
	public int listTableBatchUpdate(String listTable) throws Exception {
		if (targets.isEmpty()) return 0;
		eMsConnection conn = null;
		eMsPreparedStatement pstmt = null;
		try {
			conn = ConnectionPool.getConnection();
			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement(StringConvertUtil.ppsParseSQL(queryUpdateSendList, "LIST_TABLE", listTable, "@{", "}"), "${", "}");
			for (Properties row : targets) {
				pstmt.addBatch(row);
			}
			int cnt = pstmt.executeBatch().length;
			conn.commit();
			log.debug("{} send list {} updated: {}", type, listTable, cnt);
			targets.clear();
			return cnt;
		} catch (Exception e) {
			if (conn != null) conn.rollback();
			throw e;
		} finally {
			if (pstmt != null) pstmt.close();
			if (conn != null) {
				conn.setAutoCommit(true);
				conn.recycle();
			}
		}
	}

	/**
	 * Adds the counts gathered since the last call to each schedule, then forgets them.
	 */
	public void schdSummary() {
		String query = "AUTO".equals(type) ? SmsUpdator.QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO
				: SmsUpdator.QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY;
		eMsConnection conn = null;
		eMsStatement stmt = null;
		StringBuffer buff = new StringBuffer(512);
		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.createStatement();
			for (Iterator<ScheduleTblBean> it = summary.values().iterator(); it.hasNext();) {
				ScheduleTblBean bean = it.next();
				buff.setLength(0);
				StringConvertUtil.ConvertString(buff, query, bean.getElement(type), "${", "}", true, false);
				if (stmt.executeUpdate(buff.toString()) < 1) {
					log.debug("[SCHEDULE SUMMARY FAIL]: {}", bean.getName());
				}
				it.remove();
			}
			summary.clear();
		} catch (Exception e) {
			log.error("ERROR schdSummary", e);
		} finally {
			if (conn != null) {
				conn.recycleStatement(stmt);
				conn.recycle();
			}
		}
	}
}
