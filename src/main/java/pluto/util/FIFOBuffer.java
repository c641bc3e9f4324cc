package pluto.util;

import java.util.LinkedList;

////////////////////////////////////////////////////////////////////////////////
/**
 * FIFOBuffer Class.
 * a thread-safe first-in first-out buffer of at most max objects (-1: no limit).
 */
////////////////////////////////////////////////////////////////////////////////
public class FIFOBuffer {

	private final LinkedList<Object> BUFFER = new LinkedList<Object>();

	private int MAX_SIZE;

	public FIFOBuffer(int max) {
		this.MAX_SIZE = max;
	}

	/**
	 * the oldest object, or null when empty.
	 */
	public synchronized Object pop() {
		return BUFFER.isEmpty() ? null : BUFFER.removeFirst();
	}

	/**
	 * false when the buffer is full.
	 */
	public synchronized boolean push(Object obj) {
		if (MAX_SIZE >= 0 && BUFFER.size() >= MAX_SIZE) return false;
		BUFFER.addLast(obj);
		return true;
	}

	public synchronized int size() {
		return BUFFER.size();
	}

	public synchronized boolean contains(Object obj) {
		return BUFFER.contains(obj);
	}

	public synchronized boolean remove(Object obj) {
		return BUFFER.remove(obj);
	}

	public synchronized void reSize(int max) {
		this.MAX_SIZE = max;
	}
}

/* eof */
