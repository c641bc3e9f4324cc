/*
 * String keys and codes shared by the mail filter types: property names under which a filter's log
 * record stores its status code, message, result email and domain, the connecting host, sender,
 * recipient and dates, plus parse-stage codes and the failure result value.
 */
package pluto.mail.filter;

public interface FilterLog
{
	public static final String LOG_STATUS_RETURN_CODE = "STATUS_RESULT_CODE";
	public static final String LOG_STATUS_RETURN_MSG  = "STATUS_RESULT_MSG";
	public static final String LOG_STATUS_RESULT_EMAIL  = "STATUS_RESULT_EMAIL";
	public static final String LOG_STATUS_RESULT_DOMAIN  = "STATUS_RESULT_DOMAIN";
	public static final String LOG_CONNECT_HOST =    "CONNECT_FROM";
	public static final String LOG_CONNECT_HOST_NAME = "CONNECT_HOST";
	public static final String LOG_MAIL_FROM    = "MAIL_FROM";
	public static final String LOG_RCPT_TO = "RCPT_TO";
	public static final String LOG_RECEIVED_DATE = "CONNECT_TIME";
	public static final String LOG_HEADER_DATE = "HEADER_DATE";
	/**
	 * Each name is wrapped in square brackets and the pieces are joined with no separator, so a
	 * caller can search this one string for "[NAME]".
	 */
	public static final String MEAN_HEADER_IDS =
		"[RESULT_CODE]" +
		"[RESULT_MSG]" +
		"[RESULT_EMAIL]" +
		"["+LOG_STATUS_RETURN_CODE+"]"+
		"["+LOG_STATUS_RETURN_MSG+"]"+
		"["+LOG_STATUS_RESULT_EMAIL+"]"+
		"[RFC822-TO]"
		
		;
	
	public final static int RESULT_FAIL = -1;
	
	/**
	 * Parse-stage codes: connection header, received message and original message, numbered 1 to
	 * 3.
	 */
	public final static int PARSE_CONNECT_HEADER =  1;
	public final static int PARSE_RECEIVE_MESSAGE = 2;
	public final static int PARSE_ORIGINAL_MESSAGE= 3;
	
	public final static String
	UPDATE_INDEX_RESULT_CODE = "RESULT_CODE";
}
