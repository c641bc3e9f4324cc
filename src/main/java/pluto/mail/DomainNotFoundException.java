/*
 * Checked exception that DNSList stores for unparsable domains, host-not-found answers and
 * rejected MX-less domains.
 */
package pluto.mail;

public class DomainNotFoundException extends Exception
{
	public DomainNotFoundException(String arg0)
	{
		super(arg0);
	}

	public DomainNotFoundException(Throwable arg0)
	{
		super(arg0);
	}
}
