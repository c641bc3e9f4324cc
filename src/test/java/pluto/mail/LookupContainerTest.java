/*
 * Starts a local DNS server that serves two MX hosts for list.test, points LookupContainer at it,
 * and checks that the resolved list is ordered by MX preference, cached per domain, and still
 * ordered after a refresh.
 */
package pluto.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import testsupport.Dnsmasq;

class LookupContainerTest {

	@Test
	void dnsListOfADomainFromDnsmasqThroughDnsjava() throws Exception {
		String mxIp = Dnsmasq.loopback();
		try (Dnsmasq dns = new Dnsmasq("--mx-host=list.test,mx.list.test,10", "--address=/mx.list.test/" + mxIp,
				"--mx-host=list.test,mx2.list.test,20", "--address=/mx2.list.test/127.0.0.9")) {
			Properties prop = new Properties();
			prop.setProperty("server.list", dns.address);
			prop.setProperty("refresh.cycle", "0");
			prop.setProperty("dns.monitor.cycle", "60000");
			prop.setProperty("init.connection.contain", "2");
			LookupContainer.init(prop);

			DNSList list = LookupContainer.getDNSList("list.test");
			assertFalse(list.isError(), String.valueOf(list.getErrorMsg()));
			// Position 1 holds the preference-10 host as ip=host; position 2 below holds the
			// preference-20 host.
			assertEquals(mxIp + "=mx.list.test", list.getList(0, 1));
			// The second lookup returns the same object, so the list is cached.
			assertSame(list, LookupContainer.getDNSList("list.test"));
			// a later refresh (the monitor's, once refresh.cycle has passed) still starts at the lowest preference
			list.refreshMXRecored(new StringBuffer());
			assertEquals(mxIp + "=mx.list.test", list.getList(0, 1));
			assertEquals("127.0.0.9=mx2.list.test", list.getList(0, 2));
		}
	}
}
