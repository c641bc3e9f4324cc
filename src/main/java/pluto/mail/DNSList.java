package pluto.mail;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.xbill.DNS.DClass;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;
import pluto.lang.Name;
import pluto.lang.eMsLocale;
import pluto.util.Cal;
import pluto.util.PlutoLinkedList;

/**
 * Per-domain cache of mail exchangers. The constructor resolves the domain's MX records through a
 * DNSGroupResolver borrowed from LookupContainer. setMXList pads, trims and sorts them into
 * MX_LIST. setAList then resolves each exchanger's A records into SERVER_LIST as "ip=host"
 * entries. getList picks one entry, rotating among the lowest-preference addresses by agent.
 * Failures are stored in error and error_msg for isError and getErrorMsg instead of being thrown.
 */
public class DNSList extends Name
{
    private static final Logger log = LoggerFactory.getLogger( DNSList.class );


	// VARIABLES___________________________________________________________________
	private String TARGET_DOMAIN = null;
	public final static int MX_REFERENCE_MAX_SIZE 		= 4;
	/**
	 * Set only in the constructor when the domain text cannot be parsed; isError then stays true
	 * for the life of the object.
	 */
	private boolean PERMANENT_ERROR_FLAG = false;

   	private boolean   error  		= false;
	private Throwable error_msg 	= null;
	/**
	 * Counts the leading SERVER_LIST entries that belong to the lowest MX preference; getList
	 * rotates among these.
	 */
	private int INDEX_OF_FIRST_REFERENCE_SEQUENCE = 0;

	private DNSSearchResult SERVER_LIST 	= null;
	/**
	 * -1 means no successful MX fetch yet; the failure branches test this value against 0 to
	 * decide whether an older list can be kept.
	 */
	private long MX_REFRESH_TIME = 0;
	private long A_REFRESH_TIME = 0;
	private LinkedList MX_LIST = null;

	/**
	 * Built once per domain and reused by every MX refresh.
	 */
	private Lookup SEARCH_LOOKUP = null;

	// Constructor______________________________________________________________
	protected DNSList()
	{
	}


	public DNSList(String domain)
	{
		super.setName("DNSList-"+domain);

		log(super.getName()+" create");

		if (log.isDebugEnabled())
        {
            log.debug("DNSList", "Start create Instance");
        }

		this.MX_REFRESH_TIME 	= -1;
		this.A_REFRESH_TIME 	= -1;
		this.MX_LIST = new LinkedList();
		this.TARGET_DOMAIN = domain;

		try
		{
            // MX record, IN class
            SEARCH_LOOKUP = new Lookup(org.xbill.DNS.Name.fromString(domain), Type.MX, DClass.IN);
			PERMANENT_ERROR_FLAG = false;
		}
		catch(TextParseException te)
		{
			// this domain is invalid
			PERMANENT_ERROR_FLAG = true;
			error_msg = new pluto.mail.DomainNotFoundException(te);

			// Returning here leaves MX_LIST empty and SERVER_LIST null, with isError true through
			// PERMANENT_ERROR_FLAG.
			return ;
		}

		if(log.isDebugEnabled())
        {
            log.debug("DNSList", "pass Create Lookup Instance");
        }

        StringBuffer tmpBuffer = null;

        try
        {
            tmpBuffer = new StringBuffer(128);
            // MX and A resolution both happen synchronously inside the constructor; DNS failures
            // are stored, not thrown.
            refreshMXRecored(tmpBuffer);
            tmpBuffer = null;
        }
        catch(Throwable e)
        {
            tmpBuffer = null;
            // Rethrowing Throwable compiles because refreshMXRecored declares no checked
            // exceptions, so only unchecked errors pass through.
            throw e;
        }

		if(log.isDebugEnabled()) log.debug("DNSList", "Start create Instance ... [OK]");
	}

