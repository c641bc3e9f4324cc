/*
 * Static helpers that locate and move file content. A local path or an http(s) URL opens as a
 * stream, and the read-as-text and copy helpers build on it.
 */
package pluto.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;

import pluto.lang.eMsLocale;

/**
 * File helpers: a dated sub-directory, a file (or http:// URL) body as text or bytes.
 */
public class FileElement {

	private final String location;

	private FileElement(String location) {
		this.location = location;
	}

	/**
	 * base/sub, created when missing.
	 */
	public static String CheckSubDirectory(String base, String sub) {
		File dir = new File(base, sub);
		// mkdirs also creates any missing parent directories.
		if (!dir.isDirectory()) dir.mkdirs();
		return dir.getPath();
	}

	public static FileElement getFileElement(String location) {
		return new FileElement(location);
	}

	/**
	 * the content of a local path or an http(s) URL.
	 */
	public InputStream getStream() throws IOException {
		if (location.startsWith("http://") || location.startsWith("https://")) {
			return new URL(location).openStream();
		}
		// Any other location is taken as a local file path, and the caller must close the stream.
		return new FileInputStream(location);
	}

	public static String getFileBody(String location) throws IOException {
		try (InputStream in = getFileElement(location).getStream()) {
			// The whole body is read into memory and decoded with the input charset, and
			// try-with-resources closes the stream.
			return new String(in.readAllBytes(), eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
		}
	}

	public static void toFile(String path, String body) throws IOException {
		Files.write(new File(path).toPath(), body.getBytes(eMsLocale.FILE_SYSTEM_OUT_CHAR_SET));
	}

	public static void putFileBodyToStream(String location, OutputStream out) throws IOException {
		try (InputStream in = getFileElement(location).getStream()) {
			// Copies the body without closing out, which stays the caller's to close.
			in.transferTo(out);
		}
	}
}
