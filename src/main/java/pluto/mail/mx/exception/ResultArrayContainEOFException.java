package pluto.mail.mx.exception;

/**
 * An InstantException, so a catch of InstantException also handles it.
 */
public class ResultArrayContainEOFException extends InstantException {

	/**
	 * Exception with message
	 * 
	 * @param msg java.lang.String
	 */
	public ResultArrayContainEOFException(String msg) {
		super(msg);
	}
}
