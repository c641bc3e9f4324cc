/*
 * Contract for appending objects to a spool, checking whether to rotate it, rotating it, and
 * cleaning up.
 */
package venus.spool.common.handler;

public interface Spooler
{
    public void clean();

    ;

    public void addSpool( Object spool )
            throws Exception;

    public boolean storeNext();

    ;

    public void switchSpool()
            throws Exception;

    ;
}
