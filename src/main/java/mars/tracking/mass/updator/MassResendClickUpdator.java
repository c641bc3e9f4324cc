/*
 * Loads the click info update queries from the MASS_RESEND section once, at class initialisation,
 * and gives each new instance that shared list as its inherited QUERY_UPDATE_QUERYS.
 */
package mars.tracking.mass.updator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.TargetQueryListUpdator;
import pluto.config.SqlManager;

public class MassResendClickUpdator extends TargetQueryListUpdator {
	private static final Logger log = LoggerFactory.getLogger(MassResendClickUpdator.class);

	protected static List _QUERY_UPDATE_QUERYS = null;	
	
	static {
		log.info( "[ init ] BulkClickUpdator Query initialize .... "); 
		try {
			_QUERY_UPDATE_QUERYS = SqlManager.getMultiQuery("MASS_RESEND", "QUERY_UPDATE_CLICK_INFO");
		} catch(Exception e) {
			log.error(e.getMessage());
			// Any failure reading the queries ends the JVM, so the process cannot run without this
			// list.
			System.exit(1);
		}
		log.info( "[ init ] BulkClickUpdator Query initialize .... [OK]"); 
	}
	
	public MassResendClickUpdator() {
		QUERY_UPDATE_QUERYS = _QUERY_UPDATE_QUERYS;
		if(log.isDebugEnabled()){}
	}
}
