package pluto.schedule;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;

/**
 * ScheduledMonitor's sub-class this class do the <b>Monitor</b>. Registered
 * Task instances are periodically checked and started on TaskWorker threads.
 */
public class TaskManager extends ScheduledMonitor {
	private static final Logger log = LoggerFactory.getLogger(TaskManager.class);

	public static ThreadGroup taskThreadGroup = new ThreadGroup(eMsLocale.EMS_ROOT_THREAD_GROUP, "TaskThreadGroup");

	public static final String KEY_WORKER_SIZE = "worker.size";

	public static final String KEY_CHECK_INTERVAL = "check.interval";

	/**
	 * Incremented on each init and used as the thread name suffix, so the first manager is
	 * "TaskManager1".
	 */
	public static int TASK_THREAD_NUM = 0;

	public static final int DEFAULT_WORKER_SIZE = 10;

	public static final long DEFAULT_CHECK_INTERVAL = 30000L;

	/**
	 * Guards taskList for registration, lookups, listing and the periodic check.
	 */
	private static Object __INNER_LOCK__ = new Object();

	private static boolean init_flag = false;

	private static NoIDTaskRegistException __NO_ID_EXCEPTION__ = new NoIDTaskRegistException();

	/**
	 * initialize TaskManager
	 * 
	 * @param prop
	 *            properties
	 * @throws Exception
	 */
	public synchronized static void init(Object prop) throws Exception {
		// prop must be a Properties object. Missing or non-numeric worker.size and check.interval
		// log an error and keep 10 and 30000 ms. Each call builds and starts a new manager and
		// replaces singleTaskManager without closing the previous one.
		Properties tmp = (Properties) prop;

		int size = DEFAULT_WORKER_SIZE;

		long inter = DEFAULT_CHECK_INTERVAL;

		try {
			size = Integer.parseInt(tmp.getProperty(KEY_WORKER_SIZE));
		} catch (Exception ignore) {
			log.error("error", ignore);
		}

		try {
			// Parsed as int, so values beyond Integer.MAX_VALUE fall back to the default.
			inter = Integer.parseInt(tmp.getProperty(KEY_CHECK_INTERVAL));
		} catch (Exception ignore) {
			log.error("error", ignore);
		}

		TASK_THREAD_NUM++;
		singleTaskManager = new TaskManager(size, inter);
		singleTaskManager.start();
		// Set only after start, so executeTask before init throws RuntimeException.
		init_flag = true;
	}

	public static void unload() throws Exception {
		if (singleTaskManager != null) {
			singleTaskManager.close();
		}
	}

	private List<Task> taskList;

	private static TaskManager singleTaskManager;

	private TaskManager(int size, long check_interval) {
		super(check_interval, "TaskManager" + TASK_THREAD_NUM);
		taskList = new LinkedList<Task>();
		setName("TaskManager" + TASK_THREAD_NUM);
	}

	/**
	 * Regist to TaskManager
	 * 
	 * @param work
	 *            work
	 * @throws NoIDTaskRegistException
	 * @throws AlreadyRegistTaskException
	 */
	public static final void executeTask(Task work) throws NoIDTaskRegistException, AlreadyRegistTaskException {
		// Only adds the task; check() starts it on a later pass. An ID is taken until check()
		// removes the ended task holding it.
		if (!init_flag) {
			throw new RuntimeException("TaskManager is not Initialized... First init TaskManager");
		}

		synchronized (__INNER_LOCK__) {
			String __TARGET_TASK_ID__ = work.getTaskID();
			
			log.debug("[CURRENT TASK]=" + __TARGET_TASK_ID__);

			if (__TARGET_TASK_ID__ == null) {
				throw __NO_ID_EXCEPTION__;
			}

			int i = 0;
			for (Iterator iter = singleTaskManager.taskList.iterator(); iter.hasNext();) {
				Task __CHECK_TASK__ = (Task) iter.next();
				i++;
				if (__TARGET_TASK_ID__.equals(__CHECK_TASK__.getTaskID())) {
					log.info("CURRENT TASK=" + __TARGET_TASK_ID__ + " [" + i
							+ "]TASK=" + __CHECK_TASK__.getTaskID());
					throw new AlreadyRegistTaskException(__TARGET_TASK_ID__
							+ " is already regist");
				}
			}

			singleTaskManager.getTaskList().add(work);
		}
	}

