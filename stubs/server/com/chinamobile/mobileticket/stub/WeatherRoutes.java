/*
 * Stand-in of the weather service (util.GetWeatherUrl): GET /weather/forecast?areaid=<city code> answers
 * {"f":{"f0":"yyyyMMddHHmm","f1":[7 days of {fa..fh}]}}. The forecast is issued at 08:00, or at 11:00 from
 * that hour on; day i of a city is entry (its offset + epoch day + i) of the "weather" table's "days" in
 * data.json, the offset coming from "cities" {code: offset}.
 */
package com.chinamobile.mobileticket.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

class WeatherRoutes {

	static void register() {
		StubServer.raw("/weather/forecast", (ex, body) -> {
			JSONObject answer = forecast(StubServer.params(ex.getRequestURI().getRawQuery()).get("areaid"),
					LocalDate.now(), LocalTime.now());
			if (answer == null) {
				StubServer.send(ex, 404, "text/plain", "unknown areaid".getBytes(StandardCharsets.UTF_8));
			} else {
				StubServer.send(ex, 200, "application/json;charset=UTF-8",
						answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	static JSONObject forecast(String areaid, LocalDate today, LocalTime now) throws Exception {
		JSONObject table = StubData.data.getJSONObject("weather");
		if (areaid == null || !table.getJSONObject("cities").has(areaid)) return null;
		int offset = table.getJSONObject("cities").getInt(areaid);
		JSONArray days = table.getJSONArray("days");
		JSONArray f1 = new JSONArray();
		for (int i = 0; i < 7; i++) {
			f1.put(days.get((int) ((offset + today.toEpochDay() + i) % days.length())));
		}
		String f0 = today.format(DateTimeFormatter.BASIC_ISO_DATE) + (now.getHour() >= 11 ? "1100" : "0800");
		return new JSONObject().put("f", new JSONObject().put("f0", f0).put("f1", f1));
	}
}
