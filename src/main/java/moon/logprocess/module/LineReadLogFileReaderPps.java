package moon.logprocess.module;

/**
 * The analyzer tasks' default target reader: reads lines from a file point on.
 */
public class LineReadLogFileReaderPps extends LogFileReaderPps {

	public LineReadLogFileReaderPps() {
		setName("LineReadLogFileReaderPps");
	}
}
