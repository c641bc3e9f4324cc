package moon.logprocess.module;

/**
 * Base of the modules the analyzer tasks set up with a LogFileFilterPps.
 */
public abstract class LogProcessorPps extends LogProcessor {
}
