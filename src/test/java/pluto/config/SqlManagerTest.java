/*
 * Checks that SqlManager loads every query file in the sql.dir directory into group/name lookups,
 * including multi-statement queries and overrides across files. init replaces the loaded set, so
 * the class restores conf/sql afterwards for other tests in the same JVM.
 */
package pluto.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.TestDb;

class SqlManagerTest {

	@AfterAll
	static void restore() throws Exception {
		Properties p = new Properties();
		p.setProperty("sql.dir", "conf/sql");
		SqlManager.init(p);
	}

	@Test
	void queryFilesOfTheSqlDirGiveTheirQueries(@TempDir Path dir) throws Exception {
		TestDb.init(); // loads conf/sql as the config's SqlManager INIT target
		assertTrue(SqlManager.getQuery("DAEMON_LOG_INFO_CHECK", "QUERY_SELECT_SYSTEM_DAEMON_INFO").startsWith("SELECT * FROM TMS_SYSTEM_DAEMON_INFO"));

		// The ${A} placeholder stays as text, and the CDATA content comes back trimmed.
		Files.writeString(dir.resolve("a.xml"), "<SQL><GROUP NAME=\"G\"><QUERY NAME=\"ONE\"><![CDATA[ SELECT '${A}' ]]></QUERY>"
				+ "<QUERY NAME=\"OVER\">old</QUERY></GROUP></SQL>");
		// A QUERY with STATEMENT children yields one entry per statement; CDATA keeps the < and >
		// literal.
		Files.writeString(dir.resolve("b.xml"), "<SQL><GROUP NAME=\"G\"><QUERY NAME=\"MULTI\"><STATEMENT>UPDATE A</STATEMENT>"
				+ "<STATEMENT><![CDATA[UPDATE B SET X='<'>]]></STATEMENT></QUERY><QUERY NAME=\"OVER\">new</QUERY></GROUP></SQL>");
		Properties p = new Properties();
		p.setProperty("sql.dir", dir.toString());
		SqlManager.init(p);

		assertEquals("SELECT '${A}'", SqlManager.getQuery("G", "ONE"));
		assertEquals(Arrays.asList("SELECT '${A}'"), SqlManager.getMultiQuery("G", "ONE"));
		assertEquals(Arrays.asList("UPDATE A", "UPDATE B SET X='<'>"), SqlManager.getMultiQuery("G", "MULTI"));
		// getQuery on a multi-statement query gives its first statement.
		assertEquals("UPDATE A", SqlManager.getQuery("G", "MULTI"));
		assertEquals("new", SqlManager.getQuery("G", "OVER")); // later file (name order) wins
		RuntimeException e = assertThrows(RuntimeException.class, () -> SqlManager.getQuery("G", "NONE"));
		// The error names the missing group/name pair.
		assertTrue(e.getMessage().contains("G/NONE"));
		assertThrows(RuntimeException.class, () -> SqlManager.getMultiQuery("NONE", "ONE"));
	}
}
