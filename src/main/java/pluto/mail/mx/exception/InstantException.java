package pluto.mail.mx.exception;

/**
 * Base for the DNSSearchException subtypes raised by a single failed query.
 */
public class InstantException extends DNSSearchException {
	/**
	 * Constructor with message parameter
	 * 
	 * @param msg java.lang.String
	 */
	public InstantException(String msg) {
		super(msg);
	}
}
