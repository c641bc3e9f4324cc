/*
 * Test thread that takes a SampleWorker from a shared ObjectPool and starts it with execute, 100
 * times in a row.
 */
package pluto.util.recycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class tester extends Thread {
    private static final Logger log = LoggerFactory.getLogger(tester.class);
	ObjectPool pool = null;

	public tester(String name, ObjectPool pool) {
		super(name);
		this.pool = pool;
	}

	public void run() {

		for (int i = 0; i < 100; i++) {
			try {
				SampleWorker thread = (SampleWorker) pool.getRecycleable();
				thread.execute();
			} catch (Exception e) {
				log.error(e.getMessage());
			}

		}

		log.debug("TEST END");
	}

}
