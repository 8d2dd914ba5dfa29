/*
 * Computes a keyed digest with the platform Mac and hex-encodes it. Any failure, including a null
 * argument, is logged and returned as an empty string instead of being thrown.
 */
package com.chinamobile.mobileticket.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-MD5 of UTF-8 text, as lower-case hex.
 */
public class CryptUtilImpl {

	public static String cryptMd5(String source, String key) {
		try {
			byte[] k = key.getBytes("UTF-8");
			if (k.length == 0) {
				// An empty key is the all-zero block, which the JDK will not take as "".
				k = new byte[64];
			}
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(k, "HmacMD5"));
			return Hex.encodeHexString(mac.doFinal(source.getBytes("UTF-8")));
		} catch (Exception e) {
			LogUtil.e("CryptUtilImpl", "cryptMd5()", e);
			return "";
		}
	}
}
