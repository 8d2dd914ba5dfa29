/*
 * Builds one DES cipher in encrypt mode at construction and reuses it for every call; encrypt
 * turns UTF-8 text into the hex of the ciphertext.
 */
package com.chinamobile.mobileticket.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) of UTF-8 text, written as hex so that it can go in a URL.
 */
public class DesUtils {

	private static final String DEFAULT_KEY = "YOUR_KEY";

	private Cipher cipher;

	public DesUtils() throws Exception {
		this(DEFAULT_KEY);
	}

	public DesUtils(String key) throws Exception {
		// DESKeySpec uses the first 8 bytes of the key and throws if it has fewer.
		DESKeySpec spec = new DESKeySpec(key.getBytes("UTF-8"));
		cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(spec));
	}

	public String encrypt(String plain) throws Exception {
		// PKCS5 padding rounds the ciphertext up to a multiple of 8 bytes; e.g. 5 bytes of text
		// become 8 bytes, written as 16 hex characters.
		return Hex.encodeHexString(cipher.doFinal(plain.getBytes("UTF-8")));
	}
}
