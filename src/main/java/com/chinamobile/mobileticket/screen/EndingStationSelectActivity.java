/*
 * Lets the user pick a destination: it first loads the destination provinces for the given start
 * city and station, then the stations of one province, and hands the tapped station back to the
 * caller through setResult. The province list always comes from the network (request id 1). A
 * station list comes from the province_station table when hasThisCity finds a row for the same
 * province, start city and start station that is younger than the UpdateCycle preference;
 * otherwise it comes from the network (request id 2), and that reply is written into the table.
 * Both requests answer through onSuccess and onException, told apart by the id given to HttpTask.
 * cityIndex, cv and stationList are shared between these steps, so startQueryStation needs
 * cityAdapter to be filled by the province reply first.
 */
package com.chinamobile.mobileticket.screen;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.adapter.StationListAdapter;
import com.chinamobile.mobileticket.model.Station;
import com.chinamobile.mobileticket.model.StationBean;
import com.chinamobile.mobileticket.util.HttpTask;
import com.chinamobile.mobileticket.util.HttpTaskListener;
import com.chinamobile.mobileticket.util.LogUtil;
import com.chinamobile.mobileticket.util.SharePreferenceUtil;
import com.chinamobile.mobileticket.util.Util;
import com.chinamobile.mobileticket.util.db.DBHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EndingStationSelectActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, HttpTaskListener {

	private static final String LOG_TAG = "EndingStationSelectActivity";
	private ListView cityListview;
	private ListView stationListview;

	private StationListAdapter cityAdapter;
	private StationListAdapter stationAdapter;
	/**
	 * Stations of the chosen province in display order; onItemClick reads the code by row
	 * position, so this list must stay in the same order as stationAdapter.list.
	 */
	private List<Station> stationList = new ArrayList<Station>();

	private String startCityName;// 始发地
	private String startStationName;

	private DBHelper dbhelper;
	/**
	 * Row template for province_station: startQueryStation sets province_name, then each station
	 * in the reply overwrites the other columns before its insert, so one object serves every row.
	 */
	private ContentValues cv;

	/**
	 * Index into cityAdapter.list of the province whose stations are shown; reset to 0 on each
	 * province reload, then moved to the row matching lastCity.
	 */
	private int cityIndex;// 选择的市
	/**
	 * lastCity and lastStation are names from the caller's earlier pick (read from the city_code
	 * and station_code extras); rows whose name matches ignoring case are drawn selected.
	 */
	private String lastCity;
	private String lastStation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ending_station_select);
		initView();
		startCityName = getIntent().getStringExtra("city_name");
		startStationName = getIntent().getStringExtra("station_name");
		lastCity = getIntent().getStringExtra("city_code");
		lastStation = getIntent().getStringExtra("station_code");
		dbhelper = DBHelper.getInstance(this);
		// Only the province request starts here; the station list follows from its reply in
		// onSuccess.
		startQueryCity();
	}

	private void initView() {
		cityListview = (ListView) findViewById(R.id.cityListview);
		stationListview = (ListView) findViewById(R.id.stationListview);
		cityListview.setOnItemClickListener(this);
		stationListview.setOnItemClickListener(this);
		cityAdapter = new StationListAdapter(EndingStationSelectActivity.this);
		stationAdapter = new StationListAdapter(
				EndingStationSelectActivity.this);
		cityListview.setAdapter(cityAdapter);
		stationListview.setAdapter(stationAdapter);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_refresh:
			// Refresh runs DBHelper.clear between open and close, then restarts the whole chain
			// from the province request.
			this.dbhelper.open();
			this.dbhelper.clear();
			this.dbhelper.close();
			startQueryCity();
			break;

		default:
			break;
		}
	}

	public void startQueryCity() {
		try {
			// Id 1 routes the reply to the province branch of onSuccess and onException.
			HttpTask task = new HttpTask(1, this);
			JSONObject json = new JSONObject();
			String kw = Util.getVerifyString();
			String sid = SharePreferenceUtil.getAsString(
					EndingStationSelectActivity.this, "SID", "");

			json.put("action", "province");
			json.put("subAction", "list");
			json.put("area", startCityName);
			json.put("ridesite_code", startStationName);

			// The four strings passed are the endpoint, the JSON body, the verify string and the
			// SID saved in preferences; the dialog stays up until a callback hides it.
			task.execute(new String[] { "http://ticket.example:8080/client_new/v1/ticket/linkage",
					json.toString(), kw, sid });
			showInfoProgressDialog();

		} catch (Exception e) {
			LogUtil.e(LOG_TAG, "startQueryCity", e);
			hideInfoProgressDialog();
		}
	}

	public void startQueryStation() {
		try {
			// Id 2 routes the reply to the station branch of the callbacks.
			HttpTask task = new HttpTask(2, this);
			JSONObject json = new JSONObject();
			String kw = Util.getVerifyString();
			String sid = SharePreferenceUtil.getAsString(
					EndingStationSelectActivity.this, "SID", "");

			json.put("action", "reachsite");
			json.put("subAction", "list");
			json.put("area", startCityName);// 始发地 area
			// The start station is sent only when it differs from the fixed name compared here.
			// The province always comes from cityAdapter at cityIndex, so an empty province list
			// throws, and the catch logs it and hides the dialog.
			if (!startStationName.equals("所有车站"))
				json.put("ridesite_code", startStationName);// 始发站
																// ridesite_code
			json.put("province", cityAdapter.list.get(cityIndex)
					.getStationName());// 省份信息
			cv = new ContentValues();
			cv.put("province_name", cityAdapter.list.get(cityIndex)
					.getStationName());
			task.execute(new String[] { "http://ticket.example:8080/client_new/v1/ticket/linkage",
					json.toString(), kw, sid });

		} catch (Exception e) {
			LogUtil.e(LOG_TAG, "queryStationByCity()", e);
			hideInfoProgressDialog();
		}
	}

	@Override
	public void onSuccess(int id, JSONObject jsonObject) {

		// Replies that arrive once the screen is finishing are dropped.
		if (!isFinishing()) {
			hideInfoProgressDialog();

			// 第一次请求
			if (id == 1) {
				try {
					// A reply without code is an error; its flag chooses between the exception
					// panel and a toast.
					if (jsonObject.has("code")) {
						if (jsonObject.getString("code").equals("success")) {
							findViewById(R.id.station_list_ll).setVisibility(
									View.VISIBLE);
							findViewById(R.id.exception_tishi).setVisibility(
									View.GONE);
							JSONArray array = jsonObject.getJSONArray("objlist");
							int len = array.length();
							// An empty objlist leaves the previous province list on screen.
							if (len > 0) {
								cityAdapter.list.clear();
								cityAdapter.list.removeAll(cityAdapter.list);
								// cityIndex defaults to the first province; every row matching
								// lastCity is marked selected, and the last match becomes
								// cityIndex.
								cityIndex = 0;
								for (int i = 0; i < len; i++) {
									JSONObject json = array.getJSONObject(i);
									StationBean bean = new StationBean();
									bean.setStationName(json
											.optString("province"));
									if (Util.isNotEmpty(lastCity)) {
										if (bean.getStationName()
												.equalsIgnoreCase(lastCity)) {
											cityIndex = i;
											bean.setSelect(true);
										} else {
											bean.setSelect(false);
										}
									} else {
										bean.setSelect(false);
									}
									cityAdapter.list.add(bean);
								}
								cityAdapter.notifyDataSetChanged();

								// The chosen province's stations load at once, from the cache when
								// hasThisCity reports it fresh and from the network otherwise;
								// getOrderStation or the station reply hides the dialog shown
								// here.
								if (cityAdapter.list.size() != 0) {
									showInfoProgressDialog();
									// 需要获取的城市在数据库存在，且未过期
									if (hasThisCity(cityAdapter.list
											.get(cityIndex).getStationName())) {
										getOrderStation(cityAdapter.list.get(
												cityIndex).getStationName());
									} else {
										startQueryStation();
									}
								}

							}
						}
					} else {
						if ("04-05".equals(jsonObject.getString("flag"))) {
							findViewById(R.id.station_list_ll).setVisibility(
									View.GONE);
							findViewById(R.id.exception_tishi).setVisibility(
									View.VISIBLE);
						} else {
							// Any other flag shows the server desc, or the fixed message when desc
							// is empty.
							String msg = "到达省市读取失败，请稍后再试";
							if (Util.isNotEmpty(jsonObject.optString("desc"))) {
								msg = jsonObject.optString("desc");
							}
							showToast(msg);
						}
					}
				} catch (Exception e) {
					LogUtil.e(LOG_TAG, "onSuccess()1", e);
				}
			} else if (id == 2) {
				try {
					if (jsonObject.getString("code").equals("success")) {

						JSONArray array = jsonObject.getJSONArray("objlist");
						int len = array.length();
						if (len > 0) {

							// Each station is both shown and cached: one province_station row per
							// station, keyed by province, start city and start station, the same
							// key that hasThisCity and getOrderStation query.
							this.dbhelper.open();

							stationList.clear();
							stationList.removeAll(stationList);
							for (int i = 0; i < len; i++) {
								JSONObject json = array.getJSONObject(i);
								Station station = new Station();
								station.setStationCode(json
										.getString("site_code"));
								station.setStationName(json.getString("site"));
								stationList.add(station);

								cv.put("start_city", startCityName);// 始发地
								cv.put("start_station", startStationName);// 始发站
								cv.put("city", json.getString("site"));
								cv.put("city_code", json.getString("site_code"));
								this.dbhelper.insert(
										"province_station", cv);
							}

							this.dbhelper.close();

							// The adapter list is rebuilt from stationList so its row positions
							// match what onItemClick reads.
							stationAdapter.list.clear();
							stationAdapter.list.removeAll(stationAdapter.list);
							for (int i = 0; i < stationList.size(); i++) {
								StationBean bean = new StationBean();
								bean.setStationName(stationList.get(i)
										.getStationName());

								if (Util.isNotEmpty(lastStation)) {
									if (bean.getStationName()
											.equalsIgnoreCase(lastStation)) {
										bean.setSelect(true);

									} else {
										bean.setSelect(false);
									}
								} else {
									bean.setSelect(false);
								}
								stationAdapter.list.add(bean);
							}
							stationAdapter.notifyDataSetChanged();
						}
					} else {
						String msg = "到达车站读取失败，请稍后再试";
						if (Util.isNotEmpty(jsonObject.optString("desc"))) {
							msg = jsonObject.optString("desc");
						}
						showToast(msg);
					}
				} catch (Exception e) {
					LogUtil.e(LOG_TAG, "onSuccess()2", e);
				}
			}

		}
	}

	@Override
	public void onException(int id) {

		if (!isFinishing()) {
			// A failed request offers a retry that repeats the same step; cancel does nothing and
			// leaves the lists as they were.
			hideInfoProgressDialog();
			if (id == 1) {
				showRetryDialog("请求失败", "网络请求失败，是否重试?", "重试",
						new MethodInvoke() {
							@Override
							public void invoke() {
								startQueryCity();
							}
						}, "取消", new MethodInvoke() {
							@Override
							public void invoke() {
							}
						});
			} else if (id == 2) {
				showRetryDialog("请求失败", "网络请求失败，是否重试?", "重试",
						new MethodInvoke() {
							@Override
							public void invoke() {
								startQueryStation();
							}
						}, "取消", new MethodInvoke() {
							@Override
							public void invoke() {
							}
						});
			}
		}
	}

	/**
	 * Reports whether the cache holds fresh stations for this province with the current start city
	 * and station. Age is counted in whole days since the stored time, truncated: with the default
	 * UpdateCycle of 2, a row 1.9 days old gives cyc 1 and counts as fresh, while one 2.5 days old
	 * gives cyc 2 and does not.
	 */
	public Boolean hasThisCity(String cityName) {
		boolean hasThisCity = false;
		Cursor curser = null;
		String whereClause = "province_name"
				+ "=? and start_city=? and start_station=?";
		String[] whereArgs = new String[] { cityName, startCityName,
				startStationName };

		this.dbhelper.open();
		curser = this.dbhelper.findInfo("province_station",
				new String[] { "province_name",
						"time" }, whereClause, whereArgs, null,
				null, null, null, false);
		if (curser.getCount() != 0) {
			String myDate = curser.getString(curser
					.getColumnIndex("time"));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date curDate = new Date(System.currentTimeMillis());
			try {
				Date date_db = sdf.parse(myDate);
				int cyc = (int) ((curDate.getTime() - date_db.getTime()) / (86400000));
				LogUtil.e(LOG_TAG, myDate);
				LogUtil.e(LOG_TAG,
						""
								+ SharePreferenceUtil
										.getAsInt(EndingStationSelectActivity.this,
												"UpdateCycle", 2));
				if (cyc < SharePreferenceUtil.getAsInt(EndingStationSelectActivity.this,
						"UpdateCycle", 2)) {

					hasThisCity = true; // 需要获取的城市在数据库存在，且未过期
					LogUtil.e(LOG_TAG, "hasThisCity1");
				} else {
					// A stale row triggers DBHelper.clear, and the false result sends the caller
					// to the network.
					this.dbhelper.clear(); // 清空过期的表

					hasThisCity = false;
					LogUtil.e(LOG_TAG, "hasThisCity2");
				}

			} catch (Exception e) {
				// A time that fails to parse leaves the result false, so the stations are fetched
				// again.
				LogUtil.e(LOG_TAG, "HasThisCity()", e);
			}
		} else {
			hasThisCity = false;
		}
		curser.close();
		this.dbhelper.close();
		return hasThisCity;
	}

	/**
	 * Fills stationList and stationAdapter from cached rows for this province and start pair. With
	 * no rows it falls back to startQueryStation; an empty name does nothing.
	 */
	public void getOrderStation(String cityName) {
		Cursor cursor = null;
		if (!Util.isEmpty(cityName)) {
			LogUtil.d(LOG_TAG, "123");
			this.dbhelper.open();

			String whereClause = "province_name=? and start_city =? and start_station=?";
			String[] whereArgs = new String[] { cityName, startCityName,
					startStationName };
			cursor = this.dbhelper.findList(
					"province_station", null, whereClause,
					whereArgs, null, null, null);

			stationList.clear();
			stationList.removeAll(stationList);
			while (cursor.moveToNext()) {
				Station station = new Station();
				station.setStationCode(cursor.getString(cursor
						.getColumnIndexOrThrow("city_code")));
				station.setStationName(cursor.getString(cursor
						.getColumnIndexOrThrow("city")));

				stationList.add(station);
			}
			cursor.close();
			this.dbhelper.close();
			if (stationList.size() > 0) {
				stationAdapter.list.clear();
				stationAdapter.list.removeAll(stationAdapter.list);
				for (int i = 0; i < stationList.size(); i++) {
					StationBean bean = new StationBean();
					bean.setStationName(stationList.get(i).getStationName());
					if (Util.isNotEmpty(lastStation)) {
						if (bean.getStationName().equalsIgnoreCase(lastStation)) {
							bean.setSelect(true);
						} else {
							bean.setSelect(false);
						}
					} else {
						bean.setSelect(false);
					}
					stationAdapter.list.add(bean);
				}
				stationAdapter.notifyDataSetChanged();
				hideInfoProgressDialog();

			} else {
				startQueryStation();
			}

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// A province tap reloads the station list for that province; a station tap returns the
			// province name and the station's code and name as RESULT_OK and closes the screen.
			if (parent.equals(cityListview)) {
				cityIndex = position;
				showInfoProgressDialog();
				// 需要获取的城市在数据库存在，且未过期
				if (hasThisCity(cityAdapter.list.get(cityIndex).getStationName())) {
					getOrderStation(cityAdapter.list.get(cityIndex)
							.getStationName());
				} else {
					startQueryStation();
				}
			} else if (parent.equals(stationListview)
					&& stationList != null) {
				if (stationList.size() > 0) {
					Intent intent = new Intent();
					intent.putExtra("city_name", cityAdapter.list.get(cityIndex)
							.getStationName());
					// position indexes stationList, which is kept in the same order as
					// stationAdapter.list.
					intent.putExtra("station_code", stationList.get(position)
							.getStationCode());
					intent.putExtra("station_name", stationList.get(position)
							.getStationName());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		} catch (Exception e) {
			LogUtil.e(LOG_TAG, "onItemClick()", e);
		}

	}

}
