/*
 * Keeps a process-wide cache of DNSList objects keyed by domain, and a pool of DNSGroupResolver
 * instances that query the configured DNS servers. init must run first. It reads the properties,
 * fills the server address array, pre-fills the pool and starts a monitor whose check pass calls
 * refreshMXRecored on every cached list. Callers take resolvers with getInstance and hand them
 * back through recycleInstance. When a relay server is configured, every domain maps to one
 * RelayDNSList and the cache is bypassed.
 */
package pluto.mail;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.SimpleResolver;

import pluto.log.LogChannel;
import pluto.log.LogChannelContainer;
import pluto.net.NetAddress;
import pluto.schedule.ScheduledMonitor;
import pluto.util.AmailHashtable;
import pluto.util.FIFOBuffer;
import pluto.util.KeyValueEntry;
import pluto.util.eMsStringTokenizer;

/**
 *
 * @class          LookupContainer
 * 
 * 도메인별 DNS 목록과 resolver 인스턴스를 관리한다.
 */
public class LookupContainer extends ScheduledMonitor {

	private static final Logger log = LoggerFactory.getLogger(LookupContainer.class); 
	
	/**
	 * Maps each domain to its DNSList and is created in the static block, so lookups do not depend
	 * on init; the shown code only adds entries and never removes them.
	 */
	private static AmailHashtable HASH_OF_DNS_LIST = null;

	public static int DNS_RESOLVER_LIST_LENGTH = 0;

	/**
	 * Both cycles are in milliseconds; init sets A_REFRESH_CYCLE from refresh.cycle and
	 * MX_REFRESH_CYCLE to three times that, so 43200000 gives 129600000.
	 */
	public static long MX_REFRESH_CYCLE = 129600000;

	public static long A_REFRESH_CYCLE = 43200000;

	protected static InetAddress[] DNS_RESOLVER_LIST = null;

	private static LogChannel LOG_CHANNEL = null;



	private static FIFOBuffer RESOLVER_CONTAINER = null;

	private static LookupContainer INNER_CONTAINER_INSTANCE = null;

	private static boolean RELAY_SERVER_PRESENT = false;

	private static String RELAY_SERVER_IP = null;

	private static DNSList RELAY_DNS_LIST = null;



	public static synchronized void init(Object prop) throws Exception {
		Properties tmp = (Properties) prop;

		String sChannelID = tmp.getProperty("logger");
		if (sChannelID != null)
			LOG_CHANNEL = LogChannelContainer.get(sChannelID);

		RELAY_SERVER_IP = tmp.getProperty("relay.server");
		// A present relay.server switches getDNSList, isInvalidDomain and registeDNSList to relay
		// behaviour for the rest of the process.
		RELAY_SERVER_PRESENT = (RELAY_SERVER_IP != null);

		if (RELAY_SERVER_PRESENT)
			RELAY_DNS_LIST = new RelayDNSList(RELAY_SERVER_IP);

		String tmpSize = tmp.getProperty("max.connection.contain", "50");
		try {
			// Pool capacity comes from max.connection.contain; a non-numeric value falls back to
			// 50.
			RESOLVER_CONTAINER = new FIFOBuffer(Integer.parseInt(tmpSize));
		} catch (Exception e) {
			log.error(e.getMessage());
			RESOLVER_CONTAINER = new FIFOBuffer(50);
		}

		String tmpRefreshCycle = tmp.getProperty("refresh.cycle");
		if (tmpRefreshCycle == null)
			throw new RuntimeException("refresh.cycle parameter is not set");

		try {
			A_REFRESH_CYCLE = Long.parseLong(tmpRefreshCycle);
			// If parsing fails, both cycles keep their earlier values and init continues.
			MX_REFRESH_CYCLE = 3 * A_REFRESH_CYCLE;
		} catch (Exception e) {
			log.error("LookupContainer", "exec error", e);
		}

		String tmplist = tmp.getProperty("server.list");
		if (tmplist == null)
			throw new RuntimeException("server.list parameter is not set");

		eMsStringTokenizer TOKEN = new eMsStringTokenizer(tmplist, ";");

		LinkedList list = new LinkedList();
		while (TOKEN.hasMoreTokens())
			list.add(TOKEN.nextToken());

		// The server addresses must be resolved before the pool is pre-filled, because every new
		// DNSGroupResolver is built from DNS_RESOLVER_LIST.
		DNS_RESOLVER_LIST_LENGTH = list.size();
		DNS_RESOLVER_LIST = new InetAddress[DNS_RESOLVER_LIST_LENGTH];
		for (int i = 0; i < DNS_RESOLVER_LIST_LENGTH; i++)
			DNS_RESOLVER_LIST[i] = NetAddress.getInetAddress(list.get(i).toString());

		try {
			int tmpInitSize = Integer.parseInt(tmp.getProperty("init.connection.contain", "10"));

			DNSGroupResolver[] arraySimpleResolver = new DNSGroupResolver[tmpInitSize];
			// All instances are taken before any is returned; taking and returning one at a time
			// would pop the same pooled resolver each round, so an empty pool here gets
			// init.connection.contain fresh resolvers (10 by default).
			for (int i = 0; i < tmpInitSize; i++)
				arraySimpleResolver[i] = getInstance();

			for (int i = 0; i < tmpInitSize; i++)
				recycleInstance(arraySimpleResolver[i]);
		} catch (Exception e) {
			log.error(e.getMessage());
			// A non-numeric or negative init.connection.contain stops the whole JVM instead of
			// throwing to the caller.
			System.exit(1);
		}

		String tmpMonitorCycle = tmp.getProperty("dns.monitor.cycle");
		if (tmpMonitorCycle == null)
			throw new RuntimeException("dns.monitor.cycle parameter is not set");

		try {
			INNER_CONTAINER_INSTANCE = new LookupContainer(Long.parseLong(tmpMonitorCycle));
			INNER_CONTAINER_INSTANCE.start();
		} catch (Exception e) {
			log.error("LookupContainer", "exec error", e);
		}
	}

