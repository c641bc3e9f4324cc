/*
 * STAND-IN for the maker's shared library (com.humuson.tms.common.security.HumusonDecryptor), which is
 * not to be had: decrypts what HumusonEncryptor writes; throws on text that is not such a cipher text.
 */
package com.humuson.tms.common.security;

import javax.crypto.Cipher;

public class HumusonDecryptor {

	public static String decrypt(String text) throws Exception {
		return decrypt(text, HumusonCipher.DEFAULT_KEY);
	}

	public static String decrypt(String text, String key) throws Exception {
		return decrypt(text, key, false);
	}

	public static String decrypt(String text, String key, boolean urlSafe) throws Exception {
		return HumusonCipher.run(Cipher.DECRYPT_MODE, text, key, urlSafe);
	}
}
