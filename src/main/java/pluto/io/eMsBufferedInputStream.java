/*
 * Holds a byte buffer taken from ByteArrayContainer over a wrapped stream. fill reloads it from
 * the start once pos has reached the buffer's end, leaving count at the number of bytes read, or 0
 * if none.
 */
package pluto.io;

import java.io.IOException;
import java.io.InputStream;

import pluto.lang.ByteArrayContainer;

public final class eMsBufferedInputStream {
	
    protected byte[] buf;
    protected int count;
    protected int pos;
	private InputStream SUPER_STREAM = null;
	
	public eMsBufferedInputStream(InputStream in){
		SUPER_STREAM = in;
		buf = ByteArrayContainer.getInstance();
	}
    
    protected void fill() throws IOException {
        if (pos >= buf.length) {
			pos = 0;
	           	count = pos;
	            int n = SUPER_STREAM.read(buf, pos, buf.length - pos);
	            if (n > 0){
	                count = n + pos;
	            }
        }
    }
}
