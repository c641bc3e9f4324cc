package moon.logprocess.module;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Line reader of the analyzer tasks, with the helpers that read their back-log and checkpoint
 * lines ("[point]\t[text]").
 */
public abstract class LogFileReaderPps extends LineReadLogFileReader {

	public String getWorkingFileName() {
		return _CURRENT_LOG_FILENAME_;
	}

	/**
	 * The last non-blank line of the file, or null when the file is missing or has none.
	 */
	public static String getLastLine(String path) throws IOException {
		if (!new File(path).exists()) return null;
		String last = null;
		try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() > 0) last = line;
			}
		}
		return last;
	}

	/**
	 * The number in the first "[...]"; throws when there is none.
	 */
	public static long getFileID(String line) {
		return Long.parseLong(line.substring(line.indexOf('[') + 1, line.indexOf(']')));
	}

	/**
	 * The text in the second "[...]", e.g. the file name of a checkpoint line.
	 */
	public static String getFileName(String line) {
		int start = line.indexOf('[', line.indexOf(']')) + 1;
		return line.substring(start, line.lastIndexOf(']'));
	}
}
