/*
 * Abstract base for socket clients. Its three connect variants open or adopt a Socket, record the
 * start time and a host label, and then call the subclass's openConnection to build the streams.
 * setConnectionTimeout must follow a connect: it sets the socket read timeout and, for agents not
 * registered with SocketAgentMonitor, starts a one-shot InnerTmpMonitor that kills the session if
 * it is still idle after the timeout. close stops that thread, shuts the socket down and clears
 * its state. Subclasses supply send for String and byte[]; send(Object) dispatches to them.
 */
package pluto.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.Name;
import pluto.lang.eMsLocale;
import pluto.log.Log;
import pluto.mail.mx.LookupUtil;

/**
 * 
 * Socket management agent
 * 
 */
public abstract class SocketAgent extends Name implements Log, NetworkMonitorable {
	
	private static final Logger log = LoggerFactory.getLogger(SocketAgent.class);

    private static final boolean HOST_DEBUG   = false;

    private static final boolean JDK_VERSION_12_ENABLE = false;

    private static final boolean SESSION_DEBUG = false;
	
	protected static final int STRING_TYPE = 1;
	protected static final int BINARY_TYPE = 2;

        protected Socket CONNECTED_SOCKET = null;
	protected int TIME_OUT = 0;
	protected long COMM_START_TIME = 0;
	
   protected String CONNECT_HOST;
    protected int targetPort;
    private boolean __IS_MONITORED__ = false;
    private InnerTmpMonitor INNER_TEMP_MONITOR = null;
    
    protected SocketAgent(){
    	this(false);
    }
    /**
     * Registration decides whether idle sessions are left to SocketAgentMonitor or whether
     * setConnectionTimeout starts a private InnerTmpMonitor for this agent.
     */
    protected SocketAgent(boolean regist){
        
        this.__IS_MONITORED__ = regist;
        if (__IS_MONITORED__){
            SocketAgentMonitor.registSocketAgent(this);
        }
    }
    /**
     * Removes the agent only if it was registered; close in this class does not call this, so
     * callers must do it themselves.
     */
    protected void unregist(){
        if (__IS_MONITORED__){
            SocketAgentMonitor.removeSocketAgent(this);
        }
    }
    
    @Override
    public boolean isIdle(){
        // Idle only while connected, with a TIME_OUT above 0, and after more than TIME_OUT ms since
        // the last start or reset.
        if (TIME_OUT > 0 && isConnect() && System.currentTimeMillis() - COMM_START_TIME > TIME_OUT){
            return true;
        }
        return false;
    }
    
    private void foo(){}

    /**
     * Unlike close, this leaves CONNECTED_SOCKET set, so afterwards isConnect reports false
     * through isClosed and getConnectHost reports the "NC-" form.
     */
    @Override
    public void killSession(){
        if (CONNECTED_SOCKET != null){
        	try{
        		CONNECTED_SOCKET.shutdownInput();
        	}
        	catch (Throwable th){
        		 //do not anything
        	}
        	try{
                CONNECTED_SOCKET.shutdownOutput();
        	}
            catch (Throwable th){
           		 //do not anything
            }
            try{
                CONNECTED_SOCKET.close();
            }
            catch (Exception ex){
            // do nothing...
            }
        }
    }
    
