package pluto.lang;

////////////////////////////////////////////////////////////////////////////////
/**
 * eMsTypes Class for enumeration.
 */
////////////////////////////////////////////////////////////////////////////////
public interface eMsTypes {

	/** BASE 64 SIGN */
	public static final short ENC_BASE64     = 1;

	/** QP SIGN */
	public static final short ENC_QP         = 2;

	/** UUENCODE SIGN */
	public static final short ENC_UUENCODE   = 3;

	/** 8BIT SIGN */
	public static final short ENC_8BIT       = 4;

	/** 7BIT SIGN */
	public static final short ENC_7BIT       = 5;

	/** BASE text message */
	public static final short BASE_TEXT_MESSAGE = 1;

	/** BASE html message */
	public static final short BASE_HTML_MESSAGE = 2;

	/** Attach text message */
	public static final short ATTACH_TEXT_MESSAGE = 3;

	/** Attach html message */
	public static final short ATTACH_HTML_MESSAGE = 4;

	/** Attach binary message */
	public static final short ATTACH_BINARY_MESSAGE = 5;

	/** Attach image message */
	public static final short ATTACH_IMAGE_MESSAGE = 6;

	/** text flag */
	public static final short TEXT_PLAIN       = 1;

	/** html flag */
	public static final short TEXT_HTML        = 2;

	/** FORM TEXT TYPE(레터관련) */
	public static final short FORM_TEXT_TYPE           = 1;

	/** FORM TEXT AREA TYPE(레터관련) */
	public static final short FORM_TEXTAREA_TYPE       = 2;

	/** CHECK BOX TYPE(레터관련) */
	public static final short FORM_CHECKBOX_TYPE       = 3;

	/** RADIO BOX TYPE(레터관련) */
	public static final short FORM_RADIO_TYPE          = 4;

	/** SELECT TYPE(레터관련) */
	public static final short FORM_SELECT_TYPE         = 5;

	/** SELECT TYPE(레터관련) */
	public static final String FORM_SELECT_DISPLAY         = "SELECT";

	/** TEXT TYPE(레터관련) */
	public static final String FORM_TEXT_DISPLAY           = "TEXT";

	/** RADIO BOX TYPE(레터관련) */
	public static final String FORM_RADIO_DISPLAY          = "RADIO BOX";

	/** CHECK BOX TYPE(레터관련) */
	public static final String FORM_CHECKBOX_DISPLAY       = "CHECK BOX";

	/** TEXT AREA TYPE(레터관련) */
	public static final String FORM_TEXTAREA_DISPLAY       = "TEXT AREA";

	/** KIND OF TRACKING MAIN SEND */
	public static final String TRACKING_KIND_OF_MAIN_SEND       = "M";

    /** KIND OF TRACKING MAIN BULK SEND */
    public static final String TRACKING_KIND_OF_MAIN_BULK_SEND       = "B";
    
	/** KIND OF TRACKING AUTO SEND */
	public static final String TRACKING_KIND_OF__AUTO_SEND      = "A";

	/** KIND OF TRACKING TEST MAIN SEND */
	public static final String TRACKING_KIND_OF_MAIN_TEST_SEND       = "MT";

    /** KIND OF TRACKING TEST BULK SEND */
    public static final String TRACKING_KIND_OF_MAIN_BULK_TEST_SEND  = "BT";
    
	/** KIND OF TRACKING TEST AUTO SEND */
	public static final String TRACKING_KIND_OF__AUTO_TEST_SEND      = "AT";

	/** CLICK ID OF DURATION TIME */
	public static final String CLICK_ID_OF_DURATION_TIME = "CLOSE";

	/** CLICK ID OF OPEN */
	public static final String CLICK_ID_OF_OPEN          = "000";

    /** MIME MIME BODY */
    public static final short MIME_BODY  = 1;

	/** SIMPLE MIME BODY */
	public static final short SIMPLE_BODY  = 2;

    ////////////////////////////////////////////////////////////////////////////
    // MIME PARSER INSTANCE
    ////////////////////////////////////////////////////////////////////////////
	
	/** BODY PARSER INSTANCE */
	public static final short BODYPARSER_INSTANCE = 1;

	/** MESSAGE INSTANCE */
	public static final short MESSAGE_INSTANCE = 2;
	
	/** MAIL BODY INSTANCE */
	public static final short MAILBODY_INSTANCE = 3;

