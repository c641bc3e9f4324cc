/*
 * STAND-IN for the maker's shared library (com.humuson.tms.common.security), which is not to be had:
 * the AES cipher behind HumusonEncryptor and HumusonDecryptor. It really round-trips (JDK AES);
 * it does not reproduce the maker's format.
 */
package com.humuson.tms.common.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class HumusonCipher {

	/** the key of the one-argument forms (configuration passwords). */
	static final String DEFAULT_KEY = "tms.config.secret";

	static String run(int mode, String text, String key, boolean urlSafe) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
		if (mode == Cipher.ENCRYPT_MODE) {
			byte[] out = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return (urlSafe ? Base64.getUrlEncoder() : Base64.getEncoder()).encodeToString(out);
		}
		byte[] in = (urlSafe ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(text.trim());
		return new String(cipher.doFinal(in), StandardCharsets.UTF_8);
	}
}
