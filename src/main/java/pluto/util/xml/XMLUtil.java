package pluto.util.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

////////////////////////////////////////////////////////////////////////////////
/**
 * XMLUtil Class.
 */
////////////////////////////////////////////////////////////////////////////////
public class XMLUtil {

	/**
	 * the attribute of the first child element named tag, or null when absent.
	 */
	public static String getSubElementAttribute(Element element, String tag, String attr) {
		NodeList list = element.getElementsByTagName(tag);
		if (list.getLength() < 1) return null;
		Element sub = (Element) list.item(0);
		return sub.hasAttribute(attr) ? sub.getAttribute(attr) : null;
	}

	public static String getCDATA_SECTION(Element element) {
		return getCDATA_SECTION(element, null);
	}

	/**
	 * the text of the element's CDATA sections, or def when it has none.
	 */
	public static String getCDATA_SECTION(Element element, String def) {
		StringBuffer buffer = null;
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
				if (buffer == null) buffer = new StringBuffer();
				buffer.append(node.getNodeValue());
			}
		}
		return buffer == null ? def : buffer.toString();
	}

	/**
	 * the CDATA sections of the element, or else its text.
	 */
	public static String getCDATA_SECTION_OR_TEXT_NODE(Element element) {
		String cdata = getCDATA_SECTION(element, null);
		return cdata != null ? cdata : element.getTextContent();
	}
}

/* eof */
