/*
 * Static helpers for text work: filling placeholders in template text from a map, replacing
 * substrings, reading a stream into a string, preparing mail body lines, and converting between
 * Properties and a "[key|value]" text form. The placeholder overloads scan left to right for a
 * start marker and the next end marker, look up the text between them, and append the literal text
 * and the values to a StringBuffer the caller supplies. With query set, each value goes through
 * the four-argument overload, which doubles single quotes. Parsing splits the text on "&LIST&"
 * into a flat part and numbered "rap_N" lists. exToString shares one static writer and
 * synchronizes on it.
 */
package pluto.util;

import freemarker20.template.SimpleHash;
import freemarker20.tm.TemplateHashModelData;
import freemarker20.tm.TemplateHashModelListTM;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import pluto.io.eMsByteArrayOutputStream;
import pluto.io.eMsStringWriter;
import pluto.lang.ByteArrayContainer;
import pluto.util.convert.DelimConvertor;

public class StringConvertUtil {
		
	/**
	 * Shared buffer behind exToString; every call resets it and fills it while holding its lock,
	 * so the text from two calls never mixes.
	 */
	private static eMsStringWriter INNER_EXCEPTION_PROCESS_STRING_WRITER = null;
	private static PrintWriter INNER_EXCEPTION_PROCESS_PRINT_WRITER = null;
	static {
		INNER_EXCEPTION_PROCESS_STRING_WRITER = new eMsStringWriter();
		INNER_EXCEPTION_PROCESS_PRINT_WRITER = new PrintWriter(INNER_EXCEPTION_PROCESS_STRING_WRITER);
	}
		
	
	/*************************************************************************************************
	 * 수신자:client
	 * 기능:템플릿문자열에 데이터 맵을 변환(각각 start,end문자열을 정의하고 중첩될 수 있음(최대 2중까지))
	 *************************************************************************************************/
	@SuppressWarnings("unchecked")
	public static final void ConvertString(StringBuffer tmpBuffer, String src, Object MAP, String start, String end, Object MAP2, String start2, String end2, boolean query, boolean empty) {
		// Fills placeholders to at most two levels: a value found in MAP is scanned once more with
		// MAP2's markers, and nothing deeper is scanned. A null src appends nothing, and a null
		// MAP appends src unchanged.
		if(src == null) return;
		if(MAP == null) {
			tmpBuffer.append(src);
			return;
		}
		
		Map map = null;
		Properties mapProperty = null;
		// Properties must be tested before Map because Properties is itself a Map; keeping it
		// separate lets lookups use getProperty, which also consults the default properties.
		if(MAP instanceof Properties) {
			mapProperty = (Properties)MAP;
		}
		else if(MAP instanceof Map) {
			map = (Map)MAP;
		}
		else if(MAP instanceof SimpleHash) {
			map = ((SimpleHash)MAP).getAsHashmap();
		}
		
		if(map == null && mapProperty == null) {
			throw new RuntimeException("UNSUPPORTED HASH TYPE");
		}
		
		// The second mapping is used only when MAP2 and both of its markers are non-null.
		boolean secondMappingFlag = (MAP2 != null && start2 != null && end2 != null);
		
		int idx1 = 0, idx2 = 0, idx3 = 0;
		String key = null;
		Object value = null;
		
		while(true) {
			// idx3 is the position just past the last end marker consumed. For example, src
			// "a${x}b" with markers "${" and "}" and x=1 gives idx1=1, idx2=4 and key "x". The
			// loop appends "a" and then "1", and sets idx3=5; the next search finds no start, so
			// "b" is appended at the end, giving "a1b".
			idx1 = src.indexOf(start, idx3);
			if(idx1 < 0) break;
			
			idx2 = src.indexOf(end, idx1 + start.length());
			// A start marker with no end marker after it stops the scan, and the rest of the text
			// is copied verbatim after the loop.
			if(idx2 < 0) break;
			
			key = src.substring(idx1 + start.length(), idx2);
			// Keys starting with "util." are computed by StringUtil from the current map rather
			// than looked up. Any Throwable from that call is written into the output as an HTML
			// comment holding the error text.
			if(key.startsWith("util.")) {
				try {
					value = StringUtil.getStringUtilMethodResult(key, (map == null)? mapProperty: map);
				}
				catch(Throwable thw) {
					value = "<!-- " + thw.toString() + "-->"; 
				}
			}
			else {
				if(map == null) {
					value = mapProperty.getProperty(key); 
				}
				else {
					value = map.get(key);
				}
			}
			
			tmpBuffer.append(src.substring(idx3, idx1));
			if(value == null) {
				// The empty flag decides what happens to a missing key: true writes the
				// placeholder back unchanged, and false drops it.
				if(empty == true) {
					tmpBuffer.append(start);
					tmpBuffer.append(key);
					tmpBuffer.append(end);
				}
			}
			else {
				// Quoting takes precedence, so a quoted value is never expanded with MAP2.
				if(query == true) {
					// Doubles each single quote, for example O'Neil becomes O''Neil, so the value
					// can sit inside an SQL string literal.
					ConvertString(tmpBuffer, value.toString(), "\'", "\'\'");
				}
				else {
					if(secondMappingFlag == true) {
						ConvertString(tmpBuffer, value.toString(), MAP2, start2, end2, query, empty);
					}
					else {
						tmpBuffer.append(value.toString());
					}
				}
			}
			
			// Scanning resumes after the end marker, so an inserted value is never scanned again
			// against MAP.
			idx3 = idx2 + end.length();
		}
		tmpBuffer.append(src.substring(idx3));
	}
	
