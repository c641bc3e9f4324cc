package jupiter.mass.actor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jupiter.common.pool.BufferedAgentPool;
import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import pluto.log.LogChannel;
import pluto.log.LogChannelContainer;
import pluto.log.SmtpLogger;
import pluto.mail.mx.LookupCacheManager;
import testsupport.Dnsmasq;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;

/**
 * Spool lines go through the "single" pool to the mail actor, which looks up the MX at dnsmasq
 * and talks SMTP to GreenMail there (port 25, the port the engine uses, on a loopback address of
 * its own).
 */
class MailSingleRcptBufferedCommunicationActorTest {

	static final String POOL_XML = "<TARGET name=\"AGENT_POOL\" type=\"xml\">"
			+ "<class name=\"jupiter.common.pool.BufferedAgentPool\"/>"
			+ "<zone name=\"single\" domain=\"default\">"
			+ "<class name=\"jupiter.common.pool.MultipleDomainBufferedAgentPool\"/>"
			+ "<LOGGER ID=\"MAILTEST_POOL\"/>"
			+ "<subclass value=\"jupiter.mass.actor.MailSingleRcptBufferedCommunicationActor\"/>"
			+ "<size value=\"1\"/><resetsize value=\"1\"/><buffersize value=\"100\"/>"
			+ "<wait value=\"false\"/><delay value=\"0\"/></zone></TARGET>";

	static class Lines extends LogChannel {
		final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

		public void setRule(Object rule) {
		}

		public void write(String line) {
			lines.add(line);
		}

		String poll(int seconds) throws InterruptedException {
			return lines.poll(seconds, TimeUnit.SECONDS);
		}
	}

	static String spool(String email, String postId, String nextGen) {
		// TOKEN|STYPE|NEXT_GEN|LIMIT_DATE|STEP|POST_ID|LIST_TABLE|SECURE|ADD_INFO|ROW_ID|OS|NOTI|M_ID|M_NAME|MAPPING
		return email + "|MASS|" + nextGen + "|20991231|0|" + postId + "|TMS_LIST|||1|||m1|Kim|#P#:[GOODS|book]";
	}

	@Test
	void spoolLineReachesGreenMailAndRefusedConnectionIsLogged() throws Exception {
		Lines sendLog = new Lines();
		LogChannelContainer.regist("MAILTEST_SEND", sendLog);
		LogChannelContainer.regist("MAILTEST_POOL", new Lines());
		Properties smtpLogger = new Properties();
		smtpLogger.setProperty("logger.id", "MAILTEST_SEND");
		SmtpLogger.init(smtpLogger);

		String postId = "20261217MAIL01";
		ContentInfo content = new ContentInfo();
		content.setID(postId);
		content.setReturnPath("bounce@sender.test");
		content.setContent("From: bounce@sender.test\r\nTo: ${EMS_M_EMAIL}\r\nSubject: For ${m_name}\r\n\r\nDear ${m_name}, your ${GOODS} is on its way.");
		content.setScheduleInfo(new Properties());
		ContentInfoManager.putContentInfo(content, false);
		SpoolInfo spoolInfo = new SpoolInfo();
		spoolInfo.setID(postId);
		SpoolInfoManager.putSpoolInfo(spoolInfo, false);

		String smtpIp = Dnsmasq.loopback();
		GreenMail greenMail = new GreenMail(new ServerSetup(25, smtpIp, ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		try (Dnsmasq dns = new Dnsmasq("--mx-host=deliver.test,mx.deliver.test,10", "--address=/mx.deliver.test/" + smtpIp,
				"--mx-host=refused.test,mx.refused.test,10", "--address=/mx.refused.test/" + Dnsmasq.loopback())) {
			Properties lookup = new Properties();
			lookup.setProperty("server.list", dns.address);
			lookup.setProperty("disk.cache.base", Files.createTempDirectory("mxcache").toString());
			lookup.setProperty("lookup.success.ttl", "600000");
			lookup.setProperty("lookup.error.ttl", "600000");
			LookupCacheManager.init(lookup);
			BufferedAgentPool.init(DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(POOL_XML.getBytes("UTF-8"))).getDocumentElement());

			BufferedAgentPool.getBufferedObjectPool("single", "deliver.test").registSpool("deliver.test", spool("kim@deliver.test", postId, "N"));
			assertTrue(greenMail.waitForIncomingEmail(20000, 1));
			MimeMessage message = greenMail.getReceivedMessages()[0];
			assertEquals("For Kim", message.getSubject());
			assertEquals("kim@deliver.test", message.getAllRecipients()[0].toString());
			assertTrue(GreenMailUtil.getBody(message).contains("Dear Kim, your book is on its way."));
			assertTrue(sendLog.poll(10).contains("|54|--|" + postId + "|"), "start line");
			String success = sendLog.poll(10);
			assertTrue(success.contains("|54|00|" + postId + "|"), success);
			assertTrue(success.contains("mx.deliver.test[" + smtpIp + "]"), success);

			// nothing listens on the MX of refused.test: code 80, level 4, before the body, so
			// resultLog hands the next step's spool line to SpoolingManager ("=> Que")
			BufferedAgentPool.getBufferedObjectPool("single", "refused.test").registSpool("refused.test", spool("lee@refused.test", postId, "Y"));
			assertTrue(sendLog.poll(10).contains("|54|--|" + postId + "|"), "start line");
			String refused = sendLog.poll(20);
			assertTrue(refused.contains("|55|80|" + postId + "|"), refused);
			assertTrue(refused.contains("Connection refused") && refused.endsWith("=> Que"), refused);
			assertEquals(1, greenMail.getReceivedMessages().length);
		} finally {
			greenMail.stop();
		}
	}
}
