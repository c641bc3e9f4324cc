/*
 * Pools char arrays in a FIFOBuffer sized for 10. getInstance makes a new 1024-char array when the
 * pool is empty.
 */
package pluto.lang;

import pluto.util.FIFOBuffer;

/**
 * A pool of reusable 1024-char arrays, like ByteArrayContanier for bytes.
 */
public class CharArrayContainer {

	private static final int MAX_CONTAIN_SIZE = 10;

	private static FIFOBuffer INNER_CONTAINER = new FIFOBuffer(MAX_CONTAIN_SIZE);

	public static char[] getInstance() {
		Object returnValue = INNER_CONTAINER.pop();
		if (returnValue == null) {
			return new char[1024];
		}
		return (char[]) returnValue;
	}

	public static void recycleInstance(char[] buffer) {
		if (buffer == null) return;
		// The array goes back as is, without being cleared, so a later getInstance can get old
		// content or a length other than 1024.
		INNER_CONTAINER.push(buffer);
	}
}
