package pluto.io;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import pluto.lang.eMsLocale;

/**
 * Line reader of the engine's files, in the file system's input charset.
 */
public class eMsFileReader extends BufferedReader {

	public eMsFileReader(String path) throws IOException {
		this(new FileInputStream(path));
	}

	public eMsFileReader(InputStream in) throws IOException {
		super(new InputStreamReader(in, eMsLocale.FILE_SYSTEM_IN_CHAR_SET));
	}
}
