/*
 * Draws map markers for stations, or a single marker for a given location, and shows a popup when
 * a station marker is tapped. The station constructor turns each station's latitude and longitude
 * strings into a GeoPoint in microdegrees and keeps only the stations that get a marker, so
 * stations and geoList share indexes. A tap on a marker writes the station name into popView and
 * asks PopPoiBaidu to show the popup at that point; a tap on the map first dismisses the popup,
 * then defers to the base overlay.
 */
package com.chinamobile.mobileticket.util.location;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.model.Station;
import com.chinamobile.mobileticket.util.Util;

import java.util.ArrayList;
import java.util.List;

public class StationOverLay extends ItemizedOverlay<OverlayItem> {
	private String LOG_TAG = "StationOverLay";
	private List<OverlayItem> geoList;
	private List<Station> stations;
	public PopPoiBaidu popPoi;
	private View popView;

	/** 车站覆盖物 */
	public StationOverLay(Drawable mark, View popView,List<Station> stations,PopPoiBaidu popPoi,MapView mapView) {
		super(mark,mapView);
		try {
			this.popView = popView;
			this.popPoi = popPoi;
			// only stations that get a marker, so indexes match geoList
			this.stations = new ArrayList<Station>();
			geoList= new ArrayList<OverlayItem>();
			for(int i=0;i<stations.size();i++){
				Station station = stations.get(i);
				// Stations missing either coordinate are skipped without logging.
				if(!Util.isEmpty(station.getLat()) && !Util.isEmpty(station.getLon())){
					try {
						double mLat = Double.valueOf(station.getLat()); 
						double mLon = Double.valueOf(station.getLon());   
						// Degrees are scaled by 1e6 and truncated toward zero; 39.915 becomes
						// 39915000.
						GeoPoint geoPoint = new GeoPoint( (int) (mLat * 1e6), (int) (mLon * 1e6));  
						geoList.add(new OverlayItem(geoPoint, station.getStationName(), station.getStationName()));
						this.stations.add(station);
					} catch (NumberFormatException e) {
						Log.e(LOG_TAG, LOG_TAG, e);
					}
				}
			}
			// A station whose coordinate is not a number is logged and gets no marker.
			addItem(geoList);
		} catch (Exception e) {
			Log.e(LOG_TAG, LOG_TAG, e);
		}
	}
	
	public StationOverLay(Drawable marker, MapView mapview) {
		super(marker,mapview);
	}

	/** 位置覆盖物 */
	public StationOverLay(Drawable marker, GeoPoint point,String locationName,MapView mapview) {
		super(marker,mapview);
		geoList= new ArrayList<OverlayItem>();
		geoList.add(new OverlayItem(point, locationName, locationName));
		addItem(geoList);
	}

	public void addItem(List<OverlayItem> item) {
		super.addItem(item);
	}
	public void addItem(OverlayItem item) {
		super.addItem(item);
	}

	@Override
	protected OverlayItem createItem(int i) {
		// The base overlay draws items through createItem and size, so both read geoList and must
		// agree with what addItem received.
		return geoList.get(i);
	}

	@Override
	public int size() {
		return geoList.size();

	}
	
	protected boolean onTap(int i) {
		Log.e(LOG_TAG, LOG_TAG + " = " + i );
		// initShopView uses i for both geoList and stations, which holds only because the station
		// constructor fills them together.
		initShopView(i);
		Log.i("point", geoList.get(i).getPoint().getLatitudeE6()+","+geoList.get(i).getPoint().getLongitudeE6());
		return true;
	}
	
	public boolean onTap(GeoPoint pt , MapView mapView){
		try {
			// Any exception from dismissing is printed, and the tap still reaches the base class.
			popPoi.dismissPopView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onTap(pt,mapView);
	}
	
	private void initShopView(int i) {
		try {
			Log.e(LOG_TAG, LOG_TAG + " = " + i );
			Station station = stations.get(i);
			// popView must contain a TextView with id shopname; any failure here is printed and no
			// popup is shown.
			TextView tx = (TextView) popView.findViewById(R.id.shopname);
			tx.setText(station.getStationName());
		
			popPoi.showPopViewInPoi(geoList.get(i).getPoint(),station);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
