package moon.logprocess.module;

import pluto.log.LogFilter;

/**
 * A filter.class that passes each record on unchanged (the send-log records need no conversion).
 */
public class NullLogFilter implements LogFilter {

	public void setFilteringRules(Object rules) throws Exception {
	}

	public Object convert(Object info) throws Exception {
		return info;
	}
}
