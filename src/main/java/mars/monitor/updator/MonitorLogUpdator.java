/*
 * Writes one monitor record as an upsert into a table chosen from its T_DATE: it runs the update
 * first and inserts only when the update changed no rows. Both SQL templates are loaded once, when
 * the class initialises. On each call they are filled from the record's own properties. A record
 * that neither statement changes is counted through MonitorInfoCollector and reported as FAIL.
 */
package mars.monitor.updator;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.LogUpdatorImpl;
import pluto.config.SqlManager;
import pluto.live.monitor.MonitorInfoCollector;
import pluto.util.StringUtil;

public class MonitorLogUpdator extends LogUpdatorImpl {

	private static final Logger log = LoggerFactory.getLogger(MonitorLogUpdator.class);
	private static String QUERY_INSERT_MONITORINFO				 = null ;
	private static String QUERY_UPDATE_MONITORINFO				 = null ;


	static 
	{
		QUERY_INSERT_MONITORINFO				= SqlManager.getQuery("LIVEEMS_MONITORCATCHER", "QUERY_INSERT_MONITORINFO");
		QUERY_UPDATE_MONITORINFO				= SqlManager.getQuery("LIVEEMS_MONITORCATCHER", "QUERY_UPDATE_MONITORINFO");
	}
	
	public String update(Object monitorLog) throws Exception
	{
		String sResult           = "";
		String sListTable        = "";
		String sInsertQuery      = "";
		String sUpdateQuery      = "";

		Properties oProp = (Properties)monitorLog;
		
		// The table suffix is the characters at indices 5 and 6 of T_DATE, so a T_DATE of
		// "XXXXX07..." selects MONITOR_07. A missing T_DATE, or one shorter than seven characters,
		// throws.
		sListTable = "MONITOR_".concat(oProp.getProperty("T_DATE").substring(5,7));
		
		// Stored back into the record so that the templates filled below can refer to it.
		oProp.setProperty("LIST_TABLE", sListTable);

		sInsertQuery = QUERY_INSERT_MONITORINFO;
		// Each template is substituted twice from the same properties, first for ${...} markers
		// and then for @{...} markers.
		sInsertQuery = StringUtil.ConvertString(sInsertQuery, oProp, "${", "}");
		sInsertQuery = StringUtil.ConvertString(sInsertQuery, oProp, "@{", "}");
		
		sUpdateQuery = QUERY_UPDATE_MONITORINFO;
		sUpdateQuery = StringUtil.ConvertString(sUpdateQuery, oProp, "${", "}");
		sUpdateQuery = StringUtil.ConvertString(sUpdateQuery, oProp, "@{", "}");

		if (executeUpdate(sUpdateQuery,null) > 0)
		{
			sResult = "SUCCESS";
		}
		else if (executeUpdate(sInsertQuery,null) > 0)
		{
			sResult = "SUCCESS";
		}
		else
		{
			// DB execute fail count plus
			MonitorInfoCollector.addCntUpdateFail();
			sResult = "FAIL";
		}

		return sResult;
	}
	
	
	public static void main(String[] args)
	{

	}
}
