package jupiter.auto.send.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pluto.secure.crypto.CryptoUtil;
import testsupport.Customer;
import testsupport.Engine;
import testsupport.Mail;
import testsupport.TestDb;

/**
 * Auto campaigns from their rows, as the engine started on conf/everything.xml runs them (behind the licence
 * check): the list make (A/LIST) leaves the list and its spool, the send of the made list (A/RETRY, rows at R;
 * A/QUE_RETRY, rows at E) mails it; a campaign of its own id makes its list (C/LIST); test sends (A/TEST,
 * A/WFTEST, C/TEST) mail a sample to their addresses. Targets come from the customer database.
 */
class AutoCampaignSendTest {

	static final String DOMAIN = Mail.DOMAIN;

	@BeforeAll
	static void engine() throws Exception {
		Engine.start("everything.xml", "server.list=" + Mail.dns());
	}

	/** Members ("id,name,email") of grade in the customer database, and the campaign post's list query over them. */
	static void members(String post, String grade, String... members) throws Exception {
		for (String m : members) {
			String[] f = m.split(",");
			Customer.update("INSERT INTO MEMBER (ID, NAME, EMAIL, GRADE, POINT) VALUES (?, ?, ?, ?, 7)", f[0], f[1], f[2], grade);
		}
		Customer.query(post, "", "", 1, "10", "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, EMAIL AS TMS_M_EMAIL FROM MEMBER WHERE GRADE = '" + grade + "'");
	}

