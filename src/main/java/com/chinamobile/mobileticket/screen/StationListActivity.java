/*
 * Lists the stations of one city from StationDao, sorted nearest first to the latitude and
 * longitude passed in as extras. Tapping a row returns the station's city and station names with
 * RESULT_OK; the pick button instead returns MainActivity.RESULT_TO_MAP. The inner StationAdapter
 * shows each station's name, distance in kilometres and address.
 */
package com.chinamobile.mobileticket.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.adapter.base.BaseViewHoldAdapter;
import com.chinamobile.mobileticket.dao.StationDao;
import com.chinamobile.mobileticket.model.Station;
import com.chinamobile.mobileticket.util.SpaceUtil;
import com.chinamobile.mobileticket.util.StringUtil;

import java.util.List;

public class StationListActivity extends BaseActivity {

	String cityName;
	double lat;
	double lon;
	List<Station> stationList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_station_list);

		cityName = getIntent().getStringExtra("city_name");
		// Missing coordinate extras default to 0.
		lat = getIntent().getDoubleExtra("lat", 0);
		lon = getIntent().getDoubleExtra("lon", 0);

		stationList = new StationDao(this).getStationListByCityName(cityName);

		ListView list = (ListView) findViewById(R.id.listStation);

		// Sorting reorders stationList itself before it goes to the adapter, so list positions and
		// the click handler's stationList.get(arg2) refer to the same order.
		SortStationList();

		list.setDivider(null);
		list.setDividerHeight(0);
		list.setCacheColorHint(0);
		list.setSelector(R.drawable.selector);

		list.setAdapter(new StationAdapter(this, R.layout.item_near_station,
				stationList));

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Station station = stationList.get(arg2);
				Intent intent = new Intent();
				intent.putExtra("city_name", station.getCityName());
				intent.putExtra("station_name", station.getStationName());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * First stores each station's distance from (lon, lat), parsing the station's string
	 * coordinates with Double.parseDouble, so a non-numeric value throws out of onCreate. It then
	 * selection-sorts ascending: for each i, any later station closer than the one at i is swapped
	 * into i. Distances [5, 2, 8]: at i=0 the 2 swaps in, giving [2, 5, 8], and the later passes
	 * change nothing.
	 */
	private void SortStationList() {
		for (int i = 0; i < stationList.size(); i++) {
			stationList.get(i).distance = SpaceUtil.calDistanceOfTwoPoints(lon,
					lat, Double.parseDouble(stationList.get(i).getLon()),
					Double.parseDouble(stationList.get(i).getLat()));
		}
		for (int i = 0; i < stationList.size(); i++) {
			Station stationMin = stationList.get(i);
			for (int j = i; j < stationList.size(); j++) {
				if (stationList.get(j).distance < stationMin.distance) {
					stationList.set(i, stationList.get(j));
					stationList.set(j, stationMin);
					stationMin = stationList.get(i);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.btnPick:
			// Result code with no intent, so the caller can tell this apart from a station pick.
			this.setResult(MainActivity.RESULT_TO_MAP);
			finish();
			break;
		}
	}

	class StationAdapter extends
			BaseViewHoldAdapter<StationAdapter.StationViewHolder, Station> {
		public StationAdapter(Context context, int layoutResource,
				List<Station> dataList) {
			super(context, layoutResource, dataList);
		}

		@Override
		public StationViewHolder getViewHolder() {
			return new StationViewHolder();
		}

		@Override
		public void bindView(StationViewHolder viewHolder, View converView) {
			viewHolder.textName = (TextView) converView
					.findViewById(R.id.textName);
			viewHolder.textDistance = (TextView) converView
					.findViewById(R.id.textDistance);
			viewHolder.textAddress = (TextView) converView
					.findViewById(R.id.textAddress);
		}

		@Override
		public void setViewContent(StationViewHolder viewHolder, Station record) {

			viewHolder.textName.setText(record.getStationName());
			viewHolder.textDistance.setText(StringUtil
					.formatDouble(record.distance / 1000) + "千米");
			viewHolder.textAddress.setText(record.getAddress());

		}

		class StationViewHolder {

			private TextView textName;
			private TextView textDistance;
			private TextView textAddress;
		}
	}
}
