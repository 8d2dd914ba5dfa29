/*
 * Each helper builds a fresh Calendar for the current moment and shifts it by whole days, so
 * results follow the device clock and time zone.
 */
package com.chinamobile.mobileticket.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dates counted in days from today. Week days are numbered as Calendar.DAY_OF_WEEK (Sunday = 1).
 */
public class DateUtil {

	private static final String[] WEEK = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };

	private static Calendar after(int days) {
		Calendar calendar = Calendar.getInstance();
		// Calendar rolls over the ends of months and years; e.g. after(1) on the last day of a
		// month gives the first day of the next.
		calendar.add(Calendar.DATE, days);
		return calendar;
	}

	/** "yyyy-MM-dd" of today plus days. */
	public static String getDateStringOfAfter(int days) {
		// A new formatter on each call, because one SimpleDateFormat must not be shared between
		// threads.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(after(days).getTime());
	}

	/** The week day label of today plus days. */
	public static String getWeekStringAfter(int days) {
		return translateWeek(after(days).get(Calendar.DAY_OF_WEEK));
	}

	/** Today's week day number, "1" (Sunday) to "7". */
	public static String getWeekNum() {
		return String.valueOf(after(0).get(Calendar.DAY_OF_WEEK));
	}

	/** The label of a week day number (Sunday = 1). */
	public static String translateWeek(int week) {
		// An out-of-range number gives an empty label instead of an index error.
		if (week < 1 || week > 7) {
			return "";
		}
		return WEEK[week - 1];
	}
}
