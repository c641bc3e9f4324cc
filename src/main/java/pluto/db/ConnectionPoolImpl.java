/*
 * Contract for a pool class: set up from properties, then return connections.
 */
package pluto.db;

import java.util.Properties;

public interface ConnectionPoolImpl {

    void inner_init(Properties prop) throws Exception;

    eMsConnection get() throws Exception;

    eMsConnection get(ConnectInfo info) throws Exception;
}
