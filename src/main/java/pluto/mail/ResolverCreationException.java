/*
 * Checked exception built from either a message or a cause.
 */
package pluto.mail;

public class ResolverCreationException extends Exception {

	public ResolverCreationException(String arg0) {
		super(arg0);
	}
	
	public ResolverCreationException(Throwable arg0) {
		super(arg0);
	}

}
