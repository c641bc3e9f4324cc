/*
 * Both directions walk the text one character at a time, and a null input appends nothing.
 */
package pluto.util.convert;

/**
 * Escapes the characters that split spool, log and mapping text (| [ ] { } & and line breaks,
 * and % itself) as %XX, so an encoded value never contains them.
 */
public class DelimConvertor {

	private static final String SPECIAL = "%|[]{}&\r\n";

	public static void encodeToBuffer(StringBuffer buffer, String src) {
		if (src == null) return;
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if (SPECIAL.indexOf(c) < 0) {
				buffer.append(c);
			} else {
				// A special character becomes '%' and two upper-case hex digits of its code, so
				// '|' (0x7C) becomes "%7C" and '%' becomes "%25", and a literal percent survives a
				// round trip.
				buffer.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
			}
		}
	}

	public static void decodeToBuffer(StringBuffer buffer, String src) {
		if (src == null) return;
		int len = src.length();
		for (int i = 0; i < len; i++) {
			char c = src.charAt(i);
			// Any %XX with two hex digits is decoded, not only the special ones, so "%41" gives
			// "A"; a '%' not followed by two hex digits is copied as it is.
			if (c == '%' && i + 2 < len) {
				int hi = Character.digit(src.charAt(i + 1), 16);
				int lo = Character.digit(src.charAt(i + 2), 16);
				if (hi >= 0 && lo >= 0) {
					buffer.append((char) ((hi << 4) | lo));
					i += 2;
					continue;
				}
			}
			buffer.append(c);
		}
	}

	public static String encode(String src) {
		StringBuffer buffer = new StringBuffer();
		encodeToBuffer(buffer, src);
		return buffer.toString();
	}

	public static String decode(String src) {
		if (src == null) return null;
		StringBuffer buffer = new StringBuffer(src.length());
		decodeToBuffer(buffer, src);
		return buffer.toString();
	}
}
