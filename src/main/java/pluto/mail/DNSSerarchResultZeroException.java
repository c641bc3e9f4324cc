/*
 * Checked exception that DNSList stores when no MX answer contains a preference and host separated
 * by a space, leaving MX_LIST empty.
 */
package pluto.mail;

public class DNSSerarchResultZeroException extends Exception
{
	public DNSSerarchResultZeroException()
	{
		super();
	}

	public DNSSerarchResultZeroException(String arg0)
	{
		super(arg0);
	}

	public DNSSerarchResultZeroException(Throwable arg0)
	{
		super(arg0);
	}

	public DNSSerarchResultZeroException(String arg0, Throwable arg1)
	{
		super(arg0, arg1);
	}
}
