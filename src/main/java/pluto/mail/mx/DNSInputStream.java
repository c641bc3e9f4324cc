package pluto.mail.mx;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Reads the fields of a DNS message (RFC 1035): unsigned shorts and bytes, ints, character
 * strings and domain names with compression pointers.
 */
class DNSInputStream extends ByteArrayInputStream {

	DNSInputStream(byte[] data, int off, int len) {
		super(data, off, len);
	}

	int readByte() throws IOException {
		int b = read();
		if (b < 0) throw new EOFException();
		return b;
	}

	int readShort() throws IOException {
		return (readByte() << 8) | readByte();
	}

	long readInt() throws IOException {
		return ((long) readShort() << 16) | readShort();
	}

	String readString() throws IOException {
		int len = readByte();
		byte[] text = new byte[len];
		if (read(text, 0, len) != len) throw new EOFException();
		return new String(text, "latin1");
	}

	/**
	 * Labels joined by dots, without a trailing dot. A pointer continues at its offset from the
	 * start of the message; the stream then goes on after the pointer.
	 */
	String readDomainName() throws IOException {
		StringBuilder name = new StringBuilder();
		int after = -1;
		int jumps = 0;
		int len;
		while ((len = readByte()) != 0) {
			if ((len & 0xc0) == 0xc0) {
				int offset = ((len & 0x3f) << 8) | readByte();
				if (after < 0) after = pos;
				if (++jumps > 64 || offset >= count) throw new IOException("bad compression pointer");
				pos = offset;
				continue;
			}
			byte[] label = new byte[len];
			if (read(label, 0, len) != len) throw new EOFException();
			if (name.length() > 0) name.append('.');
			name.append(new String(label, "latin1"));
		}
		if (after >= 0) pos = after;
		return name.toString();
	}

	int getPosition() {
		return pos;
	}

	void plusPosition(int n) throws IOException {
		if (pos + n > count) throw new EOFException();
		pos += n;
	}
}
