/*
 * Lets the user pick a departure city and then one of its stations, and returns both names to the
 * caller. The city list comes from a SharedPreferences cache that stays valid until a stored day;
 * otherwise it is fetched with HttpTask request 1, and onSuccess caches it and parses it.
 * parseStartCityArray fills the city rows and loads each city's stations from StationDao, putting
 * an "所有车站" entry in front of each. Tapping a station returns its city and station names, while
 * tapping a city opens SelectTicketStationActivity and passes its result straight back. The names
 * passed in as extras pick which rows start out selected.
 */
package com.chinamobile.mobileticket.screen;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.adapter.StationListAdapter;
import com.chinamobile.mobileticket.dao.StationDao;
import com.chinamobile.mobileticket.model.Station;
import com.chinamobile.mobileticket.model.StationBean;
import com.chinamobile.mobileticket.util.HttpTask;
import com.chinamobile.mobileticket.util.HttpTaskListener;
import com.chinamobile.mobileticket.util.LogUtil;
import com.chinamobile.mobileticket.util.SharePreferenceUtil;
import com.chinamobile.mobileticket.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartingStationSelectActivity extends BaseActivity implements HttpTaskListener, AdapterView.OnItemClickListener {
	private static final String LOG_TAG = "StartingStationSelectActivity";

	private ListView provinceListview;
	private ListView cityListview;
	private ListView stationListview;

	// 上次选择的站名和城市名字
	private String stationName;
	private String cityName;

	/**
	 * Index shared by cityAdapter rows, cityList and stationList; parsing sets it to the matched
	 * city, a city click overwrites it, and a station click reads it to find the right station
	 * sublist.
	 */
	private int cityIndex;// 按下的城市

	private StationListAdapter provinceAdapter;
	private StationListAdapter cityAdapter;
	private StationListAdapter stationAdapter;
	private StationDao stationDao;
	/**
	 * The code pairs cityList element i with stationList element i, so the DAO result must keep
	 * the order of the names passed to it.
	 */
	private List<String> cityList;
	private List<List<Station>> stationList;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_starting_station_select);

		initView();
		stationName = getIntent().getStringExtra("station_name");
		cityName = getIntent().getStringExtra("city_name");
		stationDao = new StationDao(this);
		getStartPro();
	}

	private void initView() {
		provinceListview = (ListView) findViewById(R.id.provinceListview);
		cityListview = (ListView) findViewById(R.id.cityListview);
		stationListview = (ListView) findViewById(R.id.stationListview);

		// The province list gets no click listener; it only shows one fixed row.
		cityListview.setOnItemClickListener(this);
		stationListview.setOnItemClickListener(this);

		provinceAdapter = new StationListAdapter(this);
		cityAdapter = new StationListAdapter(this);
		stationAdapter = new StationListAdapter(this);

		provinceListview.setAdapter(provinceAdapter);
		cityListview.setAdapter(cityAdapter);
		stationListview.setAdapter(stationAdapter);

		StationBean bean = new StationBean();
		bean.setSelect(false);
		bean.setStationName("江苏");
		provinceAdapter.list.add(bean);
		provinceAdapter.notifyDataSetChanged();
	}

	// 获取始发城市
	private void getStartPro() {
		try {
			// start_city_list holds the raw JSON array from the server and save_date holds an
			// expiry day in yyyy-MM-dd form.
			sp = getSharedPreferences("出发_城市", 0);
			String startCityList = sp.getString("start_city_list", "");
			String saveDate = sp.getString("save_date", "");
			// 如果缓存为空或已过期
			if (Util.isEmpty(startCityList) || Util.isEmpty(saveDate)
					|| isDateMax(formatDate(0), saveDate)) {
				startSearch();
			} else {
				JSONArray array = new JSONArray(startCityList);
				parseStartCityArray(array);
			}
		} catch (Exception e) {
			LogUtil.e(LOG_TAG, "getStartPro()", e);
			onException(1);
		}
	}

	private void startSearch() {
		try {
			// Request id 1 is the only id onException answers with a retry dialog.
			HttpTask task = new HttpTask( 1,this);
			JSONObject json = new JSONObject();
			// The verify string and the SID from preferences are passed as the execute parameters
			// after the body.
			String kw = Util.getVerifyString();
			String sid = SharePreferenceUtil.getAsString(this, "SID", "");
			json.put("type", "01");
			task.execute("http://ticket-api.example:8080/client_new/v1/ticket/departureCity",
					json.toString(), kw, sid);
			showInfoProgressDialog();
		} catch (Exception e) {
			LogUtil.e(LOG_TAG, "startSearch()", e);
			hideInfoProgressDialog();
			onException(1);
		}
	}

	// 解析始发城市
	@Override
	public void onSuccess(int id, JSONObject jsonObject) {
		// Callbacks can arrive after the screen has started closing; returning early avoids
		// touching the dialog and views.
		if (isFinishing()) {
			return;
		}
		hideInfoProgressDialog();
		try {
			if (jsonObject.getString("code").equals("success")) {
				JSONArray array = jsonObject.getJSONArray("objlist");
				// Only a "success" response is cached, with the expiry set to formatDate(1), which
				// is tomorrow.
				editor = sp.edit();
				editor.putString("start_city_list", array.toString());
				editor.putString("save_date", formatDate(1));
				editor.commit();// 提交
				
				parseStartCityArray(array);
				parseNewStartCityArray(array);
			} else {
				String msg = "地市车站加载失败，请稍后再试";
				if (Util.isNotEmpty(jsonObject.optString("desc"))) {
					msg = jsonObject.optString("desc");
				}
				showToast(msg);
			}
		} catch (Exception e) {
			// A missing "code" key or any parse error shows this toast and offers no retry.
			LogUtil.e(LOG_TAG, "onSuccess()", e);
			showToast("该地市购票即将上线");
		}
	}

	// 错误处理
	@Override
	public void onException(int id) {
		if (isFinishing()) {
			return;
		}
		hideInfoProgressDialog();
		if (1 == id) {
			showRetryDialog("请求失败", "网络请求失败，是否重试?", "重试",
					new MethodInvoke() {
						@Override
						public void invoke() {
							getStartPro();
						}
					}, "取消", new MethodInvoke() {
						@Override
						public void invoke() {
						}
					});
		}
	}

	// 解析 城市json数据数组
	private void parseStartCityArray(JSONArray array) {
		try {
			int len = array.length();
			// An empty array leaves the current rows as they were.
			if (len > 0) {
				cityAdapter.list.clear();
				cityAdapter.list.removeAll(cityAdapter.list);
				cityList = new ArrayList<String>();
				// The first city is used when cityName is empty or matches nothing; if several
				// rows match, the last one wins.
				cityIndex = 0;
				// 存储城市列表
				for (int i = 0; i < len; i++) {
					JSONObject json = array.getJSONObject(i);

					StationBean bean = new StationBean();
					bean.setStationName(json.optString("areaNameJP"));

					if (Util.isNotEmpty(cityName)
							&& bean.getStationName().equalsIgnoreCase(cityName)) {
						cityIndex = i;
						bean.setSelect(true);
					} else {
						bean.setSelect(false);
					}
					cityList.add(json.optString("areaNameJP"));

					cityAdapter.list.add(bean);
				}
				cityAdapter.notifyDataSetChanged();
				cityListview.setSelection(cityIndex);

				// 查询地市车站
				stationList = stationDao.getAllStationByCityNameList(cityList);
				// 加上“所有车站”
				for (int i = 0; i < stationList.size(); i++) {
					List<Station> stations = stationList.get(i);
					Station stationEmpty = new Station();
					stationEmpty.setId(11111L);
					stationEmpty.setCityName(cityList.get(i));
					stationEmpty.setStationName("所有车站");
					if (stations.size() > 0) {
						stationEmpty.setCityCode(stations.get(0).getCityCode());
						stationEmpty.setLat(stations.get(0).getLat());
						stationEmpty.setLon(stations.get(0).getLon());
					}
					stations.add(0, stationEmpty);
				}
				// 显示当前的选中的城市
				int stationIndex = 0;
				stationAdapter.list.clear();
				stationAdapter.list.removeAll(stationAdapter.list);
				// Only the selected city's stations are shown; other cities need a city click,
				// which leaves this screen.
				List<Station> stations = stationList.get(cityIndex);
				for (int i = 0; i < stations.size(); i++) {
					StationBean bean = new StationBean();
					bean.setStationName(stations.get(i).getStationName());

					if (Util.isNotEmpty(stationName)
							&& bean.getStationName().equalsIgnoreCase(
									stationName)) {
						bean.setSelect(true);
						stationIndex = i;
					} else {
						bean.setSelect(false);
					}
					stationAdapter.list.add(bean);
				}
				stationAdapter.notifyDataSetChanged();
				stationListview.setSelection(stationIndex);

			}
		} catch (Exception e) {
			LogUtil.e(LOG_TAG, "parseStartCityArray()", e);
			onException(1);
		}
	}

	/**
	 * 格式化时间
	 * 
	 * @param n
	 *            天数
	 */
	public String formatDate(int n) {

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + n);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		String monthStr = ((month + 1) < 10) ? "0" + (month + 1) : String
				.valueOf(month + 1);
		String dayStr = (day < 10) ? "0" + day : String.valueOf(day);
		String sDate = year + "-" + monthStr + "-" + dayStr;
		return sDate;
	}

	/**
	 * 日期比较<br>
	 * date_one 早于 date_two 时返回 false，否则返回 true
	 * 
	 * @param date_one
	 * @param date_two
	 * @return boolean
	 */
	@SuppressLint("SimpleDateFormat") 
	private boolean isDateMax(String date_one, String date_two) {
		LogUtil.e(LOG_TAG,"date_one = "+date_one);
		LogUtil.e(LOG_TAG,"date_two = "+date_two);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date1 = new Date();
		Date date2 = new Date();
		try {
			date1 = sdf.parse(date_one);
			date2 = sdf.parse(date_two);
		} catch (Exception e) {
			LogUtil.e(LOG_TAG, "isDateMax()", e);
		}

		if (date1.before(date2)) {
			return false;
		}
		return true;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {

			// A city tap hands the station choice to SelectTicketStationActivity under request
			// 100, and onActivityResult sends its OK result on unchanged.
			if (parent.equals(cityListview)) {
				// 切换城市，显示对应的车站
				cityIndex = position;
				String city = cityAdapter.list.get(position).getStationName();

				Intent intent = new Intent();
				intent.setClass(this, SelectTicketStationActivity.class);
				intent.putExtra("START_LOC", city);
				intent.putExtra("LOC_FLAG", "start");
				startActivityForResult(intent, 100);

			} else if (parent.equals(stationListview)) {
				// The position indexes the same list the rows were built from, including the
				// synthetic row 0.
				List<Station> stations = stationList.get(cityIndex);
				Station station = stations.get(position);

				// When the city name contains 市 anywhere, its last character is dropped, e.g.
				// "南京市" becomes "南京", so the returned name matches the short form kept in
				// city_name.
				String cityNameShort = "";
				if (station.getCityName().indexOf("市") != -1) {
					cityNameShort = station.getCityName().substring(0,
							station.getCityName().length() - 1);
				} else {
					cityNameShort = station.getCityName();
				}

				if (Util.isNotEmpty(cityName)
						&& Util.isNotEmpty(stationName)
						&& cityName.equals(cityNameShort)
						&& stationName.equals(station.getStationName())) {
					finish();
				}
				Intent intent = new Intent();

				// The result uses the same extra keys this screen reads, so the caller can pass
				// them back on its next visit.
				intent.putExtra("city_name", cityNameShort);
				intent.putExtra("station_name", station.getStationName());
				LogUtil.d(LOG_TAG, "city name is " + cityNameShort
						+ " stationName is " + station.getStationName());

				setResult(RESULT_OK, intent);
				finish();
			}
		} catch (Exception e) {
			LogUtil.e(LOG_TAG, "onItemClick()", e);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes this screen together with the station picker and forwards the picker's intent as
		// this screen's result.
		if(requestCode == 100 && resultCode == RESULT_OK){
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
}