	/**
	 * SERVER_INDEX works as a 1-based attempt number. Example: with 4 entries of which 2 are
	 * lowest preference, agent 3 and server 1 rotate to (3+1)%2 = 0, while server 3 goes directly
	 * to index 2.
	 */
	public synchronized String getList(int AGENT_INDEX, int SERVER_INDEX)
	{
		// A SERVER_INDEX equal to the size passes this check and maps to the last entry.
		if(SERVER_LIST.size() < SERVER_INDEX)
        {
            return null;
        }

		int TARGET_INDEX = 0;

		if(SERVER_INDEX > INDEX_OF_FIRST_REFERENCE_SEQUENCE)
		{
			if(log.isDebugEnabled()) log.debug("DNSList", "TARGET direct IDX:"+String.valueOf((SERVER_INDEX -1)));
			TARGET_INDEX = SERVER_INDEX -1;
		}
		else if(INDEX_OF_FIRST_REFERENCE_SEQUENCE > 0)
		{
			if(log.isDebugEnabled()) log.debug("DNSList", "TARGET rotate IDX:"+String.valueOf((AGENT_INDEX + SERVER_INDEX)%INDEX_OF_FIRST_REFERENCE_SEQUENCE));
			TARGET_INDEX = (AGENT_INDEX + SERVER_INDEX)%INDEX_OF_FIRST_REFERENCE_SEQUENCE;
		}
		// The result is clamped into 0 to size-1, which covers rotation results past the end and
		// an empty list (size-1 = -1, so index 0).
		TARGET_INDEX = TARGET_INDEX < SERVER_LIST.size()? TARGET_INDEX : SERVER_LIST.size()-1;
		TARGET_INDEX = TARGET_INDEX<0?0:TARGET_INDEX;

		return SERVER_LIST.get(TARGET_INDEX);
	}

	void refreshMXRecored(StringBuffer TMP_BUFFER)
	{
		if(log.isDebugEnabled()) log.debug("DNSList", "MX REFESH TIME:"+Cal.getDate(this.MX_REFRESH_TIME));

		// A refresh is skipped while the last successful fetch is younger than
		// LookupContainer.MX_REFRESH_CYCLE.
		if((this.MX_REFRESH_TIME + LookupContainer.MX_REFRESH_CYCLE) > System.currentTimeMillis())
		{
			if(log.isDebugEnabled()) log.debug("DNSList", "REFESH SKIP");
			return;
		}

		DNSGroupResolver __RESOLVE_SERVERS = null;
		List answers = null;
		int answer_result = -1;
		String answer_msg = null;

		try
		{
			__RESOLVE_SERVERS = LookupContainer.getInstance();
			if(__RESOLVE_SERVERS == null)
			{
				log.error("DNSList", "getting DNS Resolver error");
				setMXList((Object)(new ResolverCreationException("Resover Creation error")));
				return ;
			}

			// The buffer is cleared because process appends to it.
			TMP_BUFFER.setLength(0);
			answer_result = __RESOLVE_SERVERS.process(SEARCH_LOOKUP, TMP_BUFFER);

			if(answer_result == org.xbill.DNS.Lookup.SUCCESSFUL)
			{
				answers = SEARCH_LOOKUP.getResultMxList();
			}
			else
			{
				answer_msg = SEARCH_LOOKUP.getErrorString();
			}
		}
		catch(Throwable thw)
		{
			log(thw);

			// If an earlier good list exists, it is kept and the timer is restarted, so a failing
			// DNS is retried only after a full cycle.
			if(this.MX_REFRESH_TIME > 0)
			{
				this.MX_REFRESH_TIME = System.currentTimeMillis();
				return;
			}

			this.setMXList((Object)(new pluto.mail.DNSSearchFailException(thw)));

			return ;
		}
		finally
		{
			// The resolver group is returned on every path, including the early returns above and
			// a null from getInstance.
			LookupContainer.recycleInstance(__RESOLVE_SERVERS);
		}

		switch(answer_result)
		{
			case org.xbill.DNS.Lookup.SUCCESSFUL: // successful
				this.setMXList(answers);
				break;

			case org.xbill.DNS.Lookup.HOST_NOT_FOUND: // host not found
				if(log.isDebugEnabled()) log.info("LokupContainer", "HOST_NOT_FOUND:"+answer_msg);
				this.setMXList((Object)(new DomainNotFoundException(this.TARGET_DOMAIN+":"+answer_msg)));

				break;

			case org.xbill.DNS.Lookup.TYPE_NOT_FOUND: // type not found
				if(log.isDebugEnabled()) log.info("LookupContainer", "TYPE_NOT_FOUND:"+answer_msg);

				// The flag decides whether a domain without MX records is rejected or is treated
				// as its own exchanger.
				if( eMsLocale.NO_MX_RECORED_REJECT_FLAG )
				{
					this.setMXList((Object)(new DomainNotFoundException(this.TARGET_DOMAIN+":HAS NO MX RECORD")));
				}
				else
				{
					// setMXList casts its argument to PlutoLinkedList, so both this list and the
					// one from getResultMxList must be of that type. "10 domain" becomes "0010
					// domain" after padding.
					answers = new PlutoLinkedList();
					answers.add("10 "+this.TARGET_DOMAIN);

					this.setMXList(answers);
				}

				break;

			default:
				// A transient failure keeps the old list when one exists; otherwise the failure
				// becomes the error.
				if(this.MX_REFRESH_TIME > 0)
				{
					this.MX_REFRESH_TIME = System.currentTimeMillis();
				}
				else
				{
					this.setMXList((Object)(new pluto.mail.DNSSearchFailException(this.TARGET_DOMAIN+":"+answer_msg)));
				}

				return;
		}

		// Resetting the A timer forces refreshARecord to re-resolve addresses for the new MX list.
		// Both not-found cases also reach this point and run the A pass.
		this.MX_REFRESH_TIME = System.currentTimeMillis();
		this.A_REFRESH_TIME  = -1;

		refreshARecord(TMP_BUFFER);
	}

