/*
 * Contract for a pool of Recycleable objects, implemented by ObjectPool. getRecycleable hands an
 * object out, recycle takes it back, destroy frees its slot, and getSize and reSize read and
 * change the capacity.
 */
package pluto.util.recycle;

import pluto.log.LogChannel;

public interface RecycleBin {
	//----------------------------------------------------------
	//logger
	public void setLogger(final LogChannel LOG_CHANNEL_INSTANCE);
	/**
	 * ログ出力
	 * @param logStr
	 */
	public void log(final String logStr);
	//----------------------------------------------------------
	// BIN ( set and extract object )
	public Recycleable getRecycleable() throws Exception;
	//----------------------------------------------------------
	// about size
	public int getSize();
	//----------------------------------------------------------
	// resize
	public void reSize(final int size);
	//----------------------------------------------------------
	// manage
	public void recycle(final Recycleable currentTarget);
	public void destroy(final Recycleable recycleable);
}
