/*
 * Turns address text into its four numeric parts or into an InetAddress; both methods trim the
 * input first.
 */
package pluto.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetAddress {

	/**
	 * the four parts of a dotted IPv4 address.
	 */
	public static int[] getIntArray(String ip) {
		String[] parts = ip.trim().split("\\.");
		// split drops trailing empty strings, so "1.2.3." has three parts and is rejected here.
		if (parts.length != 4) throw new IllegalArgumentException("not an IPv4 address: " + ip);
		int[] result = new int[4];
		// A part that is not numeric makes parseInt throw NumberFormatException.
		for (int i = 0; i < 4; i++) result[i] = Integer.parseInt(parts[i]);
		return result;
	}

	public static InetAddress getInetAddress(String host) throws UnknownHostException {
		// A host name rather than a literal address may cause a DNS lookup.
		return InetAddress.getByName(host.trim());
	}
}
