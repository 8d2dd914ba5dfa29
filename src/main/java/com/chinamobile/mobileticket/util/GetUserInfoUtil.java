package com.chinamobile.mobileticket.util;

import android.content.Context;

import com.chinamobile.mobileticket.screen.BaseActivity;

/**
 * Refreshes the logged-in user's score and coins in AccountInfo.
 */
public class GetUserInfoUtil {

	private static GetUserInfoUtil instance;

	public static synchronized GetUserInfoUtil getInstance(Context context) {
		if (instance == null) {
			instance = new GetUserInfoUtil();
		}
		return instance;
	}

	/** Asks the server again for the user's score and coins (through the screen's own call). */
	public void getInfo(Context context, boolean refresh) {
		if (refresh && context instanceof BaseActivity) {
			((BaseActivity) context).getScoreCoin();
		}
	}

	/** Forgets the user on logout. */
	public void clear() {
		instance = null;
	}
}