	void refreshARecord(StringBuffer TMP_BUFFER)
	{
		if(log.isDebugEnabled()) log.debug("DNSList", "A REFESH TIME:"+Cal.getDate(this.A_REFRESH_TIME));

		// The A pass is gated by its own cycle, A_REFRESH_CYCLE.
		if((this.A_REFRESH_TIME + LookupContainer.A_REFRESH_CYCLE) > System.currentTimeMillis())
		{
			if(log.isDebugEnabled()) log.debug("DNSList", "A RECORD REFESH SKIP");
			return;
		}

		setAList(TMP_BUFFER);

		this.A_REFRESH_TIME  = System.currentTimeMillis();
	}

	void setMXList(Object __SERVER_LIST)
	{
		PlutoLinkedList listServers = null;
		String sServer 			= null;

		// An error result leaves the previous MX_LIST untouched.
		if(__SERVER_LIST instanceof Throwable)
		{
			this.error = true;
			this.error_msg = (Throwable)__SERVER_LIST;

			return ;
		}

		listServers = (PlutoLinkedList)__SERVER_LIST;

		// The error is cleared before validation; the zero-result check below can set it again.
		error = false;

		this.MX_LIST.clear();

		Iterator iter = listServers.iterator();

		while(iter.hasNext())
		{
		    sServer = iter.next().toString();

		    int idx = sServer.indexOf(" ");
		    // Entries without a space carry no preference and host pair, so they are dropped.
		    if( idx < 0 )
		    {
		        log.info("DNSList", "Search Result Domain Invalid:"+sServer);
		        continue;
		    }

		    // pad the preference to four digits so the list sorts numerically
		    int plus = 4 - idx;

		    // Example: "5 mx.host." has its space at index 1, so 3 zeros are added, giving "0005
		    // mx.host.". Preferences of 4 or more digits get no padding.
		    for( ; plus > 0 ; plus -- )
            {
            	sServer = "0".concat( sServer );
		    }

		    // The trailing root dot is removed, leaving "0005 mx.host".
		    if ( sServer.endsWith(".") )
		    {
		    	this.MX_LIST.add( sServer.substring( 0, sServer.length() -1 ) );
		    }
		    else
		    	this.MX_LIST.add( sServer );
		}

		if(this.MX_LIST.size() < 1)
		{
			this.error = true;
			this.error_msg = new DNSSerarchResultZeroException("VALID DOMAIN IS NOT PRESENT");
			return ;
		}

		// After padding, string order matches numeric preference order for preferences up to 4
		// digits.
		Collections.sort(this.MX_LIST);
	}

