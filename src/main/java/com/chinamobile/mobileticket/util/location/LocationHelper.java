/*
 * Converts location readings into LocInfo records, and reports whether the active network is
 * Wi-Fi. For cell and Wi-Fi data, readLocationByCell calls readLocationByLacCid up to four times:
 * it tries two endpoint URLs with the proxy setting from the application, then both again with
 * that setting reversed. readLocationByLacCid posts a JSON description of the serving cell and the
 * visible access points, then parses the coordinates and address from the reply. readLocation
 * instead copies a platform Location and fills in city and street through Geocoder reverse lookup.
 */
package com.chinamobile.mobileticket.util.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.chinamobile.mobileticket.application.MobileTicketApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 定位的工具类
 * 
 * 
 */
public class LocationHelper {
	
	/**
	 * Returns null without any network call when there is no cell and no non-empty Wi-Fi list.
	 * Only an exception moves the chain to the next attempt; an attempt that returns null ends it,
	 * and that null is the result.
	 */
	public static LocInfo readLocationByCell(Context context, CellInfo info, ArrayList<WifiInfo> wifiList) {
		LocInfo loc = null;
		if(info == null && (wifiList == null || wifiList.size() < 1)) {
			return null;
		}
		
		boolean isUseProxy = MobileTicketApplication.isNetworkCMWap();
		try {
			loc = readLocationByLacCid(isUseProxy, "http://www.google.com/loc/json", info, wifiList);
		}catch (Exception e) {
			Log.w("location", "cell location 0", e);
			try {
				loc = readLocationByLacCid(isUseProxy, "http://72.14.203.99/loc/json", info, wifiList);
			} catch (Exception e2) {
				// From here the last two attempts use the opposite route: direct if the first pair
				// went through the proxy, and through the proxy if they did not.
				isUseProxy = !isUseProxy;
				try {
					loc = readLocationByLacCid(isUseProxy, "http://www.google.com/loc/json", info, wifiList);
				} catch (Exception e3) {
					Log.w("location", "cell location 2", e3);
					try {
						loc = readLocationByLacCid(isUseProxy, "http://72.14.203.99/loc/json", info, wifiList);
					} catch (Exception e4) {
						Log.w("location", "cell location 3", e4);
						loc = null;
					}
				}
			}
		}
		return loc;
	}
	
