/*
 * File controller whose resource release also destroys an owned LongMappingSpooler, after closing
 * the inherited writer and reader.
 */
package venus.spool.common.handler;

import pluto.io.FileObjectController;

public abstract class SpoolFileObjectController extends FileObjectController
{
    protected LongMappingSpooler __INNER_LONG_MAPPING_SPOOLER__ = null;

    /**
     * Errors from destroy are swallowed and the field is cleared, so calling this again does
     * nothing.
     */
    protected void closeLongMappingWriter()
    {
        if ( __INNER_LONG_MAPPING_SPOOLER__ != null ) {
            try {
                __INNER_LONG_MAPPING_SPOOLER__.destroy();
            } catch ( Exception ignore ) {}

            __INNER_LONG_MAPPING_SPOOLER__ = null;
        }
    }

    @Override
    protected void releaseResource()
    {
        closeWriter();

        closeReader();

        closeLongMappingWriter();
    }
}
