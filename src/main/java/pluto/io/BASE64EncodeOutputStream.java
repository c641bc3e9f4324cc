/*
 * Buffers written bytes in threes and turns each group into four characters. A line break goes in
 * before any group that would pass the limit.
 */
package pluto.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * BASE64 encoder: lines of at most lineLen characters end with CRLF; flush writes the last
 * partial group ('=' padded).
 */
public class BASE64EncodeOutputStream extends FilterOutputStream {

	private static final byte[] TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

	private final int lineLen;
	private final byte[] group = new byte[3];
	private int groupSize = 0;
	private int column = 0;

	public BASE64EncodeOutputStream(OutputStream out) {
		this(out, 76);
	}

	public BASE64EncodeOutputStream(OutputStream out, int lineLen) {
		super(out);
		// Rounded down to whole groups, so a break falls only between groups: 76 stays 76, and 78
		// becomes 76.
		this.lineLen = lineLen - lineLen % 4;
	}

	@Override
	public void write(int b) throws IOException {
		group[groupSize++] = (byte) b;
		if (groupSize == 3) writeGroup();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) write(b[i]);
	}

	private void writeGroup() throws IOException {
		// The break comes before a group, so the output never ends with one.
		if (column >= lineLen) {
			out.write('\r');
			out.write('\n');
			column = 0;
		}
		// Packs up to three bytes into 24 bits, with missing bytes as zero. A lone byte 0x4D
		// yields two characters then "==", and two bytes yield three characters then "=".
		int v = ((group[0] & 0xFF) << 16) | ((groupSize > 1 ? group[1] & 0xFF : 0) << 8) | (groupSize > 2 ? group[2] & 0xFF : 0);
		out.write(TABLE[(v >>> 18) & 0x3F]);
		out.write(TABLE[(v >>> 12) & 0x3F]);
		out.write(groupSize > 1 ? TABLE[(v >>> 6) & 0x3F] : '=');
		out.write(groupSize > 2 ? TABLE[v & 0x3F] : '=');
		column += 4;
		groupSize = 0;
	}

	@Override
	public void flush() throws IOException {
		if (groupSize > 0) writeGroup();
		out.flush();
	}
}