	/**
	 * A campaign of SEND_TYPE type with its auto schedule row (POST_ID post, of the day 20261217): due at SEND_STATE
	 * state, or sent before (JOB_STATUS 40) when state is empty.
	 */
	static void campaign(String post, String type, String state) throws Exception {
		TestDb.update("INSERT INTO TMS_CAMP_MSG_INFO (POST_ID, MAIL_ID, SEND_TYPE, SEND_STATE, LIST_TABLE, QUE_CLOSE_DATE, CONTENT_ROOT,"
				+ " CONTENT_BODY, RETURN_PATH) VALUES (?, 'A1', ?, ?, 'TMS_EMAIL_LIST_12', '20991231', 'DB', ?, 'bounce@sender.test')", post, type,
				state, "From: shop@sender.test\r\nTo: ${EMS_M_EMAIL}\r\nSubject: Auto " + post + " for ${m_name}\r\n\r\nDear ${m_name}.");
		TestDb.update("INSERT INTO TMS_AUTO_SCHEDULE (POST_ID, WORKDAY, SEQNO, LIST_TABLE) VALUES (?, '20261217', ?, 'TMS_EMAIL_LIST_12')", post,
				post.substring(post.length() - 3));
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, JOB_STATUS) VALUES (?, ?)", post, state.isEmpty() ? "40" : "00");
	}

	static String status(String post) throws Exception {
		return TestDb.scalar("SELECT JOB_STATUS FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post);
	}

	static boolean ends(String post, String state) throws Exception {
		return Engine.waitFor(60, () -> state.equals(status(post)));
	}

	/** The list make ends 20 with the list at R, its spool conf and its content conf kept. */
	static void made(String post, int targets) throws Exception {
		assertTrue(ends(post, "20"), status(post));
		assertEquals(String.valueOf(targets), TestDb.scalar("SELECT COUNT(*) FROM TMS_EMAIL_LIST_12 WHERE POST_ID = ? AND SEND_STATUS = 'R'", post));
		assertEquals(Engine.file("data/spoolinfo/20261217/" + post + "_LIST_0.xml").getPath(),
				TestDb.scalar("SELECT SPOOL_CONF FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post));
		assertEquals(Engine.file("data/contentinfo/20261217/" + post + ".xml").getPath(),
				TestDb.scalar("SELECT CONTENT_CONF FROM TMS_AUTO_SCHEDULE WHERE POST_ID = ?", post));
	}

	/** The schedule check takes the campaign again at another state (as a console does to send a made list). */
	static void again(String post, String state) throws Exception {
		TestDb.update("UPDATE TMS_CAMP_MSG_INFO SET SEND_STATE = ? WHERE POST_ID = ?", state, post);
		TestDb.update("UPDATE TMS_CAMP_SCHD_INFO SET JOB_STATUS = '00' WHERE POST_ID = ?", post);
	}

	static List<String> mails(String post, String... names) {
		List<String> found = new ArrayList<>();
		for (String n : names) found.add(n.toLowerCase() + "@" + DOMAIN + " Auto " + post + " for " + n);
		return found;
	}

	@Test
	void madeListIsSpooledThenSentByTheRetryState() throws Exception {
		String post = "20261217_901";
		members(post, "LM", "l1,Han,han@" + DOMAIN, "l2,Yoo,yoo@" + DOMAIN, "l3,Ko,ko@" + DOMAIN);
		campaign(post, "A", "LIST");

		made(post, 3);
		assertTrue(Mail.received("Auto " + post, 1, 2).isEmpty());

		again(post, "RETRY");
		assertEquals(mails(post, "Han", "Ko", "Yoo"), Mail.received("Auto " + post, 3, 60));
		assertTrue(ends(post, "40"), status(post));
	}

	@Test
	void rowsAtEAreSentAgainByTheQueRetryState() throws Exception {
		String post = "20261217_902";
		members(post, "QR", "q1,Min,min@" + DOMAIN, "q2,Seo,seo@" + DOMAIN);
		campaign(post, "A", "LIST");
		made(post, 2);
		TestDb.update("UPDATE TMS_EMAIL_LIST_12 SET SEND_STATUS = 'E' WHERE POST_ID = ? AND MEMBER_TOKEN = ?", post, "seo@" + DOMAIN);

		again(post, "QUE_RETRY");
		assertEquals(mails(post, "Seo"), Mail.received("Auto " + post, 1, 60));
		assertTrue(ends(post, "40"), status(post));
		assertEquals(1, Mail.received("Auto " + post, 2, 1).size());
	}

	/** A campaign of its own id (C/LIST): the list and its spool are made, the content conf kept under that id. */
	@Test
	void campaignOfItsOwnIdMakesItsList() throws Exception {
		String post = "2026121700950";
		members(post, "CL", "c1,Bang,bang@" + DOMAIN, "c2,Woo,woo@" + DOMAIN);
		campaign(post, "C", "LIST");

		made(post, 2);
	}

	/**
	 * BasicListMaker's query types on the customer database: 50 query mapping (into the schedule), 10 list, 20
	 * mapping, 25 blob mapping, 30 loop (no rows drop the target), 40 post-update per target.
	 */
	@Test
	void queryTypesBuildTheListLineByLine() throws Exception {
		String post = "20261217_903";
		Customer.update("INSERT INTO MEMBER (ID, NAME, EMAIL, GRADE, POINT) VALUES ('t1', 'Ahn', 'ahn@rt.test', 'QT', 5),"
				+ " ('t2', 'Bae', 'bae@rt.test', 'QT', 7), ('t3', 'Cho', 'cho@rt.test', 'QT', 9)");
		Customer.update("INSERT INTO ORDERS VALUES ('t1', 'pen'), ('t1', 'bag'), ('t2', 'cup')");
		Customer.query(post, "", "", 1, "50", "SELECT 'Spring' AS SEASON");
		Customer.query(post, "", "", 2, "10", "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, EMAIL AS TMS_M_EMAIL, '${SEASON}' AS SEASON FROM MEMBER WHERE GRADE = 'QT' ORDER BY ID");
		Customer.query(post, "", "", 3, "20", "SELECT POINT FROM MEMBER WHERE ID = '@{TMS_M_ID}'");
		Customer.query(post, "", "", 4, "25", "SELECT CONCAT('Dear ', NAME) AS GREETING FROM MEMBER WHERE ID = '@{TMS_M_ID}'");
		Customer.query(post, "", "", 5, "30", "SELECT GOODS FROM ORDERS WHERE MEMBER_ID = '@{TMS_M_ID}' ORDER BY GOODS");
		Customer.query(post, "", "", 6, "40", "UPDATE MEMBER SET MAILED = 'Y' WHERE ID = '@{TMS_M_ID}'");
		campaign(post, "A", "LIST");

		assertTrue(ends(post, "20"), status(post));
		assertEquals("t1_1 ahn@rt.test t1|Ahn|ahn@rt.test|Spring|5|Dear Ahn[{bag}{pen}],t2_1 bae@rt.test t2|Bae|bae@rt.test|Spring|7|Dear Bae[{cup}]",
				TestDb.scalar("SELECT GROUP_CONCAT(CONCAT_WS(' ', REGEXP_REPLACE(MEMBER_ID, '_[0-9]+$', '_1'), MEMBER_TOKEN, MAPPING) ORDER BY MEMBER_ID)"
						+ " FROM TMS_EMAIL_LIST_12 WHERE POST_ID = ?", post));
		assertEquals("2", TestDb.scalar("SELECT TARGET_CNT FROM TMS_AUTO_SCHEDULE WHERE POST_ID = ?", post));
		assertEquals("t1,t2", TestDb.scalar("SELECT GROUP_CONCAT(ID ORDER BY ID) FROM `" + Customer.DB + "`.MEMBER WHERE GRADE = 'QT' AND MAILED = 'Y'"));
		assertEquals("TMS_M_ID|TMS_M_NAME|TMS_M_EMAIL|SEASON|POINT|GREETING[GOODS]",
				venus.spool.common.basic.SpoolInfoManager.getSpoolInfo(post).getMappingHeader());
	}

	/** A mapping column named TMS_M_TOKEN_DECRYPT goes into the list as TMS_M_TOKEN, encrypted on every target's line. */
	@Test
	void tokenMappingColumnIsEncryptedOnEveryLine() throws Exception {
		String post = "20261217_910";
		Customer.update("INSERT INTO MEMBER (ID, NAME, EMAIL, PHONE, GRADE) VALUES ('k1', 'Kang', 'kang@rt.test', '01012345678', 'TK'),"
				+ " ('k2', 'Koo', 'koo@rt.test', '01087654321', 'TK')");
		Customer.query(post, "", "", 1, "10", "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, EMAIL AS TMS_M_EMAIL FROM MEMBER WHERE GRADE = 'TK' ORDER BY ID");
		Customer.query(post, "", "", 2, "20", "SELECT PHONE AS TMS_M_TOKEN_DECRYPT FROM MEMBER WHERE ID = '@{TMS_M_ID}'");
		campaign(post, "A", "LIST");

		assertTrue(ends(post, "20"), status(post));
		assertEquals("k1|Kang|kang@rt.test|" + CryptoUtil.enEmailAddr("01012345678") + ",k2|Koo|koo@rt.test|" + CryptoUtil.enEmailAddr("01087654321"),
				TestDb.scalar("SELECT GROUP_CONCAT(MAPPING ORDER BY MEMBER_ID) FROM TMS_EMAIL_LIST_12 WHERE POST_ID = ?", post));
	}

	@Test
	void failingCustomerQueryEndsTheListMakeAt41WithoutAList() throws Exception {
		String post = "20261217_904";
		Customer.query(post, "", "", 1, "10", "SELECT ID AS TMS_M_ID, EMAIL AS TMS_M_EMAIL FROM NO_SUCH_TABLE");
		campaign(post, "A", "LIST");

		assertTrue(ends(post, "41"), status(post));
		assertEquals("0", TestDb.scalar("SELECT COUNT(*) FROM TMS_EMAIL_LIST_12 WHERE POST_ID = ?", post));
		assertNull(TestDb.scalar("SELECT SPOOL_CONF FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post));
	}

	/** A list query with no rows ends the list make as done (the list maker's 19), with an empty list. */
	@Test
	void listQueryWithNoRowsEndsTheListMakeAt20() throws Exception {
		String post = "20261217_909";
		members(post, "NOBODY");
		campaign(post, "A", "LIST");
		assertTrue(ends(post, "20"), status(post));
		assertEquals("0", TestDb.scalar("SELECT COUNT(*) FROM TMS_EMAIL_LIST_12 WHERE POST_ID = ?", post));
	}

	/** A TMS_EMAIL_TEST row of the campaign post (SEND_TYPE type, SEND_STATE state) to two addresses; returns its SEQ. */
	static String testRow(String post, String type, String state, String testQuery) throws Exception {
		TestDb.update("INSERT INTO TMS_EMAIL_TEST (POST_ID, SEND_TYPE, SEND_STATE, SEND_LIST, TEST_QUERY) VALUES (?, ?, ?, ?, ?)", post, type, state,
				"qa1@" + DOMAIN + ":qa2@" + DOMAIN, testQuery);
		return TestDb.scalar("SELECT MAX(SEQ) FROM TMS_EMAIL_TEST WHERE POST_ID = ?", post);
	}

	static String testStatus(String seq) throws Exception {
		return TestDb.scalar("SELECT STATUS FROM TMS_EMAIL_TEST WHERE SEQ = ?", seq);
	}

	/** Test sends: the sample the TEST_QUERY selects goes to each address of SEND_LIST; STATUS ends 40. */
	@Test
	void testSendsMailTheSampleToEachAddressAndEndAt40() throws Exception {
		String[][] kinds = { { "20261217_905", "A", "TEST", "Kim" }, { "20261217_906", "A", "WFTEST", "Lim" }, { "2026121700907", "C", "TEST", "Nam" } };
		List<String> seqs = new ArrayList<>();
		for (String[] k : kinds) {
			members(k[0], "TS" + k[3], "s" + k[3] + "," + k[3] + "," + k[3].toLowerCase() + "@" + DOMAIN);
			campaign(k[0], k[1], "");
			seqs.add(testRow(k[0], k[1], k[2], "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, POINT FROM MEMBER WHERE GRADE = 'TS" + k[3] + "'"));
		}
		for (int i = 0; i < kinds.length; i++) {
			String post = kinds[i][0], name = kinds[i][3], seq = seqs.get(i);
			assertEquals(List.of("qa1@" + DOMAIN + " Auto " + post + " for " + name, "qa2@" + DOMAIN + " Auto " + post + " for " + name),
					Mail.received("Auto " + post, 2, 60), kinds[i][2]);
			assertTrue(Engine.waitFor(20, () -> "40".equals(testStatus(seq))), kinds[i][1] + "/" + kinds[i][2] + " " + testStatus(seq));
		}
	}

	@Test
	void testSendWhoseSampleQueryFailsEndsAt41() throws Exception {
		String post = "20261217_908";
		members(post, "TF");
		campaign(post, "A", "");
		String seq = testRow(post, "A", "TEST", "SELECT NO_SUCH_COLUMN FROM MEMBER");
		assertTrue(Engine.waitFor(60, () -> "41".equals(testStatus(seq))), testStatus(seq));
	}
}
