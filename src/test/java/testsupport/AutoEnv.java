package testsupport;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import com.humuson.tms.common.security.HumusonEncryptor;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import jupiter.common.pool.BufferedAgentPool;
import pluto.config.eMsSystem;
import pluto.mail.MailSendingInstanceFactory;
import pluto.mail.mx.LookupCacheManager;
import pluto.schedule.TaskManager;
import venus.spool.common.popper.Popper;

/**
 * The auto/realtime send tests' engine, set up as Activator's sections after the licence check do:
 * PARAM (SpoolEnv's keys plus the list makers' ones), the factory map of the auto send kinds, Popper,
 * TaskManager; a customer database next to the test database; and mail() for GreenMail behind dnsmasq
 * with the "single" pool.
 */
public final class AutoEnv {

	public static final String ENC_KEY = "auto-test-key";
	public static final String CUSTOMER_DB = TestDb.NAME + "_cust";

	static final String FACTORY = "<INIT>"
			+ type("O", "REAL", "SendTask", "jupiter.auto.send.task.RealTimeSendTask")
			+ type("O", "REAL", "ContentPD", "mercury.contents.auto.producer.BasicContentPD")
			+ type("O", "REAL", "SpoolTask", "venus.spool.auto.task.RealTimeSpoolTask")
			+ type("A", "LIST", "SendTask", "jupiter.auto.send.task.ListMakeTask")
			+ type("A", "LIST", "ContentPD", "mercury.contents.auto.producer.BasicContentPD")
			+ type("A", "LIST", "ListMaker", "jupiter.auto.actor.BasicListMaker")
			+ type("A", "LIST", "SpoolTask", "venus.spool.auto.task.AutoBaseSpoolTask")
			+ type("A", "PERSONAL", "SpoolTask", "venus.spool.auto.task.PersonalResendSpoolTask")
			+ "</INIT>";

	static final String POOL_XML = "<TARGET name=\"AgentPool\" type=\"xml\"><class name=\"jupiter.common.pool.BufferedAgentPool\"/>"
			+ "<zone name=\"single\" domain=\"default\"><class name=\"jupiter.common.pool.MultipleDomainBufferedAgentPool\"/>"
			+ "<LOGGER ID=\"AUTOTEST_POOL\"/><subclass value=\"jupiter.mass.actor.MailSingleRcptBufferedCommunicationActor\"/>"
			+ "<size value=\"2\"/><resetsize value=\"1\"/><buffersize value=\"100\"/><wait value=\"false\"/><delay value=\"0\"/></zone></TARGET>";

	private static boolean done = false;
	private static GreenMail greenMail = null;
	private static Dnsmasq dns = null;

	private AutoEnv() {
	}

	/** the send map of conf/everything.xml, as the engine's MailSendingInstanceFactory INIT target loads it. */
	public static void sendMap() throws Exception {
		MailSendingInstanceFactory.init(configTarget("MailSendingInstanceFactory"));
	}

	/** an AgentPool TARGET holding only the zone of conf/everything.xml for the domain. */
	public static Element poolZone(String domain) throws Exception {
		Element pool = configTarget("AgentPool");
		org.w3c.dom.NodeList zones = pool.getElementsByTagName("zone");
		Element only = pool.getOwnerDocument().createElement("TARGET");
		for (int i = 0; i < zones.getLength(); i++) {
			if (((Element) zones.item(i)).getAttribute("domain").equals(domain)) only.appendChild(zones.item(i).cloneNode(true));
		}
		return only;
	}

