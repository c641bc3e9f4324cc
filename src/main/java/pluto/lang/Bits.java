/*
 * Writes an int as four bytes at off, most significant first, and reads it back. For example,
 * putInt(buf, 0, 258) stores 0, 0, 1, 2.
 */
package pluto.lang;

/**
 * int to/from 4 bytes, big-endian.
 */
public class Bits {

	public static int getInt(byte[] buf, int off) {
		return ((buf[off] & 0xFF) << 24) | ((buf[off + 1] & 0xFF) << 16) | ((buf[off + 2] & 0xFF) << 8) | (buf[off + 3] & 0xFF);
	}

	public static void putInt(byte[] buf, int off, int v) {
		buf[off] = (byte) (v >>> 24);
		buf[off + 1] = (byte) (v >>> 16);
		buf[off + 2] = (byte) (v >>> 8);
		buf[off + 3] = (byte) v;
	}
}
