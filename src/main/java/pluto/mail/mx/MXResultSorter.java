/*
 * Collects the records of a DNS mail-exchanger answer and turns them into an ordered list of
 * target addresses. MX records become entries in a circular doubly linked list with a sentinel
 * header, kept in ascending preference order. Address records are attached to the entry with the
 * same name, and alias records rename or merge entries. The SOA record fills the serial, ttl and
 * master-name fields that getSOAInetAddress later resolves. After parsing, calculateMxCounts must
 * run to prune entries without addresses and count the lowest-preference ones before setResult
 * copies addresses into an MXSearchResult.
 */
package pluto.mail.mx;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.mail.mx.exception.CanonicalNameFoundException;
import pluto.mail.mx.exception.NoMXRecordFoundException;
import pluto.net.NetAddress;

public class MXResultSorter
{
	private static final Logger log = LoggerFactory.getLogger(MXResultSorter.class);
	/**
	 * Single shared instance thrown by addCanonicalName to signal that two entries were merged
	 * into one.
	 */
	static final CanonicalNameFoundException CANONICAL_NAME_FOUND_EXCEPTION = new CanonicalNameFoundException("final");
	long serial = -1;
	/**
	 * Holds the SOA record's final field, the minimum, which putStartOfAuth reads last.
	 */
	long ttl = -1;
	/**
	 * Lowest preference among entries that have addresses, set by calculateMxCounts; stays
	 * Integer.MAX_VALUE when no entry survives.
	 */
	int minref = -1;
	String SOA_MASTER_DNS = null;
	String NORMAL_DNS = null;
	/**
	 * Packed address of the SOA master name; 0 means not yet known, and getSOAInetAddress resolves
	 * it by name in that case.
	 */
	int SOA_MASTER_DNS_IP = 0;
	/**
	 * Chooses whether getSOAInetAddress resolves the SOA master name or the name server given to
	 * addNameServer.
	 */
	boolean exactSOA = false;

	/**
	 * Sentinel of the circular list: an empty list is the header linked to itself, and every walk
	 * stops on reaching it again.
	 */
	protected Entry header = new Entry("header", -1, null, null);
	public MXResultSorter()
	{
		header.next = header.previous = header;
	}
	public synchronized void putMailExchanger(DNSInputStream dnsIn) throws IOException
    {
        // MX data on the wire is a 16-bit preference followed by the exchange name, so the reads
        // must stay in this order.
        int preference = dnsIn.readShort();
        String mx = dnsIn.readDomainName();
        addMailExchanger(mx, preference);
    }

    public synchronized void putAddress(String domain, DNSInputStream dnsIn) throws IOException
    {
        int octet1 = dnsIn.readByte();
        int octet2 = dnsIn.readByte();
        int octet3 = dnsIn.readByte();
        int octet4 = dnsIn.readByte();
        // The four octets are packed into one int by LookupUtil before being matched to an entry
        // by name.
        addAddress(domain, LookupUtil.getIntIPToInetInt(octet1, octet2, octet3, octet4));
    }

    public synchronized void putStartOfAuth(DNSInputStream dnsIn) throws IOException
    {
        if (log.isDebugEnabled()) log.debug("MXResultSorter put SOA");
    	// SOA fields are read in wire order: master name, responsible mailbox, serial, refresh,
    	// retry, expire, minimum. Each debug/else branch consumes the same field either way, so
    	// the stream stays aligned whether or not debug logging is on.
    	SOA_MASTER_DNS = dnsIn.readDomainName();
        if (log.isDebugEnabled()) log.debug("origin:"+SOA_MASTER_DNS);
        if (log.isDebugEnabled())
        {   String mailAddress = dnsIn.readDomainName();
            log.debug("mailAddress:"+mailAddress);
        }   else
        {   dnsIn.readDomainName();
        }
        serial = dnsIn.readInt();
        if (log.isDebugEnabled()) log.debug("serial:"+serial);

        if (log.isDebugEnabled())   	{ long refresh = dnsIn.readInt();
        		                              log.debug("refresh:"+refresh);
    					        }else dnsIn.readInt();
        
        if (log.isDebugEnabled()) 	{ long retry = dnsIn.readInt();
             								      log.debug("retry:"+retry);
           						}else dnsIn.readInt();
    						
        if (log.isDebugEnabled()) { long expire = dnsIn.readInt();
                                      log.debug("expire:"+expire);
                                  }else dnsIn.readInt();
    					
    	ttl = dnsIn.readInt();
        if (log.isDebugEnabled())
        	{
            log.debug("ttl:"+ttl);
        	}
    }

