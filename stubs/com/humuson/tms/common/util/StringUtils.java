// Stands in for com.humuson.tms.common.util.StringUtils of the maker's shared library (not shipped):
// the string checks the list maker and the channel actors call.
package com.humuson.tms.common.util;

import java.util.regex.Pattern;

public class StringUtils {

	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)+$");

	/** true for null, empty or blank */
	public static boolean isNull(String value) {
		return value == null || value.trim().length() == 0;
	}

	/** null becomes "" */
	public static String validString(String value) {
		return value == null ? "" : value;
	}

	/** true when the value is not a well-formed address */
	public static boolean isEmailError(String email) {
		return isNull(email) || !EMAIL.matcher(email.trim()).matches();
	}

	/** lower-cased part after the last '@', "" without one */
	public static String getDomain(String email) {
		if (email == null) {
			return "";
		}
		int idx = email.lastIndexOf('@');
		return idx < 0 ? "" : email.substring(idx + 1).trim().toLowerCase();
	}
}
