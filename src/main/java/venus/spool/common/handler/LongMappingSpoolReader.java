/*
 * Copies byte ranges of files into output streams through a small pool of read-only random-access
 * readers, keyed by file name. getInstance returns the pooled reader for a file, opens a new one
 * while fewer than ten are pooled, and otherwise swaps out the reader whose last read is oldest.
 * inner_get then seeks to a start offset and streams the bytes up to an end offset through a
 * reusable 4096-byte buffer.
 */
package venus.spool.common.handler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LongMappingSpoolReader
{
    private static final Logger log = LoggerFactory.getLogger( LongMappingSpoolReader.class );

    /**
     * Maps each file name to its reader; getInstance is synchronized on the class, so every pool
     * change happens under that one lock.
     */
    private static Hashtable INNER_CONTAINER = null;

    private static final int CONTAIN_LIMIT = 10;

    static {
        INNER_CONTAINER = new Hashtable();
    }

    public static final synchronized LongMappingSpoolReader getInstance( String KEY )
            throws Exception
    {
        LongMappingSpoolReader returnValue = ( LongMappingSpoolReader ) INNER_CONTAINER.get( KEY );

        if ( returnValue != null ) {
            // reader for this file is already pooled
            return returnValue;
        }

        if ( INNER_CONTAINER.size() < CONTAIN_LIMIT ) {
            // pool is not full yet: create a new reader
            returnValue = new LongMappingSpoolReader();

            if ( returnValue != null ) returnValue.setTargetFile( KEY );

            // register the new reader in the pool
            INNER_CONTAINER.put( returnValue.getID(), returnValue );
            return returnValue;
        }

        // pool is full: replace the reader that has been idle the longest

        long __COMPARE_TIME__ = System.currentTimeMillis();

        Enumeration ENUM = INNER_CONTAINER.elements();

        while ( ENUM.hasMoreElements() ) {
            LongMappingSpoolReader tmpReader = ( LongMappingSpoolReader ) ENUM.nextElement();

            // A reader that has never served a read keeps its last time at -1, so unused readers
            // are picked before used ones.
            if ( __COMPARE_TIME__ > tmpReader.getLastTime() ) {
                __COMPARE_TIME__ = tmpReader.getLastTime();
                returnValue = tmpReader;
            }
        }

        if ( returnValue != null ) {
            // The entry is removed under the old file name and a new reader is put in under the
            // new one. The old reader keeps its own file for anyone still holding it.
            INNER_CONTAINER.remove( returnValue.getID() );
            returnValue = new LongMappingSpoolReader();
            returnValue.setTargetFile( KEY );
            INNER_CONTAINER.put( returnValue.getID(), returnValue );
        }

        return returnValue;
    }

    public final static int __BUFFER_SIZE__ = 4096;

    private long LAST_EXEC_TIME = -1;

    private RandomAccessFile INNER_READER = null;

    private String ID = "^^";

    private byte[] __INNER_BUFFER__ = null;

    /**
     * One shared instance, created when the class loads, is thrown for every short read.
     */
    private static IOException INTEREX = new IOException( "FileRead is Interrupted" );

    private LongMappingSpoolReader()
    {
        __INNER_BUFFER__ = new byte[__BUFFER_SIZE__];

        if ( log.isDebugEnabled() ) {}
    }

    private void setTargetFile( String filename )
            throws Exception
    {
        if ( INNER_READER != null ) INNER_READER.close();

        INNER_READER = new RandomAccessFile( filename, "r" );

        ID = filename;
    }

    private String getID()
    {
        return ID;
    }

    private long getLastTime()
    {
        return LAST_EXEC_TIME;
    }

    /**
     * Synchronized per reader so the seek and the reads after it cannot interleave with another
     * caller's range. Copies bytes from __START__ up to but not including __END__; when __END__ is
     * not above __START__ the loop never runs and nothing is written. For 100 to 10000 the length
     * is 9900, giving reads of 4096, 4096 and a final 1708.
     */
    public synchronized void inner_get( long __START__, long __END__,
            OutputStream __OUT_BUFFER__ )
            throws Exception
    {
        LAST_EXEC_TIME = System.currentTimeMillis();

        long __LENGTH__ = __END__ - __START__;

        INNER_READER.seek( __START__ );

        for ( ; __LENGTH__ > 0; __LENGTH__ -= __BUFFER_SIZE__ ) {
            if ( __LENGTH__ > __BUFFER_SIZE__ ) {
                int size = INNER_READER.read( __INNER_BUFFER__ );

                // A full chunk demands a complete buffer; any shorter read, including one at end
                // of file, aborts the copy and leaves the bytes already written in the stream.
                if ( size != __BUFFER_SIZE__ ) throw INTEREX;

                __OUT_BUFFER__.write( __INNER_BUFFER__ );
            } else {
                int size = INNER_READER.read( __INNER_BUFFER__, 0, ( int ) __LENGTH__ );

                if ( size != ( int ) __LENGTH__ ) throw INTEREX;

                __OUT_BUFFER__.write( __INNER_BUFFER__, 0, size );
            }
        }
    }
}
