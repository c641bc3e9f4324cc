package pluto.mail.mx;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IPv4 addresses held as one int (first octet in the high byte) and the 4-byte halves of a long
 * used by the MX disk cache.
 */
public class LookupUtil {

	/**
	 * The int form of a dotted IPv4 text such as "10.0.0.1", or 0 when the text is not one.
	 */
	public static int getPureDigitIP(String host) {
		if (host == null) return 0;
		String[] parts = host.split("\\.", -1);
		if (parts.length != 4) return 0;
		int[] octets = new int[4];
		for (int i = 0; i < 4; i++) {
			String part = parts[i];
			if (part.length() < 1 || part.length() > 3) return 0;
			for (int j = 0; j < part.length(); j++) {
				if (!Character.isDigit(part.charAt(j))) return 0;
			}
			octets[i] = Integer.parseInt(part);
			if (octets[i] > 255) return 0;
		}
		return getIntIPToInetInt(octets[0], octets[1], octets[2], octets[3]);
	}

	public static int getIntIPToInetInt(int octet1, int octet2, int octet3, int octet4) {
		return ((octet1 & 0xff) << 24) | ((octet2 & 0xff) << 16) | ((octet3 & 0xff) << 8) | (octet4 & 0xff);
	}

	public static byte[] getIntToInetByteArray(int ip) {
		return new byte[] { (byte) (ip >>> 24), (byte) (ip >>> 16), (byte) (ip >>> 8), (byte) ip };
	}

	public static String getIntIPToString(int ip) {
		return ((ip >>> 24) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff);
	}

	public static InetAddress getInetAddress(int ip) throws UnknownHostException {
		return InetAddress.getByAddress(getIntToInetByteArray(ip));
	}

	/**
	 * The high half gives its value shifted into the upper 32 bits, the low half its unsigned
	 * value, so adding both restores the long.
	 */
	public static long getLong(byte[] buffer, boolean high) {
		long value = ((buffer[0] & 0xffL) << 24) | ((buffer[1] & 0xffL) << 16) | ((buffer[2] & 0xffL) << 8) | (buffer[3] & 0xffL);
		return high ? value << 32 : value;
	}

	public static void putLong(long value, byte[] buffer, boolean high) {
		int half = (int) (high ? value >>> 32 : value);
		buffer[0] = (byte) (half >>> 24);
		buffer[1] = (byte) (half >>> 16);
		buffer[2] = (byte) (half >>> 8);
		buffer[3] = (byte) half;
	}
}
