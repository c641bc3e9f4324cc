/*
 * Accepts a file name that starts with head and ends with tail; the directory argument is not
 * used.
 */
package pluto.io;

import java.io.File;
import java.io.FilenameFilter;

public class HeadTailFilenameFilter implements FilenameFilter {

	private String head = null;
	private String tail = null;

	public HeadTailFilenameFilter(String head, String tail) {
		this.head = head;
		this.tail = tail;
	}

	public boolean accept(File file, String str) {
		return str.startsWith(head) && str.endsWith(tail);
	}
}
