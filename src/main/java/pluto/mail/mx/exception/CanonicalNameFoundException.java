package pluto.mail.mx.exception;

/**
 * Unchecked, unlike the other lookup exceptions here, so callers need not declare it.
 */
public class CanonicalNameFoundException extends RuntimeException {
	/**
	 * Exception with message
	 * 
	 * @param msg java.lang.String
	 */
	public CanonicalNameFoundException(String msg) {
		super(msg);
	}
}
