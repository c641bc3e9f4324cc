/*
 * Runs a command server on the loopback address. init binds the shared static SERVER and starts
 * the accepting thread, which starts a serving thread for each connection; both kinds are
 * instances of this class, told apart by whether SOCKET is null. A serving thread greets with OK,
 * reads one handler name, builds that handler with its no-argument constructor, writes back its
 * text and closes the connection.
 */
package pluto.net.communicator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.TelnetOutputStream;
import pluto.lang.eMsLocale;
import pluto.net.communicator.module.ServerMonitorInfoActor;
import pluto.net.communicator.module.ServerShutdownInfoActor;
import pluto.net.communicator.module.WindowApacheRestartInfoActor;
import pluto.schedule.TaskListCommandActor;

/**
 * The engine's listener (INIT target, var listener.port), on the loopback address. Each connection
 * is answered "OK", then takes one request: a line naming the handler, and for an InfoActor
 * KEY=VALUE lines up to an empty line (or the end of input). The handler's result (a CommandActor's
 * text, an InfoActor's RESULT or else the values it put) is written back and the connection closed.
 */
public class CommandListener implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(CommandListener.class);

	/**
	 * The fixed set of handlers that can be run, looked up by the trimmed first line; any other
	 * name gets an ERROR reply.
	 */
	private static final Map<String, Class<?>> HANDLERS = Map.of(
			"TaskListCommandActor", TaskListCommandActor.class,
			"MailSendStopActor", MailSendStopActor.class,
			"SendLogFindActor", SendLogFindActor.class,
			"SendLogFindStopActor", SendLogFindStopActor.class,
			"ServerMonitorInfoActor", ServerMonitorInfoActor.class,
			"ServerShutdownInfoActor", ServerShutdownInfoActor.class,
			"WindowApacheRestartInfoActor", WindowApacheRestartInfoActor.class);

	private static ServerSocket SERVER = null;

	private final Socket SOCKET;

	private CommandListener(Socket socket) {
		SOCKET = socket;
	}

	public static synchronized void init(Object tmp) throws Exception {
		// A missing or non-numeric listener.port makes init throw before anything is bound.
		int port = Integer.parseInt(((Properties) tmp).getProperty("listener.port").trim());
		SERVER = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(eMsLocale.EMS_ROOT_THREAD_GROUP, new CommandListener(null), "CommandListener:" + port).start();
		log.info("[init] CommandListener on port " + port);
	}

	public void run() {
		if (SOCKET == null) {
			accept();
		} else {
			serve();
		}
	}

	private void accept() {
		// Runs until the server socket is closed; a failed accept is logged and the loop goes on.
		while (!SERVER.isClosed()) {
			try {
				Socket socket = SERVER.accept();
				new Thread(eMsLocale.EMS_ROOT_THREAD_GROUP, new CommandListener(socket),
						"Command#" + socket.getPort() + "@" + System.currentTimeMillis()).start();
			} catch (Exception e) {
				log.error("accept error", e);
			}
		}
	}

	private void serve() {
		// Closes the connection on every exit, early returns included; an exception is only
		// logged, so the client then gets no error text.
		try (Socket socket = SOCKET) {
			TelnetOutputStream out = new TelnetOutputStream(socket.getOutputStream());
			out.write("OK");
			out.writeln();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String name = in.readLine();
			if (name == null) return;
			Class<?> handler = HANDLERS.get(name.trim());
			if (handler == null) {
				out.write("ERROR unknown handler " + name);
				out.writeln();
				return;
			}
			log.info("[request] " + name);
			Object actor = handler.getDeclaredConstructor().newInstance();
			String result;
			if (actor instanceof CommandActor) {
				result = ((CommandActor) actor).exec();
			} else {
				InfoBeans beans = new InfoBeans();
				String line;
				// Reads until an empty line or end of input. Each line is split at its first '=',
				// so "A=b=c" sets A to "b=c"; lines with no '=' or starting with '=' are dropped.
				while ((line = in.readLine()) != null && line.length() > 0) {
					int idx = line.indexOf('=');
					if (idx > 0) beans.setProperty(line.substring(0, idx), line.substring(idx + 1));
				}
				beans.setHandler(name.trim());
				if (actor instanceof SendLogFindActor) {
					SendLogFindActor finder = (SendLogFindActor) actor;
					// The finder runs under the request's THREAD_NAME, or else this thread's name.
					// It is listed in run_list and counted in NOW_ACT_CNT only while execute runs,
					// and the finally undoes both even when execute throws.
					finder.setThreadName(beans.getProperty("THREAD_NAME", Thread.currentThread().getName()));
					SendLogFindActor.run_list.add(finder.thread_name);
					synchronized (SendLogFindActor.run_list) { SendLogFindActor.NOW_ACT_CNT++; }
					try {
						finder.execute(beans, out);
					} finally {
						SendLogFindActor.run_list.remove(finder.thread_name);
						synchronized (SendLogFindActor.run_list) { SendLogFindActor.NOW_ACT_CNT--; }
						finder.removeThreadName();
					}
				} else {
					((InfoActor) actor).execute(beans);
				}
				result = beans.getProperty("RESULT");
				// a handler with no RESULT (ServerMonitorInfoActor) answers the values it put, as KEY=VALUE lines
				if (result == null) {
					StringBuilder figures = new StringBuilder();
					// Sorted by key, skipping keys starting with '#', with request lines included;
					// e.g. B=2, A=1 and #x=9 answer "A=1\nB=2\n". If nothing is left, nothing is
					// written.
					for (String key : new TreeSet<String>(beans.stringPropertyNames())) {
						if (!key.startsWith("#")) figures.append(key).append('=').append(beans.getProperty(key)).append('\n');
					}
					if (figures.length() > 0) result = figures.toString();
				}
			}
			if (result != null) {
				out.write(result);
				if (!result.endsWith("\n")) out.writeln();
			}
			out.flush();
		} catch (Exception e) {
			log.error("request error", e);
		}
	}
}
