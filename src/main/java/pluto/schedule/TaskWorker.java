package pluto.schedule;

////////////////////////////////////////////////////////////////////////////////
/**
 * TaskWorker Class.
 * the thread that runs one execution of a Task for TaskManager.
 */
////////////////////////////////////////////////////////////////////////////////
public class TaskWorker extends Thread {

	private final Task TASK;

	public TaskWorker(ThreadGroup group, Task task) {
		super(group, task.getName() == null ? String.valueOf(task.getTaskID()) : task.getName());
		this.TASK = task;
	}

	public void run() {
		TASK.internal_execute();
	}
}

/* eof */
