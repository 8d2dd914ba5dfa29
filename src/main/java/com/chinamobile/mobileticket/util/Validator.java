package com.chinamobile.mobileticket.util;

public class Validator {

	/** A password of 6 to 16 characters, without spaces. */
	public static boolean isValidPassword(String password) {
		return password != null && password.matches("\\S{6,16}");
	}
}
