/*
 * Lifecycle of a worker held by a BufferBin. BufferedObjectPool starts each new worker with
 * execute and calls setEnd on the workers it trims. Its destroy(Bufferable) drops a worker from
 * the list and then refills the list to capacity.
 */
package pluto.util.recycle;

public interface Bufferable {

	//----------------------------------------------------------
	// worker
	public void execute() ;
	
	//----------------------------------------------------------
	// worker clean
	public void clean();
	

	//----------------------------------------------------------
	// worker end status
	public void destroy() ;
	
	//----------------------------------------------------------
	// worker name
	public String getName();
	
	//----------------------------------------------------------
	// end worker
	public void setEnd();
	
	//----------------------------------------------------------
	// set bin
	public void setBufferBin(final BufferBin factory);

}
