/*
 * Stand-in routes of the app's servers (see StubServer) for the start path: the departure cities and the
 * station changes (BaseActivity, SplashActivity), the popup ad, the IMEI record and the home banner
 * (MainActivity), with the ad images as small PNGs made here and the page of a link ad. Data: "cities", "stationChanges",
 * "popup", "ads" in data.json; the recorded IMEIs are kept in memory under "imeis".
 */
package com.chinamobile.mobileticket.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

class StartRoutes {

	static void register() {
		try {
			registerRoutes();
		} catch (Exception e) {
			throw new IllegalStateException("data.json: " + e, e);
		}
	}

	private static void registerRoutes() throws Exception {
		StubServer.json("/client_new/v1/ticket/departureCity", (req, ex) -> departureCities(req));
		StubServer.json("/client/updateDepartureStation", (req, ex) -> stationChanges(req));
		StubServer.json("/client_new/v1/popup/getPopup", (req, ex) -> popup(req));
		StubServer.json("/client/storeImeiNo", (req, ex) -> storeImei(req));
		StubServer.json("/client_new/v1/index/getIndexByAreaCode", (req, ex) -> index(req));
		JSONArray ads = StubData.data.optJSONArray("ads");
		for (int i = 0; ads != null && i < ads.length(); i++) {
			final JSONObject ad = ads.getJSONObject(i);
			serveImage(ad.getString("IMG_PATH"), ad);
			// event 12 opens the web page at the ad's ID
			if ("12".equals(ad.optString("EVENT_ID"))) {
				StubServer.raw(URI.create(ad.getString("ID")).getPath(), (ex, body) -> StubServer.sendHtml(ex,
						"<html><body><h1>" + ad.optString("SORT_NAME") + "</h1></body></html>"));
			}
		}
		JSONObject popup = StubData.data.optJSONObject("popup");
		if (popup != null) serveImage(popup.getString("AD_PATH"), popup);
	}

	/** The cities of the requested type ("01": departure), as {code, objlist}. */
	static JSONObject departureCities(JSONObject req) throws Exception {
		String type = req.optString("type", "01");
		JSONArray all = StubData.data.optJSONArray("cities");
		JSONArray list = new JSONArray();
		for (int i = 0; all != null && i < all.length(); i++) {
			JSONObject city = all.getJSONObject(i);
			if (type.equals(city.optString("type", "01"))) {
				list.put(new JSONObject().put("areaName", city.getString("areaName"))
						.put("areaNameJP", city.getString("areaNameJP")));
			}
		}
		return new JSONObject().put("code", "success").put("objlist", list);
	}

	/** The station changes newer than the client's db_version, in order, and the latest version. */
	static JSONObject stationChanges(JSONObject req) throws Exception {
		int have = parseInt(req.optString("db_version", "1"), 1);
		int latest = have;
		JSONArray all = StubData.data.optJSONArray("stationChanges");
		JSONArray changed = new JSONArray();
		for (int i = 0; all != null && i < all.length(); i++) {
			JSONObject c = all.getJSONObject(i);
			int version = c.getInt("version");
			if (version <= have) continue;
			latest = Math.max(latest, version);
			JSONObject out = new JSONObject().put("flag", c.getInt("flag"));
			for (String key : new String[] { "station_name", "city_name", "station_code", "lat", "lon", "address" }) {
				out.put(key, c.optString(key, ""));
			}
			changed.put(out);
		}
		return new JSONObject().put("UpdateCycle", StubData.data.optInt("stationUpdateCycle", 7))
				.put("ChangedStation", changed).put("LatestDBVersion", String.valueOf(latest));
	}

	/** The popup ad; a client that already holds this AD_TIME gets only the AD_TIME back. */
	static JSONObject popup(JSONObject req) throws Exception {
		JSONObject popup = StubData.data.optJSONObject("popup");
		if (popup == null) return new JSONObject();
		if (popup.getString("AD_TIME").equals(req.optString("TIME_VERSION"))) {
			return new JSONObject().put("AD_TIME", popup.getString("AD_TIME"));
		}
		JSONObject out = new JSONObject();
		for (String key : new String[] { "AD_PATH", "WEB_PATH", "AD_TIME", "AD_WEEK_TYPE", "AD_WEEK", "AD_NUM" }) {
			out.put(key, popup.optString(key, ""));
		}
		return out;
	}

	static synchronized JSONObject storeImei(JSONObject req) throws Exception {
		String imei = req.optString("IMEI", "");
		if (imei.length() == 0) return StubServer.fail("no IMEI");
		JSONArray imeis = StubData.data.optJSONArray("imeis");
		if (imeis == null) StubData.data.put("imeis", imeis = new JSONArray());
		for (int i = 0; i < imeis.length(); i++) {
			if (imei.equals(imeis.getString(i))) return StubServer.ok();
		}
		imeis.put(imei);
		return StubServer.ok();
	}

	/** The home page of an area: its banner ads as LIST [{TYPE "AD", DATA [...]}]. */
	static JSONObject index(JSONObject req) throws Exception {
		String area = req.optString("areaCode");
		JSONArray all = StubData.data.optJSONArray("ads");
		JSONArray data = new JSONArray();
		for (int i = 0; all != null && i < all.length(); i++) {
			JSONObject ad = all.getJSONObject(i);
			if (!area.equals(ad.optString("AREA_CODE"))) continue;
			JSONObject out = new JSONObject();
			for (String key : new String[] { "IMG_PATH", "ID", "EVENT_ID", "SORT_NAME" }) {
				out.put(key, ad.optString(key, ""));
			}
			data.put(out);
		}
		return new JSONObject().put("LIST", new JSONArray().put(new JSONObject().put("TYPE", "AD").put("DATA", data)));
	}

	/** Serves a solid PNG of the item's COLOR and size (WIDTH x HEIGHT) at the path of its URL. */
	private static void serveImage(String url, JSONObject item) throws Exception {
		int rgb = Integer.parseInt(item.optString("COLOR", "#888888").substring(1), 16);
		int w = item.optInt("WIDTH", 64);
		int h = item.optInt("HEIGHT", 32);
		StubServer.raw(URI.create(url).getPath(), (ex, body) -> StubServer.send(ex, 200, "image/png", png(w, h, rgb)));
	}

	static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			pixels.write(0);
			for (int x = 0; x < w; x++) {
				pixels.write(rgb >> 16 & 255);
				pixels.write(rgb >> 8 & 255);
				pixels.write(rgb & 255);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(pixels.toByteArray());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		// 8 bits per channel, colour type 2 (RGB), default compression, filter and no interlace
		chunk(data, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(data, "IDAT", z.toByteArray());
		chunk(data, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(body);
		out.writeInt(body.length);
		out.write(name);
		out.write(body);
		out.writeInt((int) crc.getValue());
	}

	private static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
