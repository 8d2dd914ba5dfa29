// Stand-in for the Baidu map SDK's MapView. No map is rendered: it is a plain FrameLayout with a
// flat background whose children are the overlays of its BaiduMap (a marker is an ImageView of
// its icon, its content description the marker's title) and the info window's view, placed by a
// Web Mercator projection of their positions around the map's centre and zoom. A click on a
// marker view goes to the map's OnMarkerClickListener, a click elsewhere to its
// OnMapClickListener with the point under the finger (the centre for performClick()).
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

import java.util.HashMap;
import java.util.Map;

public class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap(this);
	// the map position of each child, and its vertical offset in pixels
	private final Map<View, LatLng> anchors = new HashMap<View, LatLng>();
	private final Map<View, Integer> offsets = new HashMap<View, Integer>();
	private boolean zoomControls = true;
	private float touchX = Float.NaN;
	private float touchY = Float.NaN;

	public MapView(Context context) {
		super(context);
		init();
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setBackgroundColor(0xFFE8E4DA);
		setClickable(true);
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * The stand-in draws no zoom buttons; the choice is only kept.
	 */
	public void showZoomControls(boolean show) {
		zoomControls = show;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.clear();
	}

	/**
	 * Markers here are ImageView children of this layout, so they take part in layout, touch
	 * handling and view lookups; in the Baidu SDK they are drawn into the map's own surface.
	 */
	void addOverlayView(final Overlay overlay) {
		// Overlays other than markers get no view and are never shown, unlike the Baidu SDK, which
		// draws them.
		if (!(overlay instanceof Marker)) {
			return;
		}
		final Marker marker = (Marker) overlay;
		ImageView view = new ImageView(getContext());
		if (marker.icon != null) {
			view.setImageResource(marker.icon.resId);
		}
		view.setContentDescription(marker.getTitle());
		view.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				map.markerClicked(marker);
			}
		});
		overlay.view = view;
		anchors.put(view, marker.position);
		offsets.put(view, 0);
		addView(view, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	void showInfoWindowView(InfoWindow window) {
		View view = window.view;
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		anchors.put(view, window.position);
		offsets.put(view, window.yOffset);
		addView(view, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onViewRemoved(View child) {
		super.onViewRemoved(child);
		anchors.remove(child);
		offsets.remove(child);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (!anchors.containsKey(child)) {
				continue;
			}
			double[] p = toScreen(anchors.get(child));
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = (int) Math.round(p[0]) - w / 2;
			int y = (int) Math.round(p[1]) + offsets.get(child) - h;
			child.layout(x, y, x + w, y + h);
		}
	}

	/**
	 * Only the point where a finger lifts is kept; a drag or pinch neither pans nor zooms the map,
	 * unlike the Baidu MapView.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			touchX = event.getX();
			touchY = event.getY();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		float x = Float.isNaN(touchX) ? getWidth() / 2f : touchX;
		float y = Float.isNaN(touchY) ? getHeight() / 2f : touchY;
		touchX = Float.NaN;
		touchY = Float.NaN;
		map.mapClicked(fromScreen(x, y));
		return handled;
	}

	private double worldSize() {
		return 256 * Math.pow(2, map.getMapStatus().zoom);
	}

	// Web Mercator world pixel of a point: x from the longitude, y from the latitude
	private double[] world(LatLng point) {
		double size = worldSize();
		double sin = Math.sin(Math.toRadians(point.latitude));
		double x = (point.longitude + 180) / 360 * size;
		double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
		return new double[] { x, y };
	}

	private double[] toScreen(LatLng point) {
		LatLng target = map.getMapStatus().target;
		if (point == null) {
			point = target;
		}
		double[] p = world(point);
		double[] c = world(target);
		return new double[] { getWidth() / 2.0 + p[0] - c[0], getHeight() / 2.0 + p[1] - c[1] };
	}

	private LatLng fromScreen(float x, float y) {
		double size = worldSize();
		double[] c = world(map.getMapStatus().target);
		double wx = c[0] + x - getWidth() / 2.0;
		double wy = c[1] + y - getHeight() / 2.0;
		double lng = wx / size * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
		return new LatLng(lat, lng);
	}
}
