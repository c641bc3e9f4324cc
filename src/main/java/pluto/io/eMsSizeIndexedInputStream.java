/*
 * Wraps an input stream and reads it through a pooled byte buffer, while __FILE_POINT__ counts
 * every byte consumed through read, skip, next and readString. The main use is next(), which reads
 * a 4-byte big-endian length and then hands it to readString to decode that many bytes with
 * eMsLocale.FILE_SYSTEM_IN_CHAR_SET. Strings longer than what is left in the buffer are gathered
 * in a pooled eMsByteArrayOutputStream. close returns both pooled objects, so the instance must
 * not be used afterwards.
 */
package pluto.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.ByteArrayContainer;
import pluto.lang.eMsLocale;

public class eMsSizeIndexedInputStream extends FilterInputStream {
    
    private static final Logger log = LoggerFactory.getLogger( eMsSizeIndexedInputStream.class);
 
    /**
     * read buffer.
     */
    protected byte[] __READ_BUFFER__ = null; 
    
    /**
     * just read buffer size.
     */
    protected int __BUFFER_SIZE__ = 0;
    
    /**
     * read buffer index.
     */
    protected int __BUFFER_INDEX__ = 0;
    
    /**
     * total file pointer.
     */
    protected long __FILE_POINT__ = 0;
    
    /**
     * inner work byte stream.
     */
    protected eMsByteArrayOutputStream __INNER_WORK_BYTE_STREAM__ = null;
    
    /**
     * Takes its read buffer from the ByteArrayContainer pool, so the buffer length is whatever
     * that pool hands out.
     */
    public eMsSizeIndexedInputStream( InputStream in) {
        super( in);
        __READ_BUFFER__ = ByteArrayContainer.getInstance();
        __FILE_POINT__ = 0;
        __INNER_WORK_BYTE_STREAM__ = eMsByteArrayOutputStream.getInstance();
        if( log.isDebugEnabled()) {}
    }
    
    public long skip( long n) throws IOException {
        // Takes at most what is still buffered, never negative. For example, with n=10 and 2 bytes
        // left, 2 come from the buffer and 8 are asked of the wrapped stream.
        long buffered = Math.min( Math.max( n, 0), Math.max( __BUFFER_SIZE__ - __BUFFER_INDEX__, 0));
        __BUFFER_INDEX__ += (int) buffered;
        long returnValue = buffered + (n > buffered ? super.skip( n - buffered) : 0);
        // skip uses up buffered bytes first and then the wrapped stream, so the pointer grows by
        // the count actually skipped, which may be less than n.
        __FILE_POINT__ += returnValue;
        return returnValue;
    }
    
    public long getFilePointer() {
        return __FILE_POINT__;
    }
    
    /**
     * inner read method.
     * 
     * @throws IOException
     */
    protected void inner_read() throws IOException {
        // The wrapped read may return -1 at end of stream, which leaves __BUFFER_SIZE__ negative;
        // ready and readString test for that.
        __BUFFER_SIZE__ = super.read( __READ_BUFFER__);
        __BUFFER_INDEX__ = 0;
    }
    
