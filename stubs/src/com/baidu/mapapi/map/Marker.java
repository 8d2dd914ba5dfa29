// Stand-in for the Baidu map SDK's Marker: a marker added to the map. MapView shows it as an
// ImageView child (content description = title); a click on that view goes to the map's
// OnMarkerClickListener.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

	final LatLng position;
	final BitmapDescriptor icon;
	private final String title;

	Marker(BaiduMap map, LatLng position, BitmapDescriptor icon, String title) {
		super(map);
		this.position = position;
		this.icon = icon;
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
