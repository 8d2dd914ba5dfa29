/*
 * Thin static wrapper over android.util.Base64 that fixes the flags, so every caller encodes and
 * decodes the same way.
 */
package com.chinamobile.mobileticket.util;

/**
 * Standard Base64 (with + and /), handed on to android.util.Base64. Encoding adds no line breaks;
 * decoding skips them.
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(byte[] data) {
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
