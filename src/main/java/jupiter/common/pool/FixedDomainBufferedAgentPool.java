/*
 * Collects every spool in one recipient list for the single domain taken from the pool's name and
 * pushes the list's result when addElement reports it ready, or when flush runs. The list is
 * rebuilt whenever the worker size is set.
 */
package jupiter.common.pool;

import pluto.mail.MultiRcptInfo;

/**
 * Fully Loaded Pool( Fixed Domain Only )
 *
 */
public class FixedDomainBufferedAgentPool extends BufferedAgentPool {

    /**
     * Recipients collected for the pool's fixed domain.
     */
    protected MultiRcptInfo _RCPT_TARGET_LIST_ = null;

    // the recipient buffer size follows the worker capacity, or the reset size when one is given.
    @Override
    protected synchronized void setWorkerSize( int size ) throws Exception {
        super.setWorkerSize( size );
        setInit( this.CAPACITY );
    }

    @Override
    protected synchronized void setWorkerSize( int size , int rsetSize ) throws Exception {
        super.setWorkerSize( size , rsetSize );
        setInit( rsetSize );
    }

    protected void setInit( int size ) {
        // Everything after the first dot of the name is the domain, so "z1.a.b" gives "a.b".
        String domain = this.getName().substring( this.getName().indexOf( "." ) + 1 );
        _RCPT_TARGET_LIST_ = new MultiRcptInfo( domain , size );
    }

    @Override
    protected void flush() throws Exception {   	
        // Re-entrant or overlapping calls return at once; the finally block clears the flag even
        // if push or inner_flush throws.
        if ( FLUSH_LOCKING_FLAG ) return;
        FLUSH_LOCKING_FLAG = true;
        try {
        // The list is null until setWorkerSize has run.
        if ( _RCPT_TARGET_LIST_ != null ) {
            String result = _RCPT_TARGET_LIST_.getResult();
            if ( result != null )
            {
            	super.push( result );
            }
        }

        inner_flush();
        } finally {
            FLUSH_LOCKING_FLAG = false;
        }
    }

    @Override
    public void registSpool( String domain , String spool ) {

        // Marks the buffer as changed so a running inner_flush keeps looping.
        BUFFER_IS_MODIFIED = true;

        		// When addElement returns true, the list's current result is pushed to the pool.
        		if ( _RCPT_TARGET_LIST_.addElement( spool ) )
        		{
        			super.push( _RCPT_TARGET_LIST_.getResult() );
        		}
     }
}
