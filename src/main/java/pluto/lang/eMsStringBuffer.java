package pluto.lang;

import pluto.util.FIFOBuffer;

/**
 * A pooled text buffer that can also append and return text reversed.
 */
public class eMsStringBuffer {

	private static final int MAX_CONTAIN_SIZE = 10;

	private static FIFOBuffer INNER_CONTAINER = new FIFOBuffer(MAX_CONTAIN_SIZE);

	private final StringBuilder BUFFER = new StringBuilder(256);

	public static eMsStringBuffer getInstance() {
		Object returnValue = INNER_CONTAINER.pop();
		if (returnValue == null) {
			return new eMsStringBuffer();
		}
		return (eMsStringBuffer) returnValue;
	}

	public static void recycleInstance(eMsStringBuffer buffer) {
		if (buffer == null) return;
		buffer.setLength(0);
		INNER_CONTAINER.push(buffer);
	}

	public void setLength(int length) {
		BUFFER.setLength(length);
	}

	public eMsStringBuffer append(String str) {
		BUFFER.append(str);
		return this;
	}

	/**
	 * appends str with its characters in reverse order.
	 */
	public eMsStringBuffer appendReverse(String str) {
		for (int i = str.length() - 1; i >= 0; i--) BUFFER.append(str.charAt(i));
		return this;
	}

	/**
	 * the content in reverse order.
	 */
	public String reverseString() {
		return new StringBuilder(BUFFER).reverse().toString();
	}

	public String toString() {
		return BUFFER.toString();
	}
}
