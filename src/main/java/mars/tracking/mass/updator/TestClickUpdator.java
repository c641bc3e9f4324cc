/*
 * Configures a TargetQueryListUpdator with one batch of statements, the QUERY_TEST_UPDATE_LIST
 * entry of the WINDFORCE_CLICK group. The batch is loaded once in the static block and copied into
 * the inherited QUERY_UPDATE_QUERYS field by each constructor. A failed lookup logs its message
 * and exits the JVM with status 1.
 */
package mars.tracking.mass.updator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.TargetQueryListUpdator;
import pluto.config.SqlManager;

public class TestClickUpdator extends TargetQueryListUpdator {

	private final static Logger log = LoggerFactory.getLogger(TestClickUpdator.class);
	
	protected static List _QUERY_UPDATE_QUERYS = null;
	
	static 
	{
		log.info("[ init ] TestClickUpdator Query initialize .... ");
		try
		{
			_QUERY_UPDATE_QUERYS = 
				SqlManager.getMultiQuery("WINDFORCE_CLICK", "QUERY_TEST_UPDATE_LIST");
		} catch(Exception ex) {
			log.error(ex.getMessage());
			System.exit(1);
		}
		log.info("[ init ] TestClickUpdator Query initialize .... [OK]");
	}
	
	
	public TestClickUpdator() {
		QUERY_UPDATE_QUERYS = _QUERY_UPDATE_QUERYS;
		
		if (log.isDebugEnabled()) 
		{
			
		}
	}
}