	/** SEND TASK INSTANCE */
	public static final short SENDTASK_INSTANCE = 4;
	
	/** CONTENTPD INSTANCE */
	public static final short CONTENTPD_INSTANCE = 5;

	/** LISTMAKER INSTANCE */
	public static final short LISTMAKER_INSTANCE = 6;

	/** SPOOL TASK INSTANCE */
	public static final short SPOOLTASK_INSTANCE = 7;

    ////////////////////////////////////////////////////////////////////////////
    // KEY String and Key Info
    ////////////////////////////////////////////////////////////////////////////

	/** KEY : SECURE SALT */
	public String KEY_SECURE_PWD = "SECURE_KEY_PLACEHOLDER";

	/** KEY : RCPT METHOD MULTIPLE_RCPT OR SINGLE_RCPT */
    public static final short MULTIPLE_RCPT = 1;

    /** KEY : RCPT METHOD MULTIPLE_RCPT OR SINGLE_RCPT */
    public static final Short SHORT_MULTIPLE_RCPT = new Short( MULTIPLE_RCPT);

    /** KEY : RCPT METHOD MULTIPLE_RCPT OR SINGLE_RCPT */
    public static final short SINGLE_RCPT = 2;

    /** KEY : RCPT METHOD MULTIPLE_RCPT OR SINGLE_RCPT */
    public static final Short SHORT_SINGLE_RCPT = new Short( SINGLE_RCPT);

    /** KEY : Working Day */
    public static final String KEY_WORKDAY = "^WORKDAY^";

    /** KEY : SEQ NO (SEQ 번호) */
    public static final String KEY_SEQNO = "^SEQNO^";

    /** KEY : RESEND SEQ NO */
    public static final String KEY_RESEND_SEQ = "^RESENDSEQ^";

    /** KEY : MEMBER_ID (수신자 회원번호) */
    public static final String KEY_MEMBER_ID = "^MEMBER_ID^";

    /** KEY : MEMBER_ID_SEQ (MEMBER ID SEQ NO) */
    public static final String KEY_MEMBER_ID_SEQ = "^MEMBER_ID_SEQ^";

    /** KEY : TO EMAIL (수신자 이메일 주소) */
    public static final String KEY_TO_EMAIL = "^TO_EMAIL^";

    /** KEY : TO NAME (수신자 성명) */
    public static final String KEY_TO_NAME = "^TO_NAME^";

    /** KEY : POST_ID (발신번호) */
    public static final String KEY_POST_ID = "^POST_ID^";

    /** KEY : MAPPING (매칭 정보 리스트 String 정보의 보간을 위한 Mapping) */
    public static final String KEY_MAPPING = "^MAPPING^";

    /** KEY : PREVIEW CONTENTS (에디터 상의 본문) */
    public static final String KEY_PREVIEW_CONTENTS = "^PREVIEW_CONTENTS^";

    /** KEY : LIST TABLE (회원 리스트의 로컬 파일 정보(수신자 본문내용 출력시)) */
    public static final String KEY_LIST_TABLE = "^LIST_TABLE^";

    /** KEY : CONTENT INFO (컨텐츠 정보의 로컬 파일정보(수신자 본문내용 출력시)) */
    public static final String KEY_CONTENT_INFO = "^CONTENT_INFO^";
    
    /** KEY : FILE NAME FOR SAVE CONTENTS */
    public static final String KEY_FILE_NAME = "^FILE_NAME^";

    /** KEY : FILE CONTENTS FOR SAVE CONTENTS */
    public static final String KEY_FILE_CONTENTS = "^FILE_CONTENTS^";
    
    /** MULTI RCPT CONTENTS 배열정보 */
    public static final int MULTI_RCPT_CONTENT_ARRAY_SIZE = 3;

    /** MULTI RCPT CONTENTS 배열정보 MAILBODY INDEX */
    public static final int MULTI_RCPT_CONTENT_MAILBODY_INDEX = 0;

    /** MULTI RCPT CONTENTS 배열정보 DOMAIN INDEX */
    public static final int MULTI_RCPT_CONTENT_DOMAIN_INDEX = 1;

    /** MULTI RCPT CONTENTS 배열정보 RCPT INDEX */
    public static final int MULTI_RCPT_CONTENT_RCPT_INDEX = 2;

}

/* eof */
