/*
 * Hashes the text's UTF-8 bytes with SHA-256 and writes the 32-byte digest as 64 lower-case hex
 * digits.
 */
package pluto.util.convert;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * One-way hash: SHA-256 of the UTF-8 text, as lower-case hex.
 */
public class SHA256 {

	public static String encode(String src) {
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("SHA-256").digest(src.getBytes(StandardCharsets.UTF_8));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		StringBuilder hex = new StringBuilder(64);
		for (byte b : digest) {
			// High nibble first, masked so that negative bytes carry no sign; byte 0x0A becomes
			// "0a".
			hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return hex.toString();
	}
}
