/*
 * Stand-in routes of the app's servers (see StubServer) for the station pickers: the departure stations
 * of a city (departureStation), the arrival stations reachable from it (arriveStation), the arrival
 * provinces and their stations (linkage), and the same calls of the old plain-JSON service
 * (destweb_js/index.jsp, where "ridesite"/"province" lists the departure cities).
 * Data: "stations_departure" {city: [{ridesite, ridesite_code}]} and
 * "stations_arrival" {start city: {province: [{site, site_code}]}} in data.json.
 */
package com.chinamobile.mobileticket.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

class StationRoutes {

	static void register() {
		StubServer.json("/client_new/v1/ticket/departureStation", (req, ex) -> departureStations(req));
		StubServer.json("/client_new/v1/ticket/arriveStation", (req, ex) -> arriveStations(req));
		StubServer.json("/client_new/v1/ticket/linkage", (req, ex) -> linkage(req));
		StubServer.json("/destweb_js/index.jsp", (req, ex) -> "ridesite".equals(req.optString("action"))
				? StartRoutes.departureCities(new JSONObject().put("type", "01")) : linkage(req));
	}

	/** The departure stations of "area": {flag "00-00", objlist}. */
	static JSONObject departureStations(JSONObject req) throws Exception {
		JSONArray list = StubData.data.getJSONObject("stations_departure").optJSONArray(req.optString("area"));
		if (list == null) return new JSONObject().put("flag", "04-01").put("msg", "该地市暂未开通售票");
		return new JSONObject().put("flag", "00-00").put("objlist", list);
	}

	/** The arrival stations of every province reachable from "area" ("province" 所有车站), or of one province. */
	static JSONObject arriveStations(JSONObject req) throws Exception {
		JSONObject provinces = StubData.data.getJSONObject("stations_arrival").optJSONObject(req.optString("area"));
		if (provinces == null) return new JSONObject().put("flag", "04-05").put("msg", "该出发地暂无到达车站");
		return new JSONObject().put("flag", "00-00").put("objlist", sites(provinces, req.optString("province")));
	}

	/** "province"/"list": the reachable provinces; "reachsite"/"list": the stations of one province. */
	static JSONObject linkage(JSONObject req) throws Exception {
		JSONObject provinces = StubData.data.getJSONObject("stations_arrival").optJSONObject(req.optString("area"));
		if (provinces == null) return new JSONObject().put("flag", "04-05").put("desc", "该出发地暂无到达车站");
		JSONArray list = new JSONArray();
		if ("province".equals(req.optString("action"))) {
			for (Iterator<String> it = provinces.keys(); it.hasNext();) list.put(new JSONObject().put("province", it.next()));
		} else if ("reachsite".equals(req.optString("action"))) {
			list = sites(provinces, req.optString("province"));
		} else {
			return new JSONObject().put("code", "fail").put("desc", "未知的请求");
		}
		return new JSONObject().put("code", "success").put("objlist", list);
	}

	private static JSONArray sites(JSONObject provinces, String province) throws Exception {
		JSONArray out = new JSONArray();
		for (Iterator<String> it = provinces.keys(); it.hasNext();) {
			String name = it.next();
			if (!"所有车站".equals(province) && !name.equals(province)) continue;
			JSONArray list = provinces.getJSONArray(name);
			for (int i = 0; i < list.length(); i++) out.put(list.get(i));
		}
		return out;
	}
}
