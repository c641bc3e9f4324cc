package pluto.secure.crypto;

import com.humuson.tms.common.security.HumusonDecryptor;
import com.humuson.tms.common.security.HumusonEncryptor;

import pluto.config.eMsSystem;

/**
 * Encryption of member data (e-mail addresses, phone numbers) with the key member.info.encrypt.key,
 * in the form HumusonEncryptor/HumusonDecryptor use, so values the list maker writes either way read back.
 */
public class CryptoUtil {

	private static String defaultKey() {
		return eMsSystem.getProperty("member.info.encrypt.key", "CHANGE_ME_ENCRYPT_KEY");
	}

	public static String enEmailAddr(String email) throws Exception {
		return HumusonEncryptor.encrypt(email, defaultKey(), false);
	}

	public static String deEmailAddr(String cipher) throws Exception {
		return HumusonDecryptor.decrypt(cipher, defaultKey(), false);
	}

	public static String decrypt(String cipher, String kind) throws Exception {
		return decrypt(cipher, kind, defaultKey());
	}

	public static String decrypt(String cipher, String kind, String key) throws Exception {
		return HumusonDecryptor.decrypt(cipher, key, false);
	}
}
