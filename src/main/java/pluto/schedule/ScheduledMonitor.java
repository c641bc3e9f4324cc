/*
 * Calls check() periodically on its own thread. start creates that thread only when not already
 * running, run sleeps INTERVAL before each check, and close clears the volatile RUN_FLAG and
 * interrupts the sleep so the loop ends. interruptInnerThread cuts a sleep short so that check()
 * runs at once.
 */
package pluto.schedule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.Name;
import pluto.lang.eMsLocale;

////////////////////////////////////////////////////////////////////////////////
/**
 * ScheduledMonitor Class.
 * owns an inner (non-daemon) thread that calls check() every interval until close().
 */
////////////////////////////////////////////////////////////////////////////////
public abstract class ScheduledMonitor extends Name implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(ScheduledMonitor.class);

	public static final long DEFAULT_INTERVAL = 60000L;

	protected long INTERVAL = DEFAULT_INTERVAL;

	private Thread INNER_THREAD = null;

	private volatile boolean RUN_FLAG = false;

	public ScheduledMonitor() {
		this(DEFAULT_INTERVAL, null);
	}

	public ScheduledMonitor(long interval) {
		this(interval, null);
	}

	public ScheduledMonitor(String name) {
		this(DEFAULT_INTERVAL, name);
	}

	public ScheduledMonitor(long interval, String name) {
		super();
		this.INTERVAL = interval;
		setName(name == null ? getClass().getName() : name);
	}

	public synchronized void start() {
		if (RUN_FLAG) return;
		RUN_FLAG = true;
		INNER_THREAD = new Thread(eMsLocale.EMS_ROOT_THREAD_GROUP, this, getName());
		INNER_THREAD.start();
	}

	public void run() {
		while (RUN_FLAG) {
			try {
				// The first check comes one full interval after start. An interrupt that arrives
				// while check() runs stays pending, so the next sleep ends at once and check()
				// runs again straight away.
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				// woken early by interruptInnerThread or close
			}
			if (!RUN_FLAG) break;
			try {
				check();
			} catch (Throwable thw) {
				// Throwable is caught so that one failing check does not end the loop.
				log.error(getName() + " check error", thw);
			}
		}
	}

	/**
	 * wakes the inner thread so that check() runs now.
	 */
	public void interruptInnerThread() {
		Thread t = INNER_THREAD;
		if (t != null) t.interrupt();
	}

	public synchronized void close() {
		RUN_FLAG = false;
		interruptInnerThread();
		INNER_THREAD = null;
	}

	protected abstract void check() throws Exception;
}

/* eof */
