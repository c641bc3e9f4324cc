/*
 * Holds, for one post ID, list table and domain, an ordered set of recipient ID and token pairs,
 * kept in a circular doubly linked list around a sentinel header entry.
 */
package pluto.mail;

/**
 * @class MultiRcptSendListInfo
 * 
 * @type Dynamic Library
 * 
 * @usage 다중수신자메일을 보내려고 하는 객체정보
 * 
 */
public class MultiRcptSendListInfo {

	public static final byte STATE_REGIST = 0;

	public static final byte STATE_START = 5;

	public static final byte STATE_40 = 40;

	public String POST_ID = null;

	public String LIST_TABLE = null;

	public String DOMAIN = null;

	protected Entry header = new Entry("h", null, null, null);

	public MultiRcptSendListInfo(String pid, String listTable,
			String domain) {
		POST_ID = pid;
		LIST_TABLE = listTable;
		DOMAIN = domain;

		// The self-linked sentinel marks the empty list, where header.next == header.
		header = new Entry("h", null, null, null);
		header.next = header;
		header.previous = header;

	}

	public synchronized void add(String id, String email) {
		// Inserts before the header, which is the tail, so adding A then B gives
		// header→A→B→header.
		Entry newEntry = new Entry(id, email, header, header.previous);
		(header.previous).next = newEntry;
		header.previous = newEntry;

	}

	public long start_time = -1;

	protected static class Entry {
		String TMS_M_ID;

		String TMS_M_TOKEN;

		byte result_code;

		String result_msg;

		protected Entry next;

		protected Entry previous;

		protected Entry(String id, String token, Entry n, Entry p) {
			TMS_M_ID = id;
			TMS_M_TOKEN = token;
			next = n;
			previous = p;
		}

		protected void setResult(byte code, String msg) {
			result_code = code;
			result_msg = msg;
		}
	}

}
