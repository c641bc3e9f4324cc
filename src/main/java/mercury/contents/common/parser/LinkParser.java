package mercury.contents.common.parser;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mercury.contents.common.util.LinkContent;

/**
 * Splits an HTML content into text chunks (String) and anchors with an href (LinkContent), in
 * order. Anchors are numbered 1, 2, ... as their click ids.
 */
public class LinkParser extends LinkedList {

	private static final Pattern ANCHOR = Pattern.compile("<a\\s[^>]*?href\\s*=\\s*([\"']?)([^\"'\\s>]*)\\1[^>]*>(.*?)</a\\s*>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern TAG = Pattern.compile("<[^>]*>");

	public LinkParser() {
	}

	public void parse(String source) {
		Matcher m = ANCHOR.matcher(source);
		int last = 0;
		int id = 0;
		while (m.find()) {
			if (m.start() > last) add(source.substring(last, m.start()));
			String text = TAG.matcher(m.group(3)).replaceAll("").trim();
			add(new LinkContent(m.group(), m.start(2) - m.start(), m.end(2) - m.start(), text, String.valueOf(++id)));
			last = m.end();
		}
		if (last < source.length()) add(source.substring(last));
	}
}
