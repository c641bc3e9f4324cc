/*
 * Shared vocabulary for the log pipeline. The string constants are keys into the property maps
 * that composers, parsers, filters and updators exchange. The short constants are outcome levels,
 * and the int constants give the slot layout of a recipient-info array. Every interface in this
 * package that extends Log inherits these names, so implementations use them without
 * qualification.
 */
package pluto.log;

public interface Log
{
    /**
     * The constant names and their stored key text do not always match, for example LOG_MAIL_ID
     * maps to the key "POST_ID", so code must compare against the values, not the names.
     */
    public static final String LOG_SEND_TYPE        = "STYPE";

    // Member Extend Setting
    static final public String LOG_T_DATE           = "T_DATE";
    static final public String LOG_T_DATE_YYYYMMDD  = "T_DATE_YYYYMMDD";
    static final public String LOG_MEMBER_ID        = "M_ID";
	static final public String LOG_MEMBER_NAME  	= "M_NAME";
	static final public String LOG_MEMBER_ID_SEQ	= "M_ID_SEQ";
    static final public String LOG_LIST_TABLE       = "LIST_TABLE";
    static final public String LOG_MAIL_ID          = "POST_ID";
	static final public String LOG_SECURE_FLAG  	= "SECURE_FLAG";
	static final public String LOG_ADDITIONAL_INFO	= "ADDITIONAL_INFO";
	static final public String LOG_PRIORITY         = "PRIORITY";

	// SMS Extend Setting
	static final public String LOG_SERVER_ID 		= "SERVER_ID";
	static final public String LOG_SMS_TYPE 		= "SMS_TYPE";
	static final public String LOG_IP 				= "LOG_IP";
	static final public String LOG_MOBILE_TR 		= "MOBILE_CODE";
	static final public String LOG_WORKDAY 			= "WORKDAY";
	static final public String LOG_SEQNO 			= "SEQNO";
	static final public String LOG_WORK_SEQ 		= "WORK_SEQ";

    // TR ID parser
	static final public String LOG_TR_KIND 					= "KIND";
	/**
	 * The parser keys here are short tokens such as "TC", "CID" and "DT", and "KIND" selects the
	 * record kind.
	 */
	static final public String LOG_TR_CLOSE 				= "TC";
	static final public String LOG_TR_CID 					= "CID";
	static final public String LOG_TR_DUR_TIME 				= "DT";
	static final public String LOG_TR_LOG_DATE 				= "TIME_YYYYMMDD";
	static final public String LOG_TR_RESEARCH_VARIABLES	= "RESEARCH_VARIABLES";
	static final public String LOG_TR_SERVER_ID 			= "SERVER_ID";

	/**
	 * These are keys for channel type and row id, followed by device OS and notification flag.
	 */
	public static final String LOG_CHANNEL_TYPE     = "CHANNEL_TYPE";
    public static final String LOG_ROWID            = "ROW_ID";

    public static final String LOG_OS               = "OS";
    public static final String LOG_NOTI_FLAG        = "NOTI_FLAG";

    public static final String LOG_MAIL_TYPE        = "MSG_TYPE";
    public static final String LOG_MAIL_TYPE_SEQ    = "MSG_TYPE_SEQ";
    public static final String LOG_MEMBER_MAIL_ID   = "MEMBER_MAIL_ID";

    public static final String LOG_ANS01 = "ANS01";
    public static final String LOG_ANS02 = "ANS02";
    public static final String LOG_ANS03 = "ANS03";

	/**
	 * These are keys for transaction type, transaction code and processing step.
	 */
	public static final String LOG_T_TYPE = "T_TYPE";
	public static final String LOG_T_CODE = "T_CODE";
	public static final String LOG_STEP   = "STEP";

    // MOBILE
    public static final String LOG_TOKEN_ID 	             = "TOKEN_ID";

    // MAIL
    public static final String LOG_MX_RECORD                 = "MX_RECORD";
    public static final String LOG_DELAY	        	     = "DELAY";
    public static final String LOG_DOMAIN 		     	     = "DOMAIN";
    public static final String LOG_WORKER 		     	     = "WORKER";
    public static final String LOG_ETC_LOG		     	     = "ETC_LOG";
    public static final String LOG_MGS_SEQ                   = "MGS_SEQ";
    public static final String LOG_LIMIT_DATE                = "LIMIT_DATE";
    public static final String LOG_MAPPING                   = "MAPPING";

    /**
     * LOG_NEXT_GENERATE's key text is "NEXT_GEN".
     */
    public static final String LOG_NEXT_GENERATE             = "NEXT_GEN";
    public static final String LOG_TOKEN_ENCRYPT             = "TOKEN_ENCRYPT";

	/**
	 * The levels run from 1 for start and 2 for success to 3 through 6 for the error categories,
	 * so any level of 3 or more marks an error.
	 */
	public static final short LOG_LEVEL_START  		= 1;
	public static final short LOG_LEVEL_SUCCESS  	= 2;
	public static final short LOG_LEVEL_C_ERROR 	= 3;
	public static final short LOG_LEVEL_N_ERROR 	= 4;
	public static final short LOG_LEVEL_X_ERROR 	= 5;
	public static final short LOG_LEVEL_DENY_ERROR  = 6;

	/**
	 * Multiple recipient records packed into one string are separated by this three-character
	 * token.
	 */
	public static final String DELIMINATOR_MUTI_RCPT_INFO = "<*>";
	/**
	 * This equals the count of INDEX_OF constants below, 0 through 15, so an array of this size
	 * has one slot per field.
	 */
	public static final int SIZE_OF_RCPT_ARRAY = 16;

	/**
	 * The array slots run in order: kind, post id, member id, token, content, spool, sender,
	 * domain, parsed message, step, list table, encrypted address, row id, OS, notification flag,
	 * priority.
	 */
	public static final int INDEX_OF_SEND_KIND 		= 0;
	public static final int INDEX_OF_POST_ID 		= 1;
	public static final int INDEX_OF_MEMBER_ID 		= 2;
	public static final int INDEX_OF_TOKEN_ID 		= 3;
	public static final int INDEX_OF_CONTENT 		= 4;
	public static final int INDEX_OF_SPOOL			= 5;
	public static final int INDEX_OF_MAIL_FROM 		= 6;
	public static final int INDEX_OF_DOMAIN 		= 7;
	public static final int INDEX_OF_PARSING_MESSAGE= 8;
	public static final int INDEX_OF_STEP 			= 9;
	public static final int INDEX_OF_LIST_TABLE 	= 10;
	public static final int INDEX_OF_EMAIL_ENCRYPT 	= 11;
	public static final int INDEX_OF_ROWID 			= 12;
	public static final int INDEX_OF_OS 			= 13;
	public static final int INDEX_OF_NOTI_FLAG 		= 14;
	public static final int INDEX_OF_PRIORITY 		= 15;

}
