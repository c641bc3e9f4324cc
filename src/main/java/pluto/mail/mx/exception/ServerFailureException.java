package pluto.mail.mx.exception;

/**
 * An InstantException, so a catch of InstantException also handles it.
 */
public class ServerFailureException extends InstantException {

	/**
	 * Exception with message
	 * @param msg java.lang.String
	 */
	public ServerFailureException(String msg) {
		super(msg);
	}
}
