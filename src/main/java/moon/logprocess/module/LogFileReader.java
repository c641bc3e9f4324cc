package moon.logprocess.module;

import java.io.IOException;

/**
 * Reads the log files of a LogFileFilter one after another.
 */
public abstract class LogFileReader extends LogProcessor {

	@Override
	public boolean init(Object initial) throws Exception {
		return true;
	}

	public abstract long getFilePoint() throws IOException;

	public abstract void openFile(String filename, long filepoint) throws IOException;

	public abstract void close();

	public abstract String readLine() throws IOException;

	public abstract boolean next();
}
