/*
 * Runs a set of workers that take objects from two FIFO queues: a priority queue for items whose
 * text contains "FASTSEND" and a normal queue for the rest. push blocks while the target queue
 * refuses the item, and popup takes priority items first and blocks while both queues are empty.
 * Three lock objects pair waiters with wakers: every push attempt wakes LOCK_OF_OUTPUT, and every
 * pop attempt wakes both input locks. Subclasses supply create for workers and flush, which check
 * runs on request or every five minutes, and which resetWorkerSize runs before changing the worker
 * count.
 */
package pluto.util.recycle;

import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.log.LogChannel;
import pluto.schedule.ScheduledMonitor;
import pluto.util.FIFOBuffer;

/**
 * buffered Object pool.
 */

public abstract class BufferedObjectPool extends ScheduledMonitor implements BufferBin {
	
	private static final Logger log = LoggerFactory.getLogger(BufferedObjectPool.class);

	/**
	 * POOL_DEBUG
	 */
	protected static final boolean POOL_DEBUG = false;
	/**
	 * INOUT_DEBUG
	 */
	protected static final boolean INOUT_DEBUG = false;
	/**
   * static flush check flag
   */
  protected volatile boolean FLUSH_LOCKING_FLAG = false;
	/**
   * static lock
   */
  protected Object LOCK_OF_PRIORITY_INPUT = new Object();
  /**
   * normalPush waits on this while the normal queue refuses an item, and it is notified after
   * every pop attempt.
   */
  protected Object LOCK_OF_NORMAL_INPUT = new Object();
  /**
   * popup waits on this while both queues are empty, and it is notified on every push attempt.
   */
  protected Object LOCK_OF_OUTPUT = new Object();
	/**
	 * log channel
	 */
	protected LogChannel LOG_CHANNEL_INSTANCE = null;

	/**
   * buffer
   */
  protected FIFOBuffer STACK_OF_BUFFERED_OBJECT = null;
  protected FIFOBuffer STACK_PRIORITY_OF_BUFFERED_OBJECT = null;

	/**
	 * WORKER LIST
	 * 
	 */
	protected LinkedList WORKER_LIST = null;


	/**
	 * CAPACITY
	 */
	protected int CAPACITY = 0;
	
	protected int RESET_SIZE = 0;
	
	/**
	 * create level
	 */
	protected int LEVEL_OF_BUFFERABLE = 0;
	
	/**
	 * This counter and LEVEL_OF_BUFFERABLE each grow by one per created worker and are passed to
	 * create. Neither goes down when workers are removed.
	 */
	protected int INDEX_OF_BUFFERABLE = 0;
	
	protected int NAME_INDEX_OF_CREATE_BUFFERABLE = 0;
	
	/**
	 * Set on every push attempt and on every successful pop.
	 */
	protected long LAST_TOUCH_TIME = -1;
	
	/**
   * last flush time
   */
  protected long LAST_FLUSH_TIME = -1;
  /**
   * next flush flag
   */
  protected boolean NEXT_FLUSH_FLAG =false;

  /**
   * buffer is modify
   */
	protected boolean BUFFER_IS_MODIFIED = false;
	//----------------------------------------------------------
	/**
	 * constructor
	 */
	public BufferedObjectPool(){
		// Callers must use the protected constructor, which sets up the queues and the monitor
		// base.
		throw new RuntimeException("NOT IMPLEMENT CONSTRUCTOR");
	}
	/**
	 * 継承系constructor注意！！！
	 * @param flush_check_interval
	 * @param name
	 */
	protected BufferedObjectPool(final long flush_check_interval,final String name){
		super(flush_check_interval,name);
		log.info("BUFFEROBJECTPOOL NAME : {}", name);
		this.CAPACITY = 0;
		this.LEVEL_OF_BUFFERABLE = 0;
		// Both queues are created with 10 as their size until resetBufferSize changes it.
		STACK_OF_BUFFERED_OBJECT = new FIFOBuffer(10);
		STACK_PRIORITY_OF_BUFFERED_OBJECT = new FIFOBuffer(10);
		WORKER_LIST = new LinkedList();
	}
	/**
   * チェック用プログラム
   * 更新流れの判断等に使う
   */
	protected void check() throws Exception{
		// Flushes when registFlush asked for it or when more than five minutes (300000 ms) have
		// passed. LAST_FLUSH_TIME starts at -1, so the first check flushes.
		if(NEXT_FLUSH_FLAG 
			|| (System.currentTimeMillis() > (LAST_FLUSH_TIME + 60*1000*5))){
			flush();
			LAST_FLUSH_TIME = System.currentTimeMillis();
			NEXT_FLUSH_FLAG =false;
		}
	}
	/**
   * 次回更新フラグの設定
   */
	public synchronized void registFlush(){
		log("CALL registFlush() method");
		this.NEXT_FLUSH_FLAG =true;
		this.interruptInnerThread();
	}
	//----------------------------------------------------------
	// manage
	/**
	 * 
	 * 破棄要求があった場合に利用する.
	 */
	public void destroy(final Bufferable executor){
		log.info("{} is remove",executor.getName());
		synchronized (this) {
			WORKER_LIST.remove(executor);
		}
		// Removing the worker leaves the list below CAPACITY, so this call flushes and creates a
		// replacement. For example, a capacity of 3 with one worker destroyed goes back to 3.
		// Errors are only logged at debug level.
		try{
			resetWorkerSize(this.CAPACITY);
		}catch(Exception e){
			log.debug("destroy reSize Error: {}",e.toString());
		}
	}
	//----------------------------------------------------------
	// about size
	/**
	 * ワーカーサイズの取得
	 * @return
	 */
	public synchronized int getWorkerSize(){
		return CAPACITY;
	}
	
