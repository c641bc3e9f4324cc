package jupiter.mass.send.task;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;

import moon.logprocess.task.AutoAnalyzerMainTask;
import testsupport.LogTask;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;


import jupiter.common.task.AbstractMailSendTask;
import jupiter.common.task.ScheduleCheckTask;
import pluto.log.LogChannel;
import pluto.log.LogChannelContainer;
import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.log.SmtpLogger;
import pluto.mail.MailSendingInstanceFactory;
import pluto.secure.crypto.CryptoUtil;
import testsupport.AutoEnv;
import testsupport.TestDb;

/**
 * Mass campaigns from their rows in the database, begun behind the licence check: the engine is set
 * up as Activator's sections after it do (AutoEnv: PARAM, Popper, TaskManager, the "single" pool to
 * GreenMail behind dnsmasq), with the send map of the start config (conf/everything.xml).
 */
class MassCampaignSendTest {

	static final String DOMAIN = "rt.test";
	static final List<String> SEND_LOG = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void engine() throws Exception {
		AutoEnv.init();
		AutoEnv.mail();
		AutoEnv.sendMap();
		LogChannelContainer.regist("JUPITER_SEND", new LogChannel() {
			protected void setRule(Object info) {
			}

			public void write(String line) {
				SEND_LOG.add(line);
			}
		});
		Properties logger = new Properties();
		logger.setProperty("logger.id", "JUPITER_SEND");
		SmtpLogger.init(logger);
	}

	/**
	 * A due campaign (SEND_TYPE M, SEND_STATE 20) with content from the DB, its targets ("id,address,name")
	 * members of the customer database that its list query (TMS_AUTO_QUERY_INFO) selects.
	 */
	static void campaign(String post, String stopFlag, String... targets) throws Exception {
		String list = "TMS_EMAIL_LIST_" + post.substring(4, 6);
		TestDb.update("DELETE FROM TMS_CAMP_MSG_INFO WHERE POST_ID = ?", post);
		TestDb.update("DELETE FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post);
		TestDb.update("DELETE FROM " + list + " WHERE POST_ID = ?", post);
		TestDb.update("INSERT INTO TMS_CAMP_MSG_INFO (POST_ID, MAIL_ID, SEND_TYPE, SEND_STATE, LIST_TABLE, QUE_CLOSE_DATE, CONTENT_ROOT,"
				+ " CONTENT_BODY, RETURN_PATH, STOP_FLAG) VALUES (?, 'M1', 'M', '20', ?, '20991231', 'DB', ?, 'bounce@sender.test', ?)", post, list,
				"From: shop@sender.test\r\nTo: ${EMS_M_EMAIL}\r\nSubject: Sale " + post + " for ${m_name}\r\n\r\nDear ${m_name}, all is on sale.", stopFlag);
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, JOB_STATUS, TARGET_CNT) VALUES (?, '00', ?)", post, targets.length);
		String grade = post.substring(5);
		for (String t : targets) {
			String[] f = t.split(",");
			AutoEnv.customer("INSERT INTO MEMBER (ID, NAME, EMAIL, GRADE) VALUES (?, ?, ?, ?)", grade + f[0], f[2], f[1], grade);
		}
		TestDb.update("DELETE FROM TMS_AUTO_QUERY_INFO WHERE POST_ID = ?", post);
		AutoEnv.query(post, "", "", 1, "10", "SELECT ID AS TMS_M_ID, NAME AS TMS_M_NAME, EMAIL AS TMS_M_EMAIL FROM MEMBER WHERE GRADE = SUBSTRING('${POST_ID}', 6)");
	}

