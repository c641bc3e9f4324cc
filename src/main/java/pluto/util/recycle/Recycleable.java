/*
 * Lifecycle of an object kept by a RecycleBin. ObjectPool calls getName for logging, and calls
 * setEnd when a returned object finds no room in its buffer.
 */
package pluto.util.recycle;

public interface Recycleable {
	//----------------------------------------------------------
	// clean
	public void clean();
	//----------------------------------------------------------
	// recycle
	public void recycle();
	//----------------------------------------------------------
	// recycle end status
	public void destroy() ;
	//----------------------------------------------------------
	// recycle name
	public String getName();
	//----------------------------------------------------------
	// end recycle
	public void setEnd();
	//----------------------------------------------------------
	// set bin
	public void setRecycleBin(final RecycleBin factory);
}
