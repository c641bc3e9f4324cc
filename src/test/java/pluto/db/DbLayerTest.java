/*
 * Runs the database wrapper classes against the test database. It covers pooled connections,
 * statements with ${KEY} text fill and timeouts, prepared statements that bind keys from a map,
 * and result sets that turn NULL into empty text. Rows it inserts use SERVER_IDs starting with db,
 * which the class setup deletes first so a rerun doesn't collide with rows left from before.
 */
package pluto.db;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.TestDb;

class DbLayerTest {

	@BeforeAll
	static void db() throws Exception {
		TestDb.init(); // ConnectionPool.init with info.file, as the config's INIT target
		TestDb.update("DELETE FROM TMS_SYSTEM_DAEMON_INFO WHERE SERVER_ID LIKE 'db%'");
	}

	@Test
	void poolHandsOutWorkingConnectionsToTheInfoFileDatabase() throws Exception {
		eMsConnection conn = ConnectionPool.getConnection();
		try {
			eMsStatement stmt = conn.createStatement();
			eMsResultSet rs = stmt.executeQuery("SELECT DATABASE() AS DB_NAME, 1 AS ONE");
			assertTrue(rs.next());
			assertEquals(TestDb.NAME, rs.getString("DB_NAME"));
			// The header string joins the column labels with '|'.
			assertEquals("DB_NAME|ONE", rs.getHeaderString());
			// ${KEY} text fill of the statement: quotes doubled, null map runs the text as is
			Map<String, String> map = new HashMap<String, String>();
			map.put("ID", "db'1");
			// The value db'1 is filled in as db''1, so the SQL stays valid and stores db'1; the
			// next UPDATE matches it in that doubled form.
			assertEquals(1, stmt.executeUpdate("INSERT INTO TMS_SYSTEM_DAEMON_INFO (SERVER_ID, DAEMON_ID) VALUES ('${ID}', 'd')", map, "${", "}"));
			assertEquals(1, conn.execTargetQueryUpdate("UPDATE TMS_SYSTEM_DAEMON_INFO SET DAEMON_NAME='x' WHERE SERVER_ID='db''1'"));
			// a given timeout (s) ends the query; -1 runs it without one
			assertThrows(SQLTimeoutException.class, () -> stmt.executeQuery("SELECT SLEEP(3)", 1));
			// DO returns no rows, so the update count is 0.
			assertEquals(0, stmt.executeUpdate("DO SLEEP(1)", -1));
		} finally {
			conn.close();
		}
		assertEquals("x", TestDb.scalar("SELECT DAEMON_NAME FROM TMS_SYSTEM_DAEMON_INFO WHERE SERVER_ID=?", "db'1"));
		assertTrue(conn.isClosed());
	}

	@Test
	void preparedStatementBindsQuotedKeysAsTextAndBareKeysAsNumbers() throws Exception {
		eMsConnection conn = ConnectionPool.getConnection();
		try {
			eMsPreparedStatement ps = conn.prepareStatement(
					"INSERT INTO TMS_SYSTEM_DAEMON_INFO (SERVER_ID, DAEMON_ID, DAEMON_NAME, DAEMON_LOG_DELETE_CYCLE) VALUES ('${S}', '${D}', '${N}', ${C})", "${", "}");
			Map<String, String> row = new HashMap<String, String>();
			row.put("S", "db2");
			// A value that itself contains ${D} is stored as is, not filled again.
			row.put("D", "it's ${D}");
			row.put("C", "7");
			assertEquals(1, ps.executeUpdate(row)); // N missing: bound as ''
			row.remove("C");
			row.put("S", "db3");
			// With C removed, the numeric key has no value and binding fails, so no db3 row is
			// written.
			RuntimeException e = assertThrows(RuntimeException.class, () -> ps.executeUpdate(row));
			assertTrue(e.getMessage().contains("CAN'T SET NUMERIC TO NULL:C"));
			// An unterminated ${A with no closing marker is refused when the statement is
			// prepared.
			assertThrows(RuntimeException.class, () -> conn.prepareStatement("SELECT 1 FROM DUAL WHERE 'a'='${A}", "${", "}"));
		} finally {
			conn.close();
		}
		// The missing N is stored as empty text, so the last field is empty.
		assertEquals("it's ${D}|7|", TestDb.scalar("SELECT CONCAT(DAEMON_ID,'|',DAEMON_LOG_DELETE_CYCLE,'|',DAEMON_NAME) FROM TMS_SYSTEM_DAEMON_INFO WHERE SERVER_ID='db2'"));
		assertNull(TestDb.scalar("SELECT 1 FROM TMS_SYSTEM_DAEMON_INFO WHERE SERVER_ID='db3'"));
	}

	@Test
	void resultSetGivesEmptyTextForNull() throws Exception {
		eMsConnection conn = ConnectionPool.getConnection();
		try {
			eMsResultSet rs = conn.createStatement().executeQuery("SELECT NULL AS A, 'b' AS B");
			assertTrue(rs.next());
			assertEquals("", rs.getString(1));
			Properties row = new Properties();
			rs.putToMap(row, true);
			assertEquals("", row.getProperty("A"));
			assertEquals("b", row.getProperty("B"));
			// With true, putToMap also adds TOTAL_SPOOL_LINE, joining the row's values with '|':
			// '' and 'b' give |b.
			assertEquals("|b", row.getProperty("TOTAL_SPOOL_LINE"));
			assertFalse(rs.next());
		} finally {
			conn.close();
		}
	}
}
