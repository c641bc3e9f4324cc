package pluto.mail.mx.exception;

/**
 * A PermanenceException, so it is caught together with other permanent lookup failures.
 */
public class NameNotKnownException extends PermanenceException {
	/**
	 * Exception with message
	 * 
	 * @param msg java.lang.String
	 */
	public NameNotKnownException(String msg) {
		super(msg);
	}
}
