package com.chinamobile.mobileticket.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's preferences file "MobileTicket", which other code also opens by name.
 */
public class SharePreferenceUtil {

	public static final String NAME = "MobileTicket";

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String getAsString(Context context, String key, String def) {
		return sp(context).getString(key, def);
	}

	public static void setString(Context context, String key, String value) {
		sp(context).edit().putString(key, value).commit();
	}

	public static int getAsInt(Context context, String key, int def) {
		return sp(context).getInt(key, def);
	}

	public static void setInt(Context context, String key, int value) {
		sp(context).edit().putInt(key, value).commit();
	}

	public static long getAsLong(Context context, String key, long def) {
		return sp(context).getLong(key, def);
	}

	public static void setLong(Context context, String key, long value) {
		sp(context).edit().putLong(key, value).commit();
	}
}
