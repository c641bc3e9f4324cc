/*
 * Loads three query settings from the WINDFORCE_DUR section once, at class load, and copies them
 * into the inherited fields of each new instance. update passes a record on to the parent's update
 * only when its DT value is present and not blank. Otherwise it returns "DUR OPEN" without calling
 * the parent.
 */
package mars.tracking.mass.updator;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.TargetCheckResultUpdator;
import pluto.config.SqlManager;

public class DurUpdator extends TargetCheckResultUpdator {
	private static final Logger log = LoggerFactory.getLogger(DurUpdator.class);
	
	protected static String _QUERY_TARGET_CHECK = null;
	protected static List   _QUERY_UPDATE_LIST_RESULT_QUERYS = null;
	protected static List   _QUERY_UPDATE_COMMON_RESULT_QUERYS = null;
	
	static {
		try {
			_QUERY_TARGET_CHECK = SqlManager.getQuery("WINDFORCE_DUR", "QUERY_TARGET_CHECK"); 
			_QUERY_UPDATE_LIST_RESULT_QUERYS = SqlManager.getMultiQuery("WINDFORCE_DUR", "QUERY_UPDATE_LIST_RESULT_QUERYS"); 
			_QUERY_UPDATE_COMMON_RESULT_QUERYS = SqlManager.getMultiQuery("WINDFORCE_DUR", "QUERY_UPDATE_COMMON_RESULT_QUERYS"); 
		} catch(Exception e) {
			log.error(e.getMessage());
			// A failed query lookup exits the JVM during class loading, before any instance
			// exists.
			System.exit(1);
		}
	}
	
	public DurUpdator() {
		QUERY_TARGET_CHECK = _QUERY_TARGET_CHECK;
		QUERY_UPDATE_LIST_RESULT_QUERYS = _QUERY_UPDATE_LIST_RESULT_QUERYS;
		QUERY_UPDATE_COMMON_RESULT_QUERYS = _QUERY_UPDATE_COMMON_RESULT_QUERYS;

		if(log.isDebugEnabled()){}
	}

	/* 
	 * updates only when the DT field is present
	 */
	public String update(Object obj) throws Exception {
		String test = ((Properties)obj).getProperty("DT");
		
		// A whitespace-only DT counts as missing, since " " trims to length 0.
		if(test == null || test.trim().length() < 1){
			return "DUR OPEN";
		}
		
		return super.update(obj);
	}
}
