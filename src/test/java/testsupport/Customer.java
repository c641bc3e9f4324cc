package testsupport;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import com.humuson.tms.common.security.HumusonEncryptor;

/**
 * A customer's database next to the test database (MEMBER, ORDERS), which campaigns and realtime messages
 * select their targets from through TMS_AUTO_QUERY_INFO rows (CONNECT_PWD under the start config's PARAM
 * member.info.encrypt.key).
 */
public final class Customer {

	public static final String DB = TestDb.NAME + "_cust";

	private static boolean done = false;

	private Customer() {
	}

	public static synchronized void create() throws Exception {
		if (done) return;
		try (Connection c = DriverManager.getConnection(TestDb.SERVER, "root", ""); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS `" + DB + "`");
			s.execute("CREATE DATABASE `" + DB + "` CHARACTER SET utf8mb4");
			s.execute("CREATE TABLE `" + DB + "`.MEMBER (ID VARCHAR(20) PRIMARY KEY, NAME VARCHAR(50), EMAIL VARCHAR(100),"
					+ " PHONE VARCHAR(20), GRADE VARCHAR(20), POINT INT, MAILED CHAR(1) NOT NULL DEFAULT 'N')");
			s.execute("CREATE TABLE `" + DB + "`.ORDERS (MEMBER_ID VARCHAR(20), GOODS VARCHAR(50))");
		}
		done = true;
	}

	/** Runs one statement with ? parameters on the customer's database. */
	public static int update(String sql, Object... args) throws Exception {
		create();
		try (Connection c = DriverManager.getConnection(TestDb.SERVER + DB, "root", ""); PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) s.setObject(i + 1, args[i]);
			return s.executeUpdate();
		}
	}

	/** A target query of a realtime message (msgType != null) or a campaign on the customer's database. */
	public static void query(String postId, String msgType, String msgSeq, int seq, String type, String sql) throws Exception {
		create();
		TestDb.update("INSERT INTO TMS_AUTO_QUERY_INFO (POST_ID, MSG_TYPE, MSG_TYPE_SEQ, QUERY_SEQ, QUERY_TYPE, CONNECT_DRIVER, CONNECT_IP,"
				+ " CONNECT_ID, CONNECT_PWD, QUERY_SELECT) VALUES (?, ?, ?, ?, ?, 'org.mariadb.jdbc.Driver', ?, 'root', ?, ?)",
				postId, msgType, msgSeq, seq, type, TestDb.SERVER + DB,
				password(), sql);
	}

	/** The customer database's (empty) password as CONNECT_PWD keeps it: under the PARAM member.info.encrypt.key of conf/everything.xml. */
	public static String password() throws Exception {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<ext name=\"member.info.encrypt.key\">([^<]*)</ext>")
				.matcher(java.nio.file.Files.readString(java.nio.file.Path.of("conf/everything.xml")));
		m.find();
		return HumusonEncryptor.encrypt("", m.group(1), false);
	}
}
