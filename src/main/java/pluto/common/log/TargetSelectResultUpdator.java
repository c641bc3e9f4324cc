/*
 * Runs a select and copies the current row, reached by a single next(), into the log map. It then
 * runs the optional list and common update queries, which expand against that map and can use the
 * copied columns. If the select returns no row, it returns 'CONDITION FAIL'.
 */
package pluto.common.log;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.eMsResultSet;

public class TargetSelectResultUpdator extends LogUpdatorImpl {
	private static final Logger log = LoggerFactory.getLogger(TargetSelectResultUpdator.class);

	protected String QUERY_TARGET_CHECK = null;
	protected List QUERY_UPDATE_LIST_RESULT_QUERYS = null;
	protected List QUERY_UPDATE_COMMON_RESULT_QUERYS = null;

	public String update(Object obj) throws Exception {
		eMsResultSet RS = null;

		try {
			RS = executeQuery(QUERY_TARGET_CHECK, obj);
			// Only one row is read; any later rows are ignored.
			if (!RS.next()) {
				return "CONDITION FAIL";
			} else {
				// 조회 결과를 로그 정보에 넣는다.
				RS.putToMap((Map)obj, false);
			}
		} catch (Exception e) {
			log.error(getName(), e);
			// The error is logged under the instance name and then rethrown; the finally block
			// still closes the result set.
			throw e;
		} finally {
			if (RS != null)
				RS.close();
		}

		// Unlike the other check updators, a null list is skipped.
		if (QUERY_UPDATE_LIST_RESULT_QUERYS != null)
			executeUpdateList(QUERY_UPDATE_LIST_RESULT_QUERYS, obj);
		if (QUERY_UPDATE_COMMON_RESULT_QUERYS != null)
			executeUpdateList(QUERY_UPDATE_COMMON_RESULT_QUERYS, obj);
		return "OK";
	}
}
