/*
 * Keeps the process-wide application object in a static field and copies the device identifiers
 * into AccountInfo's static fields at start. isNetworkCMWap inspects the active connection through
 * the stored instance, so callers need no Context.
 */
package com.chinamobile.mobileticket.application;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.chinamobile.mobileticket.model.AccountInfo;
import com.chinamobile.mobileticket.util.PhoneUtil;

/**
 * The application. getInstance() is set in onCreate, before any screen or static initializer
 * (BaiduLocationService) runs; so are the phone's IMEI and IMSI that every request sends.
 */
public class MobileTicketApplication extends Application {

	private static MobileTicketApplication instance;

	public static MobileTicketApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else here, so code run from this point on can use getInstance.
		instance = this;
		PhoneUtil phone = new PhoneUtil(this);
		AccountInfo.IMEI = phone.getDeviceId();
		AccountInfo.IMSI = phone.getSubscriberId();
	}

	/**
	 * True when the active network is a mobile connection through the "cmwap" access point, which
	 * needs the operator's proxy.
	 */
	public static boolean isNetworkCMWap() {
		// Before onCreate has run there is no context, so the answer is false instead of a crash.
		if (instance == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) instance
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return false;
		}
		// The comparison ignores case, and a null extra info gives false.
		return "cmwap".equalsIgnoreCase(info.getExtraInfo());
	}
}
