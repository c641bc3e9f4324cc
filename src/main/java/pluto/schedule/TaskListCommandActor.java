/*
 * Answers a command with the registered task names, each followed by CRLF.
 */
package pluto.schedule;

import pluto.net.communicator.CommandActor;

public class TaskListCommandActor implements CommandActor {

	@Override
	public String exec() throws Exception {
		return TaskManager.getTaskNames();
	}

}
