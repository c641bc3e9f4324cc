/*
 * Serves one accepted monitoring connection: start binds the socket to the stream agent, sets a
 * connection timeout and runs this object on a new thread in the given group. That thread sends
 * the ServerStatusInfo status text once, then closes and unregisters regardless of the outcome.
 */
package pluto.net.communicator;

import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.net.SocketInputStreamAgent;

public class MonitorWorker
    extends SocketInputStreamAgent
    implements Runnable
{

    private static final Logger log = LoggerFactory.getLogger(MonitorWorker.class);
    private static final int __CONNECTION_DELAY__ = 360000;
    ThreadGroup __REGIST_THREAD_GROUP__ = null;
    Socket __SOURCE_SOCKET__ = null;

    public MonitorWorker(ThreadGroup group, String name, Socket mySocket)
    {
        super(true);
        __REGIST_THREAD_GROUP__ = group;
        setName(name);
        __SOURCE_SOCKET__ = mySocket;
    }

    public void start()
        throws Exception
    {
        connect(__SOURCE_SOCKET__);
        // The literal equals __CONNECTION_DELAY__, 360000.
        setConnectionTimeout(360000);
        Thread inner_thread = new Thread(__REGIST_THREAD_GROUP__, this, getName());
        inner_thread.start();
    }

    public void run()
    {
        try
        {
            work();
        }
        catch (Exception e)
        {
        	// Communication failures are logged only at debug level and do not escape the thread.
        	log.debug("CommunicationError", e);
        }
        finally
        {
            // Close errors are ignored so unregist still runs.
            try { close();      } catch(Exception e) {}
            try { super.unregist(); } catch(Exception e) {}
        }
    }

    public void work()
        throws Exception
    {
        send(ServerStatusInfo.getStatusInfo());
    }

}
