package pluto.io;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import pluto.lang.eMsLocale;

/**
 * Writes records as a 4-byte big-endian length followed by the text's bytes, the format
 * eMsSizeIndexedInputStream reads.
 */
public class eMsSizeIndexedOutputStream extends BufferedOutputStream {

	public eMsSizeIndexedOutputStream(String file, boolean append) throws IOException {
		super(new FileOutputStream(file, append));
	}

	public synchronized void writeString(String value) throws IOException {
		byte[] bytes = value.getBytes(eMsLocale.FILE_SYSTEM_OUT_CHAR_SET);
		int size = bytes.length;
		write((size >>> 24) & 0xFF);
		write((size >>> 16) & 0xFF);
		write((size >>> 8) & 0xFF);
		write(size & 0xFF);
		write(bytes, 0, size);
		flush();
	}
}