	/**
	 * Runs the seven-argument overload into a new buffer and returns its text.
	 */
	public final static String ConvertString(String src, Object MAP, String start, String end, boolean query, boolean empty) {
		StringBuffer tmpBuffer = null;
		try {
			tmpBuffer = new StringBuffer(512);
			ConvertString(tmpBuffer, src, MAP, start, end, query, empty);
			return tmpBuffer.toString();
		}
		finally {
			tmpBuffer = null;
		}
	}

	/**
	 * The same scan as above, without "util." keys or a second mapping. A Properties argument is
	 * handed to the Properties overload, and any type other than Map or SimpleHash throws.
	 */
	@SuppressWarnings("unchecked")
	public final static void ConvertString(StringBuffer tmpBuffer, String src, Object MAP, String start, String end, boolean query, boolean empty) {
		if(src == null) return;
		if(MAP == null) {
			tmpBuffer.append(src);
			return;
		}
		Map map = null;
		
		if(MAP instanceof Properties) {
			ConvertString(tmpBuffer, src, (Properties)MAP, start, end, query, empty);
			return;
		}
		else if(MAP instanceof Map) {
			map = (Map)MAP;
		}
		else if(MAP instanceof SimpleHash) {
			map = ((SimpleHash)MAP).getAsHashmap();
		}
		else {
			throw new RuntimeException("UNSUPPORTED HASH TYPE");
		}
		
		int idx1 = 0, idx2 = 0, idx3 = 0;
		String key = null;
		Object value = null;
		
		while(true) {
			idx1 = src.indexOf(start, idx3);
			if(idx1 < 0) break;
			idx2 = src.indexOf(end, idx1 + start.length());
			if(idx2 < 0) break;
			key = src.substring(idx1 + start.length(), idx2);
			value = map.get(key);
			tmpBuffer.append(src.substring(idx3, idx1));
			if(value == null) {
				if(empty == true) {
					tmpBuffer.append(start);
					tmpBuffer.append(key);
					tmpBuffer.append(end);
				}
			}
			else {
				if(query == true) ConvertString(tmpBuffer, value.toString(), "\'", "\'\'");
				else tmpBuffer.append(value.toString());
			}
			idx3 = idx2 + end.length();
		}
		tmpBuffer.append(src.substring(idx3));
	}
	/**
	 * The Properties version of the scan; lookups use getProperty, so default properties count as
	 * present.
	 */
	public final static void ConvertString(StringBuffer tmpBuffer, String src, Properties map, String start, String end, boolean query, boolean empty) {
		if(src == null) return;
		if(map == null) {
			tmpBuffer.append(src);
			return;
		}
		
		int idx1 = 0, idx2 = 0, idx3 = 0;
		String key = null;
		Object value = null;
		
		while(true) {
			idx1 = src.indexOf(start, idx3);
			if(idx1 < 0) break;
			idx2 = src.indexOf(end, idx1 + start.length());
			if(idx2 < 0) break;
			key = src.substring(idx1 + start.length(), idx2);
			value = map.getProperty(key);
			tmpBuffer.append(src.substring(idx3, idx1));
			if(value == null) {
				if(empty == true) {
					tmpBuffer.append(start);
					tmpBuffer.append(key);
					tmpBuffer.append(end);
				}
			}
			else {
				if(query == true) ConvertString(tmpBuffer, value.toString(), "\'", "\'\'");
				else tmpBuffer.append(value.toString());
			}
			idx3 = idx2 + end.length();
		}
		tmpBuffer.append(src.substring(idx3));
	}
	/**
	 * Replaces every non-overlapping occurrence of target with dest and appends the result. For
	 * example, "it's" with "'" and "''" appends "it''s"; a null source appends nothing.
	 */
	public final static void ConvertString(StringBuffer tmpBuffer, String source, String target, String dest) {
		if(source == null) return;
		
		int idx1 = 0, idx2 = 0;
		while(true) {
			idx1 = source.indexOf(target, idx2);
			if(idx1 < 0) {
				tmpBuffer.append(source.substring(idx2));
				break;
			}
			tmpBuffer.append(source.substring(idx2, idx1));
			tmpBuffer.append(dest);
			idx2 = idx1 + target.length();
		}
	}
	
