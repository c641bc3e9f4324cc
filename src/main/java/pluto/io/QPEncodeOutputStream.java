package pluto.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Quoted-printable encoder: printable ASCII other than = ? _ goes as is, line breaks stay, every
 * other byte becomes =XX; a line longer than lineLen gets a soft break (=CRLF).
 */
public class QPEncodeOutputStream extends FilterOutputStream {

	private static final byte[] HEX = "0123456789ABCDEF".getBytes();

	private final int lineLen;
	private int column = 0;

	public QPEncodeOutputStream(OutputStream out, int lineLen) {
		super(out);
		this.lineLen = lineLen;
	}

	@Override
	public void write(int b) throws IOException {
		b &= 0xFF;
		if (b == '\r' || b == '\n') {
			out.write(b);
			column = 0;
			return;
		}
		boolean plain = b > ' ' && b < 127 && b != '=' && b != '?' && b != '_';
		int width = plain ? 1 : 3;
		if (column + width > lineLen - 1) {
			out.write('=');
			out.write('\r');
			out.write('\n');
			column = 0;
		}
		if (plain) {
			out.write(b);
		} else {
			out.write('=');
			out.write(HEX[b >> 4]);
			out.write(HEX[b & 0xF]);
		}
		column += width;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) write(b[i]);
	}
}
