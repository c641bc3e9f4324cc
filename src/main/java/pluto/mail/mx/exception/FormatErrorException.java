package pluto.mail.mx.exception;

/**
 * Checked exception, kept outside the DNSSearchException hierarchy.
 */
public class FormatErrorException extends Exception {

	/**
	 * Exception with message
	 * 
	 * @param msg java.lang.String
	 */
	public FormatErrorException(String msg) {
		super(msg);
	}
}