	void setAList(StringBuffer TMP_BUFFER)
	{
		if(this.MX_LIST.size() < 1)
		{
			this.error = true;
			// error_msg is left unchanged, so getErrorMsg reports whatever failure emptied the
			// list.
			return;
		}

		String sServer = (String)this.MX_LIST.get(0);
		// Every entry contains a space because setMXList drops entries without one. After sorting,
		// the first entry holds the lowest preference.
		String ID = sServer.substring(0,sServer.indexOf(" "));
		String __TMP_ID__ = "";

		if(log.isDebugEnabled()) log.debug("DNSList", "MX LIST:"+this.MX_LIST.toString());

		// SERVER_LIST is replaced before the resolver check, so a resolver failure leaves it empty
		// rather than stale.
		this.SERVER_LIST = new DNSSearchResult(MX_LIST.size()+1);
		this.INDEX_OF_FIRST_REFERENCE_SEQUENCE = 0;

		DNSGroupResolver __RESOLVE_SERVERS = LookupContainer.getInstance();
		if(__RESOLVE_SERVERS == null)
		{
			this.error = true;
			this.error_msg = new ResolverCreationException("Resover Creation error");
			return;
		}

        Iterator iter = this.MX_LIST.iterator();

		while(iter.hasNext())
		{
			sServer = (String) iter.next();

			__TMP_ID__  = sServer.substring(0,sServer.indexOf(" "));

			String sServerDomain = sServer.substring(sServer.indexOf(" ")+1).trim();

			// search A-record
			List answers = getArecoredList( __RESOLVE_SERVERS, sServerDomain, TMP_BUFFER );

			// A host that fails to resolve is logged and skipped, so SERVER_LIST may end up with
			// fewer hosts than MX_LIST, or none.
			if(answers == null)
			{
				if(log.isDebugEnabled()) log.debug("DNSList", "lookup error:"+TMP_BUFFER.toString());
				LookupContainer.log(TMP_BUFFER.toString());
				continue;
			}

            Iterator iter2 = answers.iterator();
			while(iter2.hasNext())
			{
				String sIP = iter2.next().toString();
				this.SERVER_LIST.add(sIP+"="+sServerDomain);

				// count addresses that share the lowest MX preference
				if(__TMP_ID__.equals(ID))
				{
				    this.INDEX_OF_FIRST_REFERENCE_SEQUENCE ++;
				}
			}
		}
		// the borrowed resolver group goes back to the container, as in refreshMXRecored
		LookupContainer.recycleInstance(__RESOLVE_SERVERS);
		// Releases the spare capacity reserved from the MX count.
		this.SERVER_LIST.trimToSize();
	}

	List getArecoredList( DNSGroupResolver __RESOLVE_SERVERS, String sServerDomain, StringBuffer TMP_BUFFER )
	{
		// Clearing the buffer lets the caller log exactly this host's failure text.
		TMP_BUFFER.setLength(0);

		Lookup SEARCH_LOOKUP = null;

		try
		{
            // A record, IN class
            SEARCH_LOOKUP = new Lookup( org.xbill.DNS.Name.fromString(sServerDomain), Type.A, DClass.IN);
		}
		catch(Throwable e)
		{
			TMP_BUFFER.append("[");
			TMP_BUFFER.append(sServerDomain);
			TMP_BUFFER.append("]LookupCreationError-");
			TMP_BUFFER.append(e.toString());

			return null;
		}

		synchronized(SEARCH_LOOKUP)
		{
			int answer_result = __RESOLVE_SERVERS.process(SEARCH_LOOKUP, TMP_BUFFER);

			// The buffer already holds process's "Error:" text; this adds the host and the
			// Lookup's error string.
			if(answer_result != org.xbill.DNS.Lookup.SUCCESSFUL)
			{
				TMP_BUFFER.append("[");
				TMP_BUFFER.append(sServerDomain);
				TMP_BUFFER.append("]error-");
				TMP_BUFFER.append(SEARCH_LOOKUP.getErrorString());

				return null;
			}

			return SEARCH_LOOKUP.getResultMxList();
		}
	}

	public boolean isError()
	{
		// The result is true for a transient error or a domain that could not be parsed.
		return (this.error || this.PERMANENT_ERROR_FLAG );
	}

	public Throwable getErrorMsg()
	{
		return error_msg;
	}

	public String toString()
	{
		return this.SERVER_LIST.toString();
	}

	/**
	 * Both log overloads forward to LookupContainer's shared log.
	 */
	public void log(String log)
	{
		LookupContainer.log(log);
	}

	public void log(Throwable thw)
	{
		LookupContainer.log(thw);
	}

}
