package jupiter.mass.send.basic;

/**
 * Thrown by a running send when its stop flag is found; ends the send.
 */
public class SendStopException extends Exception {

	private static final long serialVersionUID = 1L;

	public SendStopException(String message) {
		super(message);
	}
}
