package jupiter.mass.actor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.humuson.tms.mq.gateway.PushGateway;
import com.humuson.tms.mq.model.MgsPush;

import jupiter.common.pool.BufferedAgentPool;
import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import moon.logprocess.task.AutoAnalyzerMainTask;
import pluto.config.eMsSystem;
import pluto.log.LogChannel;
import pluto.log.LogChannelContainer;
import pluto.log.SmtpLogger;
import pluto.net.communicator.MQConsumer;
import testsupport.TestDb;
import testsupport.LogTask;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;

/**
 * Push spool lines go through the "push" pool to the push actor, which sends MgsPush requests to
 * an in-process ActiveMQ broker; the gateway stand-in answers them and MQConsumer (started as the
 * config's INIT target) writes one send-log line per answered payload.
 */
class PushSendTest {

	/** the round trip's campaign, and the one of the rule tests */
	static final String POST_ID = "2026121700010", OTHER = "2026121700011";
	static final String LIST = "TMS_CAMP_SEND_LIST_12";
	static final String BROKER = "vm://pushtest?create=false";
	static final String REQUEST_QUEUE = "TMS.PUSH.REQUEST", RESPONSE_QUEUE = "TMS.PUSH.RESPONSE";
	static final BlockingQueue<String> SEND_LOG = new LinkedBlockingQueue<>();

	static final String POOL_XML = "<TARGET name=\"AGENT_POOL\" type=\"xml\">"
			+ "<class name=\"jupiter.common.pool.BufferedAgentPool\"/>"
			+ "<zone name=\"single\" domain=\"push\">"
			+ "<class name=\"jupiter.common.pool.FixedDomainBufferedAgentPool\"/>"
			+ "<LOGGER ID=\"PUSHTEST_POOL\"/>"
			+ "<subclass value=\"jupiter.mass.actor.PushFixedDomainSingleRcptBufferedCommunicationActor\"/>"
			+ "<size value=\"1\"/><resetsize value=\"3\"/><buffersize value=\"100\"/>"
			+ "<wait value=\"false\"/><delay value=\"0\"/></zone></TARGET>";

	static class Channel extends LogChannel {
		final BlockingQueue<String> lines;

		Channel(BlockingQueue<String> lines) {
			this.lines = lines;
		}

		protected void setRule(Object info) {
		}

		public void write(String line) {
			if (lines != null) lines.add(line);
		}
	}

