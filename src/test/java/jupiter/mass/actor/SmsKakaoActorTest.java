package jupiter.mass.actor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.humuson.tms.constrants.ChannelType;

import jupiter.common.pool.BufferedAgentPool;
import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import pluto.config.eMsSystem;
import pluto.secure.crypto.CryptoUtil;
import testsupport.TestDb;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;

/**
 * The "single" pool zones of the SMS/LMS/Kakao domains (as conf/everything.xml has them) take
 * spool lines and their actors write the agent rows; the agent program itself is not run.
 */
class SmsKakaoActorTest {

	@TempDir
	static Path dir;

	private static String zone(String domain, String actor, int batch) {
		return "<zone name='single' domain='" + domain + "'><class name='jupiter.common.pool.FixedDomainBufferedAgentPool'/>"
				+ "<subclass value='jupiter.mass.actor." + actor + "'/><size value='1'/><resetsize value='" + batch + "'/>"
				+ "<buffersize value='100'/><wait value='false'/><delay value='0'/></zone>";
	}

	@BeforeAll
	static void setUp() throws Exception {
		TestDb.init();
		Properties p = new Properties();
		TestDb.agentDb(p, "sms", "kakao");
		p.setProperty("member.info.encrypt.yn", "Y");
		eMsSystem.init(p);
		String xml = "<TARGET>" + zone("sms", "SmsFixedDomainSingleRcptBufferedCommunicationActor", 3)
				+ zone("lmsd", "LmsBroadcastDomainSingleRcptBufferedCommunicationActor", 2)
				+ zone("kakao", "KakaoFixedDomainSingleRcptBufferedCommunicationActor", 1) + "</TARGET>";
		BufferedAgentPool.init(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement());
	}

	/** content and spool info of a send, as the content and list steps register them */
	private static void send(String postId, String content, String... schedule) throws Exception {
		Properties sch = new Properties();
		sch.setProperty("SEND_STATE", "CAMP");
		sch.setProperty("FROM_NUMBER", "0215880000");
		for (int i = 0; i < schedule.length; i += 2) sch.setProperty(schedule[i], schedule[i + 1]);
		ContentInfo info = new ContentInfo();
		info.setID(postId);
		info.setContent(content);
		info.setScheduleInfo(sch);
		ContentInfoManager.putContentInfo(info, false);
		SpoolInfo spool = new SpoolInfo();
		spool.setID(postId);
		spool.setSpoolDelimit("|");
		spool.setMappingHeader("NAME|COUPON|GRADE");
		spool.setDefaultHashMapping(new HashMap());
		SpoolInfoManager.putSpoolInfo(spool, false);
	}

	/** one spool line: token|CAMP|next|limit|step|post|list table|||row|||member|name|mapping */
	private static String line(String token, String postId, String member, String mapping) {
		return token + "|CAMP|Y|20991231|0|" + postId + "|TMS_CAMP_SEND_LIST|||" + member.substring(1) + "|||" + member + "|" + member + "|" + mapping;
	}

	private static void waitFor(String expected, String sql, Object... args) throws Exception {
		long until = System.currentTimeMillis() + 10000;
		while (!expected.equals(TestDb.scalar(sql, args)) && System.currentTimeMillis() < until) Thread.sleep(100);
		assertEquals(expected, TestDb.scalar(sql, args));
	}

	@Test
	void smsCampaignWritesOneAgentRowPerRecipient() throws Exception {
		send("91001", "[${NAME}] coupon ${COUPON}");
		// member.info.encrypt.yn=Y: numbers are cipher text; the send task puts "cipher<TMS_DECRYPT>plain"
		// in the spool, a line it did not rewrite carries the cipher text alone (m2)
		BufferedAgentPool pool = BufferedAgentPool.getBufferedObjectPool("single", "SMS");
		pool.registSpool("sms", line(CryptoUtil.enEmailAddr("01011112222") + "<TMS_DECRYPT>01011112222", "91001", "m1", "Kim|A1|G"));
		pool.registSpool("sms", line(CryptoUtil.enEmailAddr("01022223333"), "91001", "m2", "Lee|B2|G"));
		pool.registSpool("sms", line(CryptoUtil.enEmailAddr("01044445555") + "<TMS_DECRYPT>01044445555", "91001", "m3", "Park|C3|G"));

		waitFor("3", "SELECT COUNT(*) FROM IMC_SMS_MSG WHERE POST_ID = '91001'");
		assertEquals("m1|01011112222|[Kim] coupon A1,m2|01022223333|[Lee] coupon B2,m3|01044445555|[Park] coupon C3",
				TestDb.scalar("SELECT GROUP_CONCAT(CONCAT_WS('|', MEMBER_ID, TO_NUMBER, CONTENT) ORDER BY MEMBER_ID) FROM IMC_SMS_MSG WHERE POST_ID = '91001'"));
		assertEquals("CAMP|0215880000|TMS_CAMP_SEND_LIST|0",
				TestDb.scalar("SELECT CONCAT_WS('|', SEND_TYPE, FROM_NUMBER, LIST_TABLE, STATUS) FROM IMC_SMS_MSG WHERE MEMBER_ID = 'm2' AND POST_ID = '91001'"));
	}

