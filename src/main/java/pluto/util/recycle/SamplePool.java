/*
 * Object pool whose create step builds a SampleWorker named after the worker ID, starts it and
 * returns it as the pooled Recycleable.
 */
package pluto.util.recycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.log.LogChannel;

public class SamplePool extends ObjectPool {
	private static final Logger log = LoggerFactory.getLogger(SamplePool.class);

	public SamplePool(int size) {
		super(size);
	}

	public void setLogger(LogChannel logChannel) {

	}

	protected Recycleable create(int workerID, int subgroup_workerID) throws Exception {
		// For workerID 7 the worker is named "Worker_7", and it is started before the pool
		// receives it.
		SampleWorker worker = new SampleWorker(this, "Worker_".concat(String.valueOf(workerID)));

		worker.start();

		return (Recycleable) worker;
	}

	public void log(String text) {
	}
}
