/*
 * IOException subtype carrying only a message, so callers can catch it separately.
 */
package venus.spool.common.popper;

import java.io.IOException;

public class NoSpoolFileException extends IOException
{
    public NoSpoolFileException(String msg)
    {
        super(msg);
    }
}