	@Test
	void kakaoSendWithButtonAndLmsFallback() throws Exception {
		send("91002", "Hello ${NAME}/**KAKAO_DELIM**/${NAME}, your coupon ${COUPON} is ready. It can be used in every store until the end of this month. Show it at the counter."
				+ "/**KAKAO_BUTTON**/{\"button\":[{\"name\":\"Open\",\"type\":\"WL\"}]}",
				"SWITCH_YN", "Y", "SMS_TYPE", "LMS", "TEMPLATE_CODE", "T100");
		BufferedAgentPool.getBufferedObjectPool("single", "kakao").registSpool("kakao", line("01011112222", "91002", "m1", "Kim|A1|G"));

		waitFor("1", "SELECT COUNT(*) FROM IMC_KAKAO_MSG WHERE POST_ID = '91002'");
		assertEquals("Hello Kim|{\"button\":[{\"name\":\"Open\",\"type\":\"WL\"}]}|T100|Y|" + ChannelType.LMS.getCode() + "|0215880000|N",
				TestDb.scalar("SELECT CONCAT_WS('|', KAKAO_CONTENT, KAKAO_BUTTONS, TEMPLATE_CODE, SWITCH_YN, RESEND_TYPE, RESEND_CALLBACK, RESEND_MT_MESSAGE_REUSE)"
						+ " FROM IMC_KAKAO_MSG WHERE POST_ID = '91002'"));
		assertEquals("Kim, your coupon A1 is ready. It can be used in every store until the end of this month. Show it at the counter.|CAMP|91002|m1|TMS_CAMP_SEND_LIST",
				TestDb.scalar("SELECT CONCAT_WS('|', RESEND_MESSAGE, ETC1, ETC2, ETC3, ETC4) FROM IMC_KAKAO_MSG WHERE POST_ID = '91002'"));
	}

	@Test
	void kakaoFallbackIsSmsUpToTheByteLimitAndLmsAbove() throws Exception {
		// 30 x "a" + the name: 90 bytes with "Kim" padded to 60, 91 bytes with one more
		String pad = "a".repeat(30);
		send("91003", "Hi/**KAKAO_DELIM**/" + pad + "${NAME}", "SWITCH_YN", "N", "SMS_TYPE", "KA");
		BufferedAgentPool pool = BufferedAgentPool.getBufferedObjectPool("single", "kakao");
		pool.registSpool("kakao", line("01011112222", "91003", "m1", "b".repeat(60) + "|A1|G"));
		pool.registSpool("kakao", line("01022223333", "91003", "m2", "b".repeat(61) + "|A1|G"));
		send("91004", "Only kakao text", "SWITCH_YN", "N");
		pool.registSpool("kakao", line("01044445555", "91004", "m3", "Park|A1|G"));

		waitFor("3", "SELECT COUNT(*) FROM IMC_KAKAO_MSG WHERE POST_ID IN ('91003', '91004')");
		assertEquals("m1|" + ChannelType.SMS.getCode() + "|Y,m2|" + ChannelType.LMS.getCode() + "|Y,m3|NO|N",
				TestDb.scalar("SELECT GROUP_CONCAT(CONCAT_WS('|', MEMBER_ID, RESEND_TYPE, RESEND_MT_MESSAGE_REUSE) ORDER BY MEMBER_ID)"
						+ " FROM IMC_KAKAO_MSG WHERE POST_ID IN ('91003', '91004')"));
	}

	@Test
	void lmsBroadcastWritesOneMasterAndAClientRowPerRecipient() throws Exception {
		Path body = dir.resolve("91005.txt");
		Files.writeString(body, "Dear ${FIELD1}, the store opens at ${FIELD2}.");
		send("2026120091005", "unused", "CONTENT", "file://" + body, "SUBJECT", "Opening", "USER_ID", "admin");
		BufferedAgentPool pool = BufferedAgentPool.getBufferedObjectPool("single", "lmsd");
		pool.registSpool("lmsd", line("01011112222", "2026120091005", "m1", "Kim|A1|G"));
		pool.registSpool("lmsd", line("01022223333", "2026120091005", "m2", "Lee|B2|G"));

		waitFor("1", "SELECT COUNT(*) FROM IMC_LMS_DONGBO WHERE POST_ID = '2026120091005' AND STATUS = '1'");
		String trNum = TestDb.scalar("SELECT TR_NUM FROM IMC_LMS_DONGBO WHERE POST_ID = '2026120091005'");
		assertEquals("Opening|Dear %CHANGEWORD1%, the store opens at %CHANGEWORD2%.|0215880000|2",
				TestDb.scalar("SELECT CONCAT_WS('|', SUBJECT, CONTENT, FROM_NUMBER, CLIENT_CNT) FROM IMC_LMS_DONGBO WHERE TR_NUM = ?", trNum));
		assertEquals("1|2026120091005^TC^m1|01011112222,2|2026120091005^TC^m2|01022223333",
				TestDb.scalar("SELECT GROUP_CONCAT(CONCAT_WS('|', TR_SEQ, POST_ID, TO_NUMBER) ORDER BY TR_SEQ) FROM IMC_LMS_DONGBO_CLIENT WHERE TR_NUM = ?", trNum));
	}
}
