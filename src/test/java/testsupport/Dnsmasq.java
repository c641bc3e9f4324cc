package testsupport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Debian's dnsmasq (package dnsmasq-base) on a loopback address of its own, port 53 (the port the
 * engine's lookups use), answering only the records given, e.g. "--mx-host=a.test,mx.a.test,10".
 * Names under .test it does not know get NXDOMAIN.
 */
public class Dnsmasq implements AutoCloseable {

	public final String address = loopback();

	private final Process process;

	public Dnsmasq(String... records) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList("dnsmasq", "-k", "--conf-file=/dev/null", "--no-resolv",
				"--no-hosts", "--bind-interfaces", "--listen-address=" + address, "--port=53", "--pid-file=",
				"--local=/test/", "--log-facility=-"));
		cmd.addAll(Arrays.asList(records));
		process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.contains("started, version")) {
		}
		if (line == null) throw new IllegalStateException("dnsmasq did not start on " + address);
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (Exception e) {
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	/** A random 127.x.y.z address, so parallel runs don't meet. */
	public static String loopback() {
		ThreadLocalRandom r = ThreadLocalRandom.current();
		return "127." + r.nextInt(2, 250) + "." + r.nextInt(1, 250) + "." + r.nextInt(1, 250);
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