	static String status(String post) throws Exception {
		return TestDb.scalar("SELECT JOB_STATUS FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post);
	}

	static boolean logged(String post, String typeCode) {
		return SEND_LOG.stream().anyMatch(l -> l.contains("|" + typeCode + "|" + post + "|"));
	}

	@Test
	void dueCampaignIsPickedUpAndMailedToItsTargetsWithStateRows(@TempDir Path dir) throws Exception {
		String post = "2026121700001";
		campaign(post, "N", "m1,kim@" + DOMAIN + ",Kim", "m2,lee@" + DOMAIN + ",Lee", "m3,park@nowhere.test,Park");

		new ScheduleCheckTask().internal_execute();

		assertEquals(List.of("kim@" + DOMAIN + " Sale " + post + " for Kim", "lee@" + DOMAIN + " Sale " + post + " for Lee"), AutoEnv.received("Sale " + post, 2, 60));
		for (int i = 0; i < 150 && !"40".equals(status(post)); i++) Thread.sleep(200);
		assertEquals("40", status(post));
		assertNotNull(TestDb.scalar("SELECT END_DATE FROM TMS_CAMP_MSG_INFO WHERE POST_ID = ?", post));
		assertTrue(logged(post, "90|30") && logged(post, "91|91") && logged(post, "90|40"), SEND_LOG.toString());
		// the address without a mail server is logged as failed and not sent
		for (int i = 0; i < 100 && SEND_LOG.stream().noneMatch(l -> l.contains("|55|") && l.contains("park@nowhere.test")); i++) Thread.sleep(200);
		assertTrue(SEND_LOG.stream().anyMatch(l -> l.contains("|55|") && l.contains("|" + post + "|") && l.contains("park@nowhere.test")), SEND_LOG.toString());

		// the send log it leaves becomes its results and counts (the start config's log-processing task)
		Properties p = LogTask.config(dir, "moon.logprocess.module.SendLogParser", "moon.logprocess.module.NullLogFilter", "pluto.common.log.SendLogTypeUpdator", "send_");
		p.setProperty("type.MASS.class", "jupiter.mass.log.updator.MassSendSepCodeLogUpdatorPps");
		p.setProperty("type.SYSTEM.class", "jupiter.mass.log.updator.MassStateLogUpdator");
		Files.write(dir.resolve("target/send_20261217100000.log"), SEND_LOG.stream().filter(l -> l.contains("|" + post + "|"))
				.map(l -> l + "\n").reduce("", String::concat).getBytes("UTF-8"));
		AutoAnalyzerMainTask.init(p);
		new AutoAnalyzerMainTask().internal_execute();
		assertEquals("3:1", TestDb.scalar("SELECT CONCAT(PUSHED_CNT, ':', FAIL_CNT) FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post));
		assertEquals("N:20,Y:00,Y:00", TestDb.scalar("SELECT GROUP_CONCAT(SEND_STATUS, ':', ERROR_CODE ORDER BY SEND_STATUS, MEMBER_TOKEN) FROM TMS_EMAIL_LIST_12 WHERE POST_ID = ?", post));
		assertEquals("40", status(post));
	}

	/** The row of a campaign as the schedule check hands it to the send task. */
	static Properties row(String post) throws Exception {
		Properties prop = new Properties();
		try (java.sql.Connection c = TestDb.connect(); java.sql.PreparedStatement st = c.prepareStatement(SqlManager.getQuery("MAIN_SCHEDULE_CHECK", "QUERY_SELECT_TARGET_SCHEDULE")
				.replace("S.JOB_STATUS = '00' AND", "S.POST_ID = ? AND").replace("AND M.STOP_FLAG = 'N'", ""))) {
			st.setString(1, post);
			java.sql.ResultSet rs = st.executeQuery();
			assertTrue(rs.next());
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) prop.setProperty(rs.getMetaData().getColumnLabel(i), rs.getString(i));
		}
		prop.setProperty("CONTENT", TestDb.scalar("SELECT CONTENT_BODY FROM TMS_CAMP_MSG_INFO WHERE POST_ID = ?", post));
		return prop;
	}

	@Test
	void stopFlagEndsARunningSendAndStopSendUpdateStopsWaitingOnes() throws Exception {
		String post = "2026121700002";
		campaign(post, "Y", "s1,stop1@" + DOMAIN + ",Stop", "s2,stop2@" + DOMAIN + ",Stop");
		run(post);

		assertTrue(logged(post, "90|32"), SEND_LOG.toString());
		assertFalse(logged(post, "90|40"));
		Thread.sleep(1000);
		assertTrue(AutoEnv.received("Sale " + post, 0, 1).isEmpty());

		// a stopped campaign that had not started is not picked up, and StopSendUpdateTask marks it 32
		String waiting = "2026121700003";
		campaign(waiting, "Y", "w1,wait@" + DOMAIN + ",Wait");
		new ScheduleCheckTask().internal_execute();
		assertEquals("00", status(waiting));
		new StopSendUpdateTask();
		assertEquals("32", status(waiting));
	}

	@Test
	void campaignWhoseDbContentIsMissingIsMarked41AndNotSent() throws Exception {
		String post = "2026121700004";
		campaign(post, "N", "n1,nocontent@" + DOMAIN + ",None");
		TestDb.update("UPDATE TMS_CAMP_MSG_INFO SET CONTENT_BODY = NULL WHERE POST_ID = ?", post);
		new ScheduleCheckTask().internal_execute();
		assertEquals("41", status(post));
		assertFalse(logged(post, "90|30"));
	}

	static void abCampaign(String post, String status, int open, int click, String content) throws Exception {
		TestDb.update("DELETE FROM TMS_CAMP_MSG_INFO WHERE POST_ID = ?", post);
		TestDb.update("DELETE FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", post);
		TestDb.update("INSERT INTO TMS_CAMP_MSG_INFO (POST_ID, SEND_TYPE, SEND_STATE, LIST_TABLE, CONTENT) VALUES (?, 'M', '20', 'TMS_EMAIL_LIST_12', ?)",
				post, content);
		TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID, JOB_STATUS, OPEN_CNT, CLICK_CNT) VALUES (?, ?, ?, ?)", post, status, open, click);
	}

	@Test
	void abTestRegistersTheMainSendWithTheVariantOpenedMost() throws Exception {
		String main = "2026121700010";
		abCampaign(main, "AB", 0, 0, "");
		abCampaign("2026121700011", "40", 5, 9, "variant A");
		abCampaign("2026121700012", "40", 8, 1, "variant B");
		TestDb.update("DELETE FROM TMS_AB_TEST_VARIANT WHERE POST_ID = ?", main);
		TestDb.update("DELETE FROM TMS_AB_TEST_INFO WHERE POST_ID = ?", main);
		TestDb.update("INSERT INTO TMS_AB_TEST_VARIANT VALUES (?, 'A', '2026121700011'), (?, 'B', '2026121700012')", main, main);
		TestDb.update("INSERT INTO TMS_AB_TEST_INFO (POST_ID, AB_TEST_PRIORTY, DECIDE_DATE) VALUES (?, 'O', NOW() - INTERVAL 1 MINUTE)", main);

		new jupiter.common.task.ABTestMainSendCheckTask().internal_execute();

		assertEquals("Y B", TestDb.scalar("SELECT CONCAT(REG_FLAG, ' ', WIN_AB_ID) FROM TMS_AB_TEST_INFO WHERE POST_ID = ?", main));
		assertEquals("variant B", TestDb.scalar("SELECT CONTENT FROM TMS_CAMP_MSG_INFO WHERE POST_ID = ?", main));
		assertEquals("00", status(main));
	}

	static void run(String post) throws Exception {
		Properties prop = row(post);
		pluto.schedule.Task task = (pluto.schedule.Task) MailSendingInstanceFactory.getInstance(prop, (short) 4);
		task.setTaskProperty(prop);
		task.internal_execute();
	}

	/** ListSend's filters in their order: domain filter, hard bounce, deny, reject filter. */
	@Test
	void listSendFiltersInOrder() throws Exception {
		String post = "2026121700005";
		campaign(post, "N", "f1,held@held.test,Held", "f2,bounced@" + DOMAIN + ",Bounced", "f3,denied@" + DOMAIN + ",Denied",
				"f4,rejected@" + DOMAIN + ",Rejected", "f6,plain@" + DOMAIN + ",Plain");
		TestDb.update("INSERT IGNORE INTO TMS_HARDBOUNCE_SUMMARY (TOKEN_ID, ERROR_CNT) VALUES (?, 1)", "bounced@" + DOMAIN);
		TestDb.update("INSERT IGNORE INTO TMS_DENY_EMAIL (EMAIL) VALUES (?)", "denied@" + DOMAIN);
		Properties param = new Properties();
		for (String key : new String[] { "spool.store.directory", "spool.store.url", "spool.info.save.dir", "content.store.directory", "tracking.url",
				"member.info.encrypt.key", "temp.working.dir", "mail.thread.size" }) {
			param.setProperty(key, eMsSystem.getProperty(key));
		}
		param.setProperty("mail.send.domain.filter", "held.test");
		// the deny check comes before the reject filter: denied@ is logged (55/30), not dropped as rejected
		param.setProperty("reject.filter.list", "rejected@" + DOMAIN + ",denied@" + DOMAIN);
		eMsSystem.init(param);
		AbstractMailSendTask.ERR_CHECK = "Y";
		AbstractMailSendTask.DENY_CHECK = "Y";
		try {
			run(post);
			assertEquals(List.of("plain@" + DOMAIN + " Sale " + post + " for Plain"), AutoEnv.received("Sale " + post, 1, 30));
		} finally {
			AbstractMailSendTask.ERR_CHECK = "N";
			AbstractMailSendTask.DENY_CHECK = "N";
			AutoEnv.init();
		}
		for (String who : new String[] { "held@held.test", "bounced@" + DOMAIN, "denied@" + DOMAIN }) {
			assertTrue(SEND_LOG.stream().anyMatch(l -> l.contains("|55|30|" + post + "|") && l.contains(who)), who + " " + SEND_LOG);
		}
		assertFalse(SEND_LOG.stream().anyMatch(l -> l.contains("|" + post + "|") && l.contains("rejected@")), SEND_LOG.toString());
		Thread.sleep(500);
		assertEquals(1, AutoEnv.received("Sale " + post, 1, 1).size());
	}

	/** With member encryption on, a list address encrypted by CryptoUtil is decrypted before sending. */
	@Test
	void encryptedAddressIsDecryptedBeforeSending() throws Exception {
		String post = "2026121700006";
		campaign(post, "N", "e1," + CryptoUtil.enEmailAddr("secret@" + DOMAIN) + ",Secret");
		AbstractMailSendTask.ENC_YN = "Y";
		try {
			run(post);
		} finally {
			AbstractMailSendTask.ENC_YN = "N";
		}
		assertEquals(List.of("secret@" + DOMAIN + " Sale " + post + " for Secret"), AutoEnv.received("Sale " + post, 1, 30));
	}

	/** A test send row: the campaign's content with a sample target goes to each address of its SEND_LIST. */
	@Test
	void testSendRowMailsTheSampleToItsAddresses() throws Exception {
		String post = "2026121700007";
		campaign(post, "N");
		// the campaign was sent: its list holds the sample target
		TestDb.update("UPDATE TMS_CAMP_SCHD_INFO SET JOB_STATUS = '40' WHERE POST_ID = ?", post);
		TestDb.update("INSERT INTO TMS_EMAIL_LIST_12 (POST_ID, MEMBER_ID, MEMBER_TOKEN, MEMBER_NAME) VALUES (?, 't0_1', ?, 'Sample')", post, "sample@" + DOMAIN);
		TestDb.update("INSERT INTO TMS_EMAIL_TEST (POST_ID, SEND_TYPE, SEND_STATE, SEND_LIST) VALUES (?, 'M', 'TEST', ?)", post,
				"qa1@" + DOMAIN + ":qa2@" + DOMAIN);

		new ScheduleCheckTask().internal_execute();

		assertEquals(List.of("qa1@" + DOMAIN + " Sale " + post + " for Sample", "qa2@" + DOMAIN + " Sale " + post + " for Sample"),
				AutoEnv.received("Sale " + post, 2, 30));
		assertEquals("--", TestDb.scalar("SELECT STATUS FROM TMS_EMAIL_TEST WHERE POST_ID = ?", post));
	}
}
