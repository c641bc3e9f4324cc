package pluto.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import testsupport.Dnsmasq;

class LookupContainerTest {

	@Test
	void dnsListOfADomainFromDnsmasqThroughDnsjava() throws Exception {
		String mxIp = Dnsmasq.loopback();
		try (Dnsmasq dns = new Dnsmasq("--mx-host=list.test,mx.list.test,10", "--address=/mx.list.test/" + mxIp)) {
			Properties prop = new Properties();
			prop.setProperty("server.list", dns.address);
			prop.setProperty("refresh.cycle", "60000");
			prop.setProperty("dns.monitor.cycle", "60000");
			prop.setProperty("init.connection.contain", "2");
			LookupContainer.init(prop);

			DNSList list = LookupContainer.getDNSList("list.test");
			assertFalse(list.isError(), String.valueOf(list.getErrorMsg()));
			assertEquals(mxIp + "=mx.list.test", list.getList(0, 1));
			assertSame(list, LookupContainer.getDNSList("list.test"));
		}
	}
}
