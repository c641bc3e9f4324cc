/*
 * Gives a subclass one output file and one input file for a single run. process calls the
 * subclass's inner_process and then always closes both files in a finally block, even when
 * inner_process throws. openWriter and openReader close any file already open before opening a new
 * one, so each holds at most one. The writer uses eMsLocale's file system output charset and the
 * reader its input charset, read at the moment each file is opened.
 */
package pluto.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import java.io.File;
import java.util.Properties;

import pluto.ioutil.FileUtil;
import pluto.lang.Name;
import pluto.lang.eMsLocale;

/**
 * Holds one work file writer and one reader (file system charsets); releaseResource closes both.
 */
public abstract class FileObjectController extends Name {

	protected BufferedWriter BUFFERED_WRITER = null;
	protected BufferedReader BUFFERED_READER = null;
	/**
	 * Kept after closeWriter, so deleteWriter still removes the last file that openWriter opened.
	 */
	private String WRITER_FILE = null;

	/** runs inner_process and frees the files afterwards */
	public void process(Properties prop) throws Exception {
		try {
			inner_process(prop);
		} finally {
			releaseResource();
		}
	}

	protected abstract void inner_process(Properties prop) throws Exception;

	public void destroy() {
	}

	/** closes the writer and removes its file */
	protected void deleteWriter() {
		// Closing first means the file is no longer held open when it is deleted. FileUtil.close
		// ignores a null writer.
		closeWriter();
		if (WRITER_FILE != null) {
			new File(WRITER_FILE).delete();
		}
	}

	protected void openWriter(String file) throws IOException {
		closeWriter();
		// Recorded before the stream is created, so if FileOutputStream throws, this path is still
		// the one deleteWriter removes.
		WRITER_FILE = file;
		BUFFERED_WRITER = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), eMsLocale.FILE_SYSTEM_OUT_CHAR_SET));
	}

	protected void openReader(String file) throws IOException {
		closeReader();
		BUFFERED_READER = new BufferedReader(new InputStreamReader(new FileInputStream(file), eMsLocale.FILE_SYSTEM_IN_CHAR_SET));
	}

	protected void closeWriter() {
		FileUtil.close(BUFFERED_WRITER);
		// Set to null so a second close, or releaseResource after deleteWriter, passes null to
		// FileUtil.close, which ignores it.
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
