package pluto.net.communicator;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;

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

	/** a stop request for a send that does not run times out, and its entry goes: asked again, it times out again */
	@Test
	void mailSendStopOfNoRunningSendTimesOut() throws Exception {
		assertEquals(List.of("OK", "TIME_OUT"), Engine.request("MailSendStopActor\nPOST_ID=NONE\nACT=STOP\n\n"));
		assertEquals(List.of("OK", "TIME_OUT"), Engine.request("MailSendStopActor\nPOST_ID=NONE\nACT=STOP\n\n"));
	}
}
