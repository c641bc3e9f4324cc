/*
 * Parses integers from, and builds strings out of, the byte range [from, end) of an array without
 * first creating a String. parseInt builds the value as a negative number, checks for overflow
 * before each multiply and subtract, and flips the sign at the end. toString maps each byte to one
 * char.
 */
package pluto.util;

public class ASCiiUtil {
	
	/**
	 * 바이트 배열의 from부터 end 전까지를 radix 진수의 정수로 변환
	 * @param SOURCE_BYTE_ARRAY
	 * @param from
	 * @param end
	 * @param radix
	 * @return
	 */
	public static int parseInt(byte[] SOURCE_BYTE_ARRAY, int from, int end, int radix)
	throws NumberFormatException {
		// A null array is reported as a NumberFormatException, not a NullPointerException.
		if (SOURCE_BYTE_ARRAY == null) {
			throw new NumberFormatException("null");
		}
		
		int result = 0;
		boolean negative = false;
		int i = from;			// 시작지점
		int max = end ;		// 끝지점

		int limit;
		int multmin;
		int digit;

		// An empty range (end <= from) falls through to the "illegal number" throw.
		if (max > i) {
			// Only a leading '-' is treated as a sign; a '+' fails as an illegal digit.
			if (SOURCE_BYTE_ARRAY[i] == '-') {
				negative = true;
				limit = Integer.MIN_VALUE;
				i++;
			} else {
				limit = -Integer.MAX_VALUE;
			}
			// multmin is the smallest value that can still be multiplied by radix without going
			// past limit.
			multmin = limit / radix;
			if (i < max) {
				digit = Character.digit((char)SOURCE_BYTE_ARRAY[i++],radix);
				if (digit < 0) {
					throw new NumberFormatException("illegal number: "+toString(SOURCE_BYTE_ARRAY, from, end));
				} else {
					result = -digit;
				}
			}
			while (i < max) {
				// Accumulating negatively avoids surprises near MAX_VALUE
				digit = Character.digit((char)SOURCE_BYTE_ARRAY[i++],radix);

				if (digit < 0) {
					throw new NumberFormatException("illegal number");
				}
				if (result < multmin) {
					throw new NumberFormatException("illegal number");
				}
				result *= radix;
				// Checks that subtracting digit stays at or above limit; "-2147483648" reaches
				// exactly Integer.MIN_VALUE.
				if (result < limit + digit){
					throw new NumberFormatException("illegal number");
				}
				result -= digit;
			}
		} else {
			throw new NumberFormatException("illegal number");
		}
		if (negative) {
			// Requires at least one digit after the '-', so "-" alone is rejected.
			if (i > from + 1) {
				return result;
			} else {	/* Only got "-" */
				throw new NumberFormatException("illegal number");
			}
		} else {
			// Example "123": result goes -1, -12, -123, and -result returns 123.
			return -result;
		}
	}
	
	
	public static int parseInt(byte[] SOURCE_BYTE_ARRAY, int from, int end)
	throws NumberFormatException {
		return parseInt(SOURCE_BYTE_ARRAY, from, end, 10);
	}
	

	public static String toString(byte[] SOURCE_BYTE_ARRAY, int from, int end) {
		int length = end - from;
		char[] ch = new char[length];
		
		int index=0, k=from;
		while(index < length) {
			// Masking with 0xFF maps bytes 0x80 to 0xFF to chars U+0080 to U+00FF instead of
			// negative values.
			ch[index++] = (char)(SOURCE_BYTE_ARRAY[k++] & 0xFF);
		}
		return new String(ch);
	}
	
}
