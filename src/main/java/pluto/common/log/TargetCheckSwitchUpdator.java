/*
 * Runs a check update and branches on its row count: no rows runs the fail common queries and then
 * the fail list queries; any other count runs the OK common and OK list queries. It returns 'OK'
 * either way, so the outcome shows only in which queries ran.
 */
package pluto.common.log;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TargetCheckSwitchUpdator extends LogUpdatorImpl {
    private static final Logger log = LoggerFactory.getLogger(TargetCheckSwitchUpdator.class);

    protected String QUERY_TARGET_CHECK = null;

    protected List QUERY_UPDATE_CHECK_FAIL_COMMON_INFO = null;
    protected List QUERY_UPDATE_CHECK_FAIL_LIST_INFO = null;

    protected List QUERY_UPDATE_CHECK_OK_COMMON_INFO = null;
    protected List QUERY_UPDATE_CHECK_OK_LIST_INFO = null;

    public String update(Object obj) throws Exception {
        int count = executeUpdate(QUERY_TARGET_CHECK, obj);

        // Any nonzero count takes the success path; a check that updates 3 rows is treated the
        // same as one that updates 1.
        if (count == 0) {
            if (log.isDebugEnabled())
                log.debug("UPDATE COUNT == 0");
            /*
             * 실패
            */
            executeUpdateList(QUERY_UPDATE_CHECK_FAIL_COMMON_INFO, obj);
            executeUpdateList(QUERY_UPDATE_CHECK_FAIL_LIST_INFO, obj);
        } else {
            if (log.isDebugEnabled())
                log.debug("UPDATE COUNT > 0");
            /*
             * 성공
             */
            executeUpdateList(QUERY_UPDATE_CHECK_OK_COMMON_INFO, obj);
            executeUpdateList(QUERY_UPDATE_CHECK_OK_LIST_INFO, obj);
        }
        return "OK";
    }
}
