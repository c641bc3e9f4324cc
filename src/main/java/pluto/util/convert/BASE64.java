package pluto.util.convert;

import java.util.Base64;

import pluto.lang.eMsLocale;

/**
 * BASE64 of text (in eMsLocale.CHAR_SET) and of single 3-byte groups.
 */
public class BASE64 {

	private static final byte[] TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

	public static String encode(String src) {
		try {
			return Base64.getEncoder().encodeToString(src.getBytes(eMsLocale.CHAR_SET));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * throws IllegalArgumentException when src is not BASE64.
	 */
	public static String decode(String src) throws Exception {
		return new String(Base64.getDecoder().decode(src.trim()), eMsLocale.CHAR_SET);
	}

	private static int indexOf(int c) {
		for (int i = 0; i < TABLE.length; i++) {
			if (TABLE[i] == c) return i;
		}
		return -1;
	}

	/**
	 * encodes len (1..3) bytes of src into 4 characters of dst, '=' padded.
	 */
	public static void encode_sep(byte[] src, int len, byte[] dst) {
		int v = ((src[0] & 0xFF) << 16) | ((len > 1 ? src[1] & 0xFF : 0) << 8) | (len > 2 ? src[2] & 0xFF : 0);
		dst[0] = TABLE[(v >>> 18) & 0x3F];
		dst[1] = TABLE[(v >>> 12) & 0x3F];
		dst[2] = len > 1 ? TABLE[(v >>> 6) & 0x3F] : (byte) '=';
		dst[3] = len > 2 ? TABLE[v & 0x3F] : (byte) '=';
	}

	/**
	 * decodes 4 characters of src into 3 bytes of dst.
	 */
	public static void decode_sep(byte[] src, byte[] dst) {
		int v = 0;
		for (int i = 0; i < 4; i++) {
			int d = src[i] == '=' ? 0 : indexOf(src[i]);
			if (d < 0) throw new RuntimeException("INVALID FORMAT");
			v = (v << 6) | d;
		}
		dst[0] = (byte) (v >>> 16);
		dst[1] = (byte) (v >>> 8);
		dst[2] = (byte) v;
	}
}
