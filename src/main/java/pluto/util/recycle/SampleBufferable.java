package pluto.util.recycle;

import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleBufferable implements Bufferable, Runnable {
	private static final Logger log = LoggerFactory.getLogger(SampleBufferable.class);

	BufferBin INNER_BUFFERED_BIN = null;
	String name = null; 

	/**
	 * Volatile so that a setEnd call from another thread is seen by the loop in run.
	 */
	volatile boolean alive = false;
	Stack RCPT_TO = new Stack();

	public SampleBufferable(int idx) {
		// For idx 3 the name is "W#3"; the same name is given to the thread started by execute.
		name = "W#".concat(String.valueOf(idx));
	}

	/* (non-Javadoc)
	 * @see pluto.util.recycle.Bufferable#clean()
	 */
	@Override
	public void clean() {
		RCPT_TO.clear();
	}

	/* (non-Javadoc)
	 * @see pluto.util.recycle.Bufferable#destroy()
	 */
	@Override
	public void destroy() {
		log.error(" Call destroy Method... from : ".concat(Thread.currentThread().getName()));
		clean();
		INNER_BUFFERED_BIN.destroy(this);
	}

	/* (non-Javadoc)
	 * @see pluto.util.recycle.Bufferable#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see pluto.util.recycle.Bufferable#setBufferBin(pluto.util.recycle.BufferBin)
	 */
	@Override
	public void setBufferBin(BufferBin bufferedBin) {
		INNER_BUFFERED_BIN = bufferedBin;
	}

	/* (non-Javadoc)
	 * @see pluto.util.recycle.Bufferable#setEnd()
	 */
	@Override
	public void setEnd() {
		log.error(" Call setEnd Method... from : ".concat(Thread.currentThread().getName()));

		alive = false;

		synchronized (this) {
			this.notifyAll();
		}

	}

	/* (non-Javadoc)
	 * @see pluto.util.recycle.Bufferable#execute()
	 */
	@Override
	public void execute() {
		Thread thread = new Thread(this, getName());
		thread.start();
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		alive = true;

		// Wakes any thread waiting on this object's monitor once the loop is about to start.
		synchronized (this) {
			this.notifyAll();
		}

		while (alive) {
			RCPT_TO.clear();

			Object rcpt = null;

			/** RCPT_TO를 만든다 **/
			while (rcpt == null && alive == true) {	// buffer get
				INNER_BUFFERED_BIN.log(getName() + "==> into bins popup ");

				rcpt = INNER_BUFFERED_BIN.popup();

				if (rcpt == null) {
					continue;
				}

				INNER_BUFFERED_BIN.log(getName() + "==> out bins popup ");
				RCPT_TO.push(rcpt);
			}

			// Nothing has been collected here only when alive turned false while waiting, so
			// continue returns to the outer check and leaves the loop.
			if (rcpt == null && RCPT_TO.size() == 0) {
				continue;
			}

			/** buffer 에 쌓인 list 모두 빼내기.  */
			while ((rcpt = INNER_BUFFERED_BIN.popupNoWait()) != null) {
				INNER_BUFFERED_BIN.log(" add rcpt....");
				RCPT_TO.push(rcpt);
			}
			
			try {
				toDo();	//pop된 list로 일을 했다
			} catch (Throwable error) {
				INNER_BUFFERED_BIN.log(getName() + "==> is catch Throwable : " + error.toString());
				log.error("error", error);
				// A ThreadDeath ends the loop; any other error is logged and the next batch is
				// fetched.
				if (error instanceof ThreadDeath) {
					alive = false;
				}
			}

		} // end while(alive)

		INNER_BUFFERED_BIN.log(getName()+ "==> is die....");
		destroy();
	}

	protected void toDo() {
		// Items are logged in reverse order of arrival, since the stack is last in, first out.
		while (RCPT_TO.size() > 0) {
			INNER_BUFFERED_BIN.log("RESULT|".concat(getName()).concat("|").concat(RCPT_TO.pop().toString()));
		}

		try {
			Thread.currentThread().sleep(1000);
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}

}
