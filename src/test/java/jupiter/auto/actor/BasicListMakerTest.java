package jupiter.auto.actor;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import testsupport.AutoEnv;
import testsupport.TestDb;

/**
 * BasicListMaker as the auto send tasks run it (process with the schedule row): the query types of
 * TMS_AUTO_QUERY_INFO on the customer database, and the error state of a failing list query.
 */
class BasicListMakerTest {

	static Properties campaign(String post, String seq) throws Exception {
		AutoEnv.init();
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, JOB_STATUS) VALUES (?, '10')", post);
		TestDb.update("INSERT INTO TMS_AUTO_SCHEDULE (POST_ID, WORKDAY, SEQNO, LIST_TABLE) VALUES (?, '20261217', ?, 'TMS_EMAIL_LIST_02')", post, seq);
		Properties prop = new Properties();
		prop.setProperty("POST_ID", post);
		prop.setProperty("WORKDAY", "20261217");
		prop.setProperty("SEQNO", seq);
		prop.setProperty("LIST_TABLE", "TMS_EMAIL_LIST_02");
		prop.setProperty("CHANNEL_TYPE", "EM");
		return prop;
	}

	@Test
	void queryTypesBuildTheListLineByLine() throws Exception {
		String post = "20261217_801";
		Properties prop = campaign(post, "801");
		AutoEnv.customer("INSERT INTO MEMBER (ID, NAME, EMAIL, GRADE, POINT) VALUES ('q1', 'Ahn', 'ahn@rt.test', 'QT', 5),"
				+ " ('q2', 'Bae', 'bae@rt.test', 'QT', 7), ('q3', 'Cho', 'cho@rt.test', 'QT', 9)");
		AutoEnv.customer("INSERT INTO ORDERS VALUES ('q1', 'pen'), ('q1', 'bag'), ('q2', 'cup')");
		// 50 query mapping (into the schedule), 10 list, 20 mapping, 25 blob mapping, 30 loop (no rows drop
		// the target), 40 post-update per target
		AutoEnv.query(post, "", "", 1, "50", "SELECT 'Spring' AS SEASON");
		AutoEnv.query(post, "", "", 2, "10", "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, EMAIL AS TMS_M_EMAIL, '${SEASON}' AS SEASON FROM MEMBER WHERE GRADE = 'QT' ORDER BY ID");
		AutoEnv.query(post, "", "", 3, "20", "SELECT POINT FROM MEMBER WHERE ID = '@{TMS_M_ID}'");
		AutoEnv.query(post, "", "", 4, "25", "SELECT CONCAT('Dear ', NAME) AS GREETING FROM MEMBER WHERE ID = '@{TMS_M_ID}'");
		AutoEnv.query(post, "", "", 5, "30", "SELECT GOODS FROM ORDERS WHERE MEMBER_ID = '@{TMS_M_ID}' ORDER BY GOODS");
		AutoEnv.query(post, "", "", 6, "40", "UPDATE MEMBER SET MAILED = 'Y' WHERE ID = '@{TMS_M_ID}'");

		BasicListMaker maker = new BasicListMaker();
		maker.process(prop);

		assertEquals("TMS_M_ID|TMS_M_NAME|TMS_M_EMAIL|SEASON|POINT|GREETING[GOODS]", maker.getMAPPING_HEADER());
		assertEquals("20261217_801", maker.getID());
		List<String> rows = new ArrayList<>();
		try (var c = TestDb.connect(); var ps = c.prepareStatement("SELECT MEMBER_ID, MEMBER_TOKEN, MAPPING FROM TMS_EMAIL_LIST_02 WHERE POST_ID = ? ORDER BY MEMBER_ID")) {
			ps.setString(1, post);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) rows.add(rs.getString(1).replaceAll("_\\d+$", "_n") + " " + rs.getString(2) + " " + rs.getString(3));
		}
		assertEquals(List.of("q1_n ahn@rt.test q1|Ahn|ahn@rt.test|Spring|5|Dear Ahn[{bag}{pen}]",
				"q2_n bae@rt.test q2|Bae|bae@rt.test|Spring|7|Dear Bae[{cup}]"), rows);
		assertEquals("19", TestDb.scalar("SELECT JOB_STATUS FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post));
		assertEquals("2", TestDb.scalar("SELECT TARGET_CNT FROM TMS_AUTO_SCHEDULE WHERE POST_ID = ?", post));
		try (var c = java.sql.DriverManager.getConnection(TestDb.SERVER + AutoEnv.CUSTOMER_DB, "root", "");
				ResultSet rs = c.createStatement().executeQuery("SELECT GROUP_CONCAT(ID ORDER BY ID) FROM MEMBER WHERE GRADE = 'QT' AND MAILED = 'Y'")) {
			assertTrue(rs.next());
			assertEquals("q1,q2", rs.getString(1));
		}
	}

	@Test
	void failingCustomerQuerySetsTheErrorState() throws Exception {
		String post = "20261217_802";
		Properties prop = campaign(post, "802");
		AutoEnv.query(post, "", "", 1, "10", "SELECT ID AS TMS_M_ID, EMAIL AS TMS_M_EMAIL FROM NO_SUCH_TABLE");

		assertThrows(Exception.class, () -> new BasicListMaker().process(prop));
		assertEquals("12", TestDb.scalar("SELECT JOB_STATUS FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post));
		assertEquals("0", TestDb.scalar("SELECT COUNT(*) FROM TMS_EMAIL_LIST_02 WHERE POST_ID = ?", post));
	}

	@Test
	void targetQueryWithNoRowsEndsTheListWithoutError() throws Exception {
		String post = "20261217_803";
		Properties prop = campaign(post, "803");
		AutoEnv.query(post, "", "", 1, "10", "SELECT ID AS TMS_M_ID, EMAIL AS TMS_M_EMAIL FROM MEMBER WHERE GRADE = 'NOBODY'");

		new BasicListMaker().process(prop); // NoTargetListException ends it as done
		assertEquals("19", TestDb.scalar("SELECT JOB_STATUS FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post));
		assertEquals("0", TestDb.scalar("SELECT COUNT(*) FROM TMS_EMAIL_LIST_02 WHERE POST_ID = ?", post));
	}
}
