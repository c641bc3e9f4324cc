package pluto.mail.mx.exception;

/**
 * An InstantException, so a catch of InstantException also handles it.
 */
public class ServerRefusedException extends InstantException {

	/**
	 * Exception with message
	 * 
	 * @param msg java.lang.String
	 */
	public ServerRefusedException(String msg) {
		super(msg);
	}
}