	@SuppressWarnings("deprecation")
	private static LocInfo readLocationByLacCid(boolean isUseProxy, String urlStr, CellInfo info, ArrayList<WifiInfo> wifiList) throws Exception {
		LocInfo location = null;
		String result = null;
		HttpClient client = null;
		HttpPost post = null;
		client = new DefaultHttpClient();
		if (isUseProxy) {
			// CMWAP gateway proxy
			HttpHost proxy = new HttpHost("10.0.0.172", 80);
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		post = new HttpPost(urlStr);

		JSONObject holder = new JSONObject();
		holder.put("version", "1.1.0");
		holder.put("host", "maps.google.com");
		holder.put("request_address", true);
		holder.put("address_language", "zh-cn");
		// Sends at most one tower, the serving cell, with age 0.
		if(info != null) {
			JSONArray array = new JSONArray();
			JSONObject data = new JSONObject();
			data.put("cell_id", info.cid);// 基站ID
			data.put("location_area_code",  info.lac); // 位置区ID
			data.put("mobile_country_code", info.mcc); // 国家ID
			data.put("mobile_network_code", info.mnc); // 运营商ID
			data.put("age", 0);
			array.put(data);
			holder.put("cell_towers", array);
		}
		if(wifiList != null && wifiList.size() > 0) {
			JSONArray array = new JSONArray();
			// Null entries are skipped. A list holding only nulls still sends an empty wifi_towers
			// array.
			for(WifiInfo wifi : wifiList) {
				if(wifi != null) {
					JSONObject data = new JSONObject();
					data.put("mac_address", wifi.BSSID);
					data.put("signal_strength", wifi.level);
					array.put(data);
				}
			}
			holder.put("wifi_towers", array);
		}
		StringEntity se = new StringEntity(holder.toString());
		post.setEntity(se);

		HttpResponse resp = client.execute(post);
		HttpEntity entity = resp.getEntity();

		// Lines are joined without separators; this does not matter for JSON, which ignores line
		// breaks.
		BufferedReader br = new BufferedReader(new InputStreamReader(entity.getContent()));

		StringBuffer sb = new StringBuffer();
		String str = br.readLine();
		while (str != null) {
			sb.append(str);
			str = br.readLine();
		}
		br.close();
		client.getConnectionManager().shutdown();
		result = sb.toString();
		try {
			JSONObject json = new JSONObject(result);
			// With org.json, get throws when the key is absent. Because such a reply contains
			// braces, the catch below then returns null instead of rethrowing, so the caller makes
			// no further attempts.
			JSONObject loc = (JSONObject) json.get("location");
			if(loc == null) {
				return location;
			}
			// The coordinates must arrive as fractional JSON numbers. A whole number such as 39
			// parses as Integer, the cast throws, and the whole result becomes null. LocInfo's
			// fields are shared, so they are written only once the reply has both coordinates.
			double latitude = (Double) loc.get("latitude");
			double longitude = (Double) loc.get("longitude");
			location = new LocInfo();
			location.provider = LocationService.CELL_PROVIDER;
			location.city = "";
			location.street = "";
			location.time = System.currentTimeMillis();
			location.latitude = latitude;
			location.longitude = longitude;
			JSONObject address = null;
			// When the address is absent, the lookup throws and is swallowed. The caller then gets
			// the coordinates with empty city and street.
			try {
				address = (JSONObject) loc.get("address");
			} catch (Exception e) {
			}
			if(address == null) {
				return location;
			}
			// City and street are read separately, so a missing one stays "" without losing the
			// other.
			try {
				location.city = address.getString("city");
			} catch (Exception e) {
				location.city = "";
			}
			try {
				location.street = address.getString("street");
			} catch (Exception e) {
				location.street = "";
			}
			return location;
		} catch (Exception e) {
			location = null;
			Log.w("location", "cell location", e);
			// Only rethrow when the response is not JSON-like, so the caller tries the next endpoint
			if(result == null || result.indexOf('{') < 0 || result.indexOf('}') < 0) {
				throw e;
			}
		}
		return null;
	}
	
	/**
	 * Returns null for a null Location. Otherwise the provider, coordinates and fix time are taken
	 * from the platform fix rather than the current clock.
	 */
	public static LocInfo readLocation(Context context, Location loc) {
		if (loc == null) {
			return null;
		}
		LocInfo location = new LocInfo();
		location.provider = loc.getProvider();
		location.latitude = loc.getLatitude();
		location.longitude = loc.getLongitude();
		location.city = "";
		location.street = "";
		location.time = loc.getTime();
		Log.w("Loc-->", "lat--" + loc.getLatitude() + "lon--" + loc.getLongitude());
		try {
			Geocoder gc = new Geocoder(context, Locale.getDefault());
			List<Address> locationAddress = gc.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			if (locationAddress != null && locationAddress.size() >= 1) {
				Address address = locationAddress.get(0);
				// getLocality may return null, so city can end up null here even though it starts
				// as "".
				location.city = address.getLocality();
				String street = address.getSubLocality();
				if (street == null) {
					street = "";
				}
				String street1 = address.getThoroughfare();
				if (street1 == null) {
					street1 = "";
				}
				String street2 = address.getSubThoroughfare();
				if (street2 == null) {
					street2 = "";
				}
				// The parts are concatenated with no separator. For example, sub-locality "A",
				// thoroughfare "B Rd" and sub-thoroughfare "5" give "AB Rd5", and null parts
				// contribute nothing.
				location.street = street + street1 + street2;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return location;
	}
	
	/**
	 * Returns false for a null context, no connectivity service, no active network, or any active
	 * network that is not Wi-Fi.
	 */
	public static boolean isUsingWifiNetwork(Context context) {
		boolean isUsingWifi = false;
		if (context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
					isUsingWifi = true;
				}
			}
		}
		return isUsingWifi;
	}
}
