package pluto.mail.mx;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.eMsByteArrayOutputStream;

/**
 * <pre>
 * Mail eXchanger DNS Lookup Agent 
 * </pre>
 */
public class UDPMXLookup
   extends MXLookup {


    /**
     * logging class
    */
    private static final Logger log = LoggerFactory.getLogger(UDPMXLookup.class);

    protected DatagramSocket      CONNECTED_SOCKET = null;

    protected UDPMXLookup(){
        super();
    }		

   /**
    * Query DNS Server. 
    * <P>
    * This method send a DNS packet to the DNS Server.
    * A query packet has already been prepared and is ready.
    * It is OK to 3 times retry
    * </P>
    * @param             address destination host InetAddress (DNS Server address)
    * @param             query  a query
    * @param             buffer receives the response
    * @return            response length, or -1 if every try failed
    */
    @Override
    protected int getDNSResult(InetAddress address, byte[] query, eMsByteArrayOutputStream buffer) throws Throwable {
        int responseLength  =  -1;

        // 512 bytes is the classic limit for a DNS message over UDP. Java drops any reply bytes
        // beyond the buffer length.
        buffer.ensureSize(512);

        byte[] rawBuffer = buffer.getRawByteArray();
        DatagramPacket packet2;

        for (int i = 0; i < 3; i++) {
            try {
                // Each try uses a new socket, and the finally block closes it after every try,
                // including the successful return.
                CONNECTED_SOCKET = new DatagramSocket();

                DatagramPacket packet = new DatagramPacket(query, query.length, address, 53); 


                // This must come after the socket is created, because it sets the timeout on
                // CONNECTED_SOCKET. A receive that waits past 2 seconds throws a timeout, which is
                // an IOException, so the next try runs.
                setConnectionTimeout(2 * 1000); // 2 seconds


                CONNECTED_SOCKET.send(packet);

                packet2 = new DatagramPacket(rawBuffer, rawBuffer.length);

                CONNECTED_SOCKET.receive(packet2);

                responseLength = packet2.getLength(); 


                return responseLength;
            } catch (IOException thw) {
                log("IOException occur During DNS Query" + " to:" + address.getHostAddress());                   

                continue;
            } finally {
                close();
            }
            
        }

        return responseLength;
    }

    /**
    * Disconnect DNS Server.
    * <P>
    * This method close connection with the DNS Server.
    * </P>
    * 
    * @see  killSession
    */
    @Override
    public void close() {

        CONNECT_HOST     = null;
        IN_COMM          = false;
        COMM_START_TIME  = -1;

        killSession();
        // Dropping the reference means a later killSession does nothing.
        CONNECTED_SOCKET=null;

    }

    /**
    * Agent to kill the session of DNS Server. 
    * 
    * @see  close
    */
    @Override
    public void killSession(){
       
        if (CONNECTED_SOCKET != null) { 
            try {
               CONNECTED_SOCKET.close();
            } catch (Exception e) { ; }	
          
            IN_COMM = false;
        }
     
    }

   /**
    * Timeout Set in case of socket connection and reception wait. 
    * 
    * 
    * @param             timeOfTimeout limit msec
    */
    @Override
    protected void setConnectionTimeout(int timeOfTimeout) {
        // TIME_OUT is recorded even when setting it on the socket fails. That failure is only
        // logged at debug level.
        TIME_OUT = timeOfTimeout;
        try {
            CONNECTED_SOCKET.setSoTimeout(timeOfTimeout);
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.error(e.getMessage());
            }
        }
    }
}
