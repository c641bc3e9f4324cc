package pluto.common.log;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Open updator base: the first check query marks a first open (FIRST_OK lists run), otherwise the
 * second check query marks a repeat open (SECOND_OK lists run); the FINAL lists always run. A
 * record with a MOBILE_CODE uses the _MOBILE set. Then the member info (update, else insert) and
 * the open list (update, else insert, then the optimize insert) when subclasses set them. A query
 * left null is skipped.
 */
public class TargetSecondCheckSwitchUpdator extends LogUpdatorImpl {
	private static final Logger log = LoggerFactory.getLogger(TargetSecondCheckSwitchUpdator.class);

	protected String QUERY_FIRST_CHECK = null;
	protected String QUERY_SECOND_CHECK = null;
	protected List QUERY_UPDATE_FIRST_OK_COMMON_INFO = null;
	protected List QUERY_INSERT_FIRST_OK_LIST_INFO = null;
	protected List QUERY_UPDATE_SECOND_OK_COMMON_INFO = null;
	protected List QUERY_UPDATE_SECOND_OK_LIST_INFO = null;
	protected List QUERY_UPDATE_FINAL_COMMON_INFO = null;
	protected List QUERY_UPDATE_FINAL_LIST_INFO = null;

	protected String QUERY_FIRST_CHECK_MOBILE = null;
	protected String QUERY_SECOND_CHECK_MOBILE = null;
	protected List QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE = null;
	protected List QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE = null;
	protected List QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE = null;
	protected List QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE = null;
	protected List QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE = null;
	protected List QUERY_UPDATE_FINAL_LIST_INFO_MOBILE = null;

	protected String QUERY_UPDATE_MEMBER_INFO = null;
	protected List QUERY_INSERT_MEMBER_INFO = null;

	protected String UPDATE_OPEN_LIST = null;
	protected String INSERT_OPEN_LIST = null;
	protected String INSERT_OPEN_OPTIMIZ = null;

	public String update(Object obj) throws Exception {
		String mobile = ((Properties) obj).getProperty("MOBILE_CODE");
		boolean isMobile = mobile != null && mobile.length() > 0 && !"NULL".equals(mobile);

		if (count(isMobile ? QUERY_FIRST_CHECK_MOBILE : QUERY_FIRST_CHECK, obj) > 0) {
			if (log.isDebugEnabled()) log.debug("FIRST OPEN");
			run(isMobile ? QUERY_UPDATE_FIRST_OK_COMMON_INFO_MOBILE : QUERY_UPDATE_FIRST_OK_COMMON_INFO, obj);
			run(isMobile ? QUERY_UPDATE_FIRST_OK_LIST_INFO_MOBILE : QUERY_INSERT_FIRST_OK_LIST_INFO, obj);
		} else if (count(isMobile ? QUERY_SECOND_CHECK_MOBILE : QUERY_SECOND_CHECK, obj) > 0) {
			if (log.isDebugEnabled()) log.debug("SECOND OPEN");
			run(isMobile ? QUERY_UPDATE_SECOND_OK_COMMON_INFO_MOBILE : QUERY_UPDATE_SECOND_OK_COMMON_INFO, obj);
			run(isMobile ? QUERY_UPDATE_SECOND_OK_LIST_INFO_MOBILE : QUERY_UPDATE_SECOND_OK_LIST_INFO, obj);
		}
		run(isMobile ? QUERY_UPDATE_FINAL_COMMON_INFO_MOBILE : QUERY_UPDATE_FINAL_COMMON_INFO, obj);
		run(isMobile ? QUERY_UPDATE_FINAL_LIST_INFO_MOBILE : QUERY_UPDATE_FINAL_LIST_INFO, obj);

		if (QUERY_UPDATE_MEMBER_INFO != null && count(QUERY_UPDATE_MEMBER_INFO, obj) == 0) {
			run(QUERY_INSERT_MEMBER_INFO, obj);
		}
		if (UPDATE_OPEN_LIST != null && count(UPDATE_OPEN_LIST, obj) == 0) {
			count(INSERT_OPEN_LIST, obj);
		}
		count(INSERT_OPEN_OPTIMIZ, obj);
		return "OK";
	}

	private int count(String query, Object obj) throws Exception {
		return query == null ? 0 : executeUpdate(query, obj);
	}

	private void run(List list, Object obj) throws Exception {
		if (list != null) executeUpdateList(list, obj);
	}
}
