/*
 * Variant of the reader agent that reads raw bytes through a buffered input stream instead of a
 * line reader, while still writing through the inherited TelnetOutputStream. Its sends write the
 * data exactly as given and then flush, without adding a line ending; null or empty data sends
 * nothing.
 */
package pluto.net;

import java.io.BufferedInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.TelnetOutputStream;
import pluto.ioutil.FileUtil;

/**
 * 
 * Socket management agent
 * 
 */
public class SocketInputStreamAgent extends SocketReaderAgent {
	
	private static final Logger log = LoggerFactory.getLogger(SocketInputStreamAgent.class);

    protected BufferedInputStream  SMTP_BINARY_INSTREAM  = null;

    public SocketInputStreamAgent() {
    }
    public SocketInputStreamAgent(boolean regist) {
    	super(regist);
    }

	@Override
	protected void openConnection() throws IOException {
        // Replaces the parent's line reader, so SMTP_STRING_READER is never set up by this class
        // and only receive(byte[]) reads input.
        SMTP_BINARY_INSTREAM = new BufferedInputStream(CONNECTED_SOCKET.getInputStream());
		SMTP_BINARY_OUTSTREAM = new TelnetOutputStream(CONNECTED_SOCKET.getOutputStream());
	}
	
  @Override
  public void killSession(){
  	// The streams are closed before the parent shuts down and closes the socket itself.
  	FileUtil.close(SMTP_BINARY_INSTREAM );
  	FileUtil.close(SMTP_BINARY_OUTSTREAM);
  	super.killSession();
  }
	@Override
	protected void send(String source) throws IOException {
            if (source == null){
                 return;
            }
		// An empty string writes nothing here, whereas the parent class sends a bare line ending
		// for it.
		if (source.length() > 0){
		    if (log.isDebugEnabled()){
		        log.debug("===> "+ source);
		    }
			SMTP_BINARY_OUTSTREAM.write(source);
			SMTP_BINARY_OUTSTREAM.flush();
		}
	}

	@Override
	protected void send(byte[] source) throws IOException {
            if (source == null){
                 return;
            }
		if (source.length > 0){
                     if (log.isDebugEnabled()){
                        log.debug("===> "+ new String(source));
                     }
			SMTP_BINARY_OUTSTREAM.write(source);
			SMTP_BINARY_OUTSTREAM.flush();
		}
	}
	
	
	/**
	 * Returns the count that BufferedInputStream.read gives, -1 at end of stream; a read timeout
	 * set through setConnectionTimeout surfaces as SocketTimeoutException.
	 */
	protected int receive(byte[] buffer) throws IOException {
		
		return SMTP_BINARY_INSTREAM.read(buffer); 
		
	}

}
