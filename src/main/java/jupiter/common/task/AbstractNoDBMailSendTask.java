package jupiter.common.task;

/**
 * Base for send tasks that keep the same pipeline.
 */
public abstract class AbstractNoDBMailSendTask extends AbstractMailSendTask {
	protected AbstractNoDBMailSendTask() throws Exception {
		this((short) 1, 60000L);
	}

	protected AbstractNoDBMailSendTask(short type) throws Exception {
		this(type, 60000L);
	}

	protected AbstractNoDBMailSendTask(short type, long interval)
			throws Exception {
		super(type, interval);
	}

	/**
	 * No-op; subclasses override it to free their own resources.
	 */
	public void release_Resource() {
	}
}
