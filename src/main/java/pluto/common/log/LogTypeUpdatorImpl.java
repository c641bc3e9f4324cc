/*
 * Base for updators that dispatch by log type. setUpdateRules builds a table from property keys
 * shaped 'type.<KEY>.class' and creates each named class by reflection. init_connection and
 * clear_connection pass the call to every table entry before running the inherited handling for
 * this instance's own statement and additional modules.
 */
package pluto.common.log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.db.eMsConnection;
import pluto.log.LogTypeUpdator;
import pluto.log.LogUpdator;

public abstract class LogTypeUpdatorImpl extends LogUpdatorImpl implements
        LogTypeUpdator {
    private static final Logger log = LoggerFactory
            .getLogger(LogTypeUpdatorImpl.class);

    /**
     * Maps a type key to its LogUpdator; null until setUpdateRules or setKeyUpdator runs.
     */
    protected Hashtable TYPE_UPDATE_HASH = null;

    public void setUpdateRules(Object tmp) throws Exception {
        Properties prop = (Properties) tmp;
        // Replaces the whole table, which drops entries added earlier with setKeyUpdator.
        TYPE_UPDATE_HASH = new Hashtable();

        Enumeration eNum = prop.keys();
        String key = null;
        while (eNum.hasMoreElements()) {
            key = (String) eNum.nextElement();
            // type.<KEY>.class
            if (key.startsWith("type.") && key.endsWith(".class")) {
                log.debug("LOAD[" + key.substring(5, key.indexOf(".class"))
                        + "] {}", prop.getProperty(key));
                // For the key 'type.SEND.class', substring(5, indexOf('.class')) gives 'SEND'. A
                // class that cannot be loaded or created throws here and stops the loop, so
                // entries after it are not loaded.
                TYPE_UPDATE_HASH.put(key.substring(5, key.indexOf(".class")),
                        Class.forName(prop.getProperty(key)).newInstance());
            }
        }

    }

    public abstract String update(Object obj) throws Exception;

    public void init_connection(eMsConnection conn) throws Exception {
        // The table is null when neither setUpdateRules nor setKeyUpdator has run; the null check
        // skips straight to the base class.
        if (TYPE_UPDATE_HASH != null) {
            Enumeration eNum = TYPE_UPDATE_HASH.elements();

            LogUpdator log = null;
            while (eNum.hasMoreElements()) {
                log = (LogUpdator) eNum.nextElement();
                log.init_connection(conn);
            }
        }
        super.init_connection(conn);
    }

    public void clear_connection() {
        if (TYPE_UPDATE_HASH != null) {
            Enumeration eNum = TYPE_UPDATE_HASH.elements();

            LogUpdator log = null;
            while (eNum.hasMoreElements()) {
                log = (LogUpdator) eNum.nextElement();
                log.clear_connection();
            }
        }
        super.clear_connection();
    }

    public void setKeyUpdator(String key, LogUpdator updator) {
        if (TYPE_UPDATE_HASH == null)
            TYPE_UPDATE_HASH = new Hashtable();
        // Reusing an existing key replaces the updator registered under it.
        TYPE_UPDATE_HASH.put(key, updator);
    }
}
