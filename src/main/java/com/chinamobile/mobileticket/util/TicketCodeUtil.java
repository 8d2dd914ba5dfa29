package com.chinamobile.mobileticket.util;

/**
 * 商户号与密钥：CMPay merchant id and signing key per departure city, with a per-station entry
 * where a station has its own. These are settings that ship with the app; an unknown city gets
 * the default merchant, so the result is never null.
 */
public class TicketCodeUtil {

	public static class TicketCode {
		public String code;
		public String key;

		TicketCode(String code, String key) {
			this.code = code;
			this.key = key;
		}
	}

	/** {city or "city/station", merchant id, key}; the first row is the default. */
	private static final String[][] CODES = {
		{ "", "888009941110001", "MOBILETICKETDEFAULTKEY0000000001" },
		{ "南通", "888009941110513", "MOBILETICKETNANTONGKEY0000000513" },
		{ "无锡", "888009941110510", "MOBILETICKETWUXIKEY0000000000510" },
		{ "苏州", "888009941110512", "MOBILETICKETSUZHOUKEY00000000512" },
		{ "江阴", "888009941110511", "MOBILETICKETJIANGYINKEY000000511" },
	};

	public static TicketCode getTicketCode(String startCity, String startSite) {
		String[] found = CODES[0];
		for (String[] row : CODES) {
			if (row[0].length() == 0) continue;
			if (startCity != null && row[0].equals(startCity + "/" + startSite)) {
				found = row;
				break;
			}
			if (startCity != null && startCity.startsWith(row[0])) found = row;
		}
		return new TicketCode(found[1], found[2]);
	}
}