	/***************************************************************************************************
	 * 수신자:client
	 * 기능:input stream 을 File의 내용을 하나의 String으로 변환하여 반환(주의!!! 바이너리 파일 사용금지!!)
	 ***************************************************************************************************/
	public final static String ConvertStreamToString(java.io.InputStream in, String enc) throws Exception {
		eMsByteArrayOutputStream __BUFFER__ = null;
		byte[] buffer = null;
		int bytes = 0;
		
		try {
			// A pooled instance may still hold earlier content, so it is flushed and reset before
			// use.
			__BUFFER__ = eMsByteArrayOutputStream.getInstance();
			__BUFFER__.flush();
			__BUFFER__.reset();
			
			buffer = ByteArrayContainer.getInstance();

			while(true) {
				bytes = in.read(buffer);
				if(bytes < 0) break;
				__BUFFER__.write(buffer, 0, bytes);
			}
			__BUFFER__.flush();
			// A null enc uses the buffer's no-argument toString; otherwise the bytes are decoded
			// with the named charset.
			return (enc == null)? __BUFFER__.toString(): __BUFFER__.toString(enc);
		}
		catch(Exception e) {
			throw e;
		}
		finally {
			// Both pooled objects go back to their pools whether the read succeeds or fails.
			ByteArrayContainer.recycleInstance(buffer);
			eMsByteArrayOutputStream.recycleInstance(__BUFFER__);
		}
	}


	
	/***************************************************************************************************
	 * 수신자:client
	 * 기능:일반적이 메일을 작성하기 위한 controller(각줄끝에 \r\n 붙이기, 줄의 처음에 . 이붙는 문자열 두개로 변환(전송프로트콜상))
	 ***************************************************************************************************/
	public static String GeneralizeMailContents(String src) {
		// Each line is trimmed, blank lines are dropped, and every kept line ends in CRLF. A line
		// that begins with "." gets one more dot in front, so ".abc" becomes "..abc" and "."
		// becomes "..". A null src gives "".
		if(src == null) return "";
		StringBuffer tmpBuffer = null;
		BufferedReader b = null;
		
		try {
			tmpBuffer = new StringBuffer(512);
			tmpBuffer.setLength(0);
			b = new BufferedReader(new StringReader(src));
			
			String tmp = null;
			while(true) {
				if(b.ready() == false) break;
				tmp = b.readLine();
				if(tmp == null) break;
				tmp = tmp.trim();
				if(tmp.startsWith(".") && tmp.length() > 1) tmpBuffer.append(".");
				if(tmp.length() > 0) {
					if(tmp.equals(".")) tmpBuffer.append(".");
					tmpBuffer.append(tmp);
					tmpBuffer.append("\r\n");
				}
			}
			return tmpBuffer.toString();
		}
		catch(Exception e) {
			// Any failure while reading returns the input unchanged.
			return src;
		}
		finally {
			tmpBuffer = null;
			try { b.close(); } catch(Exception e3){}
		}
	}


