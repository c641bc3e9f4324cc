package pluto.mail;

import pluto.log.Log;

/**
 * @class          SendState
 */
public class SendState implements Log {

	public static final short WAIT = -1; // 고객의 sender 전송을 기다리는 단계 

	public static final short START = 0; // SMTP 전송시작

	public static final short CONNECT = 1; // 접속, 링크 오픈

	public static final short INIT = 2; // 처음 인사

	public static final short HELO = 3; // HELO

	public static final short MAIL_FROM = 4; // MAIL FROM

	public static final short RCPT_TO = 5; // RCPT TO

	public static final short DATA = 6; // DATA

	public static final short DATA_BODY = 7; // Sending Body

	public static final short QUIT = 8; // QUIT

	public static final short CLOSE = 9; // 실제 접속 종료

	public static final short RSET = 99; // 타임아웃

	public static final short SEQ = 97; // 전송순차번호

	public static final short RELAY = 98; // Relay 사용 선언
	

	private String MESSAGE = null; // Stage에 설명

	private String RETURN_CODE = null; // 응답코드

	private int RETURN_CODE_VALUE = 0; // 응답코드

	private short LEVEL = 0; // 실패레벨


	/**
	 * code must not be null. Level mapping: "00" gives 2, "11" gives 1, 95 gives 5, 50 gives 6,
	 * any other value up to 60 gives 3, and anything above gives 4. That includes unparsable
	 * codes, which become 99.
	 */
	public void set(String msg, String code) {
		MESSAGE = msg;
		RETURN_CODE = code;
		try {
			RETURN_CODE_VALUE = Integer.parseInt(code);
		} catch (Exception e) {
			RETURN_CODE_VALUE = 99;
		}

		if (code.equals("00")) // Accept
			LEVEL = 2;
		else if (code.equals("11")) // Reset
			LEVEL = 1;
		else if (RETURN_CODE_VALUE == 95) // Error
			LEVEL = 5;
		else if (RETURN_CODE_VALUE <= 60 && RETURN_CODE_VALUE != 50)
			LEVEL = 3;
		else if (RETURN_CODE_VALUE == 50)
			LEVEL = 6; // 고객님 동게이사트 에러
		else
			LEVEL = 4;

	}

	public String getMESSAGE() {
		return MESSAGE;
	}

	public String getRETURN_CODE() {
		return RETURN_CODE;
	}

	public int getRETURN_CODE_VALUE() {
		return RETURN_CODE_VALUE;
	}

	/**
	 * Only positive codes count as errors. "00" parses to 0 and is not one; an unparsable code
	 * (99) is.
	 */
	public boolean isError() {
		return RETURN_CODE_VALUE > 0;
	}

	public short getLogLevel() {
		return LEVEL;
	}
	
	public void setLogLevel(short level) {
		LEVEL = level;
	}
	
	/**
	 * After reset the value is -1, so isError is false until the next set.
	 */
	public void reset(){
		MESSAGE = null;
		RETURN_CODE = null;
		RETURN_CODE_VALUE = -1;
		LEVEL = 1;
	}

	private String MGS_SEQ = null;
	/**
	 * @return the mGS_SEQ
	 */
	public String getMGS_SEQ() {
		return MGS_SEQ;
	}

	/**
	 * @param mgs_seq the mGS_SEQ to set
	 */
	public void setMGS_SEQ(String mgs_seq) {
		MGS_SEQ = mgs_seq;
	}

}