	protected static synchronized DNSGroupResolver getInstance() {
		// Reuses a queued resolver when there is one, otherwise builds a new one; on a
		// construction failure it logs and returns null, which callers must handle.
		Object returnValue = RESOLVER_CONTAINER.pop();
		if (returnValue != null)
			return (DNSGroupResolver) returnValue;

		try {
			return new DNSGroupResolver(DNS_RESOLVER_LIST, SimpleResolver.DEFAULT_PORT);
		} catch (Throwable e) {
			log.error("LookupContainer", "resolver create error", e);
			log("DNSGroupResolver creation error");
			log(e);
			return null;
		}
	}

	protected static void recycleInstance(DNSGroupResolver tmp) {
		if (tmp == null)
			return;
		// Null is ignored, so a failed getInstance result can be passed back without a check.
		RESOLVER_CONTAINER.push(tmp);
	}

	public static synchronized void log(String logStr) {
		if (LOG_CHANNEL == null)
			log.info("LookupContainer log:{}", logStr);
		else {
			try {
				LOG_CHANNEL.write(logStr);
			} catch (Exception e) {
				log.error("LookupContainer", "log write error", e);
			}
		}
	}

	public static synchronized void log(Throwable thr) {
		if (LOG_CHANNEL == null)
			log.info("log channel is null", thr);
		else {
			try {
				LOG_CHANNEL.write(thr);
			} catch (Exception e) {
				log.error("log write error", e);
			}
		}
	}

	public static Throwable isInvalidDomain(String domain) {
		// Only cached lists can report an error; a domain not yet looked up, or any domain in
		// relay mode, gives null.
		if (RELAY_SERVER_PRESENT)
			return null;

		DNSList tmpList = (DNSList) HASH_OF_DNS_LIST.get(domain);
		if ((tmpList != null)) {
			if (tmpList.isError())
				return tmpList.getErrorMsg();
			else
				return null;
		} else {
			return null;
		}
	}

	public static DNSList getDNSList(String domain) {
		if (RELAY_SERVER_PRESENT)
			return RELAY_DNS_LIST;

		DNSList tmpList = (DNSList) HASH_OF_DNS_LIST.get(domain);
		if (tmpList != null) {
			return tmpList;
		}

		if (log.isDebugEnabled())
			log.debug("LookupContainer", "MissDomain-getDNSList", domain);

		// The first get runs unlocked; repeating it under the lock makes concurrent misses for one
		// domain share a single new DNSList.
		synchronized (LOCK_OF_LIST_CREATE) {
			tmpList = (DNSList) HASH_OF_DNS_LIST.get(domain);
			if (tmpList == null) {
				tmpList = new DNSList(domain);
				HASH_OF_DNS_LIST.put(domain, tmpList);
			}
			return tmpList;
		}
	}

	private static final Object LOCK_OF_LIST_CREATE = new Object();

	public static synchronized void registeDNSList(String domain, DNSList list) {
		if (RELAY_SERVER_PRESENT)
			return;

		HASH_OF_DNS_LIST.put(domain, list);
	}

	static {
		HASH_OF_DNS_LIST = new AmailHashtable(1000);
	}

	/**
	 * @param inter
	 */
	LookupContainer(long inter) {
		super(inter, "DNS Inner Monitor");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see pluto.schedule.ScheduledMonitor#check()
	 */
	protected void check() throws Exception {
		if (log.isDebugEnabled())
			log.debug("INNER DNS LIST CHECK START");

		StringBuffer tmpBuffer = new StringBuffer(128);
		try {
			Iterator iter = HASH_OF_DNS_LIST.iterator();
			KeyValueEntry entry = null;
			String key = null;
			DNSList value = null;
			while (iter.hasNext()) {
				entry = (KeyValueEntry) iter.next();
				key = entry.getKey().toString();
				value = (DNSList) entry.getValue();

				if (log.isDebugEnabled())
					log.debug("CHECK", key);

				// One StringBuffer is shared by every refresh in the pass; an exception from any
				// entry ends the pass, leaving later entries unrefreshed until the next check.
				value.refreshMXRecored(tmpBuffer);
			}

		} finally {
			tmpBuffer = null;
		}
	}
}
