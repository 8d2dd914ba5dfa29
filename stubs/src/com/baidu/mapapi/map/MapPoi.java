// Stand-in for the Baidu map SDK's MapPoi: a named place on the base map. The stand-in map
// draws no base map, so it never hands one out.
package com.baidu.mapapi.map;

public final class MapPoi {

	private MapPoi() {
	}
}
