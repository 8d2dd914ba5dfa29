package com.chinamobile.mobileticket.util;

/**
 * The address of the weather forecast of a city, by its code in City.db.
 */
public class GetWeatherUrl {

	private static final String FORECAST = "http://weather.example:8080/weather/forecast?areaid=";

	public static String getUrl(String cityCode) {
		return FORECAST + cityCode;
	}
}
