package jupiter.mass.log.updator;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Per-schedule (POST_ID) result counts gathered by an updator run, handed to the summary queries
 * through getElement().
 */
public class ScheduleTblBean {

	private final String postId;
	private String serverId = "";

	private int pushedCnt = 0;
	private int failCnt = 0;
	private int openCnt = 0;
	private int clickCnt = 0;
	private int switchedCnt = 0;
	private int switchedFailCnt = 0;
	private final Map<String, Integer> errorCnt = new TreeMap<String, Integer>();

	public ScheduleTblBean(String postId) {
		this.postId = postId == null ? "" : postId.trim();
	}

	public synchronized void addPush() { pushedCnt++; }

	public synchronized void addFailCnt() { failCnt++; }

	public synchronized void minusFailCnt() { failCnt--; }

	public synchronized void addOpenCnt() { openCnt++; }

	public synchronized void addClickCnt() { clickCnt++; }

	public synchronized void addSwitchedCnt() { switchedCnt++; }

	public synchronized void addSwitchedFailCnt() { switchedFailCnt++; }

	public synchronized void addErrorCnt(String code) {
		String key = code == null ? "" : code.trim();
		Integer cnt = errorCnt.get(key);
		errorCnt.put(key, cnt == null ? 1 : cnt + 1);
	}

	public synchronized void minusErrorCnt(String code) {
		String key = code == null ? "" : code.trim();
		Integer cnt = errorCnt.get(key);
		errorCnt.put(key, cnt == null ? -1 : cnt - 1);
	}

	public void setServerId(String serverId) {
		this.serverId = serverId == null ? "" : serverId;
	}

	public String getName() {
		return postId;
	}

	/**
	 * Keys: POST_ID, SERVER_ID, PUSHED_CNT, FAIL_CNT, SUCCESS_CNT (pushed - failed), OPEN_CNT,
	 * CLICK_CNT, SWITCHED_CNT, SWITCHED_FAIL_CNT and ERROR_CNT_&lt;code&gt; for each code counted.
	 * "AUTO" adds WORKDAY and SEQNO, the POST_ID split at its last "_".
	 */
	public synchronized Properties getElement(String type) {
		Properties ppt = new Properties();
		ppt.setProperty("POST_ID", postId);
		ppt.setProperty("SERVER_ID", serverId);
		ppt.setProperty("PUSHED_CNT", String.valueOf(pushedCnt));
		ppt.setProperty("FAIL_CNT", String.valueOf(failCnt));
		ppt.setProperty("SUCCESS_CNT", String.valueOf(pushedCnt - failCnt));
		ppt.setProperty("OPEN_CNT", String.valueOf(openCnt));
		ppt.setProperty("CLICK_CNT", String.valueOf(clickCnt));
		ppt.setProperty("SWITCHED_CNT", String.valueOf(switchedCnt));
		ppt.setProperty("SWITCHED_FAIL_CNT", String.valueOf(switchedFailCnt));
		for (Map.Entry<String, Integer> e : errorCnt.entrySet()) {
			ppt.setProperty("ERROR_CNT_" + e.getKey(), String.valueOf(e.getValue()));
		}
		if ("AUTO".equals(type)) {
			int idx = postId.lastIndexOf('_');
			ppt.setProperty("WORKDAY", idx > 0 ? postId.substring(0, idx) : postId);
			ppt.setProperty("SEQNO", idx > 0 ? postId.substring(idx + 1) : "");
		}
		return ppt;
	}

	@Override
	public synchronized String toString() {
		return "[" + postId + (serverId.isEmpty() ? "" : ":" + serverId) + "] PUSHED_CNT:" + pushedCnt + ",FAIL_CNT:" + failCnt
				+ ",OPEN_CNT:" + openCnt + ",CLICK_CNT:" + clickCnt + ",SWITCHED_CNT:" + switchedCnt + ",SWITCHED_FAIL_CNT:"
				+ switchedFailCnt + ",ERROR_CNT:" + errorCnt;
	}
}
