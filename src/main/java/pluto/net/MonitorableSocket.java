/*
 * Wraps one client socket, opened from a host name and an integer IP address, and exposes it to a
 * network monitor through idle checks and forced shutdown. connect records the start time, opens
 * the socket, builds a host label and sets the in-communication flag; killSession and close clear
 * that state. receiveLine decodes whatever a single read returns, using pooled buffers and the
 * charset chosen at construction. send writes bytes either unchanged or in telnet mode, where
 * every line break becomes CR LF and a final CR LF is added.
 */
package pluto.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.eMsByteArrayOutputStream;
import pluto.lang.ByteArrayContainer;
import pluto.lang.Name;
import pluto.mail.mx.LookupUtil;

/**
 * NetworkMonitorable Network Connection Monitor
 * 
 */
public class MonitorableSocket extends Name implements NetworkMonitorable {
	
	private static final Logger log = LoggerFactory.getLogger(MonitorableSocket.class);

  private static final int BYTE_CR = '\r';    // 0x0D
  private static final int BYTE_LF = '\n';    // 0x0A

    // target socket information
    private int TIME_OUT = 0;
    private boolean IN_COMM = false;
    private long COMM_START_TIME = 0;

    protected Socket CONNECTED_SOCKET = null;
    private InputStream SOCKET_INPUT_STREAM = null;
    private OutputStream SOCKET_OUTPUT_STREAM = null;
    private String CHAR_SET = null;

    protected String CONNECT_HOST;

	
		/**
		 * Probes the charset by encoding a sample string; an unsupported name is logged and leaves
		 * CHAR_SET null, so later encoding and decoding fall back to the platform default.
		 */
		public MonitorableSocket(String charset) {
			try {
				"abc".getBytes(charset);
				CHAR_SET = charset;
			} catch (UnsupportedEncodingException e) {
				// illegal CharSet is input
				log.error(e.getMessage());
				CHAR_SET = null;
			}
		}
    
    @Override
    public String getConnectHost() {
        return CONNECT_HOST;
    }

