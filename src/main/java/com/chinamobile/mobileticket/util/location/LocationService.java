/*
 * Keeps the latest LocInfo for each of three providers (gps, network and "cell") and reports every
 * new non-null fix to one listener. Platform location updates are converted directly.
 * Cell-location changes and Wi-Fi scan results update mCellInfo or mWifiList and schedule a
 * background lookup through LocationHelper.readLocationByCell, throttled by
 * lastCellLocationRequest. startService registers all sources on its first call and only refreshes
 * cell and Wi-Fi data on later calls. stopService unregisters them so that a later start registers
 * them again.
 */
package com.chinamobile.mobileticket.util.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 定位服务
 * 
 * 
 */
public class LocationService {

	public final static String CELL_PROVIDER = "cell";
	public final static String GPS_PROVIDER = LocationManager.GPS_PROVIDER;
	public final static String NETWORK_PROVIDER = LocationManager.NETWORK_PROVIDER;

	/**
	 * Set by the first non-null fix and cleared by startService. It widens the cell lookup
	 * interval from 20 s to 60 s.
	 */
	private boolean hasLocated = false;
	private boolean isServiceStated = false;
	/**
	 * Earliest wall-clock time a pending cell lookup thread may run. While the current time is
	 * before it, locateByCell starts no new thread.
	 */
	private long lastCellLocationRequest = 0;
	/**
	 * One entry per provider key, replaced on each fix. It is accessed only from synchronized
	 * methods.
	 */
	private HashMap<String, LocInfo> locations = new HashMap<String, LocInfo>();
	/**
	 * Worker threads read mCellInfo and mWifiList when they wake, so a lookup uses the newest
	 * values rather than those present when it was scheduled.
	 */
	private CellInfo mCellInfo = null;
	private Context mContext = null;
	LocationServiceListener mListener = null;
	private LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				String provider = location.getProvider();
				// Fixes from other providers, such as passive, are ignored.
				if (GPS_PROVIDER.equalsIgnoreCase(provider) || NETWORK_PROVIDER.equalsIgnoreCase(provider)) {
					LocInfo loc = LocationHelper.readLocation(mContext, location);
					onLocationChange(provider, loc);
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			case android.location.LocationProvider.OUT_OF_SERVICE:
			case android.location.LocationProvider.AVAILABLE:
				break;
			}
		}
	};
	private LocationManager mLocationManager = null;
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		public void onCellLocationChanged(CellLocation location) {
			// Cleared first, so a non-GSM location or an unusable operator code leaves no stale
			// cell for later lookups.
			mCellInfo = null;
			String name = mTelephonyManager.getNetworkOperator();
			if (name != null && name.length() >= 5) {
				// The operator code splits into a three-digit country code and a two-digit network
				// code; for example, "46000" gives mcc 460 and mnc 0.
				int mcc = Integer.valueOf(name.substring(0, 3));
				int mnc = Integer.valueOf(name.substring(3, 5));
				if (location instanceof GsmCellLocation) {
					GsmCellLocation gsmL = (GsmCellLocation) location;
					int cid = gsmL.getCid();
					int lac = gsmL.getLac();
					// An unknown area code (-1) requests a fresh cell update instead of sending an
					// incomplete cell.
					if (lac == -1) {
						GsmCellLocation.requestLocationUpdate();
					} else {
						mCellInfo = new CellInfo(mcc, mnc, cid, lac);
						locateByCell();
					}
				}
			}
		}
	};
	private TelephonyManager mTelephonyManager = null;
	private ArrayList<WifiInfo> mWifiList = null;
	private BroadcastReceiver mWifiListner = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
				onWifiChanged();
			}
		}
	};
	private WifiManager mWifiManager = null;

	public LocationService(Context context, LocationServiceListener listener) {
		mContext = context;
		mListener = listener;
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		isServiceStated = false;
	}

	/**
	 * Finds the newest entry only to test whether any fix exists. If one exists, the GPS entry
	 * wins whatever its age, then the network entry, and the cell entry is returned only when
	 * neither is present.
	 */
	public synchronized LocInfo getLastKnownLocation() {
		long tt = 0;
		LocInfo retVal = null;
		for (LocInfo loc : locations.values()) {
			if (loc != null && loc.time > tt) {
				tt = loc.time;
				retVal = loc;
			}
		}
		if (retVal != null) {
			LocInfo preferred = locations.get(GPS_PROVIDER);
			if (preferred != null) {
				return preferred;
			}
			preferred = locations.get(NETWORK_PROVIDER);
			if (preferred != null) {
				return preferred;
			}
		}
		return retVal;
	}

	/**
	 * A null provider returns the newest entry by time. Otherwise the lookup is an exact,
	 * case-sensitive key match.
	 */
	public synchronized LocInfo getLastKnownLocation(String provider) {
		LocInfo retVal = null;
		if (provider == null) {
			long tt = 0;
			for (LocInfo loc : locations.values()) {
				if (loc != null && loc.time > tt) {
					tt = loc.time;
					retVal = loc;
				}
			}
		} else {
			retVal = locations.get(provider);
		}
		return retVal;
	}

	/**
	 * Example with hasLocated false: a first call at T (lastCellLocationRequest 0) sets the
	 * deadline to T and the thread runs at once. A call at T+5000 is not past T+20000, so it sets
	 * T+25000 and its thread sleeps until then. A call at T+6000 sees T+6000 < T+25000 and is
	 * absorbed by that pending thread.
	 */
	private void locateByCell() {
		long ctt = System.currentTimeMillis();
		if (ctt >= lastCellLocationRequest) {
			if (ctt > lastCellLocationRequest + (hasLocated ? 60000 : 20000)) {
				lastCellLocationRequest = ctt;
			} else {
				lastCellLocationRequest = ctt + (hasLocated ? 60000 : 20000);
			}
			Thread process = new Thread() {
				@Override
				public void run() {
					// Polls once a second and ignores interrupts, so the thread cannot be
					// cancelled early.
					while (System.currentTimeMillis() < lastCellLocationRequest) {
						try {
							sleep(1000);
						} catch (InterruptedException ie) {
						}
					}
					LocInfo loc = LocationHelper.readLocationByCell(mContext, mCellInfo, mWifiList);
					onLocationChange(CELL_PROVIDER, loc);
				}
			};
			process.start();
		}
	}

	/**
	 * Null results are dropped, so a failed lookup never replaces a stored fix. The listener is
	 * called while the lock is held, on whichever thread produced the fix.
	 */
	private synchronized void onLocationChange(String provider, LocInfo loc) {
		if (loc != null) {
			hasLocated = true;
			locations.put(provider, loc);
			if (mListener != null) {
				mListener.onLocationChanged(loc);
			}
		}
	}

	private void onWifiChanged() {
		if (mWifiManager == null) {
			mWifiList = null;
			return;
		}
		// startScan only requests a new scan; getScanResults returns the results already held.
		// Each results broadcast calls this method again, so scanning repeats while the receiver
		// is registered.
		mWifiManager.startScan();
		List<ScanResult> scanList = mWifiManager.getScanResults();
		if (scanList != null) {
			ArrayList<WifiInfo> currentWifiList = new ArrayList<WifiInfo>();
			for (ScanResult scanResult : scanList) {
				if (scanResult != null && scanResult.BSSID != null) {
					WifiInfo info = new WifiInfo(scanResult.BSSID, scanResult.level);
					currentWifiList.add(info);
				}
			}
			// An empty list is stored as null, so the helper sees no Wi-Fi and no lookup is
			// scheduled.
			if (currentWifiList != null && currentWifiList.size() >= 1) {
				mWifiList = currentWifiList;
				locateByCell();
			} else {
				mWifiList = null;
			}
		} else {
			mWifiList = null;
		}
	}

	public void startService() {
		Log.d("locationservice", "startservice.isServiceStated."
				+ isServiceStated);
		// State is reset only on the first start, so repeated calls do not register duplicate
		// listeners. Each provider registration has its own try, so one failure does not block the
		// others.
		if (!isServiceStated) {
			lastCellLocationRequest = 0;
			hasLocated = false;
			mCellInfo = null;
			mWifiList = null;
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			List<String> providers = mLocationManager.getAllProviders();
			for (String provider : providers) {
				try {
					if (GPS_PROVIDER.equalsIgnoreCase(provider)) {
						if (mLocationManager.isProviderEnabled(GPS_PROVIDER)) {
							// Updates are requested at most every 1000 ms and after at least 1 m
							// of movement.
							mLocationManager.requestLocationUpdates(GPS_PROVIDER, 1000, 1, mLocationListener);
						}
					} else if (NETWORK_PROVIDER.equalsIgnoreCase(provider)) {
						if (mLocationManager.isProviderEnabled(NETWORK_PROVIDER)) {
							mLocationManager.requestLocationUpdates(NETWORK_PROVIDER, 1000, 1, mLocationListener);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			try {
				mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
				// Asks for an immediate cell update so the phone-state callback fires soon after
				// registering.
				GsmCellLocation.requestLocationUpdate();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				IntentFilter filter = new IntentFilter();
				filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
				mContext.registerReceiver(mWifiListner, filter);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Processes any scan results already held, without waiting for the first broadcast.
			onWifiChanged();
			isServiceStated = true;
		} else {
			try {
				GsmCellLocation.requestLocationUpdate();
			} catch (Exception ex) {
			}
			try {
				onWifiChanged();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Each unregister has its own try, so one failure still lets the rest run and the flag be
	 * cleared. Lookup threads that have already started keep running and may still store a fix and
	 * notify the listener.
	 */
	public void stopService() {
		if (isServiceStated) {
			try {
				mLocationManager.removeUpdates(mLocationListener);
			} catch (Exception ex) {
			}
			try {
				mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			} catch (Exception ex) {
			}
			try {
				mContext.unregisterReceiver(mWifiListner);
			} catch (Exception ex) {
			}
			isServiceStated = false;
		}
	}
}
