package pluto.ioutil;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import pluto.lang.eMsLocale;

public class FileUtil {

	/**
	 * closes quietly; null is ignored.
	 */
	public static void close(Closeable target) {
		if (target == null) return;
		try {
			target.close();
		} catch (IOException e) {
			// ignore
		}
	}

	/**
	 * the whole local file as text, in the file system's input charset.
	 */
	public static String readLocal(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
	}
}
