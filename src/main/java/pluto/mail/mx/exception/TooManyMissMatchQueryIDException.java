package pluto.mail.mx.exception;

/**
 * An InstantException, so a catch of InstantException also handles it.
 */
public class TooManyMissMatchQueryIDException extends InstantException {

	/**
	 * Exception with message
	 * 
	 * @param msg java.lang.String
	 */
	public TooManyMissMatchQueryIDException(String msg) {
		super(msg);
	}
}