	/***************************************************************************************************
	 * 수신자:server
	 * 기능:맵을 문자열로 변환
	 ***************************************************************************************************/
	public final static void ConvertMapToString(StringBuffer tmpBuffer, Properties prop) {
		// Writes each property as "[key|value]". The key is written raw and the value goes through
		// DelimConvertor.encodeToBuffer. propertyNames also covers default properties, and a null
		// prop appends nothing.
		if(prop == null) return;
		Enumeration eNum = prop.propertyNames();
		String key = null;
		while(eNum.hasMoreElements()) {
			key = eNum.nextElement().toString();
			tmpBuffer.append("[").append(key).append("|");
			DelimConvertor.encodeToBuffer(tmpBuffer, prop.getProperty(key));
			tmpBuffer.append("]");
		}
	}

	
	/*****************************************************************************************************
	 * 수신자:client
	 * 기능:문자열을 미리 정의되어져 있는 SimpleHash로 변환
	 *****************************************************************************************************/
	public final static void ConvertStringToSimpleHash(SimpleHash _MEMBER_HASH_, String mapping) {
		// Text before the first "&LIST&" is parsed as flat pairs. Each later segment, up to the
		// next "&LIST&" or the end, becomes a list stored as "rap_1", "rap_2" and so on. For
		// example, "[a|x]&LIST&{[b|y]}{[b|z]}" puts a and a list rap_1 with two rows into the
		// hash.
		if(mapping == null) return;
		int idx_start = mapping.indexOf("&LIST&");
		int idx_end = -1;
		int loop_index = 1;
	
		if(idx_start >= 0) {
			ConvertStringToSimpleHashSimple(_MEMBER_HASH_, mapping, 0, idx_start);
			while(true) {
				// The search starts one character past the current marker so the same marker is
				// not found again.
				idx_end = mapping.indexOf("&LIST&", idx_start + 1);
				if(idx_end < 0) break;
				ConvertStringToSimpleHashLoop(_MEMBER_HASH_, "rap_" + String.valueOf(loop_index++), mapping, idx_start, idx_end);
				idx_start = idx_end;
			}
			// The last segment runs to the end of the mapping.
			ConvertStringToSimpleHashLoop(_MEMBER_HASH_, "rap_" + String.valueOf(loop_index++), mapping, idx_start, mapping.length());
		}
		else {
			ConvertStringToSimpleHashSimple(_MEMBER_HASH_, mapping, 0, mapping.length());
		}
	}
	