	@BeforeAll
	static void setUp() throws Exception {
		TestDb.init();
		// the broker stays up for the JVM: MQConsumer reads from it until the JVM ends (PushCampTestSendTaskTest may have started it)
		if (BrokerRegistry.getInstance().lookup("pushtest") == null) {
			BrokerService broker = new BrokerService();
			broker.setBrokerName("pushtest");
			broker.setPersistent(false);
			broker.setUseJmx(false);
			broker.setUseShutdownHook(false);
			broker.start();
		}

		Properties param = new Properties();
		param.setProperty("batch.activemq.use.yn", "Y");
		param.setProperty("batch.activemq.addr", BROKER);
		param.setProperty("batch.activemq.request.que.name", REQUEST_QUEUE);
		eMsSystem.init(param);
		LogChannelContainer.regist("PUSHTEST_SEND", new Channel(SEND_LOG));
		LogChannelContainer.regist("PUSHTEST_POOL", new Channel(null));
		Properties logger = new Properties();
		logger.setProperty("logger.id", "PUSHTEST_SEND");
		SmtpLogger.init(logger);

		TestDb.update("INSERT INTO TMS_PUSH_APP_INFO (APP_GRP_KEY, OS, APP_KEY) VALUES ('SHOP', 'A', 'gcm-key'), ('SHOP', 'I', 'apns-key')");
		for (String postId : new String[] { POST_ID, OTHER }) {
			TestDb.update("INSERT INTO TMS_CAMP_SCHD_INFO (POST_ID) VALUES (?)", postId);
			Properties schedule = new Properties();
			schedule.setProperty("POST_ID", postId);
			schedule.setProperty("SEND_STATE", "CAMP");
			schedule.setProperty("APP_GRP_KEY", "SHOP");
			schedule.setProperty("SERVER_ID", "01");
			schedule.setProperty("PUSH_TYPE", "MP");
			schedule.setProperty("CONTENT_TYPE", "T");
			schedule.setProperty("PUSH_TITLE", "Sale");
			schedule.setProperty("PUSH_MSG", "Hello ${TMS_M_NAME}");
			ContentInfo content = new ContentInfo();
			content.setID(postId);
			content.setContent("Popup for ${m_name}/**PUSH_DELIM**/Coupon for ${m_name}");
			content.setScheduleInfo(schedule);
			ContentInfoManager.putContentInfo(content, false);
			SpoolInfo spoolInfo = new SpoolInfo();
			spoolInfo.setID(postId);
			SpoolInfoManager.putSpoolInfo(spoolInfo, false);
		}

		BufferedAgentPool.init(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(POOL_XML.getBytes("UTF-8"))).getDocumentElement());
	}

	/** TOKEN(token^^device^^cust)|STYPE|NEXT_GEN|LIMIT_DATE|STEP|POST_ID|LIST_TABLE|SECURE|ADD_INFO|ROW_ID|OS|NOTI|M_ID|M_NAME|MAPPING */
	static void send(String postId, String... recipients) throws Exception {
		for (String r : recipients) {
			String[] f = r.split(",");
			TestDb.update("INSERT INTO " + LIST + " (POST_ID, MEMBER_ID, SEND_STATE) VALUES (?, ?, 'NY')", postId, f[2]);
			String spool = f[0] + "^^" + f[1] + "^^" + f[2] + "|MASS|N|20991231|0|" + postId + "|" + LIST + "|||" + f[1] + "|" + f[3] + "|Y|" + f[2]
					+ "|" + f[4] + "|#P#:[GRADE|gold]";
			BufferedAgentPool.getBufferedObjectPool("single", "push").registSpool("push", spool);
		}
		BufferedAgentPool.flushAll();
	}

	static String await(String sql, String expected, Object... args) throws Exception {
		String value = null;
		for (int i = 0; i < 100 && !expected.equals(value = TestDb.scalar(sql, args)); i++) Thread.sleep(100);
		return value;
	}

	/** the send-log lines processed as the engine's AutoAnalyzerMainTask does (STYPE CAMP: MassSendPushLogUpdatorPps) */
	static void analyze(Path dir, List<String> lines) throws Exception {
		Properties p = LogTask.config(dir, "moon.logprocess.module.SendLogParser", "moon.logprocess.module.NullLogFilter", "pluto.common.log.SendLogTypeUpdator", "send_");
		p.setProperty("type.CAMP.class", "jupiter.mass.log.updator.MassSendPushLogUpdatorPps");
		Files.write(dir.resolve("target/send_20261217100000.log"), (String.join("\n", lines) + "\n").getBytes("UTF-8"));
		AutoAnalyzerMainTask.init(p);
		new AutoAnalyzerMainTask().internal_execute();
	}

	/** three devices, one without a token: requests on the broker, two ACK lines and one NACK back, their results in the send list */
	@Test
	void campaignMakesTheRoundTripThroughTheGateway(@TempDir Path dir) throws Exception {
		Properties consumer = new Properties();
		consumer.setProperty("BROKER_URL", BROKER);
		consumer.setProperty("RESPONSE_MQ_NAME", RESPONSE_QUEUE);
		MQConsumer.init(consumer);

		List<String> lines = new ArrayList<>();
		try (PushGateway gateway = new PushGateway(BROKER, REQUEST_QUEUE, RESPONSE_QUEUE)) {
			send(POST_ID, "tok-a,1001,M1,A,Kim", "tok-i,1002,M2,I,Lee", ",1003,M3,A,Park");
			for (int i = 0; i < 3; i++) {
				String line = SEND_LOG.poll(20, TimeUnit.SECONDS);
				assertNotNull(line, "send-log line " + i);
				lines.add(line);
			}
		}
		String tail = "|" + POST_ID + "|" + LIST + "|";
		for (String m : new String[] { "M1", "M2" })
			assertTrue(lines.stream().anyMatch(l -> l.contains("|CAMP|01||" + m + "|54|10" + tail)), m + " " + lines);
		assertTrue(lines.stream().anyMatch(l -> l.contains("|CAMP|01||M3|55|42" + tail) && l.endsWith("NACK")), lines.toString());

		assertEquals("3", await("SELECT COUNT(*) FROM " + LIST + " WHERE POST_ID = ? AND SEND_STATE = 'SS' AND ERROR_CODE = '05'", "3", POST_ID));
		assertEquals("3", await("SELECT PUSHED_CNT FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", "3", POST_ID));
		assertEquals("Coupon for Lee", TestDb.scalar("SELECT INAPP_CONTENT FROM TMS_INAPP_MSG WHERE REQ_UID = ?", "CC" + POST_ID + "^M2"));

		analyze(dir, lines);
		String result = "SELECT CONCAT(SEND_STATUS, '|', ERROR_CODE) FROM " + LIST + " WHERE POST_ID = ? AND MEMBER_ID = ?";
		assertEquals("Y|10", TestDb.scalar(result, POST_ID, "M1"));
		assertEquals("Y|10", TestDb.scalar(result, POST_ID, "M2"));
		assertEquals("N|42", TestDb.scalar(result, POST_ID, "M3"));
		assertEquals("3|1", TestDb.scalar("SELECT CONCAT(PUSHED_CNT, '|', FAIL_CNT) FROM TMS_CAMP_SCHD_INFO WHERE POST_ID = ?", POST_ID));
	}

	/** Android devices go in one GCM request, iOS devices in an APNS request, each with the group's app key; PRIORITY (4 unless the spool says) > 0 makes them JMS priority 9 */
	@Test
	void requestsAreSplitByOsAndSentAsPriorityRequests() throws Exception {
		Map<MgsPush.PushChnType, MgsPush.Request> requests = new HashMap<>();
		Map<MgsPush.PushChnType, Integer> priorities = new HashMap<>();
		try (Connection connection = new ActiveMQConnectionFactory(BROKER).createConnection()) {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer requestQueue = session.createConsumer(session.createQueue(REQUEST_QUEUE));
			send(OTHER, "tok-4,1004,M4,A,Choi", "tok-5,1005,M5,I,Jung", "tok-6,1006,M6,A,Kang");
			for (int i = 0; i < 2; i++) {
				BytesMessage message = (BytesMessage) requestQueue.receive(20000);
				assertNotNull(message, "request " + i);
				byte[] data = new byte[(int) message.getBodyLength()];
				message.readBytes(data);
				MgsPush.Request request = MgsPush.Request.parseFrom(data);
				requests.put(request.getPushChnType(), request);
				priorities.put(request.getPushChnType(), message.getJMSPriority());
			}
		}
		MgsPush.Request gcm = requests.get(MgsPush.PushChnType.GCM), apns = requests.get(MgsPush.PushChnType.APNS);
		assertEquals("gcm-key", gcm.getAppKey());
		assertEquals(List.of("PUSH_ID_VALUE&&1004&&CC" + OTHER + "^M4&&M4", "PUSH_ID_VALUE&&1006&&CC" + OTHER + "^M6&&M6"),
				gcm.getPayloadList().stream().map(MgsPush.PushPayload::getId).toList());
		assertEquals("Hello Choi", gcm.getPayloadList().get(0).getGcmMessage().getPushNotiMsg());
		assertEquals("apns-key", apns.getAppKey());
		assertEquals("tok-5", apns.getPayloadList().get(0).getToken());
		assertEquals("Sale\nHello Jung", apns.getPayloadList().get(0).getApnsMessage().getMessage());
		assertEquals(9, priorities.get(MgsPush.PushChnType.GCM));
		assertEquals(9, priorities.get(MgsPush.PushChnType.APNS));
	}

	/** with batch.activemq.use.yn N the recipient is inserted into the push queue table instead */
	@Test
	void withoutMqRecipientsGoToThePushQueueTable() throws Exception {
		PushFixedDomainSingleRcptBufferedCommunicationActor.activeMqUseYN = "N";
		try {
			send(OTHER, "tok-7,1007,M7,A,Yoon");
			assertEquals("tok-7|1007|Hello Yoon", await("SELECT CONCAT(TOKEN_ID, '|', DEVICE_ID, '|', PUSH_MSG) FROM TMS_PUSH_SEND_QUE WHERE REQ_UID = ?",
					"tok-7|1007|Hello Yoon", "CC" + OTHER + "^M7"));
		} finally {
			PushFixedDomainSingleRcptBufferedCommunicationActor.activeMqUseYN = "Y";
		}
	}
}
