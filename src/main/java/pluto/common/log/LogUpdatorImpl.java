/*
 * Shared base for database log updators. init_connection stores the connection and creates one
 * statement. executeUpdate and executeQuery expand a query against the log object into a reused
 * buffer and run it on that statement, and executeUpdateList runs a list of queries in order.
 * Updators added with setDefaultUpdator receive the same init, clear, ensure, start and end calls.
 * init_connection must run before any query.
 */
package pluto.common.log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.lang.Name;
import pluto.log.LogUpdator;
import pluto.util.StringConvertUtil;

public abstract class LogUpdatorImpl extends Name implements LogUpdator {

    public static final String OK = "SUCCESS";
    public static final String FAIL = "FAIL";

    public static final String MESSAGE_UPDATE_SUCCESS = "UPDATE SUCCESS";
    public static final String MESSAGE_INVALID_KEY = "KEY IS INVALID";
    public static final String MESSAGE_DUR_OPEN_FAIL = "DURATION OPEN LOG";

    public static final String MESSAGE_OUT_DATE_FAIL = "OUT OF DATE LOG";
    public static final String MESSAGE_OUT_OF_DUR_FAIL = "OUT OF DURATION TIME";
    public static final String MESSAGE_LOG_NULL = "LOG IS NULL";

    protected eMsConnection EMS_CONNECTION = null;
    /**
     * Created in init_connection and returned to the connection in clear_connection; every query
     * goes through it.
     */
    protected eMsStatement EMS_UPDATE_STATEMENT = null;

    /**
     * Extra updators, created when setDefaultUpdator is first called; they are called in the order
     * they were added.
     */
    protected LinkedList<LogUpdator> ADDITIONAL_MODULES = null;

    /**
     * Scratch buffer that each executeUpdate and executeQuery call resets and fills, so one
     * instance can expand only one query at a time.
     */
    protected StringBuffer TMP_WORK_BUFFER = null;

    public LogUpdatorImpl() {
        super();
        TMP_WORK_BUFFER = new StringBuffer(512);
    }

    public void init_connection(eMsConnection conn) throws Exception {
        EMS_CONNECTION = conn;
        if (EMS_CONNECTION == null) {
            // The message is the instance name followed directly by 'CONNECTION IS NULL'.
            throw new NullPointerException(getName() + "CONNECTION IS NULL");
        }
        // The statement for this instance is created before any additional module is initialized.
        EMS_UPDATE_STATEMENT = EMS_CONNECTION.createStatement();

        if (ADDITIONAL_MODULES != null) {
            Iterator iterator = ADDITIONAL_MODULES.iterator();
            while (iterator.hasNext())
                ((LogUpdator) iterator.next()).init_connection(conn);
        }
    }

    public void clear_connection() {
        if (ADDITIONAL_MODULES != null) {
            Iterator iterator = ADDITIONAL_MODULES.iterator();
            while (iterator.hasNext())
                ((LogUpdator) iterator.next()).clear_connection();
        }
        // Additional modules are cleared first and this statement is recycled last; EMS_CONNECTION
        // is set only by init_connection.
        EMS_CONNECTION.recycleStatement(EMS_UPDATE_STATEMENT);
    }

    /**
     * Does no work of its own and only passes the call to the additional modules.
     */
    public void ensureDBConnection() throws Exception {
        if (ADDITIONAL_MODULES != null) {
            Iterator iterator = ADDITIONAL_MODULES.iterator();
            while (iterator.hasNext())
                ((LogUpdator) iterator.next()).ensureDBConnection();
        }
    }

    public void setEnd() throws Exception {
        if (ADDITIONAL_MODULES != null) {
            Iterator iterator = ADDITIONAL_MODULES.iterator();
            while (iterator.hasNext())
                ((LogUpdator) iterator.next()).setEnd();
        }
    }

    public void setStart() throws Exception {
        if (ADDITIONAL_MODULES != null) {
            Iterator iterator = ADDITIONAL_MODULES.iterator();
            while (iterator.hasNext())
                ((LogUpdator) iterator.next()).setStart();
        }
    }    

    public void setUpdateRules(Object tmp) throws Exception {

    }

    public void setDefaultUpdator(LogUpdator updator) {
        if (ADDITIONAL_MODULES == null)
            ADDITIONAL_MODULES = new LinkedList<LogUpdator>();
        ADDITIONAL_MODULES.addLast(updator);
    }

    public abstract String update(Object obj) throws Exception;

    protected void executeUpdateList(List list, Object obj) throws Exception {
        Iterator iter = null;
        // Holding the list's lock keeps other code that locks the same list from changing it
        // mid-loop. Each element becomes a query through toString, and the first failing query
        // throws and stops the rest.
        synchronized (list) {
            iter = list.iterator();
            String query = null;

            while (iter.hasNext()) {
                query = iter.next().toString();
                executeUpdate(query, obj);
            }
        }
    }

    protected int executeUpdate(String query, Object obj) throws Exception {
        TMP_WORK_BUFFER.setLength(0);
        // Expands the query against obj with '${' and '}' as placeholder delimiters; the two
        // boolean flags go to StringConvertUtil as given.
        StringConvertUtil.ConvertString(TMP_WORK_BUFFER, query, obj, "${", "}",
                true, false);
        // Returns the affected row count, which the check updators compare with zero to choose a
        // branch.
        return EMS_UPDATE_STATEMENT.executeUpdate(TMP_WORK_BUFFER.toString());
    }

    protected eMsResultSet executeQuery(String query, Object obj)
            throws Exception {
        TMP_WORK_BUFFER.setLength(0);
        StringConvertUtil.ConvertString(TMP_WORK_BUFFER, query, obj, "${", "}",
                true, false);
        return EMS_UPDATE_STATEMENT.executeQuery(TMP_WORK_BUFFER.toString());
    }

    protected void finalize() throws Throwable {
        TMP_WORK_BUFFER = null;
    }
}
