/*
 * Contract for a pool of worker objects fed through a buffer: callers push objects in, workers
 * take them out with popup, and both the worker count and the buffer size can be changed at run
 * time.
 */
package pluto.util.recycle;

import pluto.lang.NameInterface;

public interface BufferBin extends NameInterface{

	//----------------------------------------------------------
	//logger
	/**
	 * ログ出力
	 * @param logStr
	 */
	public void log(final String logStr);
	//----------------------------------------------------------
	// about size
	public int getWorkerSize();
	public int getBufferSize();
	//----------------------------------------------------------
	// resize
	public void resetWorkerSize(final int size)throws Exception;
	public void resetBufferSize(final int size);
	//----------------------------------------------------------
	// manage
	public void destroy(final Bufferable currentTarget);
	//----------------------------------------------------------
	// BIN ( set and extract object )
	public void push(final Object src) ;
	/**
	 * In BufferedObjectPool, popup blocks until an object arrives, while popupNoWait returns null
	 * at once when nothing is queued.
	 */
	public Object popup() ;
	public Object popupNoWait() ;


}
