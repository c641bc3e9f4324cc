/*
 * Processing stage configured by rules; process returns nothing and declares no checked
 * exceptions.
 */
package pluto.log;

public interface LogProcessor extends Log
{
	public void setProcessingRules(Object rules) throws Exception;
	public void process(Object info);
}
