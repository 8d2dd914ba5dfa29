package com.chinamobile.mobileticket.util;

import android.util.Log;

/**
 * Thin wrapper of android.util.Log. A null tag or message is logged as "null", and tags of any
 * length are accepted (Log.isLoggable is not used).
 */
public class LogUtil {

	private static String t(String tag) {
		return tag == null ? "null" : tag;
	}

	private static String m(String msg) {
		return msg == null ? "null" : msg;
	}

	public static void v(String tag, String msg) {
		Log.v(t(tag), m(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(t(tag), m(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(t(tag), m(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(t(tag), m(msg));
	}

	public static void w(String tag, String msg, Throwable tr) {
		Log.w(t(tag), m(msg), tr);
	}

	public static void e(String tag, String msg) {
		Log.e(t(tag), m(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(t(tag), m(msg), tr);
	}
}
