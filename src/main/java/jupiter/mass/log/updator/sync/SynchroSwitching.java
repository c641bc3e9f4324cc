package jupiter.mass.log.updator.sync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SynchroSwitching implements SwitchingService{
    
	private static final Logger log = LoggerFactory.getLogger(SynchroSwitching.class);
	
	/**
	 * 동기화대기 STATE
	 */
	private boolean STATE = false;
	
	/**
	 * Lock을 설정한다.
	 */
	public void doLock() throws Exception{
		synchronized(this){
			try {
				// Only one holder at a time: waiters loop on STATE and recheck it after every
				// wake-up, then poll isRunningState every five seconds.
				while(STATE)
					wait();
				while(STATE || !isRunningState()) {
					wait(5*1000);
				}
				takingState();
				STATE = true;	
			} catch (Exception e) {
				log.error("doLock",e);
				throw e;
			}
		}
	}
	
	/**
	 * Lock을 해지한다.
	 */
	public synchronized void unLock() throws Exception{
		STATE = false;
		freeState();
		// Wakes every waiter in doLock; the first to re-enter sets STATE again.
		notifyAll();
	}
	
	/**
	 * 현재 서버의 상태를 체크한다.
	 * @return
	 */
	public abstract boolean isRunningState();
	
	/**
	 * 서버의 최종작업을 확인한다.
	 */
	public abstract void takingState();
	
	/**
	 * 작업한 서버의 작업상태를 초기화한다. 
	 */
	public abstract void freeState();
	
	/**
	 * 동기화 확인
	 */
	public boolean isLock() {
		return STATE;
	}
}
