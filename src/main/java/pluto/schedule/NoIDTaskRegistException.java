package pluto.schedule;

/**
 * TaskManager Exception, thrown when a task without a TaskID is registered
 * to the TaskManager.
 */
public class NoIDTaskRegistException extends Exception {
	/**
	 * TaskManager throws one shared instance of this, with no message.
	 */
	public NoIDTaskRegistException() {

	}

	public NoIDTaskRegistException(String msg) {
		super(msg);
	}

}
