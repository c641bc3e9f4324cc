package mars.tracking.mass.updator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.TargetSelectResultUpdator;
import pluto.config.SqlManager;

public class ErrorCorrectPreUpdator extends TargetSelectResultUpdator {
	private static final Logger log = LoggerFactory.getLogger(ErrorCorrectPreUpdator.class);
	
	protected static String _QUERY_TARGET_CHECK = null;
	protected static List _QUERY_UPDATE_LIST_RESULT_QUERYS = null;
	protected static List _QUERY_UPDATE_COMMON_RESULT_QUERYS = null;
	protected static String CHECK_INDEX = null;
	
	static {
		try {
			_QUERY_TARGET_CHECK = SqlManager.getQuery("WINDFORCE_ERROR_CORRECT", "QUERY_TARGET_CHECK"); 
			_QUERY_UPDATE_LIST_RESULT_QUERYS = SqlManager.getMultiQuery("WINDFORCE_ERROR_CORRECT", "QUERY_UPDATE_LIST_RESULT_QUERYS"); 
			_QUERY_UPDATE_COMMON_RESULT_QUERYS = SqlManager.getMultiQuery("WINDFORCE_ERROR_CORRECT", "QUERY_UPDATE_COMMON_RESULT_QUERYS"); 
		} catch(Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
		// Until init supplies check.index, this single space is the default.
		CHECK_INDEX=" ";
	}
	
	public final static void init(Object tmp) throws Exception {
		Properties prop = (Properties)tmp;		
		// check.index is kept as one string; its entries, separated by spaces, commas or other
		// non-word characters, are matched whole.
		CHECK_INDEX = prop.getProperty("check.index", " ");
		
		if(log.isDebugEnabled()){}
	}

	
	public ErrorCorrectPreUpdator() {
		QUERY_TARGET_CHECK = _QUERY_TARGET_CHECK;
		QUERY_UPDATE_LIST_RESULT_QUERYS = _QUERY_UPDATE_LIST_RESULT_QUERYS;
		QUERY_UPDATE_COMMON_RESULT_QUERYS = _QUERY_UPDATE_COMMON_RESULT_QUERYS;
	}

	/*
	 * only send types listed in check.index are updated
	 */
	public String update(Object logMap) throws Exception {
		Map prop = (Map)logMap;
		String __SEND_TYPE__ = (String)prop.get("STYPE");
		
		// This is a whole-entry test. With "AUTO MASS", only STYPE "AUTO" or "MASS" passes;
		// a missing or empty STYPE does not.
		if(__SEND_TYPE__ == null || __SEND_TYPE__.length() == 0
				|| !Arrays.asList(CHECK_INDEX.trim().split("\\W+")).contains(__SEND_TYPE__))return "NONE";

		return super.update(logMap);	
		
	}	
}
