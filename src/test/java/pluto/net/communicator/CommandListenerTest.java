package pluto.net.communicator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pluto.init.Activator;
import pluto.schedule.Task;

class CommandListenerTest {

	/** a task of the test engine, so the task list has an entry. */
	public static class IdleTask extends Task {
		public IdleTask() {
			super((short) 2, 3600000L);
			setName("ListenerTestTask");
			setTaskID("ListenerTestTask");
		}

		public void execute() {}
		public void execute_initiate() {}
		public void execute_initiateError(Throwable thw) {}
		public void release_Resource() {}
	}

	static int port;

	@BeforeAll
	static void startEngine(@TempDir Path dir) throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String xml = "<CONFIG><SERVER name='test'/>"
				+ "<INIT><TARGET name='TaskManager'><class name='pluto.schedule.TaskManager'/>"
				+ "<var name='check.interval' value='100'/></TARGET>"
				+ "<TARGET name='Listener'><class name='pluto.net.communicator.CommandListener'/>"
				+ "<var name='listener.port' value='" + port + "'/></TARGET>"
				+ "<TASK name='ListenerTestTask' type='interval' cycle='3600000'><class name='" + IdleTask.class.getName() + "'/></TASK>"
				+ "</INIT></CONFIG>";
		Path file = dir.resolve("engine.xml");
		Files.writeString(file, xml);
		Activator.init(file.toString());
	}

	private static List<String> request(String text) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			out.print(text);
			out.flush();
			List<String> lines = new ArrayList<String>();
			for (String line; (line = in.readLine()) != null;) lines.add(line);
			return lines;
		}
	}

	/** the engine started from a config answers "OK", then runs TaskListCommandActor. */
	@Test
	void listsTheRegisteredTasks() throws Exception {
		assertEquals(List.of("OK", "ListenerTestTask"), request("TaskListCommandActor\r\n"));
	}

	/** an InfoActor takes KEY=VALUE lines up to an empty line and answers its RESULT; unknown names are refused. */
	@Test
	void infoActorArgumentsAndUnknownHandler() throws Exception {
		assertEquals(List.of("OK", "[thread stop]finder-1"), request("SendLogFindStopActor\nTHREAD_NAME=finder-1\n\n"));
		assertTrue(SendLogFindActor.stop_list.remove("finder-1"));
		assertEquals(List.of("OK", "ERROR unknown handler ServerShutdownInfoActor"), request("ServerShutdownInfoActor\n"));
	}
}
