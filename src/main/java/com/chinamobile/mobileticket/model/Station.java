/*
 * Data holder for one station, with string coordinates and a public distance field that is not
 * part of the stored row. Every field starts unset: id 0, strings null and distance 0.0.
 */
package com.chinamobile.mobileticket.model;

/**
 * 车站：station 表的一行（城市、站名、站码、经纬度、地址）
 */
public class Station {

	private long id;
	private String cityCode;
	private String cityName;
	private String stationName;
	private String stationCode;
	/**
	 * Latitude and longitude are kept as text; a caller must parse them before computing a
	 * distance.
	 */
	private String lat;
	private String lon;
	private String address;
	// 与当前位置的距离（米），由附近车站列表计算
	public double distance;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getStationName() {
		return stationName;
	}

	public void setStationName(String stationName) {
		this.stationName = stationName;
	}

	public String getStationCode() {
		return stationCode;
	}

	public void setStationCode(String stationCode) {
		this.stationCode = stationCode;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
