/*
 * Registers a LogUpdator to handle records of a given key.
 */
package pluto.log;

public interface LogTypeUpdator
{
	public void setKeyUpdator(String key, LogUpdator updator);
}