    /**
     * The monitor thread is interrupted first; if it is still sleeping, the InterruptedException
     * is caught in run, so it ends without calling killSession.
     */
    public void close(){
        CONNECT_HOST = null;
        COMM_START_TIME = -1;
        if (INNER_TEMP_MONITOR != null){
            INNER_TEMP_MONITOR.interrupt();
            INNER_TEMP_MONITOR = null;
        }
        killSession();
        CONNECTED_SOCKET = null;
    }
    
    
	/**
	 * The isClosed check is needed because Socket.isConnected stays true after a socket that once
	 * connected is closed.
	 */
	public boolean isConnect(){
		if (CONNECTED_SOCKET == null){
			return false;
		}
		return CONNECTED_SOCKET.isConnected() && (!CONNECTED_SOCKET.isClosed());
	}

	
	/**
	 * Connects to a Server
	 * 
	 * @param 	host 	the Target server domain name, optionally prefixed by "ip="
	 * @param 	port 	the number of port
	 */
	protected  final void connect(String host, int port) throws IOException {
		
		// set parameter
		COMM_START_TIME = System.currentTimeMillis();

		if (log.isDebugEnabled()) {
				log("Connect Host: " + host);
				log("Connect Port: " + String.valueOf(port));
	    }

		CONNECT_HOST = null;
                
               String sTargetAddr = null;
               String sTargetIP = null;

		// "ip=name" form: connect to the ip, report the name
		if(host.indexOf("=") > 0){
		     sTargetIP  = host.substring(0,host.indexOf("="));
		     sTargetAddr = host.substring(host.indexOf("=")+1);
		}
		else{
			sTargetAddr = host;
		}

		CONNECTED_SOCKET = new Socket(sTargetIP==null?sTargetAddr:sTargetIP, port);
		CONNECT_HOST = sTargetAddr.concat("[").concat(CONNECTED_SOCKET.getInetAddress().getHostAddress()).concat("]");
                targetPort = port;

		// If the Socket constructor throws, this is never reached and CONNECT_HOST stays null.
		openConnection();

	}

	/**
	 * Connects to a Server from the configured local address
	 * 
	 * @param 	host 	the Target server domain name
	 * @param 	iIP 	Target Server IP address 
	 * @param 	port 	the number of port
	 * @param 	timeoutConnect 	connect timeout in milliseconds
	 */
	protected final void connect(String host, int iIP, int port, int timeoutConnect) throws IOException {

		// set parameter
		COMM_START_TIME = System.currentTimeMillis();
		CONNECT_HOST = null;
		InetAddress address = LookupUtil.getInetAddress(iIP);
		
		 try{
                InetAddress localAddress = null;

                // Outgoing connections are bound to the first entry of eMsLocale.LOCAL_ADDR_IP;
                // local port 0 lets the system pick an ephemeral port.
                localAddress = InetAddress.getByName(eMsLocale.LOCAL_ADDR_IP[0]);

                InetSocketAddress localSa = new InetSocketAddress(localAddress, 0);
                InetSocketAddress remoteSa = new InetSocketAddress(address, port);
 
                if (log.isDebugEnabled()){
                	log.debug("[LOCAL SET ADDRESS]"+eMsLocale.LOCAL_ADDR_IP[0]);
                	log.debug("[RECEIVE ADDRESS][port]"+port+"[iIP]"+address.toString());
                	log.debug("[SENDER_InetSocketAddress]"+localSa.getAddress().getHostAddress());
                }
	              
                CONNECTED_SOCKET = new Socket();
                CONNECTED_SOCKET.bind(localSa);
                // A timeoutConnect of 0 means wait without limit, as Socket.connect defines.
                CONNECTED_SOCKET.connect(remoteSa, timeoutConnect);
                
                if (log.isDebugEnabled()){
                    log.debug(" [SENDER_Socket_Address]" + CONNECTED_SOCKET.getLocalAddress().getHostAddress());
                }
                
                CONNECT_HOST = host.concat("[").concat(address.getHostAddress()).concat("]");
                targetPort = port;
                
        }
        catch(IOException ie){
                // conn fail
                log.error("[Conn Fail]=>" + address.toString());
                // Rethrown after logging, so openConnection is skipped and the caller sees the
                // original IOException.
                throw ie;
        }
		
	
		  
		openConnection();
		
	}
	
	
	/**
	 * Uses an already connected socket
	 * 
	 * @param 	host 	the connected socket
	 */
	protected  final void connect(Socket host) throws IOException {

		// set parameter
		COMM_START_TIME = System.currentTimeMillis();

		// Adopts an already connected socket, such as one from an accept; the label is just the
		// remote IP address, with no name part.
		CONNECT_HOST = host.getInetAddress().getHostAddress();
		
        if (log.isDebugEnabled()) {
				log("Connect Host: " + CONNECT_HOST);
	    }

		CONNECTED_SOCKET = host;
		
		
		openConnection();

	}
	protected abstract void openConnection() throws IOException;
	
