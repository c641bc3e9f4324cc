/*
 * Checks that a MonitorWorker on an accepted socket writes one line built from ServerStatusInfo
 * and then closes the connection. The line holds the server key, the current time in the
 * configured date.format, and the pushed count, separated by pipes.
 */
package pluto.net.communicator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import pluto.lang.eMsLocale;

class MonitorWorkerTest {

	/** set up as innerTest's main: a client that connects gets ServerStatusInfo's status line. */
	@Test
	void sendsTheStatusLine() throws Exception {
		Properties prop = new Properties();
		prop.setProperty("server.key", "M1S001");
		prop.setProperty("refresh.cycle", "10000");
		prop.setProperty("date.format", "yyyy-MM-dd  HH:mm:ss");
		ServerStatusInfo.init(prop);
		try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("127.0.0.1", server.getLocalPort())) {
			Socket accepted = server.accept();
			// Ten increments before the worker starts make the line end in |10.
			for (int i = 0; i < 10; i++) ServerStatusInfo.plusPushedCnt();
			new MonitorWorker(eMsLocale.EMS_ROOT_THREAD_GROUP, "Actor#test", accepted).start();
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
			String line = in.readLine();
			assertTrue(line.matches("M1S001\\|\\d{4}-\\d\\d-\\d\\d  \\d\\d:\\d\\d:\\d\\d\\|10"), line);
			// A null here means the worker closed the connection after the single line.
			assertNull(in.readLine());
		}
	}
}
