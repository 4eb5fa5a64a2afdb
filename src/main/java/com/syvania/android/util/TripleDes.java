package com.syvania.android.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app server protocol's cipher: DESede/ECB/PKCS5Padding with the one 24-byte key below, the
 * cipher text carried as Base64; and md5 as lowercase hex (names of downloaded files).
 */
public class TripleDes {
	private static final String ALGORITHM = "DESede";
	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";
	private static final byte[] KEY = "N7h#pR2x!Lq9@wV4^sK8&zD1".getBytes(StandardCharsets.US_ASCII);

	public static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The UTF-8 text encrypted, as Base64. */
	public static String encrypt(String str) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, ALGORITHM));
			byte[] enc = cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(enc);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The text of Base64 cipher text made by encrypt; throws when it is not such text. */
	public static String decrypt(String str) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, ALGORITHM));
		byte[] dec = cipher.doFinal(Base64.getDecoder().decode(str.trim()));
		return new String(dec, StandardCharsets.UTF_8);
	}
}
