package pluto.mail.mx.exception;

/**
 * Checked exception, kept outside the DNSSearchException hierarchy.
 */
public class LookupUnknownException extends Exception {
	/**
	 * Exception with message
	 * 
	 * @param msg java.lang.String
	 */
	public LookupUnknownException(String msg) {
		super(msg);
	}
}
