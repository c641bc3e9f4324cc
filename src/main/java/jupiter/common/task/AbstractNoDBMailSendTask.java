/*
 * A mail send task base that keeps the parent's send sequence and three constructor forms, adding
 * only an empty release_Resource.
 */
package jupiter.common.task;

import pluto.schedule.Task;

public abstract class AbstractNoDBMailSendTask extends AbstractMailSendTask {
	protected AbstractNoDBMailSendTask() throws Exception {
		this(Task.TYPE_TRANSACTION, Task.DEFAULT_EXECUTE_INTERVAL);
	}

	protected AbstractNoDBMailSendTask(short type) throws Exception {
		this(type, Task.DEFAULT_EXECUTE_INTERVAL);
	}

	protected AbstractNoDBMailSendTask(short type, long interval)
			throws Exception {
		super(type, interval);
	}

	public void release_Resource() {
	}
}
