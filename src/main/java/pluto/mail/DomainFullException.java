/*
 * Checked exception for a full domain, with an optional message.
 */
package pluto.mail;

public class DomainFullException extends Exception
{
	public DomainFullException()
	{
		super();
	}

	public DomainFullException(String msg)
	{
		super(msg);
	}
}
