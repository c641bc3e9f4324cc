package pluto.mail.mx.exception;

/**
 * Base of InstantException and PermanenceException; catching it covers both branches.
 */
public class DNSSearchException extends Exception {
	/**
	 * Exception with message
	 * 
	 * @param msg java.lang.String
	 */
	public DNSSearchException(String msg) {
		super(msg);
	}
}
