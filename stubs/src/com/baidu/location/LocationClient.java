// Stand-in for the Baidu location SDK's LocationClient. It does no positioning of its own: it
// hands on to Android's LocationManager (the network provider, and GPS when the option opens it)
// and delivers each fix as a BDLocation to the registered listeners on the main thread. start()
// and requestLocation() deliver the newest last known fix (when there is one); later fixes
// arrive through requestLocationUpdates. With the address type "all" the city is named as the
// SDK's own server would: the nearest of the centres of the cities the app serves (CITIES).
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static final String TAG = "LocationClient";
	// name, latitude, longitude of the centre of each city the app serves
	private static final Object[][] CITIES = { { "苏州市", 31.2990, 120.5853 },
			{ "无锡市", 31.4912, 120.3119 }, { "南通市", 31.9802, 120.8943 },
			{ "南京市", 32.0603, 118.7969 }, { "常州市", 31.8107, 119.9741 },
			{ "上海市", 31.2304, 121.4737 } };

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private boolean pending;
	// newest fix received through the updates
	private Location latest;

	private final LocationListener updates = new LocationListener() {
		public void onLocationChanged(Location location) {
			if (started && location != null) {
				latest = location;
				deliver(location);
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	private final Runnable deliverLastKnown = new Runnable() {
		public void run() {
			pending = false;
			if (started) {
				Location location = lastKnown();
				// With no fix at all the listeners hear nothing, unlike the Baidu SDK, which still
				// calls them with a BDLocation marked as failed.
				if (location != null) {
					deliver(location);
				}
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		if (option != null) {
			this.option = option;
		}
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Starts listening to the providers and sends the last known fix, if any, to the listeners.
	 * A started client ignores a second start.
	 */
	public void start() {
		if (started) {
			return;
		}
		started = true;
		LocationManager manager = manager();
		if (manager != null) {
			for (String provider : providers(manager)) {
				try {
					// A scanSpan below 1000 still asks the providers for continuous updates here,
					// unlike the Baidu SDK, where such a span means a single fix.
					manager.requestLocationUpdates(provider, Math.max(option.scanSpan, 0), 0,
							updates, Looper.getMainLooper());
				} catch (RuntimeException e) {
					Log.w(TAG, "requestLocationUpdates " + provider, e);
				}
			}
		}
		postLastKnown();
	}

	public void stop() {
		if (!started) {
			return;
		}
		started = false;
		pending = false;
		handler.removeCallbacks(deliverLastKnown);
		LocationManager manager = manager();
		if (manager != null) {
			try {
				manager.removeUpdates(updates);
			} catch (RuntimeException e) {
				Log.w(TAG, "removeUpdates", e);
			}
		}
	}

	/**
	 * Asks for a fix now: the newest known one goes to the listeners. Does nothing unless started.
	 */
	public void requestLocation() {
		if (started) {
			postLastKnown();
		}
	}

	private void postLastKnown() {
		if (!pending) {
			pending = true;
			handler.post(deliverLastKnown);
		}
	}

	private LocationManager manager() {
		if (context == null) {
			return null;
		}
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private List<String> providers(LocationManager manager) {
		List<String> all = manager.getAllProviders();
		List<String> result = new ArrayList<String>();
		if (option.openGps && all.contains(LocationManager.GPS_PROVIDER)) {
			result.add(LocationManager.GPS_PROVIDER);
		}
		if (all.contains(LocationManager.NETWORK_PROVIDER)) {
			result.add(LocationManager.NETWORK_PROVIDER);
		}
		return result;
	}

	private Location lastKnown() {
		Location best = latest;
		LocationManager manager = manager();
		if (manager == null) {
			return best;
		}
		for (String provider : providers(manager)) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (RuntimeException e) {
				Log.w(TAG, "getLastKnownLocation " + provider, e);
			}
		}
		return best;
	}

	private void deliver(Location location) {
		BDLocation bdLocation = new BDLocation();
		bdLocation.setLatitude(location.getLatitude());
		bdLocation.setLongitude(location.getLongitude());
		if ("all".equals(option.addrType)) {
			fillAddress(bdLocation);
		}
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(bdLocation);
		}
	}

	/**
	 * The city is always the nearest of the six CITIES centres, however far away the fix is,
	 * unlike the Baidu SDK, which names the city through its own reverse geocoding.
	 */
	private void fillAddress(BDLocation bdLocation) {
		float nearest = Float.MAX_VALUE;
		float[] distance = new float[1];
		for (Object[] city : CITIES) {
			Location.distanceBetween(bdLocation.getLatitude(), bdLocation.getLongitude(),
					(Double) city[1], (Double) city[2], distance);
			if (distance[0] < nearest) {
				nearest = distance[0];
				bdLocation.setCity((String) city[0]);
			}
		}
	}
}
