/*
 * Runs state-log records against SQL lists loaded once from the WINDFORCE_STATE_LOG_UPDATE group,
 * each list executed through the inherited executeUpdateList. Type 41 runs the state list for any
 * code, 90/32 runs the stop list and 95/40 runs QUE_RETRY_END; 90/00 is acknowledged with no SQL.
 */
package jupiter.mass.log.updator;

import java.util.List;
import java.util.Properties;

import pluto.common.log.LogUpdatorImpl;
import pluto.config.SqlManager;

public class MassStateLogUpdator extends LogUpdatorImpl {
	protected static List	QUERY_UPDATE_INFO_STATE			= null, QUERY_UPDATE_INFO_START = null, QUERY_UPDATE_INFO_STOP = null, QUERY_UPDATE_INFO_END = null, QUERY_UPDATE_INFO_RETRY_START = null, QUERY_UPDATE_INFO_QUE_RETRY_START = null, QUERY_UPDATE_INFO_QUE_RETRY_END = null;

	static {
		QUERY_UPDATE_INFO_STATE = SqlManager.getMultiQuery("WINDFORCE_STATE_LOG_UPDATE", "QUERY_UPDATE_INFO_STATE");
		QUERY_UPDATE_INFO_START = SqlManager.getMultiQuery("WINDFORCE_STATE_LOG_UPDATE", "QUERY_UPDATE_INFO_START");
		QUERY_UPDATE_INFO_STOP = SqlManager.getMultiQuery("WINDFORCE_STATE_LOG_UPDATE", "QUERY_UPDATE_INFO_STOP");
		QUERY_UPDATE_INFO_END = SqlManager.getMultiQuery("WINDFORCE_STATE_LOG_UPDATE", "QUERY_UPDATE_INFO_END");
		QUERY_UPDATE_INFO_RETRY_START = SqlManager.getMultiQuery("WINDFORCE_STATE_LOG_UPDATE", "QUERY_UPDATE_INFO_RETRY_START");
		QUERY_UPDATE_INFO_QUE_RETRY_START = SqlManager.getMultiQuery("WINDFORCE_STATE_LOG_UPDATE", "QUERY_UPDATE_INFO_QUE_RETRY_START");
		QUERY_UPDATE_INFO_QUE_RETRY_END = SqlManager.getMultiQuery("WINDFORCE_STATE_LOG_UPDATE", "QUERY_UPDATE_INFO_QUE_RETRY_END");
	}

	/** 
	 * update 로그 유형과 코드에 따라 상태 정보를 업데이트한다.
	 * @param	log 전송결과 로그
	 * @return	처리 결과 ("OK" 또는 "NO")
	 */
	@Override
	public String update(Object log) throws Exception {
		Properties __LOG_DATA__ = (Properties) log;
		String __T_TYPE__ = __LOG_DATA__.getProperty("T_TYPE");
		String __T_CODE__ = __LOG_DATA__.getProperty("T_CODE");

		// 41
		// 90, 95
		if (__T_TYPE__.equals("41")) {
			// T_CODE is not read on this branch, so a type-41 record needs no code; on the
			// branches below, a null T_CODE throws.
			executeUpdateList(QUERY_UPDATE_INFO_STATE, log);
		}
		else if (__T_TYPE__.equals("90") && __T_CODE__.equals("00")) {
			return "OK";
		}
		else if (__T_TYPE__.equals("90") && __T_CODE__.equals("32")) {
			executeUpdateList(QUERY_UPDATE_INFO_STOP, log);
		}
		else if (__T_TYPE__.equals("95") && __T_CODE__.equals("40")) {
			executeUpdateList(QUERY_UPDATE_INFO_QUE_RETRY_END, log);
		}
		else {
			// "NO" tells the caller that the record matched no handled type and code pair.
			return "NO";
		}

		return "OK";
	}
}
