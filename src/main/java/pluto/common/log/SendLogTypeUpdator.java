/*
 * Routes each log map to the updator registered under its STYPE value in the type table and
 * returns that updator's result.
 */
package pluto.common.log;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.log.LogUpdator;

public class SendLogTypeUpdator extends LogTypeUpdatorImpl {
    private static final Logger log = LoggerFactory.getLogger(SendLogTypeUpdator.class);

    /**
     * 로그를 형태에 따라서 별도의 UPDATE CLASS를 호출 한다
     * 
     * @param obj
     * @throws Exception
     */
    public String update(Object obj) throws Exception {
        Map prop = (Map) obj;
        String __SEND_TYPE__ = (String) prop.get("STYPE");

        if (log.isDebugEnabled())
            log.debug(prop.toString());
        // TYPE_UPDATE_HASH must already be filled, and a null STYPE makes the Hashtable lookup
        // throw NullPointerException.
        LogUpdator __TARGET_LOG_UPDATOR__ = (LogUpdator) TYPE_UPDATE_HASH.get(__SEND_TYPE__);
        if (__TARGET_LOG_UPDATOR__ == null) {
            // Unknown types are returned as text, not thrown; STYPE 'X' returns 'UNREGIST LOG KIND
            // => X'.
            return "UNREGIST LOG KIND => ".concat(__SEND_TYPE__);
        } else {
            return __TARGET_LOG_UPDATOR__.update(obj);
        }
    }
}