    /**
     * Refills only when the buffer is used up. It reports false when the wrapped stream's
     * available() is 0, even if a blocking read would still deliver data.
     */
    protected synchronized boolean ready() throws IOException {
        if( __BUFFER_INDEX__ >= __BUFFER_SIZE__) {
            if( super.available() <= 0) {
                return false;
            }
            inner_read();
            if( __BUFFER_SIZE__ < 1) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * At end of data this throws a RuntimeException rather than returning -1.
     */
    public int read() throws IOException {
        if( ready() == false) {
            throw( new RuntimeException( "INVALID FORMAT"));
        }
        int returnValue = (__READ_BUFFER__[__BUFFER_INDEX__++] & 0xFF);
        __FILE_POINT__++;
        return returnValue;
    }
    

    /**
     * The finally block returns the pooled buffers even if closing the wrapped stream fails. Other
     * instances may then receive them.
     */
    public void close() throws IOException {
        try {
            super.close();
        }
        finally {
            eMsByteArrayOutputStream.recycleInstance( __INNER_WORK_BYTE_STREAM__);
            ByteArrayContainer.recycleInstance( __READ_BUFFER__);
        }
    }
    
    /**
     * read a string.
     * 
     * RULE : input => length|string value
     * 
     * @return String
     * @exception IOException
     */
    protected synchronized String readString( int size) throws IOException {
        if( ready() == false) {
            throw( new RuntimeException( "INVALID FORMAT"));
        }
        // The fast path needs strictly more bytes buffered than size; an exact fit goes through
        // the loop below with a remainder of 0.
        if( size < (__BUFFER_SIZE__ - __BUFFER_INDEX__)) {
            // Decoded with eMsLocale.FILE_SYSTEM_IN_CHAR_SET.
            String returnValue = new String( __READ_BUFFER__, __BUFFER_INDEX__, size, eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
            __BUFFER_INDEX__ += size;
            __FILE_POINT__ += size;
            return( returnValue);
        }
        
        /// long string case ! (buffer size over !)
        // 1. inner buffer reset !
        __INNER_WORK_BYTE_STREAM__.reset();
        // 2. write a string part value at first !
        __INNER_WORK_BYTE_STREAM__.write( __READ_BUFFER__, __BUFFER_INDEX__, (__BUFFER_SIZE__ - __BUFFER_INDEX__));
        // Trace with a 3-byte buffer, 2 bytes left and size 5: 2 bytes are copied and 3 remain.
        // The next fill of 3 bytes is not larger than that, so all 3 are copied, the index becomes
        // 3 and the loop ends.
        int __REMAIN_SIZE__ = (size - (__BUFFER_SIZE__ - __BUFFER_INDEX__));
        __FILE_POINT__ += (__BUFFER_SIZE__ - __BUFFER_INDEX__);
        while( true) {
            inner_read();
            // At end of stream the loop stops and whatever bytes were gathered so far are decoded.
            if( __BUFFER_SIZE__ < 0) break;
            if( __REMAIN_SIZE__ > __BUFFER_SIZE__) {
                __INNER_WORK_BYTE_STREAM__.write( __READ_BUFFER__, 0, __BUFFER_SIZE__);
                __REMAIN_SIZE__ -= __BUFFER_SIZE__;
                __FILE_POINT__ += __BUFFER_SIZE__;
            }
            else {
                __INNER_WORK_BYTE_STREAM__.write( __READ_BUFFER__, 0, __REMAIN_SIZE__);
                __BUFFER_INDEX__ = __REMAIN_SIZE__;
                __FILE_POINT__ += __REMAIN_SIZE__;
                __REMAIN_SIZE__ = -1;
            }
            if( __REMAIN_SIZE__ <= 0) break;
        }
        
        return __INNER_WORK_BYTE_STREAM__.toString( eMsLocale.FILE_SYSTEM_IN_CHAR_SET);
    }
    
    /**
     * next read method.
     * 
     * RULE : input => length|string value
     * 
     * @return String
     * @exception IOException
     */
    public synchronized String next() throws IOException {
        int readSize = -1;
        if( ready() == false) {
            return null;
        }
        // The length is built big-endian; for example, bytes 00 00 01 02 give 258. If the stream
        // ends within these four bytes, null is returned and the bytes already read are dropped.
        readSize = ((__READ_BUFFER__[__BUFFER_INDEX__++] & 0xFF) << 24);
        __FILE_POINT__++;
        if( ready() == false) {
            return null;
        }
        readSize += ((__READ_BUFFER__[__BUFFER_INDEX__++] & 0xFF) << 16);
        __FILE_POINT__++;
        if( ready() == false) {
            return null;
        }
        readSize += ((__READ_BUFFER__[__BUFFER_INDEX__++] & 0xFF) << 8);
        __FILE_POINT__++;
        if( ready() == false) {
            return null;
        }
        readSize += ((__READ_BUFFER__[__BUFFER_INDEX__++] & 0xFF) << 0);
        __FILE_POINT__++;
        
        return( readString( readSize));
    }

}



/* eof */