	/**
	 * Each "{...}" group whose "{" lies at or before end becomes one row of the list. The list is
	 * stored under loop_index even when it has no rows.
	 */
	public static final void ConvertStringToSimpleHashLoop(SimpleHash _MEMBER_HASH_, String loop_index, String mapping, int start, int end) {
		int idxStart = 0;
		int idxEnd = start;
		
		TemplateHashModelListTM myMapping = new TemplateHashModelListTM();
		
		while(true) {
			idxStart = mapping.indexOf("{", idxEnd);
			// A "{" past end belongs to the next segment.
			if((idxStart < 0) || (idxStart > end)) break; 
			idxEnd = mapping.indexOf("}", idxStart);
			if(idxEnd < 0) break;
			putStringToVarList(myMapping, mapping, idxStart + 1, idxEnd);
		}
		
		_MEMBER_HASH_.put(loop_index, myMapping);
	}
	
	/**
	 * Collects the "[key|value]" pairs of one brace group into a single row, decoding each value
	 * with DelimConvertor. The row is added even when it holds no pairs.
	 */
	private static final void putStringToVarList(TemplateHashModelListTM myMapping, String mapping, int start, int end) {
		int idxStart = 0;
		int idxMiddle = 0;
		int idxEnd = start;
		
		TemplateHashModelData data = new TemplateHashModelData();
		
		while(true) {
			idxStart = mapping.indexOf("[", idxEnd);
			// Only the position of "[" is checked against end; the "|" and "]" of a pair are
			// searched for anywhere after it.
			if((idxStart < 0) || (idxStart > end)) break;
			idxMiddle = mapping.indexOf("|", idxStart);
			if(idxMiddle < 0) break;
			idxEnd = mapping.indexOf("]", idxMiddle);
			if(idxEnd < 0) break;
			
			data.put(mapping.substring(idxStart + 1, idxMiddle), DelimConvertor.decode(mapping.substring(idxMiddle + 1, idxEnd)));
		}
		
		myMapping.addEntry(data);
	}
	
	/**
	 * Parses "[key|value]" pairs whose "[" lies between start and end and puts them straight into
	 * the hash, with decoded values.
	 */
	public final static void ConvertStringToSimpleHashSimple(SimpleHash _MEMBER_HASH_, String mapping, int start, int end) {
		int idxStart = 0;
		int idxMiddle = 0;
		int idxEnd = start;
		
		while(true) {
			idxStart = mapping.indexOf("[", idxEnd);
			if((idxStart < 0) || (idxStart > end)) break;
			idxMiddle = mapping.indexOf("|", idxStart);
			if(idxMiddle < 0) break;
			idxEnd = mapping.indexOf("]", idxMiddle);
			if(idxEnd < 0) break;
			_MEMBER_HASH_.put(mapping.substring(idxStart + 1, idxMiddle), DelimConvertor.decode(mapping.substring(idxMiddle + 1, idxEnd)));
		}
	}
	
	/*****************************************************************************************************
	 * 수신자:client
	 * 기능:문자열을 미리 정의되어져 있는 properties 변환
	 *****************************************************************************************************/
	public final static void ConvertStringToProperty(Properties _MEMBER_HASH_, String mapping) {
		// Unlike the SimpleHash parsers, values are stored raw without DelimConvertor.decode. A
		// repeated key keeps its last value, because setProperty replaces the old one.
		if(mapping == null) return;
		
		int idxStart = 0;
		int idxMiddle = 0;
		int idxEnd = 0;
		
		while(true) {
			idxStart = mapping.indexOf("[", idxEnd);
			if(idxStart < 0)break;
			idxMiddle = mapping.indexOf("|", idxStart);
			if(idxMiddle < 0) break;
			idxEnd = mapping.indexOf("]", idxMiddle);
			if(idxEnd < 0) break;
			_MEMBER_HASH_.setProperty(mapping.substring(idxStart + 1, idxMiddle), mapping.substring(idxMiddle + 1, idxEnd));
		}
	}	
		
	/*****************************************************************************************************
	 * 수신자:client
	 * 기능: replace mapping string to SQL source(input query.)
	 *****************************************************************************************************/

