/*
 * Lets the user pick a departure city and a station on two linked wheels, then returns both names
 * to the caller as the activity result. The city list comes from SharedPreferences when a cached
 * copy exists and has not expired; otherwise it is fetched over HTTP, and onSuccess caches it with
 * tomorrow's date. parseStartCityArray then loads each city's stations through StationDao, puts a
 * placeholder entry first in every list, builds both wheels, and preselects the city and station
 * passed in the intent. cityList and stationList are parallel, so a city wheel index also selects
 * that city's station list.
 */
package com.chinamobile.mobileticket.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.dao.StationDao;
import com.chinamobile.mobileticket.model.Station;
import com.chinamobile.mobileticket.util.HttpTask;
import com.chinamobile.mobileticket.util.HttpTaskListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ListWheelAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartStationSelectActivity extends BaseActivity implements HttpTaskListener{
	
	private static final String TAG = StartStationSelectActivity.class.getCanonicalName();

	List<String> cityList;
	WheelView cityView;
	WheelView stationView;
	List<List<Station>> stationList;

	StationDao stationDao;
	
	private static final int TASK_GET_START_CITY = 0;

	String stationName;
	String cityName;
	
	private boolean scrolling = false;

	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_station_pick);
		// Both extras only steer the initial selection; when either is null, that wheel starts at
		// its first item.
		stationName = getIntent().getStringExtra("station_name");
		cityName = getIntent().getStringExtra("city_name");
		
		stationDao = new StationDao(this);
		getStartPro();
	}
	
	private void getStartPro(){
		sp = getSharedPreferences("\u51fa\u53d1_\u57ce\u5e02", 0);
		String city_list = sp.getString("start_city_list", "");
		String refresh_date = sp.getString("save_date","");
		//联网获取城市列表
		if(city_list.equals("") || refresh_date.equals("") || isDateMax(formatDate(0),refresh_date)){
			startSearch();
		}else{  //从本地加载城市
			// If the cached text fails to parse, nothing is built and cityView stays null, which
			// makes onSelectClick return without doing anything.
			try {
				JSONArray array = new JSONArray(city_list);
				parseStartCityArray(array);
			} catch (JSONException e) {
			}
		}
	}
	
	/**
	 * @Title: formatDate
	 * @param: @param day:若day为1，则为明天，若day为0，则为今天
	 * @return: String
	 */
	public String formatDate(int day){
		// Calendar is lenient, so adding the offset past month end rolls over: day 1 on the last
		// day of a 30-day month gives the 1st of the next month.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + day);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int date = calendar.get(Calendar.DAY_OF_MONTH);
		
		String sMonth;
		String sDate;
	    // Calendar.MONTH is zero-based, hence the +1; month and day are zero-padded to fit the
	    // yyyy-MM-dd pattern that isDateMax parses.
	    if(month+1<10){
	    	sMonth = "0" + String.valueOf(month+1);
	    }else{
	    	sMonth = String.valueOf(month+1);
	    }
	    if(date<10){
	    	sDate = "0" + String.valueOf(date);
	    }else{
	    	sDate = String.valueOf(date);
	    }	    
		return new StringBuilder().append(year).append("-")
			.append(sMonth).append("-").append(sDate).toString();		    
	}
	/**
	  * @Description: 比较日期
	  * @param  dateone:前,  datetwo:后
	  * @return dateone>=datetwo:true dateone<datetwo:false
	  */
	private boolean isDateMax(String dateone,String datetwo){
		SimpleDateFormat formateDate = new SimpleDateFormat("yyyy-MM-dd");
		Date current_date= new Date();
		Date set_date = new Date();
		try {
			current_date = formateDate.parse(dateone);
			set_date = formateDate.parse(datetwo);
		} catch (ParseException e) {
		}
		// Both strings are parsed to midnight, so this compares whole days and returns true when
		// the days are equal.
		return !current_date.before(set_date);
	}
	
	/**
	 * @Title: startSearch
	 * @Description: 获得全国出发城市列表
	 */
	private void startSearch(){
		// The progress dialog shown below is hidden in onSuccess or onException, whichever this
		// task reports.
		HttpTask task = new HttpTask(TASK_GET_START_CITY, this);
		JSONObject json = new JSONObject();
		try {
			json.put("action", "ridesite");
			json.put("subAction", "province");
		} catch (Exception e) {
		}
		// The destweb.url system property overrides the default endpoint.
		task.execute(System.getProperty("destweb.url",
				"http://203.0.113.10:8888/destweb_js/index.jsp"), json.toString());
		showInfoProgressDialog();
	}

	private void setCurrentCityAndStation(){
		int cityIndex = 0;
		if(cityName != null){
			for(int i = 0; i < cityList.size(); i ++){
				// Matching uses contains, so a short cityName selects the first city whose name
				// includes it.
				if(cityList.get(i).contains(cityName)){
					cityIndex = i;
					break;
				}
			}
		}
		
		cityView.setCurrentItem(cityIndex);
		
		int stationIndex = 0;
		if(stationName != null){
			List<Station> stations = stationList.get(cityIndex);
			// There is no break, so if several stations share the name, the last one wins; with no
			// match, index 0 keeps the placeholder.
			for(int i = 0; i < stations.size(); i ++){
				if(stations.get(i).getStationName().equals(stationName)){
					stationIndex = i;
				}
			}
		}
		
		updateStationView(cityIndex, stationIndex);
	
	}
	private void updateStationView(int cityIndex){
		updateStationView(cityIndex, 0);
	}
	
	private void updateStationView(int cityIndex, int stationIndex){
		
		// A new adapter is built on every call, so switching cities always shows the full list for
		// the new city.
		stationView.setViewAdapter(new StationListWheelAdapter(this, stationList.get(cityIndex)));
		stationView.setCurrentItem(stationIndex);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
		case R.id.btn_select:
			onSelectClick();
			break;
		default:
			break;
		}
	}

	private void onSelectClick() {
		if(cityView == null){
			return;
		}
		int cityIndex = cityView.getCurrentItem();
		List<Station> stations = stationList.get(cityIndex);
		// Because of the placeholder, wheel index 0 returns the placeholder's name rather than a
		// real station.
		Station station = stations.get(stationView.getCurrentItem());
		
		Intent intent = new Intent();
		String cityNameShort;
		// If the city name contains this character anywhere, the last character is dropped; for
		// example, a four-character name ending in it returns the first three.
		if(station.getCityName().indexOf("\u5e02") != -1){
			cityNameShort = station.getCityName().substring(0, station.getCityName().length()-1);
		}else{
			cityNameShort = station.getCityName();
		}
		
		intent.putExtra("city_name", cityNameShort);
		intent.putExtra("station_name", station.getStationName());
		Log.d(TAG, "city name is " + cityNameShort + " stationName is " + station.getStationName());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.itemScreenInfo) {
			Intent intent = new Intent(this, InfoActivity.class);
			startActivity(intent);
		} else if (item.getItemId() == R.id.itemPay) {
			Intent intent = new Intent(this, BankListActivity.class);
			startActivity(intent);
		}
		return true;
	}

	@Override
	public void onSuccess(int id, JSONObject jsonObject) {
		//设置进度动画消失
		hideInfoProgressDialog();
		try{
			// Only a "success" code caches and shows the list; any other code shows "desc" when
			// present, otherwise a default message.
			if(jsonObject.getString("code").equals("success")){
				JSONArray array = jsonObject.getJSONArray("objlist");
				this.editor = sp.edit();
				this.editor.putString("start_city_list", array.toString());
				// Saving tomorrow's date gives the cache its one-day lifetime, checked in
				// getStartPro.
				this.editor.putString("save_date", formatDate(1));
				// The cache is written before parsing, so a reply that yields no cities is still
				// kept until the saved date.
				this.editor.commit();
				parseStartCityArray(array);
				return;
			}
			String desc = "\u5730\u5e02\u8f66\u7ad9\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5";
			if(jsonObject.has("desc")){
				desc = jsonObject.getString("desc");
			}
			Toast.makeText(this, desc, Toast.LENGTH_SHORT).show();
			return;
		}catch(JSONException e){
			// A missing "code" or "objlist", or a non-string "code", lands here.
			Toast.makeText(this, "\u8be5\u5730\u5e02\u8d2d\u7968\u5373\u5c06\u4e0a\u7ebf", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onException(int id) {
		//设置进度动画消失
		hideInfoProgressDialog();
		showToast("\u7f51\u7edc\u6545\u969c\uff0c\u8bf7\u91cd\u8bd5");
	}

	private void parseStartCityArray(JSONArray array){
		int len = array.length();
		// An empty array leaves both wheels unset, and selection then does nothing.
		if(len == 0){
			return;
		}
		JSONObject json;
		cityList = new ArrayList<String>();
		for (int i = 0; i < len; i++) {
			try {
				json = array.getJSONObject(i);
				// optString yields an empty string for a missing key; entries that are not objects
				// are skipped, so cityList can be shorter than the array.
				cityList.add(json.optString("areaNameJP"));
			} catch (JSONException e) {
			}
		}
		// Station list i is later paired with cityList.get(i) and the city wheel's index i, so the
		// two lists must stay in the same order.
		stationList = stationDao.getAllStationByCityNameList(cityList);

		// 增加所有车站一项
		for(int i = 0; i < stationList.size(); i ++){
			List<Station> stations = stationList.get(i);
			// Each city gets a placeholder at index 0, so every station index shifts by one. For a
			// city with no stations, the placeholder is the only entry.
			Station stationEmpty = new Station();
			stationEmpty.setId(11111L);
			stationEmpty.setCityName(cityList.get(i));
			stationEmpty.setStationName("\u6240\u6709\u8f66\u7ad9");
			if(stations.size() > 0){
				stationEmpty.setCityCode(stations.get(0).getCityCode());
				stationEmpty.setLat(stations.get(0).getLat());
				stationEmpty.setLon(stations.get(0).getLon());
			}
			// The placeholder is inserted into the list stationDao returned, so every real station
			// index grows by one.
			stations.add(0, stationEmpty);
			
		}
		
		// country
		cityView = (WheelView) findViewById(R.id.country);
		cityView.setVisibleItems(5);
		cityView.setBackgroundId(R.drawable.main_left_bg);
		cityView.setViewAdapter(new ListWheelAdapter<String>(this, cityList));
		// city
		stationView = (WheelView) findViewById(R.id.city);
		stationView.setBackgroundId(R.drawable.main_right_bg);
		stationView.setVisibleItems(5);
		// This shows the first city's stations; setCurrentCityAndStation at the end may replace
		// it.
		updateStationView(0);

		stationView.addClickingListener(new OnWheelClickedListener() {
			public void onItemClicked(WheelView wheel, int itemIndex) {
				stationView.setCurrentItem(itemIndex, true);
			}
		});
		
		cityView.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {

			}
		});

		cityView.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}

			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				Log.d(TAG, "onScrollingFinished and currentItem is " + cityView.getCurrentItem());
				
				// The station wheel is rebuilt only after scrolling stops, not on every
				// intermediate position.
				updateStationView(cityView.getCurrentItem());
			}
		});
		
		cityView.addClickingListener(new OnWheelClickedListener() {
			public void onItemClicked(WheelView wheel, int itemIndex) {
				wheel.setCurrentItem(itemIndex, true);
				updateStationView(cityView.getCurrentItem());
			}
		});		
		
		// This runs after both wheels exist, because it sets their current items.
		setCurrentCityAndStation();
	}


	class StationListWheelAdapter extends AbstractWheelTextAdapter {
		
		private List<Station> list;
		/**
		 * Constructor
		 */
		public StationListWheelAdapter(Context context, List<Station> list) {
			super(context);
			this.list = list;
		}

		@Override
		public CharSequence getItemText(int index) {
			String stationName = null;
			// Out-of-range indexes yield null text rather than throwing.
			if (index >= 0 && index < list.size()) {
				Station item = list.get(index);
				stationName = item.getStationName();
			} 
			return stationName;
		}

		@Override
		public int getItemsCount() {
			return list.size();
		}
	}
	
}
