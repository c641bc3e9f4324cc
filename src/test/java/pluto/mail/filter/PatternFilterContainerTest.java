/*
 * Loads a named return filter from a TARGET element and checks that its ext values reach init as
 * properties. It then feeds a multipart bounce to MimeDecoder.parseStringType, with
 * parseEncodeType overridden to record each part it receives instead of decoding it.
 */
package pluto.mail.filter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class PatternFilterContainerTest {

	public static class KeywordFilter implements ReturnFilter {
		/**
		 * Keeps the properties init receives so the test can read them.
		 */
		Properties prop;

		public void init(Properties prop) {
			this.prop = prop;
		}
	}

	@Test
	void filtersFromXmlAndTheTextPartsOfABounce() throws Exception {
		String xml = "<TARGET><class name=\"pluto.mail.filter.PatternFilterContainer\"/>"
				+ "<filter name=\"UNKNOWN_USER\"><class name=\"" + KeywordFilter.class.getName() + "\"/>"
				+ "<ext name=\"pattern\"><![CDATA[User unknown]]></ext><ext name=\"code\">30</ext></filter></TARGET>";
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		PatternFilterContainer.init(root);
		KeywordFilter filter = (KeywordFilter) PatternFilterContainer.get("UNKNOWN_USER");
		assertEquals("User unknown", filter.prop.getProperty("pattern"));
		assertEquals("30", filter.prop.getProperty("code"));
		// Unknown filter names give null.
		assertNull(PatternFilterContainer.get("OTHER"));

		List<String> parts = new ArrayList<>();
		MimeDecoder decoder = new MimeDecoder() {
			// Returns null, so no part yields a result and parseStringType returns null.
			public FilteringResult parseEncodeType(ReturnFilter f, String body, String charset, int enc) {
				parts.add(charset + "/" + enc + ":" + body.trim());
				return null;
			}
		};
		// Three parts: text/plain in 7bit, a delivery-status part, and HTML in base64.
		String bounce = "From: MAILER-DAEMON\r\nContent-Type: multipart/report; report-type=delivery-status; boundary=\"B1\"\r\n\r\n"
				+ "--B1\r\nContent-Type: text/plain; charset=\"us-ascii\"\r\nContent-Transfer-Encoding: 7bit\r\n\r\n550 User unknown\r\n"
				+ "--B1\r\nContent-Type: message/delivery-status\r\n\r\nStatus: 5.1.1\r\n"
				+ "--B1\r\nContent-Type: text/html; charset=\"utf-8\"\r\nContent-Transfer-Encoding: base64\r\n\r\nPGI+NTUwPC9iPg==\r\n"
				+ "--B1--\r\n";
		assertNull(decoder.parseStringType(filter, bounce));
		// Only the two text parts reach parseEncodeType, each with its charset and encoding
		// constant; the delivery-status part is skipped and the base64 body arrives undecoded.
		assertEquals(List.of("us-ascii/" + MimeDecoder.CONTENT_ENCODING_7BIT + ":550 User unknown",
				"utf-8/" + MimeDecoder.CONTENT_ENCODING_BASE64 + ":PGI+NTUwPC9iPg=="), parts);
	}
}
