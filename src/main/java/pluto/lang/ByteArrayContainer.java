/*
 * Pools byte arrays in a FIFOBuffer holding up to 10. getInstance reuses a pooled array or creates
 * one of BUFFER_SIZE bytes, and recycleInstance puts one back.
 */
package pluto.lang;

import pluto.util.FIFOBuffer;

public class ByteArrayContainer {

    /**
     * This value is public and mutable. A change affects only arrays created after it; pooled
     * arrays keep their length.
     */
    public static int BUFFER_SIZE = 3;
 
    ////////////////////////////////////////////////////////////////////////////
    // CONTAINER ....
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Object Container max count.
     */
    private static final int MAX_CONTAIN_SIZE = 10;

    /**
     * Object inner container.
     */
    private static FIFOBuffer INNER_CONTAINER = null;

    /**
     * get instance.
     */
    public static byte[] getInstance() {
        Object returnValue = INNER_CONTAINER.pop();
        if( returnValue == null) {
            return( new byte[ BUFFER_SIZE]);
        }
        return( (byte[])returnValue);
    }

    /**
     * recycle a be used instance.
     */
    public static void recycleInstance( byte[] buffer) {
        // Arrays go back into the pool without being cleared.
        if( buffer == null) return;
        INNER_CONTAINER.push( buffer);
    }

    /**
     * init container.
     */
    static {
        INNER_CONTAINER = new FIFOBuffer( MAX_CONTAIN_SIZE);
    }
}
