/*
 * Turns one resend log record, passed in as a Properties object, into database updates by choosing
 * one of three query lists from its T_TYPE and T_CODE values. It returns a short label that names
 * the branch taken. The three lists are read once from the PERSONAL_RESEND query group when the
 * class is initialized, and the process exits if that read fails.
 */
package jupiter.auto.log.updator;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.common.log.LogUpdatorImpl;
import pluto.config.SqlManager;

public class ResendLogUpdator extends LogUpdatorImpl  {
    private static final Logger log = LoggerFactory.getLogger(ResendLogUpdator.class);
    
    protected static List QUERY_UPDATE_START = null;
    protected static List QUERY_UPDATE_SUCCESS = null;
    protected static List QUERY_UPDATE_FAIL = null;
    
    static {
        try {
            QUERY_UPDATE_START  = SqlManager.getMultiQuery("PERSONAL_RESEND", "QUERY_UPDATE_START");
            QUERY_UPDATE_SUCCESS  = SqlManager.getMultiQuery("PERSONAL_RESEND", "QUERY_UPDATE_SUCCESS");
            QUERY_UPDATE_FAIL  	= SqlManager.getMultiQuery("PERSONAL_RESEND", "QUERY_UPDATE_FAIL");
        } catch (Exception e) {
        	log.error(e.getMessage());
        	System.exit(1);
        }
    }


    public ResendLogUpdator() {
        super();
        setName("ResendLogUpdator");
		
		if (log.isDebugEnabled()) {
		}
    }

    public String update(Object obj) throws Exception {
        Properties __LOG_DATA__ = (Properties) obj;
        String __T_TYPE__ = __LOG_DATA__.getProperty("T_TYPE");
        String __T_CODE__ = __LOG_DATA__.getProperty("T_CODE");
        
        // The start test must come before the plain 54 test: T_TYPE 54 with T_CODE "--" gives
        // START, while 54 with, say, 00 falls to the success branch. A null T_TYPE throws
        // NullPointerException here, as does a null T_CODE when T_TYPE is 54.
        if (__T_TYPE__.equals("54") && __T_CODE__.equals("--")) {
        	executeUpdateList(QUERY_UPDATE_START, __LOG_DATA__);
        	return "START";
        } else if (__T_TYPE__.equals("54")) {
        	// delivered (00), or accepted for sending (10: a push gateway's answer, an agent's table)
        	executeUpdateList(QUERY_UPDATE_SUCCESS, __LOG_DATA__);
        	return "SUCCESS OK";
        } else if (__T_TYPE__.equals("55")) {
        	executeUpdateList(QUERY_UPDATE_FAIL, obj);
        	return "ERROR OK";
        }
        // Any other T_TYPE runs no query at all.
        return "NO UPDATE";
    }
}
