/*
 * LogUpdator that does nothing: every lifecycle and configuration call is empty and update always
 * returns 'OK', so it can fill any slot that needs a LogUpdator without touching a database.
 */
package pluto.common.log;

import pluto.db.eMsConnection;
import pluto.log.LogUpdator;

public class NullLogUpdator implements LogUpdator {
    public void init_connection(eMsConnection conn) throws Exception {

    }

    public void clear_connection() {

    }

    public void ensureDBConnection() throws Exception {

    }

    public void setUpdateRules(Object tmp) throws Exception {

    }

    public void setDefaultUpdator(LogUpdator updator) {

    }

    public void setEnd() throws Exception {

    }

    public void setStart() throws Exception {

    }    

    public String update(Object log) throws Exception {
        return "OK";
    }

}
