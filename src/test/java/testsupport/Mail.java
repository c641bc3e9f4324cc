package testsupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

/**
 * The recipients' side of the mail tests: GreenMail on port 25 of a loopback address (the port the engine's
 * SMTP uses) and dnsmasq answering the MX of DOMAIN with it. The engine is pointed at the DNS server with
 * "server.list=" + Mail.dns().
 */
public final class Mail {

	public static final String DOMAIN = "rt.test";

	private static GreenMail greenMail = null;
	private static Dnsmasq dns = null;

	private Mail() {
	}

	/** GreenMail and dnsmasq (once per JVM); more dnsmasq records may be given. Returns the DNS server's address. */
	public static synchronized String dns(String... records) throws Exception {
		if (dns == null) {
			String smtpIp = Dnsmasq.loopback();
			greenMail = new GreenMail(new ServerSetup(25, smtpIp, ServerSetup.PROTOCOL_SMTP));
			greenMail.start();
			List<String> all = new ArrayList<>(List.of("--mx-host=" + DOMAIN + ",mx." + DOMAIN + ",10", "--address=/mx." + DOMAIN + "/" + smtpIp));
			all.addAll(List.of(records));
			dns = new Dnsmasq(all.toArray(new String[0]));
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					dns.close();
				} catch (Exception e) {
				}
			}));
		}
		return dns.address;
	}

	/** "recipient subject" of the messages GreenMail got whose subject starts so, after waiting up to the seconds for n of them. */
	public static List<String> received(String subject, int n, int seconds) throws Exception {
		List<String> found = new ArrayList<>();
		Engine.waitFor(seconds, () -> {
			found.clear();
			for (MimeMessage m : greenMail.getReceivedMessages()) {
				if (m.getSubject().startsWith(subject)) found.add(m.getAllRecipients()[0] + " " + m.getSubject());
			}
			return found.size() >= n;
		});
		Collections.sort(found);
		return found;
	}

	/** The bodies of the messages whose subject starts so. */
	public static List<String> bodies(String subject) throws Exception {
		List<String> found = new ArrayList<>();
		for (MimeMessage m : greenMail.getReceivedMessages()) {
			if (m.getSubject().startsWith(subject)) found.add(String.valueOf(m.getContent()).trim());
		}
		Collections.sort(found);
		return found;
	}
}
