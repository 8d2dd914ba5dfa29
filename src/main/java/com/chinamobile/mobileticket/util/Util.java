package com.chinamobile.mobileticket.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.application.MobileTicketApplication;
import com.chinamobile.mobileticket.model.DateWeather;
import com.chinamobile.mobileticket.model.LeftTime;
import com.chinamobile.mobileticket.util.network.NetworkUtil;
import com.chinamobile.mobileticket.util.security.SecurityUtil;

public class Util {

	private static final String LOG_TAG = "Util";

	/** Minutes an order may wait for its payment. */
	private static final int PAY_MINUTES = 10;

	/** The "KW" of the server calls. */
	public static String getVerifyString() {
		return SecurityUtil.getVerifyString();
	}

	/** The version name, sent as the "version" header. */
	public static String getVersion() {
		MobileTicketApplication app = MobileTicketApplication.getInstance();
		return app == null ? "" : getVersionName(app);
	}

	private static PackageInfo packageInfo(Context context) throws Exception {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	public static int getVersionCode(Context context) {
		try {
			return packageInfo(context).versionCode;
		} catch (Exception e) {
			LogUtil.e(LOG_TAG, "getVersionCode()", e);
			return 0;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return packageInfo(context).versionName;
		} catch (Exception e) {
			LogUtil.e(LOG_TAG, "getVersionName()", e);
			return "";
		}
	}

	/** The client type of the update check: the clientName the server calls carry. */
	public static String getClientType() {
		return "ANDROID_TICKET";
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** A yuan amount with two decimals. */
	public static String getNumber(double d) {
		return new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US)).format(d);
	}

	/** The text of an EditText error, in red. */
	public static CharSequence getTextError(String text) {
		SpannableString s = new SpannableString(text);
		s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	public static boolean isNetworkAvailable(Context context) {
		return NetworkUtil.isNetworkAvailable(context);
	}

	/** An 11-digit mobile number, virtual operators' 17x numbers included. */
	public static boolean isMobileNOContainVirtual(String mobile) {
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/** The id resource of that name, 0 if there is none. */
	public static int getIdByString(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	/** "yyyy-MM-dd" of today plus n days. */
	public static String formatDate(int n) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + n);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		String monthStr = ((month + 1) < 10) ? "0" + (month + 1) : String.valueOf(month + 1);
		String dayStr = (day < 10) ? "0" + day : String.valueOf(day);
		return year + "-" + monthStr + "-" + dayStr;
	}

	/**
	 * Compares two "yyyy-MM-dd" dates: false when dateone is before datetwo, otherwise true.
	 */
	public static boolean isDateMax(String dateone, String datetwo) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date current_date = new Date();
		Date set_date = new Date();
		try {
			current_date = format.parse(dateone);
			set_date = format.parse(datetwo);
		} catch (Exception e) {
			LogUtil.e(LOG_TAG, "isDateMax()", e);
		}
		return !current_date.before(set_date);
	}

	/** "yyyy-MM-dd" of today plus n days, a space and its week day. */
	public static String dateFormat(int n) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, n);
		return formatDate(n) + " " + DateUtil.translateWeek(calendar.get(Calendar.DAY_OF_WEEK));
	}

	/** The date picker's entry for today plus n days; the weather is filled in later. */
	public static DateWeather getDateWeather(int n) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, n);
		DateWeather dw = new DateWeather();
		dw.date = formatDate(n);
		dw.year = String.valueOf(calendar.get(Calendar.YEAR));
		dw.week_int = calendar.get(Calendar.DAY_OF_WEEK);
		dw.day = DateUtil.translateWeek(dw.week_int);
		dw.monthDay = (calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DAY_OF_MONTH)
				+ "日";
		return dw;
	}

	/**
	 * Parses a time left written "D天H小时M分S秒", less the seconds already passed. Text that does not
	 * parse gives no time left.
	 */
	public static LeftTime getLeftTime(String text, int passedSeconds) {
		LeftTime left = new LeftTime();
		Matcher m = Pattern.compile("(\\d+)天(\\d+)小时(\\d+)分(\\d+)秒").matcher(
				text == null ? "" : text);
		if (m.find()) {
			long total = Long.parseLong(m.group(1)) * 86400 + Long.parseLong(m.group(2)) * 3600
					+ Long.parseLong(m.group(3)) * 60 + Long.parseLong(m.group(4)) - passedSeconds;
			if (total > 0) {
				left.hour = (int) (total / 3600);
				left.minute = (int) (total % 3600 / 60);
				left.second = (int) (total % 60);
			}
		}
		return left;
	}

	/** Seconds left to pay an order made at orderTime ("yyyy-MM-dd HH:mm:ss"), 0 if none. */
	private static long leftSeconds(String orderTime) {
		try {
			Date made = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(orderTime);
			long left = (made.getTime() + PAY_MINUTES * 60 * 1000L - System.currentTimeMillis()) / 1000;
			return left > 0 ? left : 0;
		} catch (Exception e) {
			LogUtil.e(LOG_TAG, "leftSeconds()", e);
			return 0;
		}
	}

	/** Whole minutes left to pay the order. */
	public static int leftTime(String orderTime) {
		return (int) (leftSeconds(orderTime) / 60);
	}

	/** The seconds part of the time left to pay the order. */
	public static int leftSecond(String orderTime) {
		return (int) (leftSeconds(orderTime) % 60);
	}

	/**
	 * The empty-state view: a title, an optional description (descRes 0: none) and a button whose
	 * clicks go to listener.
	 */
	public static View showEmptySim(Context context, View.OnClickListener listener, int titleRes,
			int descRes, int btnRes) {
		View view = LayoutInflater.from(context).inflate(R.layout.empty_recommend_sim, null);
		view.findViewById(R.id.btn_empty).setOnClickListener(listener);
		updateEmpty(view, titleRes, btnRes, descRes);
		return view;
	}

	/** Sets the texts of an empty-state view found inside container. */
	public static void updateEmpty(View container, int titleRes, int btnRes, int descRes) {
		((TextView) container.findViewById(R.id.empty_title)).setText(titleRes);
		TextView comment = (TextView) container.findViewById(R.id.empty_comment);
		if (descRes == 0) {
			comment.setVisibility(View.GONE);
		} else {
			comment.setVisibility(View.VISIBLE);
			comment.setText(descRes);
		}
		((Button) container.findViewById(R.id.btn_empty)).setText(btnRes);
	}
}
