package com.chinamobile.mobileticket.util;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.EditText;

/**
 * Puts the verification code of an incoming SMS into the EditText, through SMSReceiver.
 */
public class SMSUtil {

	public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	private SMSReceiver receiver;

	public SMSUtil(EditText editText) {
		receiver = new SMSReceiver(editText);
	}

	public void registerBc(Context context) {
		IntentFilter filter = new IntentFilter(SMS_RECEIVED);
		if (Build.VERSION.SDK_INT >= 33) {
			// The SMS comes from the telephony process, so the receiver is exported.
			context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	public void unregisterBc(Context context) {
		context.unregisterReceiver(receiver);
	}
}
