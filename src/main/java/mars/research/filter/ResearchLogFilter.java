/*
 * Pass-through filter: convert returns its input unchanged, and any filtering rules are ignored.
 */
package mars.research.filter;

import pluto.log.Log;
import pluto.log.LogFilter;

public class ResearchLogFilter implements LogFilter , Log {

	public void setFilteringRules(Object __FILTERING_RULES__) throws Exception {
	}

	public Object convert(Object __LOG_DATA__) throws Exception {
		return __LOG_DATA__ ;
	} 

}
