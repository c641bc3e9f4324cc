/*
 * Runs every query in QUERY_UPDATE_QUERYS against the log object in list order and returns 'OK'; a
 * failing query throws and stops the rest.
 */
package pluto.common.log;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TargetQueryListUpdator extends LogUpdatorImpl {
    private static final Logger log = LoggerFactory.getLogger(TargetQueryListUpdator.class);
    
    protected List QUERY_UPDATE_QUERYS = null;

    public TargetQueryListUpdator() {
        super();

        if (log.isDebugEnabled()) {
        }
    }

    public String update(Object obj) throws Exception {
        executeUpdateList(QUERY_UPDATE_QUERYS, obj);
        return "OK";
    }
}
