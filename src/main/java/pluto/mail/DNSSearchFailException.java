/*
 * Checked exception that DNSList stores as its error when an MX search throws or every resolver
 * fails with no earlier list to keep.
 */
package pluto.mail;

public class DNSSearchFailException extends Exception
{
	public DNSSearchFailException() {
		super();
	}

	public DNSSearchFailException(String arg0) {
		super(arg0);
	}

	public DNSSearchFailException(Throwable arg0) {
		super(arg0);
	}

	public DNSSearchFailException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}
}
