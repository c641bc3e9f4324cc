/*
 * Logs total and free JVM heap as a tab-separated debug line each time the scheduler runs it, as
 * an interval task with interval 1L; its setup and release hooks do nothing.
 */
package jupiter.common.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.schedule.Task;

public class MemoryMonitorTask extends Task {
	
	private final static Logger log = LoggerFactory.getLogger(MemoryMonitorTask.class);

	/** 시스템 메모리를 체크하기 위한 Property */
	protected Runtime __RUNTIME__ = Runtime.getRuntime();

	
	public MemoryMonitorTask() {
		super(Task.TYPE_INTERVAL, 1L);
		setName("MemoryMonitorTask");
		setTaskID("MemoryMonitorTask");
	}
	

	/**
	 * 전체 메모리와 여유 메모리를 로그로 남김
	 */
	@Override
	public void execute() throws Exception {
		// Total comes first, then free, e.g. "268435456\t104857600"; nothing is written unless
		// debug logging is on.
		log.debug(String.valueOf(__RUNTIME__.totalMemory()).concat("\t")
				.concat(String.valueOf(__RUNTIME__.freeMemory())));
	}

	@Override
	public void execute_initiate() throws Exception {}
	
	@Override
	public void execute_initiateError(Throwable thw) { log.error("execute_initiateError ", thw); }

	@Override
	public void release_Resource() {}
}
