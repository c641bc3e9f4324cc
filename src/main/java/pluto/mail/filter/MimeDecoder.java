/*
 * Splits a raw mail string at its first blank line (CRLF CRLF), lowercases the header block and
 * classifies it by its Content-Type value. Text parts have their charset and transfer encoding
 * extracted and are passed with the body to parseEncodeType, which returns null in this class.
 * Multipart bodies are cut at each boundary delimiter, and every part is parsed again by the same
 * method, so nested multiparts recurse; the first non-null result wins. The extract helpers search
 * the lowercased header, and extractBoundary reuses those offsets on the original-case text so the
 * boundary keeps its case.
 */
package pluto.mail.filter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimeDecoder
{
	private static final Logger log = LoggerFactory.getLogger(MimeDecoder.class);

	/**
	 * Accepts any object and does nothing.
	 */
	static public synchronized void init(Object tmp) throws Exception{}
	
	public final static int UNKNOWN_TYPE = -1;
	
	public final static String CONTENT_ENCODING_BASE64_INDEX = "base64";
	public final static int CONTENT_ENCODING_BASE64 = 1;
	
	public final static String CONTENT_ENCODING_8BIT_INDEX = "8bit";
	public final static int CONTENT_ENCODING_8BIT = 2;
	
	public final static String CONTENT_ENCODING_7BIT_INDEX = "7bit";
	public final static int CONTENT_ENCODING_7BIT = 3;
	
	public final static String CONTENT_ENCODING_QUOTED_PRINTABLE_INDEX = "quoted-printable";
	public final static int CONTENT_ENCODING_QUOTED_PRINTABLE = 4;
	
	public final static String MESSAGE_DELIVERY_STATUS_START_INDEX = "message/delivery-status";
	public final static int CONTENT_TYPE_MESSAGE_DELIVERY_STATUS = 1;
	
	public final static String MESSAGE_RFC822_START_INDEX = "message/rfc822";
	public final static int CONTENT_TYPE_MESSAGE_RFC822 = 2;

	public final static String TEXT_PLAIN_START_INDEX = "text/plain";
	public final static int CONTENT_TYPE_TEXT_PLAIN = 3;

	public final static String TEXT_HTML_START_INDEX = "text/html";
	public final static int CONTENT_TYPE_TEXT_HTML = 4;

	public final static String MULTIPART_START_INDEX = "multipart/";
	public final static int CONTENT_TYPE_MULTIPART = 5;

	public final static String CONTENT_TYPE_INDEX = "content-type:";
	public final static String HEADER_TYPE_DELIM = ";";
	
	public final static String CHAR_SET_INDEX = "charset=\"";
	public final static String CHAR_SET_DELIM = "\"";
	
	public final static String BOUNDARY_INDEX = "boundary=\"";
	public final static String BOUNDARY_DELIM = "\"";
	
	public final static String ENCODING_INDEX = "content-transfer-encoding:";
	public final static String ENCODING_DELIM = "\n";
	
	/**
	 * Characters that end an unquoted boundary value: space, semicolon, CR, LF, tab and double
	 * quote.
	 */
	protected final static char[] CONTENT_TYPE_ELM = " ;\r\n\t\"".toCharArray();
	
	public MimeDecoder()
	{
	}
	
	public FilteringResult parseStringType(ReturnFilter filter, final String MAIL_BODY) throws Exception
	{
		if ( log.isDebugEnabled() ) log.debug("PARSE Main start ");
	
		// Without a blank line there is no header/body split, so the input is not parsed and null
		// is returned.
		int idx_header_limit = MAIL_BODY.indexOf("\r\n\r\n");
		if ( idx_header_limit < 0 )
		{
			if ( log.isDebugEnabled() ) log.debug("Header Limit Null ");
			
			return null;
		}
		
		// Lowercased so keyword searches such as "content-type:" match any case; values needing
		// their case are cut from the original text.
		final String HeaderElm = MAIL_BODY.substring(0, idx_header_limit).toLowerCase();
		
		int content_type = extractContentType(HeaderElm);
		switch ( content_type )
		{
			case CONTENT_TYPE_TEXT_PLAIN:
			case CONTENT_TYPE_TEXT_HTML:
			{
				if ( log.isDebugEnabled() ) log.debug("Case Text:");
				
				String charset = extractCharSet(HeaderElm);
				int enc_type = extractContentEncoding(HeaderElm);
				if ( enc_type == UNKNOWN_TYPE )
				{
					if ( log.isDebugEnabled() ) log.debug("Unknown ENC_TYPE Skip");
					return null;
				}
				
				// The body passed on starts at the blank line itself, so it begins with CRLF CRLF.
				return parseEncodeType(filter, MAIL_BODY.substring(idx_header_limit), charset, enc_type); 
			}
			// message/rfc822, delivery-status and unknown types all end in the null return below.
			case CONTENT_TYPE_MESSAGE_RFC822:
			{
				if ( log.isDebugEnabled() ) log.debug("Case MESSAGE 822:");
				 
				break;
			}
			case CONTENT_TYPE_MULTIPART:
			{
				if ( log.isDebugEnabled() ) log.debug("Case MultiPart");
				
				// Delimiter lines are the boundary value prefixed with two dashes, e.g.
				// boundary="abc" gives "--abc".
				String boundaryString =  "--"+extractBoundary(HeaderElm, MAIL_BODY.substring(0, idx_header_limit));
				if ( log.isDebugEnabled() ) log.debug("Boundary", boundaryString);
				
				// walk each part between boundaries and return the first non-null result
				int idx_boundary_start = MAIL_BODY.indexOf(boundaryString, idx_header_limit);
				int idx_boundary_end = idx_header_limit;
				
				do
				{
					// A part runs from just after one delimiter to the start of the next; the
					// closing "--abc--" is itself a match, so the last part ends there. Example:
					// "--abc X --abc Y --abc--" yields parts " X " and " Y ".
					idx_boundary_end = MAIL_BODY.indexOf(boundaryString, idx_boundary_start+boundaryString.length());
					// When no further delimiter follows, scanning stops; text after the last
					// delimiter is never parsed.
					if ( idx_boundary_end < 0 ) break;
					
					// Each part carries its own header block, so it goes through the same
					// content-type dispatch.
					FilteringResult returnValue = parseStringType(filter, MAIL_BODY.substring(idx_boundary_start+boundaryString.length(), idx_boundary_end));
					if ( returnValue != null ) return returnValue;
					
					idx_boundary_start = idx_boundary_end;
				}
				while ( idx_boundary_start >= 0 );
				break;
			}
		}
			
		return null;
	}

	/**
	 * Returns null here; the multipart loop treats null as a cue to try the next part.
	 */
	public FilteringResult parseEncodeType(ReturnFilter filter, String MAIL_BODY, String charset, int ENC_TYPE) throws Exception
	{
		return null;
	}
	
	protected int extractContentType(String HEADER_BODY) 
	{
		// Only the first "content-type:" occurrence in the header is used.
		final int idx1 = HEADER_BODY.indexOf(CONTENT_TYPE_INDEX);
		
		if ( idx1 < 0 ) 
		{
			if ( log.isDebugEnabled() ) log.debug("CONTENT_TYPE_INDEX not found", HEADER_BODY);
			return UNKNOWN_TYPE;
		}
		
		final int idx1_start = idx1 + CONTENT_TYPE_INDEX.length();
		final int idx2 = HEADER_BODY.indexOf(HEADER_TYPE_DELIM, idx1_start);
		// 10 is the line feed character, marking the end of the header line.
		final int idx3 = HEADER_BODY.indexOf(10, idx1_start);
		String type = null;
		
		if ( idx2 < 0 && idx3 < 0 )
		{
			type = HEADER_BODY.substring(idx1_start).trim();
		}
		else 
		{
			// The type ends at whichever comes first, ';' or line feed. Example: "content-type:
			// text/plain; charset=..." gives "text/plain".
			type = HEADER_BODY.substring(idx1_start, idx2>=0 && (idx3<=0 || idx2 <= idx3)?idx2:idx3).trim();
		}
		
		// Any multipart subtype matches by prefix; the other types must match exactly.
		if ( type.startsWith(MULTIPART_START_INDEX)) return CONTENT_TYPE_MULTIPART; 
		if ( type.equals(MESSAGE_DELIVERY_STATUS_START_INDEX))	return CONTENT_TYPE_MESSAGE_DELIVERY_STATUS;
		if ( type.equals(MESSAGE_RFC822_START_INDEX))	return CONTENT_TYPE_MESSAGE_RFC822;
		if ( type.equals(TEXT_PLAIN_START_INDEX))	return CONTENT_TYPE_TEXT_PLAIN;
		if ( type.equals(TEXT_HTML_START_INDEX))	return CONTENT_TYPE_TEXT_HTML;
		
		log.debug("UNREGIST CONTENT TYPE: ", type);
		
		return UNKNOWN_TYPE;
	}
	
	protected String extractCharSet(String HEADER_BODY)
	{
		// Only the quoted form charset="..." is found; an unquoted charset returns null.
		final int idx1 = HEADER_BODY.indexOf(CHAR_SET_INDEX);
		if ( idx1 < 0 ) return null;
		
		final int idx1_start = idx1 + CHAR_SET_INDEX.length();
		
		final int idx2 = HEADER_BODY.indexOf(CHAR_SET_DELIM,idx1_start);
		if ( idx2 < 0 ) return null;
		
		return HEADER_BODY.substring(idx1_start, idx2).trim();
	}

	protected String extractBoundary(String HEADER_BODY, String org)
	{
		// The quoted form is tried first; its offsets are applied to org, which holds the same
		// header before lowercasing.
		final int idx1 = HEADER_BODY.indexOf(BOUNDARY_INDEX);
		if ( idx1 < 0 ) return extractUnquotedBoundary(HEADER_BODY, org);
		
		final int idx1_start = idx1 + BOUNDARY_INDEX.length();
		
		final int idx2 = HEADER_BODY.indexOf(BOUNDARY_DELIM,idx1_start);
		// An opening quote with no closing quote gives null.
		if ( idx2 < 0 ) return null;
		
		return org.substring(idx1_start, idx2).trim();
	}
	
	/**
	 * Unquoted form: the value runs from "boundary=" to the next space, ';', CR, LF, tab or quote.
	 */
	private String extractUnquotedBoundary(String HEADER_BODY, String org)
	{
		final String key = "boundary=";
		final int idx1 = HEADER_BODY.indexOf(key);
		if ( idx1 < 0 ) return null;
		
		final int idx1_start = idx1 + key.length();
		final String delims = new String(CONTENT_TYPE_ELM);
		int idx2 = idx1_start;
		while ( idx2 < HEADER_BODY.length() && delims.indexOf(HEADER_BODY.charAt(idx2)) < 0 ) idx2++;
		// An empty value, e.g. "boundary=;", returns null.
		if ( idx2 == idx1_start ) return null;
		
		return org.substring(idx1_start, idx2);
	}
	
	protected int extractContentEncoding(String HEADER_BODY)
	{
		int idx1 = HEADER_BODY.indexOf(ENCODING_INDEX);
		
		if ( idx1 < 0 ) 
		{
			if ( log.isDebugEnabled() ) log.debug("ENCODING_INDEX not found so default 8BIT...", HEADER_BODY);
			
			// A part without a transfer-encoding header is treated as 8bit.
			return CONTENT_ENCODING_8BIT;
		}

		idx1 += ENCODING_INDEX.length();
		// The value runs to the line end and is trimmed, which also drops a trailing CR.
		int idx2 = HEADER_BODY.indexOf(ENCODING_DELIM,idx1);
		if ( idx2 < 0 ) idx2 = HEADER_BODY.length();
		String type = HEADER_BODY.substring(idx1,idx2).trim();
		
		if ( type.equals(CONTENT_ENCODING_BASE64_INDEX)) return CONTENT_ENCODING_BASE64;
		if ( type.equals(CONTENT_ENCODING_8BIT_INDEX)) return CONTENT_ENCODING_8BIT;
		if ( type.equals(CONTENT_ENCODING_7BIT_INDEX)) return CONTENT_ENCODING_7BIT;
		if ( type.equals(CONTENT_ENCODING_QUOTED_PRINTABLE_INDEX)) return CONTENT_ENCODING_QUOTED_PRINTABLE;
		
		log.error("UNREGIST ENCODING TYPE: ", type);
		
		return UNKNOWN_TYPE;
	}
}
