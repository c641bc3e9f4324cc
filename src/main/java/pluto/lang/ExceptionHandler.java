/*
 * Rethrows any Throwable as an Exception.
 */
package pluto.lang;

////////////////////////////////////////////////////////////////////////////////
/**
 * ExceptionHandler Class.
 */
////////////////////////////////////////////////////////////////////////////////
public class ExceptionHandler {
    
    private static boolean EXCEPTION_MAKE_NEW = true;
    
    static {
        // Below 14, a non-Exception is passed on only as its toString text rather than as a
        // wrapped cause.
        if( eMsLocale.JAVA_VERSION < 14) {
            EXCEPTION_MAKE_NEW = false;
        }
    }
    
    /**
     * throw a exception.
     */
    public static final void pass( Throwable thw) throws Exception {
        // A null argument returns normally without throwing.
        if( thw == null) return;
        if( thw instanceof Exception) {
            throw( (Exception)thw);
        }
        if( EXCEPTION_MAKE_NEW) {
            throw( new Exception( thw));
        }
        throw( new Exception( thw.toString()));
    }
}

/* eof */
