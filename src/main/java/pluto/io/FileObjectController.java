package pluto.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import pluto.ioutil.FileUtil;
import pluto.lang.eMsLocale;

/**
 * Holds one work file writer and one reader (file system charsets); releaseResource closes both.
 */
public abstract class FileObjectController {

	protected BufferedWriter BUFFERED_WRITER = null;
	protected BufferedReader BUFFERED_READER = null;

	protected void openWriter(String file) throws IOException {
		closeWriter();
		BUFFERED_WRITER = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), eMsLocale.FILE_SYSTEM_OUT_CHAR_SET));
	}

	protected void openReader(String file) throws IOException {
		closeReader();
		BUFFERED_READER = new BufferedReader(new InputStreamReader(new FileInputStream(file), eMsLocale.FILE_SYSTEM_IN_CHAR_SET));
	}

	protected void closeWriter() {
		FileUtil.close(BUFFERED_WRITER);
		BUFFERED_WRITER = null;
	}

	protected void closeReader() {
		FileUtil.close(BUFFERED_READER);
		BUFFERED_READER = null;
	}

	protected void releaseResource() {
		closeWriter();
		closeReader();
	}
}
