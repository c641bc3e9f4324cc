package pluto.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * uuencode body: each line holds up to 45 bytes (a length character, then 4 characters per 3
 * bytes) and ends with CRLF; flush writes the last partial line.
 */
public class UUEncodeOutputStream extends FilterOutputStream {

	private final byte[] line = new byte[45];
	private int lineSize = 0;

	public UUEncodeOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		line[lineSize++] = (byte) b;
		if (lineSize == line.length) writeLine();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) write(b[i]);
	}

	private static int enc(int c) {
		return c == 0 ? '`' : c + ' ';
	}

	private void writeLine() throws IOException {
		out.write(enc(lineSize));
		for (int i = 0; i < lineSize; i += 3) {
			int v = ((line[i] & 0xFF) << 16) | ((i + 1 < lineSize ? line[i + 1] & 0xFF : 0) << 8) | (i + 2 < lineSize ? line[i + 2] & 0xFF : 0);
			out.write(enc((v >>> 18) & 0x3F));
			out.write(enc((v >>> 12) & 0x3F));
			out.write(enc((v >>> 6) & 0x3F));
			out.write(enc(v & 0x3F));
		}
		out.write('\r');
		out.write('\n');
		lineSize = 0;
	}

	@Override
	public void flush() throws IOException {
		if (lineSize > 0) writeLine();
		out.flush();
	}
}