    public synchronized void addNameServer(String domain)
    {   
    	NORMAL_DNS = domain;
    	// Once set, exactSOA stays true until clear; clear does not reset ttl or hasCanonicalName.
    	if (NORMAL_DNS.equalsIgnoreCase(SOA_MASTER_DNS)) exactSOA = true;
    }

    public synchronized void addAddress(String domain, int iIP)
    {
        // The SOA master's address is captured even when no MX entry has that name, which lets
        // getSOAInetAddress skip its lookup.
        if (SOA_MASTER_DNS != null && domain.equalsIgnoreCase(SOA_MASTER_DNS)) SOA_MASTER_DNS_IP = iIP;
        if (domain == null) 
    	{
            if (log.isDebugEnabled()) throw new RuntimeException("DOMAIN IS NULL");
    		return;
    	}

        // Case-insensitive linear search; the first matching entry gets the address, and an
        // address whose name has no entry is dropped.
        for (Entry nextEntry = header.next; nextEntry!=header; nextEntry = nextEntry.next)
        {
            if (domain.equalsIgnoreCase(nextEntry.domain))
            {   nextEntry.listArecord.add(iIP);
                return;
            }
        }


    }
    boolean hasCanonicalName = false;
    public boolean hasCanonical() { return hasCanonicalName; }
    public void clearCanonical() { hasCanonicalName = false; }

    public synchronized void addCanonicalName(String fromDomain, String toDomain)
    {
		if (fromDomain.equalsIgnoreCase(toDomain)) return;
		hasCanonicalName = true;
		Entry targetEntry = null;
		Entry sourceEntry = null;
		// Both names are found in one pass; if several entries share a name, the last one seen is
		// used.
		for (Entry nextEntry = header.next; nextEntry!=header; nextEntry = nextEntry.next)
		{
			if (nextEntry.domain.equalsIgnoreCase(toDomain))
			{   targetEntry = nextEntry;
			}
			if (nextEntry.domain.equalsIgnoreCase(fromDomain))
			{   sourceEntry = nextEntry;
			}
		}

		if (sourceEntry == null)  { log("HAS CANONICAL BUT SOURCE ENTRY IS NULL"); return; }
    	// With no entry for the target yet, the source entry is renamed in place so later address
    	// records for the target name attach to it.
    	if (targetEntry == null ) 
		{   sourceEntry.domain = toDomain; 
			return; 
		}

        // When both names have entries, the one with the larger preference is unlinked and
        // destroyed. Example: source at 10 and target at 20 removes the target; on a tie the
        // target is removed as well.
        if (targetEntry.preference < sourceEntry.preference) {
            sourceEntry.next.previous = sourceEntry.previous;
            sourceEntry.previous.next = sourceEntry.next;
            sourceEntry.destroy();
        }   else {
            targetEntry.next.previous = targetEntry.previous;
            targetEntry.previous.next = targetEntry.next;
            targetEntry.destroy();

        }
        // Thrown only after a merge; a rename or ignored alias returns normally, so callers must
        // catch this to go on.
        throw CANONICAL_NAME_FOUND_EXCEPTION;


    }

    public synchronized void addMailExchanger(String domain, int preference)
    {   
        if (domain == null)
        {
            if (log.isDebugEnabled()) throw new RuntimeException("DOMAIN IS NULL");
            return;
        }

    	Entry nextEntry;
        // Stops at the first entry with a strictly greater preference, so equal preferences keep
        // arrival order. Example: with 10, 20, 30, a new 20 lands between the old 20 and 30. If
        // none is greater the loop ends on the header and the entry is appended at the tail.
        for (nextEntry = header.next; nextEntry!=header; nextEntry = nextEntry.next)
        {
            if (preference < nextEntry.preference)
            {   break;
            }
        }


        // The constructor sets the new entry's own links; the next two lines splice its neighbours
        // onto it.
        Entry newEntry = new Entry(domain, preference, nextEntry, nextEntry.previous);
        newEntry.previous.next = newEntry;
        newEntry.next.previous = newEntry;
    }

    /**
     * Resets the SOA fields and empties the list so the sorter can be reused; each entry's address
     * list is emptied.
     */
    public void clear()
    {
    	serial = -1;
    	minref = -1;
    	SOA_MASTER_DNS = null;
    	NORMAL_DNS = null;
    	SOA_MASTER_DNS_IP = 0;
    	exactSOA = false;
        Entry nextEntry = header.next;
		while (nextEntry != header)
		{   Entry targetEntry = nextEntry;
		    // The successor is saved before unlinking because Entry.clear nulls the links.
		    nextEntry = targetEntry.next;
		    targetEntry.next.previous = targetEntry.previous;
			targetEntry.previous.next = targetEntry.next;
            targetEntry.clear();
		}
    }