    @Override
    public boolean isIdle(){
        // Idle only while IN_COMM is true, with a TIME_OUT above 0, and after more than TIME_OUT
        // ms in communication.
        if (TIME_OUT > 0 && IN_COMM && System.currentTimeMillis() - COMM_START_TIME > TIME_OUT){
            return true;
        }
        return false;
    }
    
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
            IN_COMM = false;
            CONNECTED_SOCKET = null;
        }
    }
    
    /**
     * Besides killing the session, clears the host label and marks the start time as -1.
     */
    public void close(){
        killSession();
        CONNECT_HOST = null;
        COMM_START_TIME = -1;
    }

	/**
	 * Connects to a Server
	 * 
	 * @param 	host 	the Target server domain name
	 * @param 	iIP 	Target Server IP address
	 * @param 	port 	the number of port
	 */
	protected  final void connect(String host, int iIP, int port) throws IOException {

		// set parameter
		COMM_START_TIME = System.currentTimeMillis();

		// Cleared before the socket is created, so if the Socket constructor throws, the object
		// reports no host and is not flagged as in communication.
		IN_COMM = false;
		CONNECT_HOST = null;

		// LookupUtil turns the integer address into the InetAddress actually connected to.
		InetAddress address = LookupUtil.getInetAddress(iIP);
		CONNECTED_SOCKET = new Socket(address, port);
		CONNECT_HOST = host.concat("[").concat(address.getHostAddress()).concat("]");
		
		
		
		IN_COMM = true;
        SOCKET_INPUT_STREAM = CONNECTED_SOCKET.getInputStream();
        SOCKET_OUTPUT_STREAM = CONNECTED_SOCKET.getOutputStream();

	}

    /**
     * Performs a single read into a pooled buffer, so the result is whatever bytes that read
     * returned, not necessarily a whole line; on end of stream (read -1) nothing is written to
     * out.
     */
    public String receiveLine() throws IOException {
		eMsByteArrayOutputStream out = null;
		byte[] buffer = null;
		try {

      out = eMsByteArrayOutputStream.getInstance();
      buffer = ByteArrayContainer.getInstance();
      int read = SOCKET_INPUT_STREAM.read(buffer);
      if (read > 0) {
        out.write(buffer, 0, read);
      }
      return CHAR_SET == null ? out.toString(): out.toString(CHAR_SET);
    } finally {
      // Both pooled objects are returned even when reading or decoding throws; the decoded String
      // is already built, so nothing here holds on to them.
      eMsByteArrayOutputStream.recycleInstance(out);
			ByteArrayContainer.recycleInstance(buffer);
    }
	}


  /**
   * In telnet mode each CR or LF becomes CR LF with a flush, an LF right after a CR is dropped,
   * and a CR LF is always appended. For example, "A\nB" goes out as "A\r\nB\r\n" and "A\r\n" as
   * "A\r\n\r\n".
   */
  public void  send(byte[] sendBytes, boolean flagTelnet) throws IOException{
      if (flagTelnet) {

  	    byte[] transfer = null;
	    int count = 0;
	    int lastb = 0;
  	    try {
	     transfer = ByteArrayContainer.getInstance();
  	     for (int i = 0; i < sendBytes.length; i++) {
  	         if (sendBytes[i] == BYTE_CR) {
  	             if (count > 0) {
  	                 SOCKET_OUTPUT_STREAM.write(transfer, 0, count);
  	                 count = 0;
  	             }
  	             SOCKET_OUTPUT_STREAM.write(BYTE_CR);
  	             SOCKET_OUTPUT_STREAM.write(BYTE_LF);
  	             SOCKET_OUTPUT_STREAM.flush();
  	         } else if (sendBytes[i] == BYTE_LF) {
  	             // lastb holds the previous input byte, so the LF of an input CR LF pair is not
  	             // turned into a second line break.
  	             if (lastb != BYTE_CR) {
  	                 if (count > 0) {
  	                     SOCKET_OUTPUT_STREAM.write(transfer, 0, count);
  	                     count = 0;
  	                 }
  	                 SOCKET_OUTPUT_STREAM.write(BYTE_CR);
  	                 SOCKET_OUTPUT_STREAM.write(BYTE_LF);
  	                 SOCKET_OUTPUT_STREAM.flush();
  	             }
  	         } else {
  	             transfer[count++] = sendBytes[i];
  	             // Writes out the pooled array as soon as it fills, so its size never limits the
  	             // length of the input.
  	             if (count >= transfer.length) {
  	                 SOCKET_OUTPUT_STREAM.write(transfer, 0, count);
  	                 count = 0;
  	             }
  	         }
  	         lastb = sendBytes[i];
  	     }
  	     if (count > 0) {
  	         SOCKET_OUTPUT_STREAM.write(transfer, 0, count);
  	         count = 0;
  	     }
  	     // Appended even for empty input, which then sends a bare CR LF.
  	     SOCKET_OUTPUT_STREAM.write(BYTE_CR);
  	     SOCKET_OUTPUT_STREAM.write(BYTE_LF);
  	     SOCKET_OUTPUT_STREAM.flush();
      } finally {
				ByteArrayContainer.recycleInstance(transfer);
			}
      } else {
  	        // Outside telnet mode the bytes go out unchanged, followed by a single flush.
  	        SOCKET_OUTPUT_STREAM.write(sendBytes);
  	        SOCKET_OUTPUT_STREAM.flush();
      }
  }


  public void send(String str, boolean flagTelnet)
      throws IOException {
      byte[] sendBytes = null;
      
      // Encodes with CHAR_SET, or with the platform default when the constructor rejected the
      // charset.
      sendBytes = (CHAR_SET == null) ? str.getBytes() : str.getBytes(CHAR_SET);
      send(sendBytes, flagTelnet);
  }

}
