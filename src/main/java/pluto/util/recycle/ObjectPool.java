/*
 * Hands out reusable objects, creating them lazily up to CAPACITY and keeping returned ones in a
 * FIFO buffer. getRecycleable first takes a buffered object, then creates one while fewer than
 * CAPACITY exist, and otherwise waits up to 10 s on LOCK_OF_GET before retrying. recycle puts an
 * object back and wakes waiters, and destroy frees a creation slot.
 */
package pluto.util.recycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.Name;
import pluto.log.LogChannel;
import pluto.util.FIFOBuffer;
import pluto.util.StringConvertUtil;

/**
 * protocolObject用poolオブジェクト
 */

public abstract class ObjectPool extends Name implements RecycleBin {
	private static final Logger log = LoggerFactory.getLogger(ObjectPool.class);
	/**
	 * BUFFER
	 * 
	 */
	protected FIFOBuffer STACK_OF_BUFFERED_OBJECT = null;
  
	/**
	 * キャパシティ
	 */
	protected int CAPACITY;
	
	/**
	 * Number of live created objects: raised on each successful create and lowered by destroy.
	 */
	protected int CREATE_LEVEL =0;
	
	/**
	 * Only ever increases, so each created object gets a new number.
	 */
	protected int NAME_INDEX =0;
	
	protected Object LOCK_OF_GET = new Object();
	/**
	 * log channel
	 */
	protected LogChannel LOG_CHANNEL_INSTANCE = null;
  
  protected ObjectPool() {
  	this(10);
  }
  
  // ----------------------------------------------------------------
  protected ObjectPool(final int cap) {
  	this.CAPACITY = cap;
  	this.STACK_OF_BUFFERED_OBJECT = new FIFOBuffer(cap);
  }
	public void setLogger(final LogChannel logger){
		this.LOG_CHANNEL_INSTANCE =logger;
	}
  /**
   * bufferからオブジェクトを取り出す
   */
  public Recycleable getRecycleable() throws Exception{
  	Recycleable recycled = null;
  	Object returnValue = null;
  	while(true){
    	if(log.isDebugEnabled()){
    		log.debug("Check IN");
    	}
			if( (returnValue = STACK_OF_BUFFERED_OBJECT.pop()) != null ){
				recycled =(Recycleable)returnValue;
				if(log.isDebugEnabled()){
					log.debug("Pool pop up : " + recycled.getName());
				}
				return recycled;
			}else{
				if(log.isDebugEnabled()){
					log.debug("NO RECYCLE  level:" + CREATE_LEVEL +" size:" + STACK_OF_BUFFERED_OBJECT.size() + "  capa "+ CAPACITY );
				}
				// The capacity test and the counter increments run under the pool lock, as
				// destroy's decrement does, so two callers cannot both take the last slot.
				synchronized(this){
				if( CREATE_LEVEL < this.CAPACITY ){
					if(log.isDebugEnabled()){
						log.debug("TRY CREATE ACTOR");
					}
					try {
						recycled =create(CREATE_LEVEL,NAME_INDEX);
						log(recycled.getName() + " is create and return =>level:" + String.valueOf(CREATE_LEVEL));
						// 生成レベルを０＜N＜CAPACITYに
						CREATE_LEVEL++;
						NAME_INDEX ++;
						return recycled;
					}catch(Throwable thw){
						// A failing create leaves both counters unchanged. Throwables that are not
						// an Exception are rethrown as an Exception carrying their toString text.
						log(StringConvertUtil.exToString(thw));
						if(thw instanceof Exception){
							throw (Exception)thw;
						}else{
							throw new Exception(thw.toString());
						}
					}
				}
				}
				if(log.isDebugEnabled()){
					log.debug("INTO Wait.");
				}
				synchronized(LOCK_OF_GET){
					// recycle or reSize can wake this wait early; after the timeout, the loop
					// simply checks again.
					LOCK_OF_GET.wait(10 * 1000);
				}
			}
    }
  }
  
  protected abstract Recycleable create(final int level,final int number)throws Exception;
  
  
	public int getSize(){
		return CAPACITY;
	}
  public void reSize(final int size){
  	CAPACITY = size;
  	this.STACK_OF_BUFFERED_OBJECT.reSize(CAPACITY);
  	// Waking LOCK_OF_GET lets waiting callers test CREATE_LEVEL again against the new capacity.
  	synchronized(LOCK_OF_GET){
  		LOCK_OF_GET.notifyAll();
  	}
  }
	public void recycle(final Recycleable recycled){
		if(log.isDebugEnabled()){
    	log.debug(recycled.getName() + " size:" + STACK_OF_BUFFERED_OBJECT.size() + "  capa "+ CAPACITY);
		}
    // An object already in the buffer is not added a second time.
    if( STACK_OF_BUFFERED_OBJECT.contains(recycled) == true )
    {
    	if(log.isDebugEnabled()){
    		log.debug(recycled.getName() + " is already in pool");
    	}
    	return;
    }
    if( STACK_OF_BUFFERED_OBJECT.push(recycled) == true )
    {
    	if(log.isDebugEnabled()){
    		log.debug(recycled.getName() + " is recycled");
    	}
			synchronized(LOCK_OF_GET){
				LOCK_OF_GET.notifyAll();
			}
    }
    else
    {
			//もしも溢れてたらお片づけ()
    	if(log.isDebugEnabled()){
    		log.debug("No Room for "+recycled.getName());
    	}
			// When the buffer refuses the object, it is told to end instead of being kept.
			recycled.setEnd();
    }
	}
	public void destroy(final Recycleable recycled){
  	if(log.isDebugEnabled()){
  		log.debug(recycled.getName() + " is remove");
  	}
  	synchronized(this){
  		// Frees a creation slot so that getRecycleable may build a replacement. The object is also
  		// taken out of the buffer if it is there.
  		CREATE_LEVEL--;
  	}
		STACK_OF_BUFFERED_OBJECT.remove(recycled);
	}
}
