/*
 * Groups incoming spools by domain in a MultiRcptDomainGroupingManager, pushing a group's result
 * when one is available. When the manager throws DomainFullException, every pending group is
 * pushed or dropped and the spool is registered again. flush pushes all pending results, then
 * drains the buffers.
 */
package jupiter.common.pool;

import java.util.Enumeration;

import pluto.mail.DomainFullException;
import pluto.mail.MultiRcptDomainGroupingManager;
import pluto.mail.MultiRcptInfo;

/**
 * Multiple Domain Pool Grouping Manager
 *
 */
public class MultipleDomainBufferedAgentPool extends BufferedAgentPool
{

    protected MultiRcptDomainGroupingManager __INNER_GROUPING_MANAGER__ = null;

    public MultipleDomainBufferedAgentPool() {
        super();
        __INNER_GROUPING_MANAGER__ = new MultiRcptDomainGroupingManager();
    }

    @Override
    protected void flush() throws Exception {
        if ( FLUSH_LOCKING_FLAG ) return;
        FLUSH_LOCKING_FLAG = true;
        try {

        MultiRcptInfo _RCPT_TARGET_LIST_ = null;
        // Iteration holds the manager's lock, the same lock registSpool takes while emptying the
        // manager.
        synchronized ( __INNER_GROUPING_MANAGER__ ) {
            Enumeration myEnum = __INNER_GROUPING_MANAGER__.elements();

            String result = null;
            while ( myEnum.hasMoreElements() ) {
                _RCPT_TARGET_LIST_ = (MultiRcptInfo) myEnum.nextElement();
                result = null;
                if ( ( result = _RCPT_TARGET_LIST_.getResult() ) != null )
                    super.push( result );
            }
        }

        inner_flush();
        } finally {
        FLUSH_LOCKING_FLAG = false;
        }
    }

    @Override
    public void registSpool( String domain, String spool )
    {

        BUFFER_IS_MODIFIED = true;

        MultiRcptInfo _RCPT_TARGET_LIST_ = null;
        try {
            // Each domain group is limited to RESET_SIZE recipients.
            _RCPT_TARGET_LIST_ = __INNER_GROUPING_MANAGER__.addSingleRcptElement( spool, domain, this.RESET_SIZE );

            String result = null;
            // When a result is pushed the method returns at once, so LAST_TOUCH_TIME is updated
            // only when the spool was just added to a group.
            if ( _RCPT_TARGET_LIST_ != null && ( result = _RCPT_TARGET_LIST_.getResult() ) != null ) {
                super.push( result );
                return;
            }

            LAST_TOUCH_TIME = System.currentTimeMillis();

        } catch ( DomainFullException e ) {

            // push every pending group, drop the empty ones, then retry
            synchronized ( __INNER_GROUPING_MANAGER__ ) {
                Enumeration myEnum = __INNER_GROUPING_MANAGER__.elements();

                String result = null;
                while ( myEnum.hasMoreElements() ) {
                    _RCPT_TARGET_LIST_ = (MultiRcptInfo) myEnum.nextElement();
                    result = null;
                    if ( ( result = _RCPT_TARGET_LIST_.getResult() ) == null ) {
                        // Groups with no result are removed from the manager, freeing room for the
                        // retry below.
                        __INNER_GROUPING_MANAGER__.remove( _RCPT_TARGET_LIST_.getDomain() );
                        continue;
                    } else
                        super.push( result );
                }
            }
            // The spool is registered again after the manager has been emptied.
            registSpool(domain, spool);

        }
    }
}
