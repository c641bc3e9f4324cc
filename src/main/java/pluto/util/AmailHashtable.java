/*
 * Wraps a Hashtable, whose single-key operations are synchronized by Hashtable itself. iterator
 * copies every entry into a list while holding the table's own lock, so iteration walks a fixed
 * snapshot that later puts or removes never change. Entries of the snapshot write back to the
 * table through setValue.
 */
package pluto.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A synchronized table whose iterator walks a snapshot of KeyValueEntry, so entries may be put or
 * removed while iterating.
 */
public class AmailHashtable {

	private final Hashtable<Object, Object> TABLE;

	public AmailHashtable() {
		TABLE = new Hashtable<Object, Object>();
	}

	public AmailHashtable(int capacity) {
		TABLE = new Hashtable<Object, Object>(capacity);
	}

	public Object get(Object key) {
		return TABLE.get(key);
	}

	public Object put(Object key, Object value) {
		return TABLE.put(key, value);
	}

	public Object remove(Object key) {
		return TABLE.remove(key);
	}

	public Iterator iterator() {
		List<KeyValueEntry> entries = new ArrayList<KeyValueEntry>();
		synchronized (TABLE) {
			for (Map.Entry<Object, Object> e : TABLE.entrySet()) entries.add(new Entry(e.getKey(), e.getValue()));
		}
		return entries.iterator();
	}

	private class Entry implements KeyValueEntry {
		private final Object key;
		private Object value;

		Entry(Object key, Object value) {
			this.key = key;
			this.value = value;
		}

		public Object getKey() {
			return key;
		}

		public Object getValue() {
			return value;
		}

		/**
		 * sets the value here and in the table.
		 */
		public Object setValue(Object value) {
			Object old = this.value;
			this.value = value;
			// Writes through even if the key was removed after the snapshot was taken, which puts
			// the key back.
			TABLE.put(key, value);
			return old;
		}

		public int hashCode() {
			return key.hashCode();
		}

		/**
		 * Equality and hash depend on the key only, never on the value.
		 */
		public boolean equals(Object o) {
			return o instanceof KeyValueEntry && key.equals(((KeyValueEntry) o).getKey());
		}
	}
}
