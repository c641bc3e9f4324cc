/*
 * STAND-IN for the maker's shared library (com.humuson.tms.common.security.HumusonEncryptor), which is
 * not to be had: AES encryption that HumusonDecryptor reverses.
 */
package com.humuson.tms.common.security;

import javax.crypto.Cipher;

public class HumusonEncryptor {

	public static String encrypt(String text, String key, boolean urlSafe) throws Exception {
		return HumusonCipher.run(Cipher.ENCRYPT_MODE, text, key, urlSafe);
	}
}
