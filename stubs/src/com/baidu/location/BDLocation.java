// Stand-in for the Baidu location SDK's BDLocation: one fix, as a LocationClient delivers it.
// Latitude and longitude are Double.MIN_VALUE while unknown, which the callers treat as failure.
package com.baidu.location;

public class BDLocation {

	private double latitude = Double.MIN_VALUE;
	private double longitude = Double.MIN_VALUE;
	private String city;

	public BDLocation() {
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * The city of the fix ("苏州市"), filled only when the option's address type is "all"; null
	 * otherwise.
	 */
	public String getCity() {
		return city;
	}

	void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	void setCity(String city) {
		this.city = city;
	}
}
