/*
 * Static entry point holding one ConnectionPoolImpl chosen by class name and handing out
 * eMsConnection objects from it; every method locks the class, so setup and lookups run one at a
 * time.
 */
package pluto.db;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionPool {

    // log 생성
    private static final Logger log = LoggerFactory.getLogger(ConnectionPool.class);

    private static ConnectionPoolImpl innerConnectionPool = null;

    public static final String DEFAULT_CLASS_NAME = "pluto.common.db.DirectConnectionPool";

    protected ConnectionPool() {
        if (log.isDebugEnabled()) {
        }
    }

    public synchronized static void init(Object tmp) throws Exception {
        Properties prop = (Properties) tmp;
        eMsConnection.init(tmp);
        // 설정된 풀 구현 클래스 생성 후 초기화
        String class_name = prop.getProperty("pool.class", DEFAULT_CLASS_NAME);
        innerConnectionPool = (ConnectionPoolImpl) Class.forName(class_name).newInstance();
        innerConnectionPool.inner_init(prop);
    }

    public synchronized static eMsConnection getConnection() throws Exception {
        // Needs init to have set the pool first.
        return innerConnectionPool.get();
    }

    public synchronized static eMsConnection getConnection(ConnectInfo info) throws Exception {
        if (innerConnectionPool == null) {
            // Created lazily here without inner_init.
            innerConnectionPool = (ConnectionPoolImpl) Class.forName(DEFAULT_CLASS_NAME).newInstance();
        }
        return innerConnectionPool.get(info);
    }

}
