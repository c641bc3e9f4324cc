/*
 * Callback contract: init configures from properties, handleEvent receives a task with one of the
 * four STATE codes and any error, and releaseResource ends use.
 */
package pluto.schedule;

import java.util.Properties;

public interface TaskErrorHandler {
	public short STATE_INIT_ERROR = 0;

	public short STATE_PROCESS_ERROR = 1;

	public short STATE_PROCESS_SUCCESS = 2;

	public short STATE_PROCESS_DELETE = 3;

	public void init(Properties prop);

	public void handleEvent(short state, Task fail,
			Throwable thw);

	/**
	 * you should be close file or database object!!!
	 */
	public void releaseResource();
}
