/*
 * Checks that one ContentInfo renders a different body for each recipient. render parses a
 * recipient's pipe-separated mapping line against the parsed header into a SimpleHash.
 * getResultMailBody then fills the template from that hash, with the given defaults behind it.
 */
package mercury.contents.common.basic;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import freemarker20.template.SimpleHash;
import venus.spool.common.parser.SpoolHashParser;
import venus.spool.common.parser.SpoolHeaderParser;

/**
 * A content renders each recipient's mapping: its fields, a loop field ([{...}]) and the defaults of empty fields (the
 * tracking links of a campaign's content: MassCampaignSendTest).
 */
class ContentInfoTest {

	/**
	 * A new hash is built on each call, so values from one recipient cannot show up in the next
	 * one's body.
	 */
	static String render(ContentInfo info, Map header, String mapping, Properties defaults) throws Exception {
		SimpleHash hash = new SimpleHash();
		new SpoolHashParser().parse(hash, mapping, header, null);
		return info.getResultMailBody(hash, defaults, new Properties());
	}

	@Test
	void fieldsLoopAndDefaultsRenderForEachRecipient() throws Exception {
		ContentInfo info = new ContentInfo();
		info.setContent("Dear ${TMS_M_NAME}, ${GRADE} at ${SHOP}.<#list rap_1 as o> ${o.ITEM}=${o.PRICE}</#list>");
		Map header = SpoolHeaderParser.parse("TMS_M_NAME|GRADE|[{ITEM|PRICE}]", "|");
		Properties defaults = new Properties();
		defaults.setProperty("GRADE", "Basic");
		defaults.setProperty("SHOP", "Test Shop");

		assertEquals("Dear Kim, Gold at Test Shop. pen=3 ink=5", render(info, header, "Kim|Gold|[{pen|3}{ink|5}]", defaults));
		// The empty GRADE stays empty (hence the two spaces) rather than becoming "Basic". SHOP is
		// not in the header, so it still takes its default.
		assertEquals("Dear Lee,  at Test Shop. cup=2", render(info, header, "Lee||[{cup|2}]", defaults));
	}
}
