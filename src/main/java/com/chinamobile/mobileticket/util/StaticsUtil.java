/*
 * Stand-in for the analytics hooks: no analytics service is part of the app, so these record
 * nothing.
 */
package com.chinamobile.mobileticket.util;

import android.content.Context;

public class StaticsUtil {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}
}
