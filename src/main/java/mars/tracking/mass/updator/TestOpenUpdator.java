/*
 * Configures a TargetQueryListUpdator with the QUERY_TEST_UPDATE_LIST batch of the WINDFORCE_OPEN
 * group, the same group OpenUpdator reads. The batch is loaded once in the static block and
 * assigned to the inherited QUERY_UPDATE_QUERYS by each constructor. A lookup failure logs the
 * message and exits the JVM with status 1.
 */
package mars.tracking.mass.updator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.TargetQueryListUpdator;
import pluto.config.SqlManager;

public class TestOpenUpdator extends TargetQueryListUpdator {

	private final static Logger log = LoggerFactory.getLogger(TestOpenUpdator.class);
	
	protected static List _QUERY_UPDATE_QUERYS = null;
	
	static 
	{
		log.info("[ init ] TestOpenUpdator Query initialize .... ");
		try
		{
			_QUERY_UPDATE_QUERYS = 
				SqlManager.getMultiQuery("WINDFORCE_OPEN", "QUERY_TEST_UPDATE_LIST");
		} catch(Exception ex) {
			log.error(ex.getMessage());
			System.exit(1);
		}
		log.info("[ init ] TestOpenUpdator Query initialize .... [OK]");
	}
	
	
	public TestOpenUpdator() {
		QUERY_UPDATE_QUERYS = _QUERY_UPDATE_QUERYS;
		
		if (log.isDebugEnabled()) 
		{
			
		}
	}
}
