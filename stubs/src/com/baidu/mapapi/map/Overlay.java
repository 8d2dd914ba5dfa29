// Stand-in for the Baidu map SDK's Overlay: something drawn on the map, shown by MapView as a
// child view, until remove() or BaiduMap.clear().
package com.baidu.mapapi.map;

import android.view.View;

public abstract class Overlay {

	final BaiduMap map;
	View view;

	Overlay(BaiduMap map) {
		this.map = map;
	}

	public void remove() {
		map.removeOverlay(this);
	}
}
