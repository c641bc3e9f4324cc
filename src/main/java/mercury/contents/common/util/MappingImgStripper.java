package mercury.contents.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The content editor shows a mapping field as an image carrying a mapping="NAME" attribute. Each
 * such image becomes the template field ${NAME}; all other text is kept.
 */
public class MappingImgStripper {

	private static final Pattern MAPPING_IMG = Pattern.compile("<img\\s[^>]*?mapping\\s*=\\s*[\"']?([^\"'\\s>]+)[\"']?[^>]*>",
			Pattern.CASE_INSENSITIVE);

	public static String process(String source) {
		if (source == null) return null;
		Matcher m = MAPPING_IMG.matcher(source);
		StringBuffer out = new StringBuffer(source.length());
		while (m.find()) {
			m.appendReplacement(out, Matcher.quoteReplacement("${" + m.group(1) + "}"));
		}
		m.appendTail(out);
		return out.toString();
	}
}
