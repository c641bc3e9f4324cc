/*
 * Tries one MX or A Lookup against a fixed group of DNS servers in order, all sharing one port.
 * Each server gets a SimpleResolver at construction. process installs each resolver in turn and
 * runs the Lookup, stopping at the first success or definitive not-found. Other failures are
 * appended to the caller's buffer before moving on. The method is synchronized, so one group
 * serves one lookup at a time.
 */
package pluto.mail;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.xbill.DNS.SimpleResolver;

public class DNSGroupResolver
{
    private static final Logger log = LoggerFactory.getLogger( DNSGroupResolver.class );


	SimpleResolver[] SERVER_LIST = null;

	public DNSGroupResolver(InetAddress[] addrs, int port)
		throws UnknownHostException
	{
		// An empty address array gives an empty list, and process then returns 99 at once.
		SERVER_LIST = new SimpleResolver[addrs.length];

		for(int i =0; i<addrs.length; i++)
		{
			SERVER_LIST[i] = new SimpleResolver(addrs[i]);
			SERVER_LIST[i].setPort(port);
		}
	}

	public synchronized int process(Lookup SEARCH_LOOKUP, StringBuffer eBuffer)
	{
		// The buffer is appended to, not cleared, so callers reset it first; DNSList does so
		// before each call.
		eBuffer.append("Error:");

		for(int i=0; i<SERVER_LIST.length; i++)
		{
			SEARCH_LOOKUP.setResolver(SERVER_LIST[i]);

			SEARCH_LOOKUP.run();

			int answer_result = -1;

			answer_result = SEARCH_LOOKUP.getResult();

			switch(answer_result)
			{
				case org.xbill.DNS.Lookup.SUCCESSFUL : // successful
					if(log.isDebugEnabled())
					{
						log.debug("DNSGroupResolver", SERVER_LIST[i].toString()+"search success");
					}

					return org.xbill.DNS.Lookup.SUCCESSFUL;

				// A not-found answer is authoritative, so the other servers are not asked and the
				// code is returned as is.
				case org.xbill.DNS.Lookup.HOST_NOT_FOUND : // host not found
				case org.xbill.DNS.Lookup.TYPE_NOT_FOUND : // type not found
					return answer_result;

				default :

					// Failed servers are recorded in the form "Error:*server1[msg]*server2[msg]"
					// as each one is tried.
					eBuffer.append("*");
					eBuffer.append(SERVER_LIST[i].toString());
					eBuffer.append("[");
					eBuffer.append(SEARCH_LOOKUP.getErrorString());
					eBuffer.append("]");

					continue;
			}
		}

		// Only when every server fails does the Lookup's own error string get replaced with the
		// accumulated text.
		SEARCH_LOOKUP.setErrorString( eBuffer.toString() );

		// Callers treat any code other than SUCCESSFUL, HOST_NOT_FOUND or TYPE_NOT_FOUND as a
		// transient failure.
		return 99; // every resolver failed
	}
}
