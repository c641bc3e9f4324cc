/*
 * Filter stage: configured with rules, it converts one log record into another object.
 */
package pluto.log;

public interface LogFilter extends Log
{
	public void		setFilteringRules(Object rules) 	throws Exception;
	public Object 	convert(Object info) 		 	throws Exception;
}
