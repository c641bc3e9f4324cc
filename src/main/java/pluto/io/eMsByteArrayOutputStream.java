package pluto.io;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import pluto.util.FIFOBuffer;

/**
 * A byte buffer (pooled through getInstance/recycleInstance) whose backing array callers may use
 * directly.
 */
public class eMsByteArrayOutputStream extends ByteArrayOutputStream {

	private static final int MAX_CONTAIN_SIZE = 10;

	private static FIFOBuffer INNER_CONTAINER = new FIFOBuffer(MAX_CONTAIN_SIZE);

	public static eMsByteArrayOutputStream getInstance() {
		Object returnValue = INNER_CONTAINER.pop();
		if (returnValue == null) {
			return new eMsByteArrayOutputStream(1024);
		}
		return (eMsByteArrayOutputStream) returnValue;
	}

	public static void recycleInstance(eMsByteArrayOutputStream buffer) {
		if (buffer == null) return;
		buffer.reset();
		INNER_CONTAINER.push(buffer);
	}

	public eMsByteArrayOutputStream(int size) {
		super(size);
	}

	/**
	 * the backing array (at least as long as the content).
	 */
	public synchronized byte[] getRawByteArray() {
		return buf;
	}

	/**
	 * grows the backing array to at least size bytes.
	 */
	public synchronized void ensureSize(int size) {
		if (buf.length < size) buf = Arrays.copyOf(buf, size);
	}

	/**
	 * copies the content into target (replacing its array when too small); returns the length.
	 */
	public synchronized int toByteArray(eMsByteArray target) {
		if (target.length() < count) target.setArray(new byte[count]);
		System.arraycopy(buf, 0, target.getArray(), 0, count);
		return count;
	}
}
