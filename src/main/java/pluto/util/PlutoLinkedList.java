/*
 * Stores a circular doubly linked list around a header entry, where header.next is the first
 * element and header.previous is the last. The list is also its own Iterator. iterator() resets
 * the one shared cursor, lastReturned, to the header and returns this, so only one traversal can
 * run at a time and each call restarts it. Adding and removing splice entries next to the header,
 * and null elements are never stored.
 */
package pluto.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 자기 자신을 반복자로 사용하는 단순 연결 리스트
 *
 */
public class PlutoLinkedList implements List, Iterator {

	private static final Logger log = LoggerFactory.getLogger(PlutoLinkedList.class);
	
	/**
	 * The header holds no element. In an empty list it links to itself in both directions.
	 */
	private transient Entry header = new Entry(null, null, null);
	private transient int size = 0;

	/** 순회 중 마지막으로 반환한 항목 (iterator() 호출 시 header로 초기화) */
	private Entry lastReturned = null;

	/** 생성자 */
	public PlutoLinkedList() {
		// Linking the header to itself means addBefore and remove never find a null neighbour.
		header.next = header.previous = header;
	}

	public void clear() {
		// Relinking the header drops every entry at once, and size goes back to zero.
		header.next = header.previous = header;
		size = 0;
	}

	public int size() {
		return size;
	}
	
	/**
	 * 순회 위치를 처음으로 되돌리고 자기 자신을 반복자로 반환
	 */
	public Iterator iterator() {
		// Starting at the header makes the first next() return header.next.
		lastReturned = header;
		return this;
	}
	
	public boolean add(Object o) {
		// Inserting before the header places the element at the tail, because header.previous is
		// the last entry.
		addBefore(o, header);
		return true;
	}
	
	public void addLast(Object o) {
		addBefore(o, header);
	}
	
	public void addFirst(Object o) {
		// Inserting before header.next makes the element the new first entry.
		addBefore(o, header.next);
	}

	private void addBefore(Object o, Entry e) {
		// Null elements are dropped silently and size is unchanged, yet add still returns true.
		if (o == null) return;
		
		// The constructor reads e.previous before anything is relinked. The next two lines then
		// make both neighbours point at the new entry.
		Entry newEntry = new Entry(o, e, e.previous);
		newEntry.previous.next = newEntry;
		newEntry.next.previous = newEntry;
		size++;
	}
	
	
	public Object removeFirst() {
		// On an empty list header.next is the header, so remove throws NoSuchElementException.
		Object first = header.next.element;
		remove(header.next);
		return first;
	}
	
	public Object removeLast() {
		Object last = header.previous.element;
		remove(header.previous);
		return last;
	}
	private void remove(Entry e) {
		// Never unlink the header itself, because that would break the circular structure.
		if (e == header) {
			throw new NoSuchElementException();
		}

		// The removed entry keeps its own links, so next() can continue from it after an iterator
		// remove().
		e.previous.next = e.next;
		e.next.previous = e.previous;
		size--;
	}
	private static class Entry {
		Object element;
		Entry next;
		Entry previous;
	
		
		Entry(Object element, Entry next, Entry previous) {
			this.element = element;
			this.next = next;
			this.previous = previous;
		}
	
	}

	// Iterator interface methods
	
	public boolean hasNext() {
		// True while the entry after the cursor is not the header.
		return (lastReturned.next != header);
	}
	
	public Object next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		lastReturned = lastReturned.next;
		return lastReturned.element;
	}
	
	public void remove() {
		// Right after iterator() the cursor is the header, so this throws NoSuchElementException.
		remove(lastReturned);
	}

	
	
	/**
	 * @return [a,b,c] 형태로 나열한 요소 문자열
	 */
	public synchronized String toString() {
		StringBuffer buffer = null;
		try {
			buffer = new StringBuffer(512);
			buffer.append("[");
			
			// Calling iterator() resets the shared cursor, which restarts any traversal in
			// progress.
			Iterator iter = iterator();
			while (iter.hasNext()) {
				// Elements are never null because addBefore drops them, so toString() can be
				// called on each one directly.
				buffer.append(iter.next().toString());
				buffer.append(",");
			}
			// 마지막 구분자 제거 (요소가 없으면 "[" 유지)
			if (buffer.length() > 1) {
				buffer.setLength(buffer.length()-1);
			}
			buffer.append("]");
			return buffer.toString();
		} catch (RuntimeException e) {
			throw e;
		} finally {
			buffer = null;
		}
	}
	
	public static void main(String[] arg) throws Exception {
		// Demonstrates the list by logging its contents at debug level.
		PlutoLinkedList list = new PlutoLinkedList();
		
		int idx = 0;
		// Six appends give the order 0 to 5, and the list logs as "[0,1,2,3,4,5]".
		list.addLast(String.valueOf(idx++));
		list.addLast(String.valueOf(idx++));
		list.addLast(String.valueOf(idx++));
		list.addLast(String.valueOf(idx++));
		list.addLast(String.valueOf(idx++));
		list.addLast(String.valueOf(idx++));
		
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			log.debug(iter.next().toString());
		}
		
		log.debug(list.toString());
		list.clear();
		
		
		list.addLast("-2");
		list.addLast("-3");
		list.addFirst("-1");
		list.addLast("-4");
		list.addFirst("-0");
		
		// After the appends and prepends above, the order is -0, -1, -2, -3, -4.
		Iterator iter1 = list.iterator();
		while (iter1.hasNext()) {
			log.debug(iter1.next().toString());
		}
	}
	
	
	
	
	public boolean remove(Object o) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}
	

	
	public ListIterator listIterator() {
		throw new RuntimeException("NOT IMPLEMENTS");
	}
	
	
	public boolean contains(Object o) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}
	
	
	public boolean containsAll(Collection collection) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}
	
	
	public Object get(int index) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}
	
	public int indexOf(Object o) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}
	
	
	public boolean isEmpty() {
		throw new RuntimeException("NOT IMPLEMENTS");
	}
	
	
	public int lastIndexOf(Object o) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}
	
	public ListIterator listIterator(int index) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}
	
	
	public Object remove(int index) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}
	
	
	public boolean removeAll(Collection collection) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}
	
	
	public boolean retainAll(Collection collection) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}
	
	public Object set(int index, Object o) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}
	
	
	public List subList(int fromIndex, int toIndex) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}
	
	
	public Object[] toArray() {
		throw new RuntimeException("NOT IMPLEMENTS");
	}
	
	
	public Object[] toArray(Object[] a) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	public void add(int index, Object o) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	public boolean addAll(Collection collection) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	public boolean addAll(int index, Collection collection) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

}
