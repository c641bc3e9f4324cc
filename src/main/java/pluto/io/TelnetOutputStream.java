package pluto.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Unbuffered line output of a socket session: text and bytes as given, writeln adds CRLF.
 */
public class TelnetOutputStream extends FilterOutputStream {

	private static final byte[] CRLF = { '\r', '\n' };

	public TelnetOutputStream(OutputStream out) {
		super(out);
	}

	public void write(String source) throws IOException {
		write(source.getBytes());
	}

	@Override
	public void write(byte[] source, int off, int len) throws IOException {
		out.write(source, off, len);
	}

	public void writeln() throws IOException {
		write(CRLF);
	}
}
