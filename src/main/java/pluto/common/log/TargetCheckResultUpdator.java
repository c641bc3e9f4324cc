/*
 * Runs a check update and, only if it changes at least one row, runs the list-result queries and
 * then the common-result queries. It returns 'CONDITION FAIL' when no rows change and 'OK'
 * otherwise.
 */
package pluto.common.log;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TargetCheckResultUpdator extends LogUpdatorImpl {
    private static final Logger log = LoggerFactory.getLogger(TargetCheckResultUpdator.class);
	
	protected String QUERY_TARGET_CHECK = null;
	/**
	 * Neither list is checked for null here, so both must be set before update reaches that
	 * branch.
	 */
	protected List	 QUERY_UPDATE_LIST_RESULT_QUERYS = null;
	protected List	 QUERY_UPDATE_COMMON_RESULT_QUERYS = null;

	public TargetCheckResultUpdator() {
		super();
		
		if (log.isDebugEnabled()) {
		}
	}
	 
	public String update(Object obj) throws Exception {
	    
		int count = executeUpdate(QUERY_TARGET_CHECK, obj);
		if (count == 0) {
			return "CONDITION FAIL";
		} else {		
			executeUpdateList(QUERY_UPDATE_LIST_RESULT_QUERYS, obj);
			
			executeUpdateList(QUERY_UPDATE_COMMON_RESULT_QUERYS, obj);
		}
		return "OK";
	}
}
