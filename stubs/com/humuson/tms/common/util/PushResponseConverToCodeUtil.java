/*
 * Stands in for com.humuson.tms.common.util.PushResponseConverToCodeUtil of the maker's shared library:
 * turns the number of a push gateway return code (MgsPush.Response.ReturnCode) into the two-digit
 * result code the send log carries (T_CODE). 37/38 are the "sending" codes MassSendPushLogUpdatorPps
 * records as started; 10 is accepted, as the push actor logs it; 42 is a refused token; 99 is unknown.
 */
package com.humuson.tms.common.util;

public class PushResponseConverToCodeUtil {

	private static final String[] CODES = { "10", "37", "38", "10", "42" };

	public static String responseToResponseCode(String number) {
		try {
			int n = Integer.parseInt(number);
			return n >= 0 && n < CODES.length ? CODES[n] : "99";
		} catch (NumberFormatException e) {
			return "99";
		}
	}
}
