/*
 * Configures a TargetQueryListUpdator with the QUERY_TEST_UPDATE_LIST batch from the WINDFORCE_DUR
 * group, loaded once statically and copied into QUERY_UPDATE_QUERYS for each instance. It also
 * overrides update so that the batch runs only for records whose DT property is not blank.
 */
package mars.tracking.mass.updator;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.TargetQueryListUpdator;
import pluto.config.SqlManager;

public class TestDurUpdator extends TargetQueryListUpdator {

	private final static Logger log = LoggerFactory.getLogger(TestDurUpdator.class);
	
	protected static List _QUERY_UPDATE_QUERYS = null;
	
	static 
	{
		// This block logs nothing on success; a failure still logs the message and exits with
		// status 1.
		try
		{
			_QUERY_UPDATE_QUERYS = 
				SqlManager.getMultiQuery("WINDFORCE_DUR", "QUERY_TEST_UPDATE_LIST");
		} catch(Exception ex) {
			log.error(ex.getMessage());
			System.exit(1);
		}
	}
	
	
	public TestDurUpdator() {
		QUERY_UPDATE_QUERYS = _QUERY_UPDATE_QUERYS;
		
		if (log.isDebugEnabled()) 
		{
			
		}
	}
	
	
    /**
     * The argument must be a Properties, or the cast throws. A DT of " 5 " trims to length 1 and
     * goes to the superclass, while a missing or all-space DT returns the fixed string "DUR OPEN"
     * without calling super.update.
     */
    @Override
    public String update(Object obj) throws Exception
    {
   		String test = ((Properties)obj).getProperty("DT");
   		if(test != null && test.trim().length() >= 1)		
   			return super.update(obj);
   		else 
   			return "DUR OPEN";
    }


}
