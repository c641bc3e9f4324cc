package pluto.mail.mx.exception;

/**
 * Checked exception, kept outside the DNSSearchException hierarchy.
 */
public class NotImplementedException extends Exception {
	/**
	 * Exception with message
	 * 
	 * @param msg java.lang.String
	 */
	public NotImplementedException(String msg) {
		super(msg);
	}
}
