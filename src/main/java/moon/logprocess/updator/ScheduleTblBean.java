package moon.logprocess.updator;

import java.util.Properties;

/**
 * Per-schedule (POST_ID) tallies of one analyzer cycle: pushed, failed, and failures by result
 * code in the buckets DomainUpdateBean uses (10 ... 99, others under 00).
 */
public class ScheduleTblBean {

	private static final String[] CODES = { "00", "10", "20", "30", "40", "50", "60", "70", "80", "90", "95", "99" };

	private String POST_ID = null;
	private String SERVER_ID = "";
	private int PUSHED_CNT = 0;
	private int FAIL_CNT = 0;
	private final int[] ERROR_CNT = new int[CODES.length];

	public ScheduleTblBean(String postId) {
		this.POST_ID = postId;
	}

	public void setServerId(String serverId) {
		this.SERVER_ID = serverId;
	}

	public void addPush() {
		PUSHED_CNT++;
	}

	public void addFailCnt() {
		FAIL_CNT++;
	}

	public void minusFailCnt() {
		FAIL_CNT--;
	}

	public void addErrorCnt(String code) {
		ERROR_CNT[bucket(code)]++;
	}

	public void minusErrorCnt(String code) {
		ERROR_CNT[bucket(code)]--;
	}

	private static int bucket(String code) {
		for (int i = 1; i < CODES.length; i++) {
			if (CODES[i].equals(code)) return i;
		}
		return 0;
	}

	public String getName() {
		return POST_ID;
	}

	/**
	 * The binds of the schedule summary update: POST_ID, SERVER_ID, PUSHED_CNT, FAIL_CNT and
	 * ERR_CNT_00 ... ERR_CNT_99 (the same for each engine type).
	 */
	public Properties getElement(String engine_type) {
		Properties ppt = new Properties();
		ppt.setProperty("POST_ID", POST_ID);
		ppt.setProperty("SERVER_ID", SERVER_ID == null ? "" : SERVER_ID);
		ppt.setProperty("PUSHED_CNT", String.valueOf(PUSHED_CNT));
		ppt.setProperty("FAIL_CNT", String.valueOf(FAIL_CNT));
		for (int i = 0; i < CODES.length; i++) {
			ppt.setProperty("ERR_CNT_" + CODES[i], String.valueOf(ERROR_CNT[i]));
		}
		return ppt;
	}

	public String toString() {
		return "[" + POST_ID + "] " + getElement("MASS");
	}
}
