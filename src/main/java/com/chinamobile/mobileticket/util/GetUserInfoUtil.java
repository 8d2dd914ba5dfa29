package com.chinamobile.mobileticket.util;

import org.json.JSONObject;

import android.content.Context;

import com.chinamobile.mobileticket.model.AccountInfo;

/**
 * Refreshes the logged-in user's score and coins in AccountInfo.
 */
public class GetUserInfoUtil implements HttpTaskListener {

	private static final String LOG_TAG = "GetUserInfoUtil";

	private static GetUserInfoUtil instance;

	public static synchronized GetUserInfoUtil getInstance(Context context) {
		if (instance == null) {
			instance = new GetUserInfoUtil();
		}
		return instance;
	}

	/** Asks the server again for the user's score and coins. */
	public void getInfo(Context context, boolean refresh) {
		if (!refresh || AccountInfo.terminalId == null) {
			return;
		}
		try {
			String kw = Util.getVerifyString();
			String sid = SharePreferenceUtil.getAsString(context, "SID", "");
			JSONObject json = new JSONObject();
			json.put("KW", kw);
			json.put("SID", sid);
			json.put("TERMINAL_ID", AccountInfo.terminalId);
			new HttpTask(0, this).execute("http://api.ticket.example:8080/client/getUserScoreCoin",
					json.toString(), kw, sid);
		} catch (Exception e) {
			LogUtil.w(LOG_TAG, e.toString());
		}
	}

	@Override
	public void onSuccess(int id, JSONObject json) {
		if (json.has("SCORE")) {
			AccountInfo.mScore = json.optInt("SCORE");
			AccountInfo.money = json.optDouble("COIN_POINT", 0) / 100;
			AccountInfo.type = json.optInt("TYPE");
		}
	}

	@Override
	public void onException(int id) {
	}

	/** Forgets the user on logout. */
	public void clear() {
		instance = null;
	}
}
