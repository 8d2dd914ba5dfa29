/*
 * Lets the user pick a destination province and then a station on two wheels, for a start city and
 * station passed in by the caller, and returns the choice as an activity result. Loading begins
 * with a province request. When that succeeds, the province matching the incoming city_code extra
 * is selected and its stations are loaded. Stations come from the local province_station table
 * when a row for that province, start city and start station is younger than the UpdateCycle
 * preference. Otherwise they come from a station request whose parser also writes each station
 * into that table.
 */
package com.chinamobile.mobileticket.screen;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.adapter.base.AbstractDataParser;
import com.chinamobile.mobileticket.adapter.base.HttpQueryResult;
import com.chinamobile.mobileticket.adapter.base.HttpQueryTask;
import com.chinamobile.mobileticket.model.Station;
import com.chinamobile.mobileticket.util.SharePreferenceUtil;
import com.chinamobile.mobileticket.util.db.DBHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ListWheelAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EndStationSelectActivity extends BaseActivity {
	/**
	 * Endpoint for every request, read from the destweb.url system property with a fixed fallback;
	 * both the province and station queries post a JSON body to it.
	 */
	public static final String BOOK_TICKET = System.getProperty("destweb.url",
			"http://203.0.113.10:8888/destweb_js/index.jsp");
	private static final String TAG = EndStationSelectActivity.class.getCanonicalName();
	/**
	 * Province names from the last province response; indexes of cityView map directly into this
	 * list.
	 */
	List<String> cityList;
	/**
	 * Stations shown on the right wheel, replaced wholesale by cache loads or responses and
	 * cleared while the left wheel moves.
	 */
	List<Station> stationList;
	private WheelView cityView;
	private WheelView stationView;
	/**
	 * Holds the city_code extra, yet it is matched against province names, ignoring case, to
	 * choose the first selected province.
	 */
	private String lastCity;
	private String lastStation;
	/**
	 * True until the first station response is handled, so lastStation is applied only to the
	 * initial load and later loads start at index 0.
	 */
	private boolean isInit = true;
	private String startCityName;
	private String startStationName;

	DBHelper dbhelper;
	/**
	 * Row template for cached stations: province_name is set in queryStationByCityView, and the
	 * station parser adds the other columns for each station, overwriting them on every row.
	 */
	ContentValues cv;
	/**
	 * Kept so the progress dialog's cancel action can cancel the running province request.
	 */
	HttpQueryTask<String> taskQueryProvince;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_end_station_pick);
		// The start city and station names are part of the cache key and of both request bodies.
		startCityName = getIntent().getStringExtra("city_name");
		startStationName = getIntent().getStringExtra("station_name");
		lastCity = getIntent().getStringExtra("city_code");
		lastStation = getIntent().getStringExtra("station_code");

		cityView = (WheelView) findViewById(R.id.city);
		cityView.setBackgroundId(R.drawable.main_left_bg);
		stationView = (WheelView) findViewById(R.id.station);
		stationView.setBackgroundId(R.drawable.main_right_bg);

		cityView.addScrollingListener(cityViewListener);
		cityView.addClickingListener(cityClickListener);
		stationView.addClickingListener(stationClickListener);

		// 绑定到达省市数据
		dbhelper = DBHelper.getInstance(this);

		startQueryCity();
	}

	@SuppressLint("SimpleDateFormat")
	public Boolean hasprovince(String str) {
		Boolean flag = false;
		String[] columns = new String[] { "province_name", "time" };
		String selection = "province_name=? and start_city=? and start_station=?";
		String[] selectionArgs = new String[] { str, startCityName, startStationName };
		dbhelper.open();
		Cursor curser = dbhelper.findInfo("province_station", columns, selection, selectionArgs, null, null, null, null,
				false);
		if (curser.getCount() != 0) {
			String myDate = curser.getString(curser.getColumnIndex("time"));
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date curDate = new Date(System.currentTimeMillis());
			Date date_db;
			try {
				date_db = formatter.parse(myDate);
				// Milliseconds are divided by 86,400,000 with truncation, so a row 1 day 23 hours
				// old counts as 1 and is fresh under a cycle of 2, while one 3 days 5 hours old
				// counts as 3 and is stale.
				int day = (int) ((curDate.getTime() - date_db.getTime()) / (24 * 60 * 60 * 1000));
				Log.e(TAG, myDate);
				Log.e(TAG, String.valueOf(SharePreferenceUtil.getAsInt(this, "UpdateCycle", 2)));
				if (day < SharePreferenceUtil.getAsInt(this, "UpdateCycle", 2))
					flag = true;
				else
					dbhelper.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
			curser.close();
			dbhelper.close();
		} else {
			curser.close();
			dbhelper.close();
		}
		return flag;
	}

	/**
	 * Builds stationList from cached rows, taking the code from city_code and the name from city,
	 * and shows it from the first item. A null province does nothing; an empty result falls back
	 * to a network request.
	 */
	public void getOrderStation(String str) {
		if (str != null) {
			dbhelper.open();
			stationList = new ArrayList<Station>();
			String selection = "province_name=? and start_city =? and start_station=?";
			String[] selectionArgs = new String[] { str, startCityName, startStationName };
			Cursor cursor = dbhelper.findList("province_station", null, selection, selectionArgs, null, null,
					null);
			while (cursor.moveToNext()) {
				Station cachedStation = new Station();
				cachedStation.setStationCode(cursor.getString(cursor.getColumnIndexOrThrow("city_code")));
				cachedStation.setStationName(cursor.getString(cursor.getColumnIndexOrThrow("city")));
				stationList.add(cachedStation);
			}
			cursor.close();
			dbhelper.close();
			stationView.setViewAdapter(new ListStationWheelAdapter(this, stationList));
			stationView.setCurrentItem(0);
			// Hidden here because the fallback request below does not show a dialog itself.
			hideInfoProgressDialog();
			if (stationList.size() == 0)
				queryStationByCityView();
		}
	}

	/**
	 * Requests stations for the province at cityView's current item. The start station is sent as
	 * ridesite_code unless it equals the all-stations label, in which case only the area is sent.
	 */
	public void queryStationByCityView() {
		HttpQueryTask<Station> stationQueryTask = new HttpQueryTask<Station>(stationDataParser,
				stationQueryTaskListener);
		int index = cityView.getCurrentItem();
		JSONObject params = new JSONObject();

		try {
			params.put("action", "reachsite");
			params.put("subAction", "list");
			params.put("area", startCityName);
			if (!startStationName.equals("所有车站"))
				params.put("ridesite_code", startStationName);
			params.put("province", cityList.get(index));
			// A new cv per request makes province_name match the province being fetched; the
			// station parser relies on this having run first.
			cv = new ContentValues();
			cv.put("province_name", cityList.get(index));
		} catch (Exception e) {
			Log.w(TAG, e.toString());
		}
		stationQueryTask.execute(BOOK_TICKET, params.toString());
	}

	/**
	 * Shows a cancelable dialog and requests the province list; unlike the station request,
	 * ridesite_code is always sent here.
	 */
	public void startQueryCity() {
		showCancelableInfoProgressDialog(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				hideInfoProgressDialog();
				if (taskQueryProvince != null && !taskQueryProvince.isCancelled()) {
					taskQueryProvince.cancel(true);
				}
			}
		});
		taskQueryProvince = new HttpQueryTask<String>(cityDataParser, cityQueryTaskListener);
		JSONObject params = new JSONObject();
		try {
			params.put("action", "province");
			params.put("subAction", "list");
			params.put("area", startCityName);
			params.put("ridesite_code", startStationName);
		} catch (Exception e) {
			Log.w(TAG, e.toString());
		}
		taskQueryProvince.execute(BOOK_TICKET, params.toString());
	}

	// 选中城市省份
	OnWheelClickedListener cityClickListener = new OnWheelClickedListener() {
		@Override
		public void onItemClicked(WheelView wheel, int itemIndex) {
			cityView.setCurrentItem(itemIndex);
			if (stationList != null) {
				stationList.clear();
				stationView.setViewAdapter(new ListStationWheelAdapter(EndStationSelectActivity.this, stationList));
			}
			showInfoProgressDialog();
			if (hasprovince(cityList.get(itemIndex))) {
				getOrderStation(cityList.get(itemIndex));
			} else {
				queryStationByCityView();
			}
		}
	};

	/**
	 * Empties the station wheel when scrolling starts and loads stations for the province the
	 * wheel settles on.
	 */
	OnWheelScrollListener cityViewListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
			if (stationList != null) {
				stationList.clear();
				stationView.setViewAdapter(new ListStationWheelAdapter(EndStationSelectActivity.this, stationList));
			}
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			showInfoProgressDialog();
			try {

				if (hasprovince(cityList.get(wheel.getCurrentItem()))) {
					getOrderStation(cityList.get(wheel.getCurrentItem()));
				} else {
					queryStationByCityView();
				}
			} catch (Exception e) {
				queryStationByCityView();
			}

		}
	};

	// 选中终点站
	OnWheelClickedListener stationClickListener = new OnWheelClickedListener() {
		@Override
		public void onItemClicked(WheelView wheel, int itemIndex) {
			wheel.setCurrentItem(itemIndex);
		}
	};

	/**
	 * Text adapter over a Station list that shows station names; it keeps the list reference, so
	 * clearing stationList empties an adapter built on it.
	 */
	class ListStationWheelAdapter extends AbstractWheelTextAdapter {

		private List<Station> list;

		public ListStationWheelAdapter(Context context, List<Station> list) {
			super(context);
			this.list = list;
		}

		@Override
		public CharSequence getItemText(int index) {
			String result = null;
			// Indexes outside the list yield null rather than throwing.
			if (index >= 0 && index < list.size()) {
				Station station = list.get(index);
				result = station.getStationName();
			}
			return result;
		}

		@Override
		public int getItemsCount() {
			return list.size();
		}

	}

	/**
	 * When code is success, collects the province field of each objlist entry and skips entries
	 * that lack it. Otherwise it shows desc, or a default message, as a toast. Any other exception
	 * returns whatever was collected so far, possibly an empty list.
	 */
	AbstractDataParser<String> cityDataParser = new AbstractDataParser<String>() {
		@Override
		public List<String> getList(JSONObject obj) {
			List<String> list = new ArrayList<String>();
			JSONArray arraySite;
			try {
				if (obj.getString("code").equals("success")) {
					arraySite = obj.getJSONArray("objlist");
					int length = arraySite.length();
					if (length != 0) {
						for (int i = 0; i < length; i++) {
							try {
								String strTmp = arraySite.getJSONObject(i).getString("province");
								if (strTmp != null)
									list.add(strTmp);
							} catch (JSONException e) {
								continue;
							}
						}
					}
				} else {
					String info = "到达省市读取失败，请稍后再试";
					if (obj.has("desc")) {
						info = obj.getString("desc");
					}
					Toast.makeText(EndStationSelectActivity.this, info, Toast.LENGTH_LONG).show();
				}

			} catch (Exception e) {

			}

			return list;
		}
	};

	HttpQueryTask.HttpQueryTaskListener<String> cityQueryTaskListener = new HttpQueryTask.HttpQueryTaskListener<String>() {

		@Override
		public void onSuccess(HttpQueryResult<String> result) {
			hideInfoProgressDialog();

			if (result.getQueryStatus() == HttpQueryResult.QueryStatus.SUCCESS) {
				cityList = result.getResultList();
				cityView.setViewAdapter(new ListWheelAdapter<String>(EndStationSelectActivity.this, cityList));
				int cIndex = 0;
				// If no name matches lastCity, the first province stays selected.
				if (lastCity != null) {
					for (int i = 0; i < cityList.size(); i++) {
						if (cityList.get(i).equalsIgnoreCase(lastCity)) {
							cIndex = i;
							break;
						}
					}
				}
				cityView.setCurrentItem(cIndex);

				showInfoProgressDialog();
				// An empty province list is treated like a network failure and offers a retry of
				// the province request.
				if (cityList.size() != 0) {
					if (hasprovince(cityList.get(cIndex))) {
						getOrderStation(cityList.get(cIndex));
					} else {
						queryStationByCityView();
					}
				} else {
					hideInfoProgressDialog();
					showRetryDialog("请求失败", "网络请求失败，是否重试?", "重试", new MethodInvoke() {
						@Override
						public void invoke() {
							startQueryCity();
						}
					}, "取消", new MethodInvoke() {
						@Override
						public void invoke() {

						}
					});
				}
			}
		}

		@Override
		public void onError(HttpQueryResult.QueryStatus queryStatus) {
			hideInfoProgressDialog();
			// Retry restarts the province request; cancel does nothing more. Any earlier provinces
			// are then cleared so the wheel shows no outdated list.
			showRetryDialog("请求失败", "网络请求失败，是否重试?", "重试", new MethodInvoke() {
				@Override
				public void invoke() {
					startQueryCity();
				}
			}, "取消", new MethodInvoke() {
				@Override
				public void invoke() {

				}
			});
			if (cityList != null) {
				cityList.clear();
				cityView.setViewAdapter(new ListWheelAdapter<String>(EndStationSelectActivity.this, cityList));
			}
		}
	};

	/**
	 * Parses stations and caches each one in province_station under the current start city and
	 * station, reusing cv so province_name comes from queryStationByCityView. A malformed entry is
	 * skipped and not inserted; the helper is opened only when objlist is non-empty.
	 */
	AbstractDataParser<Station> stationDataParser = new AbstractDataParser<Station>() {
		@Override
		public List<Station> getList(JSONObject obj) {
			List<Station> list = new ArrayList<Station>();
			JSONArray arraySite;
			try {
				if (obj.getString("code").equals("success")) {
					arraySite = obj.getJSONArray("objlist");
					int length = arraySite.length();
					if (length != 0) {
						dbhelper.open();
						for (int i = 0; i < length; i++) {
							try {
								Station stationTmp = new Station();
								JSONObject stationObj = arraySite.getJSONObject(i);
								stationTmp.setStationCode(stationObj.getString("site_code"));
								stationTmp.setStationName(stationObj.getString("site"));
								list.add(stationTmp);
								// 存储到达站点名与代码
								cv.put("start_city", startCityName);
								cv.put("start_station", startStationName);
								cv.put("city", stationObj.getString("site"));
								cv.put("city_code", stationObj.getString("site_code"));
								dbhelper.insert("province_station", cv);
							} catch (JSONException e) {
								continue;
							}
						}
						dbhelper.close();
					}
				} else {
					String info = "到达车站读取失败，请稍后再试";
					if (obj.has("desc")) {
						info = obj.getString("desc");
					}
					Toast.makeText(EndStationSelectActivity.this, info, Toast.LENGTH_LONG).show();
				}

			} catch (Exception e) {

			}

			return list;
		}
	};

	HttpQueryTask.HttpQueryTaskListener<Station> stationQueryTaskListener = new HttpQueryTask.HttpQueryTaskListener<Station>() {
		@Override
		public void onSuccess(HttpQueryResult<Station> result) {
			hideInfoProgressDialog();
			if (result.getQueryStatus() == HttpQueryResult.QueryStatus.SUCCESS) {
				stationList = result.getResultList();
				stationView.setViewAdapter(new ListStationWheelAdapter(EndStationSelectActivity.this, stationList));
				int index = 0;
				// isInit is cleared even when no station code matches, so the initial station is
				// tried only once.
				if (isInit && lastStation != null) {
					for (int i = 0; i < stationList.size(); i++) {
						// lastStation is compared against station codes, ignoring case.
						if (stationList.get(i).getStationCode().equalsIgnoreCase(lastStation)) {
							index = i;
							break;
						}
					}
				}
				isInit = false;
				stationView.setCurrentItem(index);
			}
		}

		@Override
		public void onError(HttpQueryResult.QueryStatus queryStatus) {
			hideInfoProgressDialog();
			// Retry reads cityView's current item again, so it requests whichever province is
			// selected at that moment.
			showRetryDialog("请求失败", "网络请求失败，是否重试?", "重试", new MethodInvoke() {
				@Override
				public void invoke() {
					queryStationByCityView();
				}
			}, "取消", new MethodInvoke() {
				@Override
				public void invoke() {

				}
			});
		}
	};

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// Refresh calls clear on the helper so cached stations are not reused, then reloads
		// everything starting from the province list.
		case R.id.btn_refresh:
			dbhelper.open();
			dbhelper.clear();
			dbhelper.close();
			startQueryCity();
			break;
		case R.id.btn_select:
			onBtnSelectClick();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the province name and the selected station's code and name only when both lists have
	 * items; otherwise the tap does nothing.
	 */
	private void onBtnSelectClick() {
		if (stationList != null && stationList.size() > 0 && cityList.size() > 0) {
			Intent intent = new Intent();
			intent.putExtra("city_name", cityList.get(cityView.getCurrentItem()));
			intent.putExtra("station_code", stationList.get(stationView.getCurrentItem()).getStationCode());
			intent.putExtra("station_name", stationList.get(stationView.getCurrentItem()).getStationName());

			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
