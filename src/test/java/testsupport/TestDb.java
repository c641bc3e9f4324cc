package testsupport;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;

/**
 * The tests' database: TestDb.create() (once per JVM) drops and creates the database named by
 * -Dtest.db (default ems_test) on 127.0.0.1:3306 (root, no password) and loads conf/schema/*.sql in
 * name order; the engine (Engine) uses it. For tests without an engine, init() also writes an
 * info.file for it and runs the INIT targets ConnectionPool (info.file) and SqlManager
 * (sql.dir=conf/sql) as conf/everything.xml does.
 */
public final class TestDb {

	public static final String NAME = System.getProperty("test.db", "ems_test");
	public static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
	public static final String URL = SERVER + NAME;

	private static File infoFile = null;

	private TestDb() {
	}

	private static boolean created = false;

	/** Idempotent: the database is made and its schema loaded once per JVM. */
	public static synchronized void create() throws Exception {
		if (created) return;
		try (Connection c = DriverManager.getConnection(SERVER, "root", ""); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS `" + NAME + "`");
			s.execute("CREATE DATABASE `" + NAME + "` CHARACTER SET utf8mb4");
		}
		File[] schemas = new File("conf/schema").listFiles((d, n) -> n.endsWith(".sql"));
		Arrays.sort(schemas);
		try (Connection c = DriverManager.getConnection(URL + "?allowMultiQueries=true", "root", ""); Statement s = c.createStatement()) {
			for (File f : schemas) {
				String ddl = new String(Files.readAllBytes(f.toPath()), "UTF-8");
				if (!ddl.isBlank()) s.execute(ddl);
			}
		}
		created = true;
	}

	/** Idempotent: the database (create) and, for tests without an engine, its ConnectionPool and SqlManager. */
	public static synchronized void init() throws Exception {
		if (infoFile != null) return;
		create();

		Properties info = new Properties();
		info.setProperty("ems.name", NAME);
		info.setProperty("ems.driver", "org.mariadb.jdbc.Driver");
		info.setProperty("ems.url", URL);
		info.setProperty("ems.id", "root");
		info.setProperty("ems.pass", "");
		info.setProperty("ems.db.schema", NAME);
		File file = File.createTempFile("testdb-" + NAME, ".properties");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			info.store(out, "test database");
		}

		Properties pool = new Properties();
		pool.setProperty("info.file", file.getPath());
		ConnectionPool.init(pool);

		Properties sql = new Properties();
		sql.setProperty("sql.dir", "conf/sql");
		SqlManager.init(sql);

		infoFile = file;
	}

	/** A plain JDBC connection to the test database. */
	public static Connection connect() throws Exception {
		create();
		return DriverManager.getConnection(URL, "root", "");
	}

	/** Runs one statement with ? parameters; returns the update count. */
	public static int update(String sql, Object... args) throws Exception {
		try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
			return ps.executeUpdate();
		}
	}

	/** The first column of the first row as a String (null when there is no row). */
	public static String scalar(String sql, Object... args) throws Exception {
		try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
