package pluto.util.convert;

import pluto.util.StringConvertUtil;

/**
 * The substitution helpers of StringConvertUtil under the names jupiter calls (ConvertString is
 * inherited).
 */
public class StringConvert extends StringConvertUtil {

	public static void ConvertStringUseMap(StringBuffer buffer, String src, Object map, String start, String end, boolean query, boolean empty) {
		ConvertString(buffer, src, map, start, end, query, empty);
	}
}
