/*
 * Line-based socket agent. Once a connect opens the socket, openConnection wraps the input in a
 * BufferedReader and the output in a TelnetOutputStream. Each send writes its text or bytes
 * followed by a line ending, and receive returns one line at a time. killSession closes both
 * wrappers before the base class shuts the socket down.
 */
package pluto.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.TelnetOutputStream;
import pluto.ioutil.FileUtil;

/**
 * 
 * Socket management agent
 * 
 */
public class SocketReaderAgent extends SocketAgent {
	
	private static final Logger log = LoggerFactory.getLogger(SocketReaderAgent.class);

    protected BufferedReader      SMTP_STRING_READER    = null;
    protected TelnetOutputStream  SMTP_BINARY_OUTSTREAM = null;

    public SocketReaderAgent() {
        super(false);
    }
    public SocketReaderAgent(boolean regist) {
    	super(regist);
    }

	@Override
	protected void openConnection() throws IOException {
		// InputStreamReader is built with no charset, so incoming bytes are decoded with the
		// platform default.
		SMTP_STRING_READER = new BufferedReader(new InputStreamReader(CONNECTED_SOCKET.getInputStream())); 
		SMTP_BINARY_OUTSTREAM = new TelnetOutputStream(CONNECTED_SOCKET.getOutputStream());
	}

  @Override
  public void killSession(){
      // Closing the wrappers before the parent's socket shutdown means a thread blocked in receive
      // sees the stream end or an IOException.
      FileUtil.close(SMTP_STRING_READER);
      FileUtil.close(SMTP_BINARY_OUTSTREAM);
      super.killSession();
  }
	@Override
	protected void send(String source) throws IOException {
            if (source == null){
                 return;
            }
            // An empty string still ends a line, so the peer receives a blank line; only null
            // sends nothing.
            if (source.length() == 0){
                SMTP_BINARY_OUTSTREAM.writeln();
            }else{
            	if (log.isDebugEnabled()){
		        log.debug(source);
            	}
                SMTP_BINARY_OUTSTREAM.write(source);
                SMTP_BINARY_OUTSTREAM.writeln();
            }
	}

	@Override
	protected void send(byte[] source) throws IOException {
            if (source == null){
                 return;
            }
            // Same rule as for strings: an empty array sends just a line ending. The debug log
            // decodes the bytes with the platform default charset.
            if (source.length == 0){
                SMTP_BINARY_OUTSTREAM.writeln();
            }else{
            	if (log.isDebugEnabled()){
		        log.debug(new String(source));
            	}
                SMTP_BINARY_OUTSTREAM.write(source);
                SMTP_BINARY_OUTSTREAM.writeln();
            }
	}
	
	protected String receive() throws IOException {
		
		// readLine returns the line without its terminator, or null at end of stream; a timeout
		// from setConnectionTimeout surfaces as SocketTimeoutException.
		String readLIne = SMTP_STRING_READER.readLine();
		if (log.isDebugEnabled()){
			log.debug(readLIne);
		}

		return readLIne;

	}

}
