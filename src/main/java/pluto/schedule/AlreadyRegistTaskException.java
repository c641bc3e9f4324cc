package pluto.schedule;

/**
 * TaskManager exception thrown when a task with the same TaskID is already
 * registered.
 */
public class AlreadyRegistTaskException extends Exception {
	public AlreadyRegistTaskException() {

	}

	/**
	 * TaskManager.executeTask uses this form, with the duplicate ID in the message.
	 */
	public AlreadyRegistTaskException(String msg) {
		super(msg);
	}

}
