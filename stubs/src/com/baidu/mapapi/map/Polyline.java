// Stand-in for the Baidu map SDK's Polyline. The app draws no lines, so the stand-in map never
// makes one; the type is there for OverlayManager.onPolylineClick.
package com.baidu.mapapi.map;

public final class Polyline extends Overlay {

	private Polyline(BaiduMap map) {
		super(map);
	}
}
