package pluto.mail.mx.exception;

/**
 * An InstantException, so a catch of InstantException also handles it.
 */
public class NoMXRecordFoundException extends InstantException {
	/**
	 * Exception with message
	 * 
	 * @param msg java.lang.String
	 */
	public NoMXRecordFoundException(String msg) {
		super(msg);
	}
}
