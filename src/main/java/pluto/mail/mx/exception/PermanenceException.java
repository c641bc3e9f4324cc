package pluto.mail.mx.exception;

/**
 * Sibling of InstantException under DNSSearchException, so the two branches can be caught
 * separately.
 */
public class PermanenceException extends DNSSearchException {

	/**
	 * Exception with message
	 * 
	 * @param msg java.lang.String
	 */
	public PermanenceException(String msg) {
		super(msg);
	}
}
