/*
 * Text writer for the engine's files. Each constructor passes down to an OutputStreamWriter in a
 * named charset, by default eMsLocale's file system output charset, wrapped in an auto-flushing
 * PrintWriter.
 */
package pluto.io;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import pluto.lang.eMsLocale;

////////////////////////////////////////////////////////////////////////////////
/**
 * eMsFileWriter Class.
 * buffered text writer of the engine's files, in the file system's output charset.
 */
////////////////////////////////////////////////////////////////////////////////
public class eMsFileWriter extends PrintWriter {

	public eMsFileWriter(String file) throws FileNotFoundException, UnsupportedEncodingException {
		// With append false, an existing file is cut to zero length.
		this(file, false);
	}

	public eMsFileWriter(String file, boolean append) throws FileNotFoundException, UnsupportedEncodingException {
		this(new FileOutputStream(file, append));
	}

	public eMsFileWriter(OutputStream out) throws UnsupportedEncodingException {
		this(out, eMsLocale.FILE_SYSTEM_OUT_CHAR_SET);
	}

	public eMsFileWriter(OutputStream out, String charset) throws UnsupportedEncodingException {
		// With the second argument true, PrintWriter flushes on each println, printf or format.
		super(new OutputStreamWriter(out, charset), true);
	}

	public void newLine() {
		// Writes the platform line separator, and with auto-flush on, each newLine also flushes to
		// the file.
		println();
	}
}

/* eof */