	/**
	 * Is the already regist worker. if can no work on TaskManager#work queue
	 * 
	 * @param work
	 *            check work
	 * @return if already regist then return true or not return false
	 */
	public static final boolean isRegistTask(Task work) {
		if (!init_flag) {
			throw new RuntimeException("TaskManager is not Initialize... First init TaskManager");
		}
		synchronized (__INNER_LOCK__) {
			String __TARGET_TASK_ID__ = work.getTaskID();

			// A null ID counts as registered, so callers will not try to add it.
			if (__TARGET_TASK_ID__ == null) {
				return true;
			}

			for (Iterator iter = singleTaskManager.getTaskList().iterator(); iter
					.hasNext();) {
				Task __CHECK_TASK__ = (Task) iter.next();
				if (__TARGET_TASK_ID__.equals(__CHECK_TASK__.getTaskID())) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Is the already regist worker. if can no work on TaskManager#work queue
	 * 
	 * @param __TARGET_TASK_ID__
	 *            TaskID to check
	 * @return if already regist then return true or not return false
	 */
	public static final boolean isRegistTask(String __TARGET_TASK_ID__) {
		if (!init_flag) {
			throw new RuntimeException("TaskManager is not Initialize... First init TaskManager");
		}
		synchronized (__INNER_LOCK__) {
			if (__TARGET_TASK_ID__ == null) {
				return true;
			}
			
			if(log.isDebugEnabled()){
				if(log.isDebugEnabled()){
					log.debug("CHECK ID {}",__TARGET_TASK_ID__);
				}
			}

			for (Iterator iter = singleTaskManager.getTaskList().iterator(); iter
					.hasNext();) {
				Task __CHECK_TASK__ = (Task) iter.next();
				
				if(log.isDebugEnabled()){
					log.debug("REGIST CHECK {}",__CHECK_TASK__.getTaskID());
				}
				if (__TARGET_TASK_ID__.equals(__CHECK_TASK__.getTaskID())) {
					return true;
				}
			}
			return false;
		}
	}

	public static String getTaskNames() {
		StringBuffer buffer = new StringBuffer(128);
		// Fails with NullPointerException before init, because singleTaskManager is still null.
		singleTaskManager.getInternalTaskNames(buffer);
		return buffer.toString();
	}

	/***
	 * @param __BUFFER__
	 */
	public void getInternalTaskNames(StringBuffer __BUFFER__) {
		synchronized (__INNER_LOCK__) {
			Iterator it = getTaskList().iterator();
			while (it.hasNext()) {
				__BUFFER__.append(it.next().toString());
				__BUFFER__.append("\r\n");
			}
		}
	}

	/**
	 * check Task instance
	 */
	protected void check() throws Exception {
		// Each pass, under the lock: started tasks that have ended are destroyed and removed.
		// Started tasks that are due get a new TaskWorker. Unstarted tasks get their first worker
		// once timeToStart allows it.
		synchronized (__INNER_LOCK__) {
			boolean start_flag = false;

			Iterator iter = taskList.iterator();

			while (iter.hasNext()) {
				Task task = (Task) iter.next();
				/**
				 * If the Definatly-Worker thread is work START on , then Do
				 * check Worker instance about end.
				 */
				start_flag = task.isStarted();
				if (start_flag) {
					if (task.isEnd()) {
						log.debug("{} is destroy ", task.getTaskID());
						task.destroy();
						// Removes through the iterator, so the loop stays valid while the list
						// changes.
						iter.remove();
						continue;
					} else {
						/**
						 * if the Task instance is valid time then spawn only
						 * Transaction or not increment
						 */
						if (task.isValidTime()) {
							log.debug("{} valid time... so execute...",task.getName());
							/**
							 * thread start
							 */
							TaskWorker worker = new TaskWorker(
									taskThreadGroup, task);
							worker.start();

						} else {
							if (log.isDebugEnabled()) {
								log.debug("{} not valid time... so skip...",
										task.getName());
							}
						}
					}
				} /**
				 * the Worker instance is still not work then spawn Worker
				 * instance initialize
				 */
				else {
					if (timeToStart(task)) {
						TaskWorker worker = new TaskWorker(taskThreadGroup,
								task);
						worker.start();
					}
				}
			}
		}
	}

	/**
	 * TaskID is Using taskList, this TaskID is.
	 * <ul>
	 * <li>The TaskID has 'depends' count of this transaction wait on
	 * transaction-in-process. In this case, does not start transaction
	 * <li>TaskID has no 'depends' count
	 * <p>
	 * </ul>
	 * 
	 * @param task
	 *            current transaction Task
	 * @return TaskID has no depends count then return true, TaskID has other
	 *         depends count then return false
	 */
	private boolean timeToStart(Task task) {
		// True only if no registered task, the task itself included, has an ID in task's depends
		// list. Example: B depends on "A", so B waits while A is listed and starts once A ends and
		// is removed.
		boolean check_result = false;
		for (Iterator inner_iter = taskList.iterator(); inner_iter.hasNext();) {
			Task registered = (Task) inner_iter.next();
			check_result = check_result || task.depends(registered.getTaskID());
			if (check_result) {
				break;
			}
		}
		return check_result ? false : true;
	}

	/**
	 * 
	 * @return task list
	 */
	public List<Task> getTaskList() {
		// Returns the live list, so callers must hold __INNER_LOCK__ while using it.
		return taskList;
	}
}
