package pluto.util.recycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sample pooled worker of SamplePool/tester: execute logs and hands the worker back to its pool.
 */
public class SampleWorker extends Thread implements Recycleable {
	private static final Logger log = LoggerFactory.getLogger(SampleWorker.class);

	private RecycleBin BIN = null;

	public SampleWorker(RecycleBin bin, String name) {
		super(name);
		BIN = bin;
	}

	public void execute() {
		log.debug(getName() + " execute");
		recycle();
	}

	public void clean() {
	}

	public void recycle() {
		BIN.recycle(this);
	}

	public void destroy() {
		BIN.destroy(this);
	}

	public void setEnd() {
		destroy();
	}

	public void setRecycleBin(final RecycleBin factory) {
		BIN = factory;
	}
}
