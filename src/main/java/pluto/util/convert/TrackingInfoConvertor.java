/*
 * Builds and reads tracking tokens. Each enc_ method puts a fixed key and "=" in front of a value,
 * such as "POST_ID=" + id, and encodes the whole string with BASE64.encode. decode reverses encode
 * and keeps its input whenever that input cannot be read as such a token.
 */
package pluto.util.convert;

import pluto.log.Log;

public class TrackingInfoConvertor implements Log {

	/**
	 * Each key ends in "=", e.g. "POST_ID=", and decode relies on that sign being present.
	 */
	private static final String ATTENDTION_TR_MAIL_ID = "POST_ID".concat("=");
	private static final String ATTENDTION_TR_MEMBER_ID = "M_ID".concat("=");
	private static final String ATTENDTION_TR_CLOSE = "TC".concat("=");
	private static final String ATTENDTION_TR_CID = "CID".concat("=");
	private static final String ATTENDTION_TR_KIND = "KIND".concat("=");
	private static final String ATTENDTION_TR_SEND_TYPE = "STYPE".concat("=");
	private static final String ATTENDTION_TR_LOG_LIST_TABLE = "LIST_TABLE".concat("=");
	
	
	public TrackingInfoConvertor() {
	}
	public static final String encode(final String s){
		return BASE64.encode(s);
	}
	/**
	 * Every token built here contains '='. A decoded result without one, or a decode that throws,
	 * is treated as not a token, and the argument is returned unchanged.
	 */
	public static final String decode(final String s){
		String result ="";
		try{
			result = BASE64.decode(s);
			if(result.indexOf("=")<0){
				result = s;//base encode error if return org value
			}
		}catch(Exception e){
			result = s;
		}
		return result;
	}
	public static final String enc_MAIL_ID(String id){
		return  BASE64.encode(ATTENDTION_TR_MAIL_ID.concat(id));
	}
	public static final String enc_MEMBER_ID(String id){
		return BASE64.encode(ATTENDTION_TR_MEMBER_ID.concat(id));
	}
	public static final String enc_CLOSE(String id){
		return BASE64.encode(ATTENDTION_TR_CLOSE.concat(id));
	}
	public static final String enc_CID(String id){
		return BASE64.encode(ATTENDTION_TR_CID.concat(id));
	}
	public static final String enc_KIND(String id){
		return BASE64.encode(ATTENDTION_TR_KIND.concat(id));
	}
	public static final String enc_SEND_TYPE(String id){
		return BASE64.encode(ATTENDTION_TR_SEND_TYPE.concat(id));
	}
	public static final String enc_LIST_TABLE(String id){
		return BASE64.encode(ATTENDTION_TR_LOG_LIST_TABLE.concat(id));
	}	
}