    /**
     * After this the header is null, so any later call that walks the list fails; the sorter
     * cannot be reused.
     */
    public void destroy()
    {   clear();
        header = null;
    }
	
    
	public void printResult()
	{   
	    log.debug("min:" + String.valueOf(minref));
	    log.debug("serial:" + String.valueOf(serial));
		for (Entry nextEntry = header.next; nextEntry!=header; nextEntry = nextEntry.next)
		{
		    log.debug((nextEntry.preference<0?"ETC:":"MailExchanger:")+ nextEntry.domain +"/" + String.valueOf(nextEntry.preference));
		    int iIP;
			// Addresses are listed from last added to first, the same order setResult uses.
			for (int iIPs = nextEntry.listArecord.size; iIPs > 0; iIPs--)
			{   iIP = nextEntry.listArecord.get(iIPs-1);
			    byte[] byteIP = LookupUtil.getIntToInetByteArray(iIP);
				log.debug("Address:" + (byteIP[0]&0xff)  + "." + (byteIP[1]&0xff)  + "." + (byteIP[2]&0xff) + "." + (byteIP[3]&0xff));
			}
			
		}		
		
	}
	
	public int minMxCount = 0;
	public int etcMxCount = 0;
	
	public void calculateMxCounts() throws NoMXRecordFoundException
	{
		minMxCount = 0;
		etcMxCount = 0;
		// Remove MX entries without A records and find the lowest preference
		Entry nextEntry = header.next;
		minref = Integer.MAX_VALUE;
		while ( nextEntry != header )
		{
		    // After each removal the scan restarts from the head and minref is reset, so the
		    // minimum covers survivors only.
		    if ( nextEntry.listArecord.size == 0 )
		    {//It is a Lost Domain and will be removed from list
		        nextEntry.previous.next = nextEntry.next;
		        nextEntry.next.previous = nextEntry.previous;
		        nextEntry.destroy();
		        minref = Integer.MAX_VALUE;
		        nextEntry = header.next;
		    }else{
		        if ( nextEntry.preference < minref ) minref = nextEntry.preference;
		        nextEntry = nextEntry.next;
		    }
		}
		
		
		// Example: preferences 10 with 2 addresses, 10 with 1, 20 with 1 and 30 with none: 30 is
		// removed, minref is 10, minMxCount is 3 and etcMxCount is 1.
		for( nextEntry = header.next; nextEntry!=header; nextEntry = nextEntry.next)
		{   if (nextEntry.preference == minref) minMxCount += nextEntry.listArecord.size;
			else if (nextEntry.preference >= 0) etcMxCount += nextEntry.listArecord.size;
		}
		
		// An empty list leaves both counts at 0 and also ends here.
		if (minMxCount == 0)
		{
			throw new NoMXRecordFoundException("NO MX Record or MX Record has no A Record");
		}
		
	}
	
	
	/**
	 * Counts entries, not addresses, with non-negative preference.
	 */
	public int getMXDomainCount()
	{
	    int returnValue = 0;
	    for( Entry nextEntry = header.next; nextEntry!=header; nextEntry = nextEntry.next)
	    {   
	        if (nextEntry.preference >= 0) 
	            returnValue++;
	    }
	    
	    return returnValue;
	    
	}
	
