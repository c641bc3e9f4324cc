/*
 * Mapping generator whose initialisation stores the schedule properties and names itself from the
 * message type and sequence.
 */
package venus.spool.auto.basic;

import java.util.Properties;

public class TestDefaultMappingGenerator extends BasicDefaultMappingGenerator {

	protected void inner_init(Properties prop) throws Exception {
	
		SCHEDULE_INFO = prop ;
		// With MSG_TYPE "A" and MSG_TYPE_SEQ "1" the name is "A_1 's
		// JupiterTestDefaultMappingGenerator".
		setName(SCHEDULE_INFO.getProperty("MSG_TYPE")+ "_" + SCHEDULE_INFO.getProperty("MSG_TYPE_SEQ") + " 's JupiterTestDefaultMappingGenerator") ;
	}


}
