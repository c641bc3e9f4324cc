package mercury.contents.common.util;

/**
 * The tracking value encoder of the content producers: the same "KEY=value" BASE64 scheme as
 * pluto.util.convert.TrackingInfoConvertor, plus the server id.
 */
public class TrackingInfoConvertor extends pluto.util.convert.TrackingInfoConvertor {

	private static final String ATTENDTION_TR_SERVER_ID = "SERVER_ID".concat("=");

	public static final String enc_SERVER_ID(String id) {
		return encode(ATTENDTION_TR_SERVER_ID.concat(id));
	}
}