	public static String ppsParseSQL(String source, String mapping, String value,
			String start, String end) {
		// Wraps mapping in start and end and replaces each occurrence of that in source with
		// value. For example, "id=#ID#" with mapping "ID", markers "#" and value "7" gives "id=7".
		// A null mapping or source returns source unchanged.
		if((mapping == null) || (source == null)) return source;
		return replace_target(source, start + mapping + end, value);
	}	
	
	static public String replace_target(String target, String from, String to) {
		// Any null argument gives null.
		if(target == null || from == null || to == null) return null;

		int idx1 = 0;
		int idx2 = 0;

		while((idx2 = target.indexOf(from, idx1)) != -1) {
			target = target.substring(0,idx2) + to + target.substring(idx2 + from.length());
			// The search resumes after the inserted text, so a replacement that contains from is
			// not replaced again. For example, "a" with from "a" and to "aa" gives "aa".
			idx1 = idx2 + to.length();
		}

		return target;
	}
	
	/*****************************************************************************************************
	 * 수신자:server, client
	 * 기능: 문자열을 오른쪽에 정렬(지정된 문자열의 값으로 앞부분을 채움)
	 *****************************************************************************************************/
	public static void LeftPadding(StringBuffer tmpBuffer, String src, char padding, int size) {
		// Pads on the left up to size; a longer src is appended whole and not cut. For example,
		// "7" with '0' and size 3 gives "007", and a null src gives size padding characters.
		if(src == null) src = "";
		for(int i = size - src.length(); i > 0; i--) {
			tmpBuffer.append(padding);
		}
		tmpBuffer.append(src);
	}
	
	/*****************************************************************************************************
	 * 수신자:server, client
	 * 기능: return empty string when value is null..
	 *****************************************************************************************************/
	public final static String trimNull(Object src) {
		// Returns "" for null; otherwise returns the object's text with surrounding whitespace
		// trimmed.
		if(src == null) return "";
		return src.toString().trim();
	}


	/*****************************************************************************************************
	 * 수신자:server, client
	 * 기능: return exception string
	 *****************************************************************************************************/
	public final static String exToString(Throwable ex) {
	    // With no name, no "name=>" header line is written.
	    return exToString(null, ex);
	}
	
	/**
	 * Writes an optional "name=>" line and then the stack trace. A SQLException also adds its
	 * ErrorCode and SqlState lines. If writing fails, the method falls back to ex.toString().
	 */
	public final static String exToString(String name, Throwable ex) {
		try {
			synchronized(INNER_EXCEPTION_PROCESS_STRING_WRITER) {
				INNER_EXCEPTION_PROCESS_STRING_WRITER.reset();
				if(name != null) {
					INNER_EXCEPTION_PROCESS_PRINT_WRITER.write(name);
					INNER_EXCEPTION_PROCESS_PRINT_WRITER.println("=>");
				}
				ex.printStackTrace(INNER_EXCEPTION_PROCESS_PRINT_WRITER);
				if(ex instanceof SQLException) {
					SQLException sex = (SQLException)ex;
					INNER_EXCEPTION_PROCESS_PRINT_WRITER.write("ErrorCode:");
					INNER_EXCEPTION_PROCESS_PRINT_WRITER.write(String.valueOf(sex.getErrorCode()));
					INNER_EXCEPTION_PROCESS_PRINT_WRITER.write("\r\n");
					INNER_EXCEPTION_PROCESS_PRINT_WRITER.write("SqlState:");
					INNER_EXCEPTION_PROCESS_PRINT_WRITER.write(sex.getSQLState());
					INNER_EXCEPTION_PROCESS_PRINT_WRITER.write("\r\n");
				}
				return INNER_EXCEPTION_PROCESS_STRING_WRITER.toString();
			}
		}
		catch(Throwable e) {
			return ex.toString();
		}
	}

	
}
