/*
 * Builds and posts the reminder notification from the alarm's extras and action. On Android 8 and
 * later the channel is created before the builder, because a notification posted to a missing
 * channel is not shown. Tapping the notification opens SplashActivity and dismisses it.
 */
package com.chinamobile.mobileticket.broadcast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.screen.SplashActivity;
import com.chinamobile.mobileticket.util.LogUtil;

/**
 * 上车提醒: fired by the alarm that AlarmDialog sets "hour" hours before departure (the action is
 * the departure time, "yyyy-MM-dd HH:mm"); it tells the user, as a notification, to go to the
 * station.
 */
public class AlarmReceiver extends BroadcastReceiver {

	private static final String CHANNEL = "alarm";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing "hour" extra defaults to 1.
		int hour = intent.getIntExtra("hour", 1);
		String departure = intent.getAction();
		LogUtil.d("AlarmReceiver", "departure " + departure + ", hour " + hour);
		// A null action becomes an empty string, so the formatted text never contains "null".
		String text = context.getString(R.string.alarm_text, hour, departure == null ? "" : departure);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists only updates its name, so repeating this on
			// every alarm does no harm.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.alarm_tishi),
					NotificationManager.IMPORTANCE_HIGH));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		Intent open = new Intent(context, SplashActivity.class);
		// FLAG_IMMUTABLE from Android 6, which newer targets require; older versions pass no flag.
		PendingIntent pi = PendingIntent.getActivity(context, 0, open,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
		builder.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.alarm_tishi))
				.setContentText(text)
				.setContentIntent(pi)
				.setAutoCancel(true);
		// The id is the departure string's hash, so a second alarm for the same departure replaces
		// the first notification while different departures stack; a null action always uses id 0.
		nm.notify(departure == null ? 0 : departure.hashCode(), builder.getNotification());
	}
}
