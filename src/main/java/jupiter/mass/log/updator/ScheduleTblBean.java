package jupiter.mass.log.updator;

import java.util.Properties;

/**
 * The analyzer's per-schedule tallies (moon.logprocess.updator.ScheduleTblBean) plus the counts
 * the channel result updators add: opens, clicks and Kakao fallbacks.
 */
public class ScheduleTblBean extends moon.logprocess.updator.ScheduleTblBean {

	private int openCnt = 0;
	private int clickCnt = 0;
	private int switchedCnt = 0;
	private int switchedFailCnt = 0;

	public ScheduleTblBean(String postId) {
		super(postId == null ? "" : postId.trim());
	}

	public void addOpenCnt() { openCnt++; }

	public void addClickCnt() { clickCnt++; }

	public void addSwitchedCnt() { switchedCnt++; }

	public void addSwitchedFailCnt() { switchedFailCnt++; }

	/**
	 * Adds OPEN_CNT, CLICK_CNT, SWITCHED_CNT and SWITCHED_FAIL_CNT; for "AUTO" also WORKDAY and
	 * SEQNO, the POST_ID split at its last "_".
	 */
	@Override
	public Properties getElement(String type) {
		Properties ppt = super.getElement(type);
		ppt.setProperty("OPEN_CNT", String.valueOf(openCnt));
		ppt.setProperty("CLICK_CNT", String.valueOf(clickCnt));
		ppt.setProperty("SWITCHED_CNT", String.valueOf(switchedCnt));
		ppt.setProperty("SWITCHED_FAIL_CNT", String.valueOf(switchedFailCnt));
		if ("AUTO".equals(type)) {
			String postId = getName();
			int idx = postId.lastIndexOf('_');
			ppt.setProperty("WORKDAY", idx > 0 ? postId.substring(0, idx) : postId);
			ppt.setProperty("SEQNO", idx > 0 ? postId.substring(idx + 1) : "");
		}
		return ppt;
	}
}
