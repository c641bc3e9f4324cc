/*
 * Accepts no spools: registSpool always throws, and flush only drains the buffers, guarded against
 * overlapping calls.
 */
package jupiter.common.pool;

/**
 * Multiple RCPT Pool Grouping Manager
 *
 */

public class MultipleRcptBufferedAgentPool extends BufferedAgentPool
{
	@Override
	protected void flush() throws Exception
	{
		if( FLUSH_LOCKING_FLAG ) return;
		FLUSH_LOCKING_FLAG = true;
		try {
		inner_flush();
		} finally {
		FLUSH_LOCKING_FLAG = false;
		}
	}

	@Override
	public void registSpool( String domain, String spool )
	{

		throw new RuntimeException("NOT IMPLEMENT");

	}
}
