package com.chinamobile.mobileticket.util;

/**
 * The header values and signature of the XML calls (util.network.ParserModel). The account and its
 * key are not part of the app's code; the sign is the HMAC-MD5 of serviceName + reqTime under the
 * account id.
 */
public class ValidateDigitalSign {

	public static String VERSION = "1.0";

	public static String ACCOUNTKID = "";

	public static String digitalSign(String serviceName, String reqTime) {
		return CryptUtilImpl.cryptMd5(serviceName + reqTime, ACCOUNTKID);
	}
}
