/*
 * Has the same pooling scheme as ByteArrayContainer, but with a separate pool and a fixed length
 * of 1024 for new arrays. Arrays therefore do not move between the two pools.
 */
package pluto.lang;

import pluto.util.FIFOBuffer;

public class ByteArrayContanier {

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
            return( new byte[ 1024]);
        }
        return( (byte[])returnValue);
    }

    /**
     * recycle a be used instance.
     */
    public static void recycleInstance( byte[] buffer) {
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