	/**
	 * バッファーサイズの取得
	 * @return
	 */
	public int getBufferSize(){
		log.debug("CALL getBufferSize()");
		int totalSize =0;
		// Both sizes are read without taking the pool lock.
		totalSize +=STACK_PRIORITY_OF_BUFFERED_OBJECT.size();
		totalSize +=STACK_OF_BUFFERED_OBJECT.size();
		return totalSize;
	}
	//----------------------------------------------------------
	// resize
	/**
	 * バッファーサイズの変更
	 * @param size
	 */
	public synchronized void resetBufferSize(final int size){
		STACK_OF_BUFFERED_OBJECT.reSize(size);
		STACK_PRIORITY_OF_BUFFERED_OBJECT.reSize(size);
	}
	/**
	 * ワーカーの設定
	 * 初期用
	 * @param size
	 * @throws Exception
	 */
	protected synchronized void setWorkerSize(final int size) throws Exception{
		log("CALL setWorkerSize()");
		this.CAPACITY = size;
		// worker create & insert
		Bufferable _target_ =null;
		// Only adds workers up to size and leaves a longer list as it is. Each worker is added to
		// the list before execute starts it.
		while( this.CAPACITY > WORKER_LIST.size() ) {
			_target_ = create(this.LEVEL_OF_BUFFERABLE++ ,this.INDEX_OF_BUFFERABLE++);
			this.WORKER_LIST.addLast( _target_ );
			_target_.execute();
		}
		log.info("this.WORKER_LIST toString     : {}",this.WORKER_LIST.toString());
		log.info("this.WORKER_LIST addressValue : {}",this.WORKER_LIST);
	}
	/**
	 * ワーカーの設定
	 * 初期用
	 * @param size
	 * @throws Exception
	 */
	protected synchronized void setWorkerSize(final int size,final int rsize) throws Exception{
		this.RESET_SIZE =rsize;
		setWorkerSize(size);
	}
	/**
	 * ワーカーの再設定
	 * @param size
	 * @throws Exception
	 */
	public synchronized void resetWorkerSize(final int size) throws Exception{
		log.info("CALL resetWorkerSize()");
		this.CAPACITY = size;
		// An unchanged count returns before flush is called.
		if(CAPACITY == WORKER_LIST.size()){
			//何もしない
			return ;
		}
		//filebufferするものはため込んでいるバッファートランザクションを全て出力する。
		flush();
		// Reached only after flush. Surplus workers are taken from the tail and told to end with
		// setEnd, and notifyAll wakes threads waiting on this pool's own monitor.
		if( CAPACITY < WORKER_LIST.size() ) {
			Bufferable _target_ =null;
			//remove
			while( CAPACITY < WORKER_LIST.size() ) {
				_target_ =(Bufferable)WORKER_LIST.removeLast();
				_target_.setEnd();
			}
			notifyAll();
		}
		else if( CAPACITY > WORKER_LIST.size() )
		{
			// add
			Bufferable _target_ =null;
			while( CAPACITY > WORKER_LIST.size() ) 
			{
				_target_ = create(this.LEVEL_OF_BUFFERABLE++ ,this.INDEX_OF_BUFFERABLE++);
				this.WORKER_LIST.addLast( _target_ );
				_target_.execute();
			}
		}
	}
	//----------------------------------------------------------
	/**
	 * 生成用抽象メソッド
	 * @param level
	 * @param number
	 * @return
	 * @throws Exception
	 */
  protected abstract Bufferable create(final int level,final int number)throws Exception;
	/**
	 * 実際にフラッシュを行う。
	 * アクターからのコールがある場合はそのままコール
	 */
	protected abstract void flush()throws Exception;
	//----------------------------------------------------------
	// BIN ( set and extract object )
	//----------------------------------------------------------
	public Object popup()
	{
		Object returnValue = null;
		// Counts empty rounds. The first 10 waits last at most 5 s each; after that, popup waits
		// until a push notifies LOCK_OF_OUTPUT. The count is not reset while looping.
		int wait_count =0;
		while(true)
		{
			// 優先順位のソート
			if((returnValue = STACK_PRIORITY_OF_BUFFERED_OBJECT.pop()) == null )
			{
				returnValue = STACK_OF_BUFFERED_OBJECT.pop();
			}
			// Every pop attempt wakes both kinds of pusher, since a pop may have freed room in
			// either queue.
			synchronized (LOCK_OF_PRIORITY_INPUT) {
				LOCK_OF_PRIORITY_INPUT.notifyAll();
			}
			synchronized (LOCK_OF_NORMAL_INPUT) {
				LOCK_OF_NORMAL_INPUT.notifyAll();
			}
			if(returnValue != null)
			{
				LAST_TOUCH_TIME = System.currentTimeMillis();
				return returnValue;
			}
			// wait time control
			synchronized (LOCK_OF_OUTPUT) 
			{
				// Rechecked under LOCK_OF_OUTPUT so that an item pushed after the failed pop is
				// taken instead of waited on.
				if(STACK_PRIORITY_OF_BUFFERED_OBJECT.size() > 0 || STACK_OF_BUFFERED_OBJECT.size() > 0){
					continue;
				}
				if(wait_count <10){
					wait_count++;
					// Interruptions and other wait errors are ignored, and the loop simply tries
					// again.
					try{
						LOCK_OF_OUTPUT.wait(1000*5);
					}catch(Exception e){}
				}else{
					try{
						LOCK_OF_OUTPUT.wait();
					}catch(Exception e){}
				}
			}
		}
	}
	/**
	 * nowait popup
	 * @return
	 */
	public Object popupNoWait()
	{
		// Same order as popup, priority first, but returns null instead of waiting when both
		// queues are empty.
		Object returnValue = null;
		if( (returnValue = STACK_PRIORITY_OF_BUFFERED_OBJECT.pop()) != null ){
			LAST_TOUCH_TIME = System.currentTimeMillis();
		}else if( (returnValue = STACK_OF_BUFFERED_OBJECT.pop()) != null ){
			LAST_TOUCH_TIME = System.currentTimeMillis();
		}
		synchronized (LOCK_OF_PRIORITY_INPUT) {
			LOCK_OF_PRIORITY_INPUT.notifyAll();
		}
		synchronized (LOCK_OF_NORMAL_INPUT) {
			LOCK_OF_NORMAL_INPUT.notifyAll();
		}
		return returnValue;
	}
	public void normalPush(final Object src) 
	{
		// A null item is dropped without being queued.
		if(src == null ) return;
		int wait_count =0;
		boolean success_flag = false;
		while(true)
		{
			LAST_TOUCH_TIME = System.currentTimeMillis();
			// A false result means the queue did not take the item. The loop then waits and
			// retries, so this call blocks until a consumer makes room.
			success_flag =STACK_OF_BUFFERED_OBJECT.push(src);
			synchronized (LOCK_OF_OUTPUT) 
			{
				try{
					LOCK_OF_OUTPUT.notifyAll();
				}catch(Exception e){}
			}
			if(success_flag == true)
			{
				BUFFER_IS_MODIFIED =true;
				break;
			}
			// wait time control
			synchronized (LOCK_OF_NORMAL_INPUT) 
			{
				// Five timed waits of 5 s each, then waits until a pop notifies
				// LOCK_OF_NORMAL_INPUT.
				if(wait_count <5){
					wait_count++;
					try{
						LOCK_OF_NORMAL_INPUT.wait(1000*5);
					}catch(Exception e){}
				}else{
					try{
						LOCK_OF_NORMAL_INPUT.wait();
					}catch(Exception e){}
				}
			}
			if(log.isDebugEnabled()){
				log.debug("OUT WAIT");
			}
		}
	}
	public void fastPush(final Object src) 
	{
		log.info("FAST SEND USE : Y");
		int wait_count =0;
		boolean success_flag = false;
		while(true)
		{
			LAST_TOUCH_TIME = System.currentTimeMillis();
			// On the path from push this test holds, because push only routes here when "FASTSEND"
			// appears after the first character.
			if(src.toString().indexOf("FASTSEND") > 0 ){
				log.info("PRIORITY : STACK_PRIORITY_OF_BUFFERED_OBJECT");
				success_flag =STACK_PRIORITY_OF_BUFFERED_OBJECT.push(src);
			}
			synchronized (LOCK_OF_OUTPUT) 
			{
				try{
					LOCK_OF_OUTPUT.notifyAll();
				}catch(Exception e){}
			}
			if(success_flag == true)
			{
				BUFFER_IS_MODIFIED =true;
				break;
			}
			// wait time control
			synchronized (LOCK_OF_PRIORITY_INPUT) 
			{
				if(wait_count <5){
					wait_count++;
					try{
						LOCK_OF_PRIORITY_INPUT.wait(1000*5);
					}catch(Exception e){}
				}else{
					try{
						LOCK_OF_PRIORITY_INPUT.wait();
					}catch(Exception e){}
				}
			}
			if(log.isDebugEnabled()){
				log.debug("OUT WAIT");
			}
		}
	}
	@Override
	public void push(final Object src){
		if(src == null ) return;
		// indexOf > 0 means a text that begins with "FASTSEND" goes to the normal queue.
		if(src.toString().indexOf("FASTSEND") > 0 ){
			fastPush(src);
		}else{
			normalPush(src);
		}
	}
	public void log(final String logStr)
	{
		if( log.isDebugEnabled() ) {
			log.debug(logStr);
		}
	}
}