	/**
	 * Initialize Connection start time
	 */
	
	 protected final void resetConnectionTime(){
	 	// Restarts the idle clock, so a caller in the middle of a long exchange can keep isIdle
	 	// false and keep the monitor from killing the session.
	 	COMM_START_TIME = System.currentTimeMillis(); 
	 }

	/**
	 * Elapsed Connection time 
	 */
	protected final long getElapsedTime(){
		// Yields 0 when the start time is 0 (never connected) or -1 (after close).
		return (COMM_START_TIME > 0)
								? System.currentTimeMillis()-COMM_START_TIME
								: 0;
	}

	protected abstract void send(String source) throws IOException ;
	
	protected abstract void send(byte[] source) throws IOException ;
	
	/**
	 * A null is ignored, a String or byte[] goes to the matching abstract overload, and any other
	 * object is sent as its toString.
	 */
	protected void send(Object source) throws IOException {
		if(source == null) return;
		
		if(source instanceof String) {
				send((String)source);
		} else if(source instanceof byte[]) {
				send((byte[])source);
		} else {
				send(source.toString());
		}
	}

	/**
	 * TIME_OUT is set before the try, so it is stored even if there is no socket yet; the
	 * NullPointerException is caught and false is returned.
	 */
	protected boolean setConnectionTimeout(int timeOfTimeout){
		this.TIME_OUT = timeOfTimeout;
		
		try{
            CONNECTED_SOCKET.setSoTimeout(timeOfTimeout);
          
            // Each call on an unregistered agent starts one more monitor thread; close interrupts
            // only the most recent one.
            if (!__IS_MONITORED__){
                INNER_TEMP_MONITOR = new InnerTmpMonitor(this, timeOfTimeout);
                INNER_TEMP_MONITOR.start();
            }
            return true;
		}catch(Exception e){
			return false;
		}
	}
	
	@Override
	public String getConnectHost(){
        if (CONNECTED_SOCKET == null){
            return "NC";
        }
        if (!isConnect()){
            return "NC-"+CONNECT_HOST;
        }
        return CONNECT_HOST;
	}
	/**
	 * Reads the port from the socket itself rather than from targetPort, and gives -1 when there
	 * is no socket.
	 */
	public int getTargetPort(){
        if(CONNECTED_SOCKET == null){
        	return -1;
        }
        return CONNECTED_SOCKET.getPort();
    }
	
	public int getLocalPort(){
        if(CONNECTED_SOCKET == null){
        	return -1;
        }
        return CONNECTED_SOCKET.getLocalPort();
    }

	public void log(String logStr) {
		log.debug(getName()+"=>"+logStr);
	}

	/**
	 * The message goes to debug level and the exception with its stack trace to error level.
	 */
	public void log(String logStr, Throwable e) {
		log.debug(getName()+"=>"+logStr);
                log.error(e.getMessage(),e);
	}

	 // inner class Monitor
    static class InnerTmpMonitor extends Thread {
        SocketAgent agent = null;
        int TIME_OUT = 0;
        
        InnerTmpMonitor(SocketAgent socketAgent, int timeout) {
            agent = socketAgent;
            TIME_OUT = timeout;
        }

        @Override
        public void run() {
            if (log.isDebugEnabled()){
                log.debug("MONITOOR START");
            }
            try{
                Thread.currentThread();
                // A negative timeout makes sleep throw IllegalArgumentException, which the catch
                // absorbs, so no kill happens.
                Thread.sleep(TIME_OUT);    
                if (agent.isIdle()){
                    agent.killSession();
                }
            }catch(Exception e){
                if (log.isDebugEnabled()){
                    log.error( e.getMessage() );
                }
            }
            if (log.isDebugEnabled()){
                log.debug("MONITOOR END");
            }
        }
    }

}
