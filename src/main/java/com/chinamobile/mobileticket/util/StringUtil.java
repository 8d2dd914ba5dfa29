package com.chinamobile.mobileticket.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class StringUtil {

	/** The number with at most two decimals, e.g. 1.5 or 12.35. */
	public static String formatDouble(double d) {
		return new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US)).format(d);
	}
}
