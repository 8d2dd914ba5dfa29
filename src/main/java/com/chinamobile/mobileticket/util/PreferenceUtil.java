package com.chinamobile.mobileticket.util;

import android.content.Context;

/**
 * String values in the preferences file named by the caller.
 */
public class PreferenceUtil {

	public static String getValue(Context context, String name, String key, String def) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, def);
	}

	public static void saveValue(Context context, String name, String key, String value) {
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value)
				.commit();
	}
}
