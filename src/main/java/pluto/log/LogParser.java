/*
 * Parser stage that turns one text line into a record object and can be handed a processor to pass
 * results on to.
 */
package pluto.log;

public interface LogParser extends Log
{
	public void setParsingRules(Object rules) 				throws Exception;
	public void setExternalLogProcessor(LogProcessor processor) throws Exception;
	public Object parse(String line) throws Exception;
}
