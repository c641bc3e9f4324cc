/*
 * Tests LookupCacheManager's MX lookup against a dnsmasq that answers only the records given. The
 * first test resolves a domain, checks that a file was written under the cache base, and then
 * reads the same data back from the disk cache once dnsmasq has stopped. The second test shows
 * that an unknown domain is reported invalid only after its third failed resolution. Each test
 * calls init afresh, and each calls touch() on a result before reading it.
 */
package pluto.mail.mx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import pluto.mail.mx.exception.NameNotKnownException;
import testsupport.Dnsmasq;

class LookupCacheManagerTest {

	/**
	 * server.list takes the address of the DNS server, and disk.cache.base takes the temporary
	 * folder that the tests inspect for cache files.
	 */
	static void init(String server, File cache) throws Exception {
		Properties prop = new Properties();
		prop.setProperty("server.list", server);
		prop.setProperty("disk.cache.base", cache.getPath());
		prop.setProperty("lookup.success.ttl", "600000");
		prop.setProperty("lookup.error.ttl", "600000");
		LookupCacheManager.init(prop);
	}

	@Test
	void mxAndAFromDnsmasqThenFromTheDiskCache() throws Exception {
		File cache = Files.createTempDirectory("mxcache").toFile();
		String mxIp = Dnsmasq.loopback();
		// There are two MX hosts with preferences 10 and 20, so index 0 is mx and index 1 is mx2.
		// Only the first resolves to a random loopback address, which the test can later compare.
		try (Dnsmasq dns = new Dnsmasq("--mx-host=example.test,mx.example.test,10", "--mx-host=example.test,mx2.example.test,20",
				"--address=/mx.example.test/" + mxIp, "--address=/mx2.example.test/127.0.0.9")) {
			init(dns.address, cache);
			MXSearchResult result = LookupCacheManager.getMXSearchResult("example.test");
			result.touch();
			assertFalse(result.isError(), String.valueOf(result.getError()));
			assertEquals("mx.example.test", result.getDomain(0));
			assertEquals(mxIp, LookupUtil.getIntIPToString(result.getIP(0)));
			assertEquals("mx2.example.test", result.getDomain(1));
			// The file is expected at test/example.test below the cache base.
			assertTrue(new File(cache, "test/example.test").isFile());
		}
		// dnsmasq is gone: a new result is read from the disk cache
		init("127.0.0.1", cache);
		MXSearchResult cached = LookupCacheManager.getMXSearchResult("example.test");
		cached.touch();
		assertFalse(cached.isError(), String.valueOf(cached.getError()));
		// Matching the random address from the first lookup shows that the entry came from the
		// cache file and not from some other resolver.
		assertEquals(mxIp, LookupUtil.getIntIPToString(cached.getIP(0)));
		assertEquals("mx2.example.test", cached.getDomain(1));
	}

	@Test
	void unknownDomainIsInvalidAfterThreeFailures() throws Exception {
		// With no records, dnsmasq answers NXDOMAIN for any .test name.
		try (Dnsmasq dns = new Dnsmasq()) {
			init(dns.address, Files.createTempDirectory("mxcache").toFile());
			MXSearchResult result = LookupCacheManager.getMXSearchResult("nowhere.test");
			// The same result is touched twice here: after each touch its error is a
			// NameNotKnownException, yet isInvalidDomain still returns null.
			for (int i = 0; i < 2; i++) {
				result.touch();
				assertInstanceOf(NameNotKnownException.class, result.getError());
				assertNull(LookupCacheManager.isInvalidDomain("nowhere.test"));
			}
			// The third failure marks the domain invalid, and isInvalidDomain then returns the
			// exception instead of null.
			result.touch();
			assertInstanceOf(NameNotKnownException.class, LookupCacheManager.isInvalidDomain("nowhere.test"));
		}
	}
}
