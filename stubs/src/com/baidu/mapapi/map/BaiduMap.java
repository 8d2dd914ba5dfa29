// Stand-in for the Baidu map SDK's BaiduMap: the map of a MapView. It keeps the overlays and the
// info window that the code adds (MapView shows them as child views), the centre and zoom, and
// hands marker and map clicks to the registered listeners. Nothing is rendered from map data.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView mapView;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private MapStatus status = new MapStatus(new LatLng(0, 0), 12);
	private InfoWindow infoWindow;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.newOverlay(this);
		overlays.add(overlay);
		mapView.addOverlayView(overlay);
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		if (overlays.remove(overlay)) {
			mapView.removeView(overlay.view);
		}
	}

	/**
	 * Removes every overlay and the info window.
	 */
	public void clear() {
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			removeOverlay(overlay);
		}
		hideInfoWindow();
	}

	/**
	 * Shows the window's view over the map, in place of the one shown before.
	 */
	public void showInfoWindow(InfoWindow window) {
		hideInfoWindow();
		infoWindow = window;
		mapView.showInfoWindowView(window);
	}

	public void hideInfoWindow() {
		if (infoWindow != null) {
			mapView.removeView(infoWindow.view);
			infoWindow = null;
		}
	}

	public MapStatus getMapStatus() {
		return status;
	}

	/**
	 * Applies the change at once (the stand-in does not animate).
	 */
	public void animateMapStatus(MapStatusUpdate update) {
		status = update.applyTo(status);
		mapView.requestLayout();
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	void markerClicked(Marker marker) {
		if (markerClickListener != null) {
			markerClickListener.onMarkerClick(marker);
		}
	}

	void mapClicked(LatLng point) {
		if (mapClickListener != null) {
			mapClickListener.onMapClick(point);
		}
	}
}
