package jupiter.common.actor;

import java.util.Properties;

/**
 * Builds the target list (and its spool) of one schedule row.
 */
public interface ListMaker {

	/** makes the list of the schedule given as properties */
	void process(Properties prop) throws Exception;

	/** the id the spool and its mapping header are registered under */
	String getID();

	String getMAPPING_HEADER();

	/** the target list made (a file path) */
	Object getTargetList();
}
