/*
 * Formats the current or a given time as fixed-width, zero-padded text. Each call builds its own
 * SimpleDateFormat in the default time zone, so no formatter is shared between threads. For
 * example, getHour at nine in the morning gives "09" and getSerialDateMilli gives 17 digits.
 */
package pluto.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import com.ibm.icu.util.ChineseCalendar;

////////////////////////////////////////////////////////////////////////////////
/**
 * Cal Class.
 * date texts of the engine: T_DATE and log times (yyyy-MM-dd HH:mm:ss), days (yyyyMMdd)
 * and serial dates for file and task names (yyyyMMddHHmmss).
 */
////////////////////////////////////////////////////////////////////////////////
public class Cal {

	private static String format(String pattern, long millis) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	public static String getDate() {
		return getDate(System.currentTimeMillis());
	}

	public static String getDate(long millis) {
		return format("yyyy-MM-dd HH:mm:ss", millis);
	}

	public static String getDayDate() {
		return format("yyyyMMdd", System.currentTimeMillis());
	}

	public static String getAddDayDate(int days) {
		Calendar c = Calendar.getInstance();
		// Calendar.add carries over into month and year, so days = -1 on the first of a month
		// gives the last day of the previous month; positive and negative counts both work.
		c.add(Calendar.DATE, days);
		return format("yyyyMMdd", c.getTimeInMillis());
	}

	public static String getDay() {
		return getDay(System.currentTimeMillis());
	}

	public static String getDay(long millis) {
		return format("dd", millis);
	}

	public static String getHour() {
		return getHour(System.currentTimeMillis());
	}

	public static String getHour(long millis) {
		return format("HH", millis);
	}

	/**
	 * today in the lunar calendar (yyyyMMdd).
	 */
	public static String getLunarDate() {
		ChineseCalendar lunar = new ChineseCalendar(new Date());
		int year = lunar.get(ChineseCalendar.EXTENDED_YEAR) - 2637;
		// ICU months count from zero, hence the +1; the result is zero-padded as yyyyMMdd.
		return String.format("%04d%02d%02d", year, lunar.get(ChineseCalendar.MONTH) + 1, lunar.get(ChineseCalendar.DAY_OF_MONTH));
	}

	public static String getSerialDate() {
		return format("yyyyMMddHHmmss", System.currentTimeMillis());
	}

	public static String getSerialDateMilli() {
		return format("yyyyMMddHHmmssSSS", System.currentTimeMillis());
	}
}

/* eof */
