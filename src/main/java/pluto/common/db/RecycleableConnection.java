/*
 * A connection that returns itself to a recycle bin: recycle cleans it, checks it with ensureOpen
 * and hands it back, or destroys it in the bin if reopening fails. setRecycleBin must be called
 * first, since destroy, recycle and log all use the bin.
 */
package pluto.common.db;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.util.recycle.RecycleBin;
import pluto.util.recycle.Recycleable;

public class RecycleableConnection extends NotPooledConnection implements Recycleable {
	private static final Logger log = LoggerFactory.getLogger(RecycleableConnection.class);

	public static void init(Object tmp) throws Exception
	{
	}

	public  boolean expire ()
	{
		return false;
	}

	protected RecycleBin __BIN__ = null;
	public void setRecycleBin(RecycleBin bin)
	{
		__BIN__ = bin;
	}

	public synchronized void destroy()
	{
		if (log.isDebugEnabled()) log.debug("INTO DESTROY");
		lock = null;

		// Calls the inherited recycle, not this class's override, before the bin drops it.
		super.recycle ();
		__BIN__.destroy(this);
	}

	public synchronized void recycle()
	{
		if (log.isDebugEnabled()) log.debug("INTO RECYCLE");
		try
		{	clean ();
		}
		catch (Exception e)
		{
		}
		try
		{	ensureOpen();
		}
		catch (Exception e)
		{	__BIN__.destroy(this);
			return;
		}

		if (CONNECTION_MONITOR_PRESENT)
			releaseIdleMonitor ();
		__BIN__.recycle(this);
	}

	public void setEnd()
	{
		clean ();
		destroy ();
	}

	protected void log(String msg)
	{
		__BIN__.log(getName() + ":" + msg);
	}
}
