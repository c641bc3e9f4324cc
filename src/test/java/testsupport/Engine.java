package testsupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Stream;

import pluto.init.Activator;

/**
 * The engine as its users start it: pluto.init.Activator on a shipped config (conf/NAME), begun behind the
 * licence check. The config is copied with conf/ into a home of its own (the project's logs/, data/ and cache/
 * folders made there), its database is the test database, its listener a free port, and its PARAM class
 * testsupport.Param (the config's values plus the spool store). Everything else (INIT targets, send map, pools,
 * TASKs) is the shipped config's. Once per JVM: surefire gives each test class a JVM of its own.
 */
public final class Engine {

	/** the engine's home (MAP home) */
	public static Path home = null;

	/** the engine's listener.port */
	public static int port = 0;

	private Engine() {
	}

	/**
	 * Starts the engine on conf/config with the given "name=value" settings replacing the values of the config's
	 * var and ext entries of that name (e.g. server.list of the MX lookup).
	 */
	public static synchronized Path start(String config, String... settings) throws Exception {
		if (started) throw new IllegalStateException("one engine per JVM");
		Path dir = prepare();
		Path conf = dir.resolve("conf");
		try (Stream<Path> files = Files.walk(Path.of("conf"))) {
			for (Path f : (Iterable<Path>) files::iterator) {
				if (Files.isDirectory(f)) Files.createDirectories(dir.resolve(f));
				else Files.writeString(dir.resolve(f), Files.readString(f).replace("3306/ems\n", "3306/" + TestDb.NAME + "\n")
						.replace("3306/ems<", "3306/" + TestDb.NAME + "<").replace("ems.db.schema=ems", "ems.db.schema=" + TestDb.NAME));
			}
		}
		Path file = conf.resolve(config);
		String xml = Files.readString(file).replace("<MAP name=\"home\" value=\".\"/>", "<MAP name=\"home\" value=\"" + dir + "\"/>")
				.replace("<class name=\"pluto.config.eMsSystem\"/>", "<class name=\"" + Param.class.getName() + "\"/>");
		List<String> all = new ArrayList<>(List.of(settings));
		all.add(0, "listener.port=" + freePort());
		for (String s : all) {
			String name = s.substring(0, s.indexOf('=')), value = Matcher.quoteReplacement(s.substring(s.indexOf('=') + 1));
			if (name.equals("listener.port")) port = Integer.parseInt(value);
			String q = java.util.regex.Pattern.quote(name);
			xml = xml.replaceAll("(<var name=\"" + q + "\" value=\")[^\"]*\"", "$1" + value + "\"")
					.replaceAll("(<ext name=\"" + q + "\">)[^<]*(</ext>)", "$1" + value + "$2");
		}
		Files.writeString(file, xml);
		started = true;
		Activator.init(file.toString());
		return dir;
	}

	private static boolean started = false;

	/** The engine's home with the test database, made before the start (files a test puts there are found at the start). */
	public static synchronized Path prepare() throws Exception {
		if (home != null) return home;
		TestDb.create();
		Path dir = Files.createTempDirectory("engine");
		for (String tree : new String[] { "logs", "data", "cache" }) {
			try (Stream<Path> dirs = Files.walk(Path.of(tree))) {
				for (Path d : (Iterable<Path>) dirs.filter(Files::isDirectory)::iterator) Files.createDirectories(dir.resolve(d));
			}
		}
		home = dir;
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try (Stream<Path> all = Files.walk(dir)) {
				all.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			} catch (Exception e) {
			}
		}));
		return dir;
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** One request to the engine's listener (listener.port): the lines it answers. */
	public static List<String> request(String text) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			List<String> lines = new ArrayList<>();
			for (String line; (line = in.readLine()) != null;) lines.add(line);
			return lines;
		}
	}

	/** A file or folder of the engine's home. */
	public static File file(String path) {
		return home.resolve(path).toFile();
	}

	/** The send-log lines the engine has written so far (logs/send_*.log and, once processed, logs/back). */
	public static List<String> sendLog() throws Exception {
		List<String> lines = new ArrayList<>();
		for (String d : new String[] { "logs", "logs/back" }) {
			File[] logs = file(d).listFiles((x, n) -> n.endsWith(".log") && (n.startsWith("send_") || n.startsWith("mass_")));
			if (logs == null) continue;
			for (File f : logs) lines.addAll(Files.readAllLines(f.toPath()));
		}
		return lines;
	}

	/** Waits up to the seconds for the condition. */
	public static boolean waitFor(int seconds, Check check) throws Exception {
		for (int i = 0; i < seconds * 5; i++) {
			if (check.ok()) return true;
			Thread.sleep(200);
		}
		return check.ok();
	}

	public interface Check {
		boolean ok() throws Exception;
	}
}
