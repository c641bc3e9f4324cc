/*
 * Tags each Properties log record with STYPE REAL and KIND MONITOR. Filtering rules are ignored.
 */
package mars.monitor.filter;

import java.util.Properties;

import pluto.log.Log;
import pluto.log.LogFilter;

public class MonitorLogFilter implements LogFilter , Log {

	public void setFilteringRules(Object __FILTERING_RULES__) throws Exception {
	}
	
	public Object convert(Object __LOG_DATA__) throws Exception {
		// Changes the caller's object in place and returns it. Any argument that is not a
		// Properties throws ClassCastException.
		Properties  oProp =	(Properties)__LOG_DATA__ ;
		oProp.setProperty("STYPE"  , "REAL");
		oProp.setProperty("KIND"   , "MONITOR");
		return oProp;
	}
	
	public static void main(String[] args)
	{

	}

}
