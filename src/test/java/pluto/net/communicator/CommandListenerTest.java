package pluto.net.communicator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Engine;

/** Requests to the listener of the engine started on conf/everything.xml (ServerShutdownInfoActor would end the test's JVM). */
class CommandListenerTest {

	@BeforeAll
	static void engine() throws Exception {
		Engine.start("everything.xml");
	}

	/** the connection is answered "OK", then TaskListCommandActor lists the engine's tasks; unknown names are refused. */
	@Test
	void listsTheTasksAndRefusesUnknownHandlers() throws Exception {
		List<String> tasks = Engine.request("TaskListCommandActor\r\n");
		assertEquals("OK", tasks.get(0));
		assertTrue(tasks.contains("PersonalResendTask") && tasks.contains("AutoAnalyzerMainTask"), tasks.toString());
		assertEquals(List.of("OK", "ERROR unknown handler NoSuchActor"), Engine.request("NoSuchActor\n"));
	}

	/** the module handlers answer: the monitor its memory figures, the web server restart once it has run */
	@Test
	void moduleHandlersAnswer() throws Exception {
		List<String> monitor = Engine.request("ServerMonitorInfoActor\n\n");
		assertEquals("OK", monitor.get(0));
		assertTrue(monitor.get(1).matches("SERVER FREE MEM=\\d+") && monitor.get(2).matches("SERVER TOTAL MEM=\\d+"), monitor.toString());
		assertEquals("OK", Engine.request("WindowApacheRestartInfoActor\n\n").get(0));
	}

	/** a search of the send logs; a stop for a name no search runs under leaves nothing that refuses a later search */
	@Test
	void sendLogSearchAndItsStop() throws Exception {
		Files.writeString(Engine.file("logs/send_2026121709.log").toPath(), "2026-12-17 09:00:00|MASS|P100|kim@x.test|54|00\n"
				+ "2026-12-17 09:00:01|MASS|P200|lee@x.test|54|00\n");
		assertEquals(List.of("OK", "[thread stop]find-1"), Engine.request("SendLogFindStopActor\nTHREAD_NAME=find-1\n\n"));
		List<String> found = Engine.request("SendLogFindActor\nUSER_ID=me\nSRH_WORD=P100\nSRH_WORD2=kim\nSTART=2026121709\nEND=2026121710\nTHREAD_NAME=find-1\n\n");
		assertTrue(found.contains("2026-12-17 09:00:00|MASS|P100|kim@x.test|54|00") && !found.toString().contains("P200"), found.toString());
		assertEquals("[act]complate", found.get(found.size() - 1));
	}

	/**
	 * each find answers the number of finds running (max.exe.cnt 5): five finds wait on a send log that is a pipe nothing has
	 * written yet, a sixth is refused; once the pipe closes the five end and the count is down again
	 */
	@Test
	void sendLogFindsPastTheLimitAreRefused() throws Exception {
		String log = Engine.file("logs/send_2026121800.log").getPath(), find = "SendLogFindActor\nUSER_ID=me\nSRH_WORD=P300\nSRH_WORD2=\nSTART=2026121800\nEND=2026121800\n";
		assertEquals(0, new ProcessBuilder("mkfifo", log).start().waitFor());
		ExecutorService finders = Executors.newFixedThreadPool(5);
		List<Future<List<String>>> running = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			String name = "find-" + i;
			running.add(finders.submit(() -> Engine.request(find + "THREAD_NAME=" + name + "\n\n")));
		}
		assertTrue(Engine.waitFor(10, () -> SendLogFindActor.NOW_ACT_CNT == 5), "" + SendLogFindActor.NOW_ACT_CNT);
		assertEquals(List.of("OK", "[NOW_ACT_CNT]6", "[act]over act user=>[max:5]"), Engine.request(find + "THREAD_NAME=find-6\n\n"));

		// each open of the pipe for writing lets the finds that wait read it to its end
		assertTrue(Engine.waitFor(20, () -> {
			new RandomAccessFile(log, "rw").close();
			return running.stream().allMatch(Future::isDone);
		}));
		for (Future<List<String>> f : running) {
			List<String> answer = f.get();
			assertTrue(answer.get(1).matches("\\[NOW_ACT_CNT\\][1-5]") && answer.get(answer.size() - 1).equals("[act]complate"), answer.toString());
		}
		Files.delete(Path.of(log));
		assertEquals("[NOW_ACT_CNT]1", Engine.request(find + "THREAD_NAME=find-7\n\n").get(1));
	}

	/** a stop request for a send that does not run times out, and its entry goes: asked again, it times out again */
	@Test
	void mailSendStopOfNoRunningSendTimesOut() throws Exception {
		assertEquals(List.of("OK", "TIME_OUT"), Engine.request("MailSendStopActor\nPOST_ID=NONE\nACT=STOP\n\n"));
		assertEquals(List.of("OK", "TIME_OUT"), Engine.request("MailSendStopActor\nPOST_ID=NONE\nACT=STOP\n\n"));
	}
}
