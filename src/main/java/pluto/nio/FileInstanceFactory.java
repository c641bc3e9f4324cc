/*
 * Static factories for file character I/O: writer overloads go from a name to a File to a
 * FileOutputStream and wrap it in an eMsFileWriter, and reader overloads go from a name to a File
 * to a FileInputStream and wrap it in an InputStreamReader and BufferedReader. Writers given no
 * charset use eMsLocale.FILE_SYSTEM_OUT_CHAR_SET, and readers always decode with
 * eMsLocale.FILE_SYSTEM_IN_CHAR_SET. The caller owns what is returned and must close it.
 */
package pluto.nio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import pluto.io.eMsFileWriter;
import pluto.lang.eMsLocale;

public class FileInstanceFactory {

	public static final eMsFileWriter geteMsFileWriter(OutputStream stream,
			String charset) throws IOException {
		return new eMsFileWriter(stream, charset);
	}

	public static final eMsFileWriter geteMsFileWriter(File file, String charset)
			throws IOException {
		// Opening the FileOutputStream creates or truncates the file before the writer is built.
		return geteMsFileWriter(new FileOutputStream(file), charset);
	}

	public static final eMsFileWriter geteMsFileWriter(String filename,
			String charset) throws IOException {
		return geteMsFileWriter(new File(filename), charset);
	}

	public static final eMsFileWriter geteMsFileWriter(String filename)
			throws IOException {
		return geteMsFileWriter(new File(filename),
				eMsLocale.FILE_SYSTEM_OUT_CHAR_SET);
	}

	public static final BufferedReader getBufferedReader(String filename)
			throws IOException {
		return getBufferedReader(new File(filename));
	}

	public static final BufferedReader getBufferedReader(File file)
			throws IOException {
		return getBufferedReader(new FileInputStream(file));
	}

	public static final BufferedReader getBufferedReader(InputStream file)
			throws IOException {
		return new BufferedReader(new InputStreamReader(file,
				eMsLocale.FILE_SYSTEM_IN_CHAR_SET));
	}
}
