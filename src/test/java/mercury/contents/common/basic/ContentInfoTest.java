package mercury.contents.common.basic;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import freemarker20.template.SimpleHash;
import mercury.contents.auto.producer.BasicContentPD;
import mercury.contents.common.producer.ContentPD;
import mercury.contents.common.util.TrackingInfoConvertor;
import testsupport.SpoolEnv;
import testsupport.TestDb;
import venus.spool.common.parser.SpoolHashParser;
import venus.spool.common.parser.SpoolHeaderParser;

class ContentInfoTest {

	static final String POST = "202612170010";

	@BeforeAll
	static void env() throws Exception {
		SpoolEnv.init();
		TestDb.update("DELETE FROM TMS_LINK_INFO WHERE POST_ID=?", POST);
	}

	/** The member hash as the mass actor builds it from a spool line's mapping. */
	static SimpleHash member(Map header, String mapping, String id, String email) throws Exception {
		SimpleHash hash = new SimpleHash();
		new SpoolHashParser().parse(hash, mapping, header, null);
		hash.put("m_id", id);
		hash.put("p_id", POST);
		hash.put("s_type", "MASS");
		hash.put("enc_mid", TrackingInfoConvertor.enc_MEMBER_ID(id));
		hash.put("enc_s_type", TrackingInfoConvertor.enc_SEND_TYPE("MASS"));
		hash.put("enc_email", email);
		return hash;
	}

	@Test
	void contentWithFieldsLoopAndTrackingLinkRendersForEachRecipient(@TempDir Path tmp) throws Exception {
		Path template = tmp.resolve("content.html");
		Files.writeString(template, "<html><body>Dear <img src=\"name.gif\" mapping=\"TMS_M_NAME\">, ${GRADE} at ${SHOP}."
				+ "<#list rap_1 as o><p>${o.ITEM}=${o.PRICE}</p></#list>"
				+ "<a href=\"http://shop.test/sale?a=1\">Big <b>Sale</b></a> <a href=\"mailto:help@shop.test\">help</a></body></html>");
		Properties schedule = new Properties();
		schedule.setProperty("POST_ID", POST);
		schedule.setProperty("LIST_TABLE", "TMS_EMAIL_LIST_12");
		schedule.setProperty("SERVER_ID", "01");
		schedule.setProperty("QUE_CLOSE_DATE", "20261231");
		schedule.setProperty("CONTENT", "file://" + template);
		schedule.setProperty("CONTENT_TYPE", "H");
		schedule.setProperty("TRACKING_YN", "Y");
		schedule.setProperty("CLICK_YN", "Y");
		schedule.setProperty("RETURN_PATH", "bounce@shop.test");
		schedule.setProperty("MAPPINGHEADER", "TMS_M_NAME|GRADE|[{ITEM|PRICE}]");

		ContentPD pd = new BasicContentPD();
		pd.process(schedule);
		ContentInfoManager.registContentInfo(pd.getContentInfo());
		// the send task reads it back from the path it stored as CONTENT_CONF
		ContentInfo info = ContentInfo.XmlToContentInfo(ContentInfoManager.getContentInfo(POST).getContentInfoPath());
		assertEquals("bounce@shop.test", info.getReturnPath());

		Map header = SpoolHeaderParser.parse(schedule.getProperty("MAPPINGHEADER"), "|");
		Properties defaults = new Properties();
		defaults.setProperty("GRADE", "Basic");
		defaults.setProperty("SHOP", "Test Shop");

		String kim = info.getResultMailBody(member(header, "Kim|Gold|[{pen|3}{ink|5}]", "u1", "h1"), defaults, info.getScheduleInfo());
		String lee = info.getResultMailBody(member(header, "Lee||[{cup|2}]", "u2", "h2"), defaults, info.getScheduleInfo());

		assertTrue(kim.startsWith("<html><body>Dear Kim, Gold at Test Shop.<p>pen=3</p><p>ink=5</p><a href=\"http://track.test/tr?"), kim);
		assertTrue(lee.startsWith("<html><body>Dear Lee,  at Test Shop.<p>cup=2</p><a href=\"http://track.test/tr?"), lee);
		String common = "&p_id=" + POST + "&m_id=u1&s_tp=MASS&" + TrackingInfoConvertor.enc_LIST_TABLE("TMS_EMAIL_LIST_12")
				+ "&" + TrackingInfoConvertor.enc_MAIL_ID(POST) + "&" + TrackingInfoConvertor.enc_SERVER_ID("01")
				+ "&" + TrackingInfoConvertor.enc_CLOSE("20261231");
		assertTrue(kim.contains(TrackingInfoConvertor.enc_MEMBER_ID("u1") + "&" + TrackingInfoConvertor.enc_SEND_TYPE("MASS") + common
				+ "&" + TrackingInfoConvertor.enc_KIND("C") + "&" + TrackingInfoConvertor.enc_CID("1")
				+ "&c_id=1&enc_email=h1&URL=http://shop.test/sale?a=1\">Big <b>Sale</b></a>"), kim);
		assertTrue(kim.contains("<a href=\"mailto:help@shop.test\">help</a><div style=\"display:none\"><IMG width=0 height=0 src=\"http://track.test/tr?"), kim);
		assertTrue(kim.endsWith(common + "&" + TrackingInfoConvertor.enc_KIND("O") + "\"></div></body></html>"), kim);
		assertTrue(lee.contains("&m_id=u2&") && lee.contains("&enc_email=h2&URL="), lee);

		assertEquals("1|Big Sale|http://shop.test/sale?a=1",
				TestDb.scalar("SELECT CONCAT_WS('|',CLICK_ID,CLICK_DESC,LINK_URL) FROM TMS_LINK_INFO WHERE POST_ID=?", POST));
	}
}