	private static Element configTarget(String name) throws Exception {
		org.w3c.dom.NodeList targets = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.File("conf/everything.xml"))
				.getElementsByTagName("TARGET");
		for (int i = 0; i < targets.getLength(); i++) {
			if (((Element) targets.item(i)).getAttribute("name").equals(name)) return (Element) targets.item(i);
		}
		throw new IllegalStateException("no TARGET " + name);
	}

	static String type(String type, String state, String name, String cls) {
		return "<type value=\"" + type + "\" state=\"" + state + "\"><Instance name=\"" + name + "\" class=\"" + cls + "\"/></type>";
	}

	static Element xml(String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes("UTF-8"))).getDocumentElement();
	}

	public static synchronized void init() throws Exception {
		SpoolEnv.init();
		Properties param = new Properties();
		for (String key : new String[] { "spool.store.directory", "spool.store.url", "spool.info.save.dir", "content.store.directory", "tracking.url" }) {
			param.setProperty(key, eMsSystem.getProperty(key));
		}
		param.setProperty("member.info.encrypt.key", ENC_KEY);
		param.setProperty("temp.working.dir", Files.createTempDirectory("autolist").toString());
		param.setProperty("mail.thread.size", "30");
		eMsSystem.init(param);
		if (done) return;

		MailSendingInstanceFactory.init(xml(FACTORY));
		Properties popper = new Properties();
		popper.setProperty("target.class", "venus.spool.common.popper.StringPopper");
		Popper.init(popper);
		Properties tasks = new Properties();
		tasks.setProperty("worker.size", "5");
		tasks.setProperty("check.interval", "200");
		TaskManager.init(tasks);

		try (Connection c = DriverManager.getConnection(TestDb.SERVER, "root", ""); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS `" + CUSTOMER_DB + "`");
			s.execute("CREATE DATABASE `" + CUSTOMER_DB + "` CHARACTER SET utf8mb4");
			s.execute("CREATE TABLE `" + CUSTOMER_DB + "`.MEMBER (ID VARCHAR(20) PRIMARY KEY, NAME VARCHAR(50), EMAIL VARCHAR(100),"
					+ " GRADE VARCHAR(10), POINT INT, MAILED CHAR(1) NOT NULL DEFAULT 'N')");
			s.execute("CREATE TABLE `" + CUSTOMER_DB + "`.ORDERS (MEMBER_ID VARCHAR(20), GOODS VARCHAR(50))");
		}
		done = true;
	}

	/** The customer database's password as TMS_AUTO_QUERY_INFO keeps it. */
	public static String password() throws Exception {
		return HumusonEncryptor.encrypt("", ENC_KEY, false);
	}

	/** A target query of a realtime message (msgType != null) or an auto campaign on the customer database. */
	public static void query(String postId, String msgType, String msgSeq, int seq, String type, String sql) throws Exception {
		TestDb.update("INSERT INTO TMS_AUTO_QUERY_INFO (POST_ID, MSG_TYPE, MSG_TYPE_SEQ, QUERY_SEQ, QUERY_TYPE, CONNECT_DRIVER, CONNECT_IP,"
				+ " CONNECT_ID, CONNECT_PWD, QUERY_SELECT) VALUES (?, ?, ?, ?, ?, 'org.mariadb.jdbc.Driver', ?, 'root', ?, ?)",
				postId, msgType, msgSeq, seq, type, TestDb.SERVER + CUSTOMER_DB, password(), sql);
	}

	public static int customer(String sql, Object... args) throws Exception {
		try (Connection c = DriverManager.getConnection(TestDb.SERVER + CUSTOMER_DB, "root", ""); PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) s.setObject(i + 1, args[i]);
			return s.executeUpdate();
		}
	}

	/** "recipient subject" of the messages GreenMail got whose subject starts so, after waiting up to the seconds for n of them. */
	public static List<String> received(String subject, int n, int seconds) throws Exception {
		List<String> found = new ArrayList<>();
		for (int i = 0; i < seconds * 5 && found.size() < n; i++) {
			if (i > 0) Thread.sleep(200);
			found.clear();
			for (MimeMessage m : greenMail.getReceivedMessages()) {
				if (m.getSubject().startsWith(subject)) found.add(m.getAllRecipients()[0] + " " + m.getSubject());
			}
		}
		Collections.sort(found);
		return found;
	}

	/**
	 * GreenMail on port 25 of a loopback address that dnsmasq gives as the MX of rt.test (both once per
	 * JVM); LookupCacheManager and the "single" pool are set up again on each call (other tests set their own).
	 */
	public static synchronized void mail() throws Exception {
		if (greenMail == null) {
			String smtpIp = Dnsmasq.loopback();
			greenMail = new GreenMail(new ServerSetup(25, smtpIp, ServerSetup.PROTOCOL_SMTP));
			greenMail.start();
			dns = new Dnsmasq("--mx-host=rt.test,mx.rt.test,10", "--address=/mx.rt.test/" + smtpIp);
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					dns.close();
				} catch (Exception e) {
				}
			}));
			pluto.log.LogChannelContainer.regist("AUTOTEST_POOL", new pluto.log.LogChannel() {
				protected void setRule(Object info) {
				}

				public void write(String line) {
				}
			});
		}
		Properties lookup = new Properties();
		lookup.setProperty("server.list", dns.address);
		lookup.setProperty("disk.cache.base", Files.createTempDirectory("mxcache").toString());
		lookup.setProperty("lookup.success.ttl", "600000");
		lookup.setProperty("lookup.error.ttl", "600000");
		LookupCacheManager.init(lookup);
		BufferedAgentPool.init(xml(POOL_XML));
	}
}
