package pluto.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

////////////////////////////////////////////////////////////////////////////////
/**
 * StringUtil Class.
 */
////////////////////////////////////////////////////////////////////////////////
public class StringUtil {

	public static String trimNull(Object src) {
		return StringConvertUtil.trimNull(src);
	}

	public static boolean isNull(String src) {
		return src == null || src.trim().length() == 0;
	}

	/**
	 * true when the text is not an e-mail address (local@domain.tld).
	 */
	public static boolean isError(String email) {
		if (isNull(email)) return true;
		String mail = email.trim();
		int idx = mail.indexOf('@');
		if (idx < 1 || idx != mail.lastIndexOf('@') || idx == mail.length() - 1) return true;
		String domain = mail.substring(idx + 1);
		if (domain.indexOf('.') < 1 || domain.endsWith(".") || domain.indexOf("..") >= 0) return true;
		for (int i = 0; i < mail.length(); i++) {
			char c = mail.charAt(i);
			if (c <= ' ' || c >= 0x7f || "()<>,;:\\\"[]".indexOf(c) >= 0) return true;
		}
		return false;
	}

	public static String getDomain(String email) {
		if (email == null) return null;
		int idx = email.lastIndexOf('@');
		return (idx < 0 ? email : email.substring(idx + 1)).trim().toLowerCase();
	}

	/**
	 * splits on the delimiter text; empty fields are kept.
	 */
	public static String[] split(String src, String delim) {
		List<String> list = new ArrayList<String>();
		int start = 0;
		int idx;
		while ((idx = src.indexOf(delim, start)) >= 0) {
			list.add(src.substring(start, idx));
			start = idx + delim.length();
		}
		list.add(src.substring(start));
		return list.toArray(new String[list.size()]);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List toStringList(String src, String delim, List target) {
		if (target == null) target = new ArrayList();
		if (src == null) return target;
		StringTokenizer token = new StringTokenizer(src, delim);
		while (token.hasMoreTokens()) target.add(token.nextToken());
		return target;
	}

	public static String nl2blank(String src) {
		if (src == null) return null;
		return src.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
	}

	/**
	 * the value of a KEY_FILLER column, trimmed.
	 */
	public static String getKeyFillerValue(String src) {
		return trimNull(src);
	}

	/**
	 * the send list table of a campaign: its month is the 5th and 6th characters of the post id.
	 */
	public static String getPushTable(String postId) {
		return "TMS_CAMP_SEND_LIST_" + postId.substring(4, 6);
	}

	public static String ConvertString(String src, Object map, String start, String end) {
		return StringConvertUtil.ConvertString(src, map, start, end, false, true);
	}

	/**
	 * the value of a ${util.NAME} placeholder: the static method NAME of this class taking the mapping.
	 */
	public static Object getStringUtilMethodResult(String key, Object map) throws Exception {
		Method method = StringUtil.class.getMethod(key.substring("util.".length()), Object.class);
		return method.invoke(null, map);
	}
}

/* eof */
