/*
 * Splits a string on a whole delimiter string, and keeps a small pool of reusable instances:
 * getInstance takes one from the pool or creates one, and recycleInstance returns it. parse must
 * be called before reading tokens; it also resets the position. Two adjacent delimiters yield an
 * empty token, and the text after the last delimiter is always the final token.
 */
package pluto.util;

import java.util.List;

public class eMsStringTokenizer {

	public final static boolean DEBUG = false;
	private static final int MAX_CONTAIN_SIZE = 10;
	/**
	 * Pool built with MAX_CONTAIN_SIZE (10).
	 */
	private static FIFOBuffer INNER_CONTAINER = null;
	static {
		INNER_CONTAINER = new FIFOBuffer(MAX_CONTAIN_SIZE);
	}
	public static eMsStringTokenizer getInstance() {
		Object returnValue = INNER_CONTAINER.pop();
		if(returnValue == null) {
			return new eMsStringTokenizer();
		}
		return (eMsStringTokenizer)returnValue;
	}
	public static void recycleInstance(eMsStringTokenizer tmp) {
		if(tmp == null) return;
		INNER_CONTAINER.push(tmp);
	}
	
	private String _SOURCE_ = null;
	private String _DELIM_ = null;
	private int _INDEX_ = 0;
	private int _STRING_SIZE_ = 0;
	private boolean _REACH_END_ = false;
	
	public eMsStringTokenizer() {
		_REACH_END_ = false;
	}
	
	public eMsStringTokenizer(String src, String delimit) {
		parse(src, delimit);
	}
	
	/**
	 * A null src throws; a null or empty delimiter throws after the fields are already set.
	 */
	public void parse(String src, String delimit) {
		_SOURCE_ = src;
		_DELIM_ = delimit;
		_INDEX_ = 0;
		_STRING_SIZE_ = _SOURCE_.length();
		_REACH_END_ = false;
		if((_DELIM_ == null) || (_DELIM_.length() < 1)) throw new RuntimeException("DELIM IS NULL OR ZERO LENGTH");
	}
	
	public void rewind() {
		_INDEX_ = 0;
		_REACH_END_ = false;
	}
	
	public boolean hasMoreTokens() {
		return !_REACH_END_;
	}
	
	public int getCurrentIndex() {
		return _INDEX_;
	}
	
	/**
	 * For example, "a,,b" split on "," yields "a", "", "b", and then hasMoreTokens turns false;
	 * "a," yields "a" and then "". After the end, the method returns null.
	 */
	public String nextToken() {
		if(_REACH_END_ == true) return null;
		int idx = _SOURCE_.indexOf(_DELIM_, _INDEX_);
		if(idx < 0) {
			_REACH_END_ = true;
			return (_INDEX_ == _STRING_SIZE_)? "": _SOURCE_.substring(_INDEX_);
		}
		String returnValue = (_INDEX_ == idx)? "": _SOURCE_.substring(_INDEX_, idx);
		_INDEX_ = idx + _DELIM_.length();
		return returnValue;
	}
	
	/**
	 * Uses delim for this one step only; later calls go back to the parsed delimiter.
	 */
	public String nextToken(String delim) {
		if(_REACH_END_ == true) return null;
		int idx = _SOURCE_.indexOf(delim, _INDEX_);
		if(idx < 0) {
			_REACH_END_ = true;
			return (_INDEX_ == _STRING_SIZE_)? "": _SOURCE_.substring(_INDEX_);
		}
		String returnValue = (_INDEX_ == idx)? "": _SOURCE_.substring(_INDEX_, idx);
		_INDEX_ = idx + delim.length();
		return returnValue;
	}
	
	/**
	 * Appends all remaining tokens to the list given and returns it.
	 */
	public List toList(List returnValue) {
		while(hasMoreTokens()) returnValue.add(nextToken());
		return returnValue;
	}
	
}