	/**
	 * Must follow calculateMxCounts. When every preference is non-negative, the ascending order
	 * puts the minMxCount lowest-preference addresses in slots 0 onward, which is why that count
	 * is stored as INDEX_OF_FIRST_REFERENCE_SEQUENCE.
	 */
	public void setResult(MXSearchResult result)
	{
	    int idx = 0;
		int iIP;
		
		Entry nextEntry = header.next;
		result.INDEX_OF_FIRST_REFERENCE_SEQUENCE = minMxCount;
		result.SEARCH_TIME = System.currentTimeMillis();
		result.setError(0, null);
		while( nextEntry != header)
		{
			if (log.isDebugEnabled())
				log.debug((nextEntry.preference<0?"ETC:":"MailExchanger:")+ nextEntry.domain +"/" + String.valueOf(nextEntry.preference));
		
			if (nextEntry.preference >= 0)
			{
				for (int iIPs = nextEntry.listArecord.size; iIPs > 0; iIPs--)
				{iIP = nextEntry.listArecord.get(iIPs-1);
				 if (log.isDebugEnabled())
				 {  byte[] byteIP = LookupUtil.getIntToInetByteArray(iIP);
					log.debug("Address:" + (byteIP[0]&0xff)  + "." + (byteIP[1]&0xff)  + "." + (byteIP[2]&0xff) + "." + (byteIP[3]&0xff));
                 }
				// idx runs on across entries, so result slots are contiguous in list order.
				result.set(idx, nextEntry.domain, iIP);
				idx++;
				}
			}
			nextEntry = nextEntry.next;
		
		}
		
	}
	/**
	 * Resolves by name when no address for the SOA master arrived in the answer: the SOA name
	 * itself when exactSOA is set, otherwise the name server from addNameServer. The result is
	 * packed and cached in SOA_MASTER_DNS_IP, so later calls skip the lookup; null is returned
	 * when nothing is known.
	 */
	public InetAddress getSOAInetAddress() throws UnknownHostException
    {
        if (SOA_MASTER_DNS_IP == 0 && SOA_MASTER_DNS != null)
        {
            if (log.isDebugEnabled()) log("no soa contain ip:" + SOA_MASTER_DNS);
            InetAddress inet = InetAddress.getByName(SOA_MASTER_DNS);
            if (exactSOA) inet = InetAddress.getByName(SOA_MASTER_DNS);
            else inet = InetAddress.getByName(NORMAL_DNS);
            String hostip = inet.getHostAddress();
            int[] address = NetAddress.getIntArray(hostip);
            SOA_MASTER_DNS_IP = LookupUtil.getIntIPToInetInt(address[0], address[1], address[2], address[3]);
        }
        if (SOA_MASTER_DNS_IP == 0) return null;
        byte[] address = LookupUtil.getIntToInetByteArray(SOA_MASTER_DNS_IP);

        return InetAddress.getByAddress(address);
    }
    
	/**
	 * Messages go through LookupCacheManager rather than the slf4j logger.
	 */
	static final void log(String log_) {    LookupCacheManager.log(log_); }
	static final void log(Throwable log)  {    LookupCacheManager.log(log); }
	
	/**
	 * One list node: an exchanger name, its preference and its distinct addresses.
	 */
	protected static class Entry
	{
		
		protected String domain;
		protected int preference = -1;
		protected Entry next;
		protected Entry previous;
		protected AddressArrayList listArecord = null;

		Entry(String d, int pref, Entry n,Entry p)
		{
			domain = d;
			next = n;
			previous = p;
			preference = pref;
			listArecord = new AddressArrayList();
		}


		protected void putARecord(int aRecord)
		{
			listArecord.add(aRecord);
		}

		void setPreference(int pref)
		{	
			this.preference = pref;
		}
		
		/**
		 * Unlike destroy, keeps the address array for reuse and only empties it.
		 */
		void clear()
		{
            domain = null;
            next = null;
            previous = null;
            listArecord.clear();
		}
		void destroy()
		{
		    domain = null;
		    next = null;
		    previous = null;
		    listArecord.destroy();
            
		}

		
		
	}
	
	
	/**
	 * Growable int array that ignores duplicates, so each address is held once per entry.
	 */
	static class AddressArrayList 
	{
		private int[] elementData;
		private int size;
		AddressArrayList(int initialCapacity) {
			super();
			elementData = new int[initialCapacity];
		}
		AddressArrayList() { this(10); }
		
		void ensureCapacity(int minCapacity) {
			int oldCapacity = elementData.length;
			if (minCapacity > oldCapacity) {
				int[] oldData = elementData;
				// Grows by half plus one: capacity 10 becomes 16 when an eleventh address arrives.
				int newCapacity = (oldCapacity * 3) / 2 + 1;
				if (newCapacity < minCapacity) newCapacity = minCapacity;
				elementData = new int[newCapacity];
				System.arraycopy(oldData, 0, elementData, 0, size);
			}
		}
		
		int size() {
			return size;
		}

		int get ( int index) {
			return elementData[index];
		}
		
		void add(int o) {
			// Duplicate check is linear, so each add costs time proportional to the stored count.
			for (int i = 0; i < size; i++) 
			{	
			    if (elementData[i] == o)
					return;
			}

			ensureCapacity(size + 1);
			elementData[size++] = o;
		}		
		
		
		void clear() { size = 0; }
		/**
		 * A size of -1 and a null array mark the list as released; it must not be used afterwards.
		 */
		void destroy() { size = -1; elementData = null; }
		
	}

}
