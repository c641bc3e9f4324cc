package venus.spool.common.parser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import pluto.config.eMsSystem;

/**
 * Reads a mapping header such as "NAME|GRADE|[{ITEM|PRICE}]" into the key map SpoolHashParser
 * names the fields by: "map_N" gives the N-th simple field's name; "rap_K" gives the K-th loop's
 * map, in which "rap_M" names the M-th element field. Loop and element markers are the same
 * settings as SpoolHashParser's (auto.loop.start/end, auto.element.start/end).
 */
public class SpoolHeaderParser {

	private static final String StartOfLoop = eMsSystem.getProperty("auto.loop.start", "[");
	private static final String EndOfLoop = eMsSystem.getProperty("auto.loop.end", "]");
	private static final String StartOfElement = eMsSystem.getProperty("auto.element.start", "{");
	private static final String EndOfElement = eMsSystem.getProperty("auto.element.end", "}");

	public static Map parse(String header, String delim) {
		Map returnValue = new HashMap();
		parseSimple(header, delim, returnValue);
		if (header == null) return returnValue;

		int loop = 0;
		int start = header.indexOf(StartOfLoop);
		while (start >= 0) {
			int end = header.indexOf(EndOfLoop, start + StartOfLoop.length());
			if (end < 0) break;
			String section = header.substring(start + StartOfLoop.length(), end);
			Map loopKey = new HashMap();
			int e1 = section.indexOf(StartOfElement);
			int e2 = e1 < 0 ? -1 : section.indexOf(EndOfElement, e1);
			if (e2 > e1) {
				putNames(section.substring(e1 + StartOfElement.length(), e2), delim, "rap_", loopKey);
			}
			returnValue.put("rap_" + (++loop), loopKey);
			start = header.indexOf(StartOfLoop, end + EndOfLoop.length());
		}
		return returnValue;
	}

	/**
	 * Only the simple fields, before the first loop marker.
	 */
	public static void parseSimple(String header, String delim, Map out) {
		if (header == null) return;
		int idx = header.indexOf(StartOfLoop);
		putNames(idx < 0 ? header : header.substring(0, idx), delim, "map_", out);
	}

	private static void putNames(String src, String delim, String prefix, Map out) {
		String[] names = src.split(Pattern.quote(delim), -1);
		int n = 0;
		for (int i = 0; i < names.length; i++) {
			String name = names[i].trim();
			// the separator that ends the simple part before a loop leaves an empty last name
			if (name.length() == 0 && i == names.length - 1) break;
			out.put(prefix + (++n), name);
		}
	}
}
