// Stand-in for the Baidu location SDK's LocationClientOption: the settings a LocationClient
// reads (GPS on or off, coordinate type, update interval, and whether the address is wanted).
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	String coorType;
	int scanSpan;
	String addrType;

	public LocationClientOption() {
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/**
	 * The stand-in hands on the device's coordinates as they come; the type is only kept.
	 */
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	/**
	 * Interval in milliseconds between updates.
	 */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	/**
	 * "all" asks for the address (city, street) of each fix.
	 */
	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}
}
