/*
 * Runs the home screen, where the user picks a departure city and station, a destination and a
 * travel date, then launches a ticket query. The selection lives in the startCity, startStation,
 * endCity, endStation and selectDate fields: picker activities fill them through onActivityResult,
 * the values are saved to preferences, and they are shown through the two text setters. At
 * creation it starts the Baidu location service, whose callback fills the shared LocInfo values
 * and enables map picking. A pop-up ad is shown a limited number of times per day. The banner
 * loads first from a cached JSON response and then from the server, and both paths reach the
 * banner view through handler message 200.
 */
package com.chinamobile.mobileticket.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.drameren.xutils.BitmapUtils;
import com.drameren.xutils.bitmap.BitmapDisplayConfig;
import com.drameren.xutils.bitmap.callback.BitmapLoadFrom;
import com.drameren.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.dao.LocalDBDao;
import com.chinamobile.mobileticket.dao.StationDao;
import com.chinamobile.mobileticket.model.ADModel;
import com.chinamobile.mobileticket.model.BigAdModel;
import com.chinamobile.mobileticket.util.DateUtil;
import com.chinamobile.mobileticket.util.HttpTask;
import com.chinamobile.mobileticket.util.HttpTaskListener;
import com.chinamobile.mobileticket.util.LogUtil;
import com.chinamobile.mobileticket.util.PhoneUtil;
import com.chinamobile.mobileticket.util.PreferenceUtil;
import com.chinamobile.mobileticket.util.SharePreferenceUtil;
import com.chinamobile.mobileticket.util.StaticsUtil;
import com.chinamobile.mobileticket.util.Util;
import com.chinamobile.mobileticket.util.db.DBHelper;
import com.chinamobile.mobileticket.util.location.BaiduLocationBackListener;
import com.chinamobile.mobileticket.util.location.BaiduLocationService;
import com.chinamobile.mobileticket.util.location.LocInfo;
import com.chinamobile.mobileticket.widget.MainAdLoopView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class MainActivity extends BaseActivity implements HttpTaskListener,
		BaiduLocationBackListener {

	private static final String TAG = MainActivity.class.getCanonicalName();
	private TextView editDate;
	private TextView editStartStation;
	private TextView editEndStation;
	private Button btnDatePicker;

	/**
	 * Preference keys for the last chosen route. They are written when the screen opens with
	 * STATION_INFO and again whenever a start or end picker returns RESULT_OK.
	 */
	private static final String LAST_START_CITY = "lastStartCity";
	private static final String LAST_START_STATION = "lastStartStation";
	private static final String LAST_END_CITY = "lastEndCity";
	private static final String LAST_END_STATION = "lastEndStation";

	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult. The map picker and
	 * the nearby station list also use REQUEST_START_STATION, so their results go through the
	 * start-station handler.
	 */
	private static final int REQUEST_DATE = 101;
	private static final int REQUEST_START_STATION = 102;
	private static final int REQUEST_END_STATION = 103;

	private String startCity;
	private String startStation;
	private String endCity;
	private String endStation;
	private List<String> cityNameList;
	private String selectDate;
	private String endStationCode;

	/**
	 * Result codes a start-station picker may return instead of RESULT_OK: 100 asks this screen to
	 * open the nearby station list and 99 asks it to open the map picker.
	 */
	public static final int RESULT_TO_LIST = 100;
	public static final int RESULT_TO_MAP = 99;
	/**
	 * Becomes true only in baiduLocationBack, after a fix with a non-empty city. Until then the
	 * btnPick button shows a toast and restarts location instead of opening the map.
	 */
	private boolean isLocation = false;
	private LocalDBDao localDBDao;
	private BaiduLocationService bdLocationService;
	private LocationClient mClient;
	private int locationNum = 0;

	/**
	 * Task id that lets onSuccess tell the home-page banner response apart from the STOREIMEINO
	 * request, which uses the same listener.
	 */
	private final static int TASK_GET_JSON = 5;// 首页接口
	private HttpTask mJsonTask;
	private MainAdLoopView mMainAdView;
	/**
	 * Replaced as a whole by the cached response, the network response or the single default
	 * entry, and then handed to the banner view by the handler.
	 */
	private List<ADModel> adList;// 轮播广告栏数据集合
	private BigAdModel bigAd;
	/**
	 * Number of pop-up ad shows today. initBigAD resets it to 0 on a new day, and the image-load
	 * callback increments it and saves it as isShow.
	 */
	private int showNum;
	private BitmapUtils bitmapUtils;
	private String url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LogUtil.e(TAG, "onCreate");
		setContentView(R.layout.activity_main);
		// initBigAD runs before the form views are bound. The dialog only appears after its image
		// loads asynchronously.
		debugScreen();
		initBigAD();

		editDate = (TextView) findViewById(R.id.editDate);
		btnDatePicker = (Button) findViewById(R.id.btn_pick_date);
		editStartStation = (TextView) findViewById(R.id.editStartStation);
		editEndStation = (TextView) findViewById(R.id.editEndStation);
		findViewById(R.id.ticket_main_start).setOnClickListener(this);
		findViewById(R.id.ticket_main_end).setOnClickListener(this);
		findViewById(R.id.ticket_main_time).setOnClickListener(this);

		// The service is created with this activity as its listener. The client comes from
		// BaiduLocationService's static mLocClient and is then restarted, so location results
		// arrive later through baiduLocationBack.
		bdLocationService = new BaiduLocationService(MainActivity.this, this);
		mClient = BaiduLocationService.mLocClient;
		bdLocationService.reStartBDLocationService(mClient);
		requestIMEI();

		// From 20:00 the default travel date moves to tomorrow. For example, at 21:30 selectDate
		// is getDateStringOfAfter(1) and the button shows that day's weekday.
		if (isDeepNight()) {
			selectDate = DateUtil.getDateStringOfAfter(1);
			btnDatePicker.setText(DateUtil.getWeekStringAfter(1));
		} else {
			selectDate = DateUtil.getDateStringOfAfter(0);
			btnDatePicker.setText(DateUtil.getWeekStringAfter(0));
		}
		editDate.setText(selectDate);

		StationDao stationDao = new StationDao(this);
		cityNameList = stationDao.getAllCityName();

		// When present, the list is read in the order start city, start station, end city, end
		// station. It fills the labels and overwrites the saved last route.
		ArrayList<String> params = getIntent().getStringArrayListExtra(
				"STATION_INFO");

		if (params != null && params.size() > 0) {
			startCity = params.get(0);
			startStation = params.get(1);
			endCity = params.get(2);
			endStation = params.get(3);

			setLastStartStation(startCity, startStation);
			setEndStation(endCity, endStation);
			SharePreferenceUtil.setString(MainActivity.this, LAST_START_CITY,
					startCity);
			SharePreferenceUtil.setString(MainActivity.this,
					LAST_START_STATION, startStation);
			SharePreferenceUtil.setString(MainActivity.this, LAST_END_CITY,
					endCity);
			SharePreferenceUtil.setString(MainActivity.this, LAST_END_STATION,
					endStation);
		}
		// adLayout must be bound before requestJson, because a cached response posts message 200
		// right away and the handler passes adLayout to MainAdLoopView.
		adLayout = findViewById(R.id.adLayout);
		requestJson();
	}

	private View adLayout;

	@Override
	public void onResume() {
		super.onResume();
		LogUtil.e(TAG, "onResume");
		// Banner auto-scroll runs only while the screen is visible. It is started here and stopped
		// in onStop, and the view exists only after the first handler message.
		if (mMainAdView != null) {
			mMainAdView.startAutoScroll();
		}
	}

	@Override
	public void onStop() {
		if (mMainAdView != null) {
			mMainAdView.stopAutoScroll();
		}
		System.gc();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (mMainAdView != null) {
			mMainAdView.setDestory();
		}
		super.onDestroy();
	}

	/**
	 * 大弹框广告
	 */
	private void initBigAD() {
		// Reads the pop-up ad settings saved in preferences: image path, expiry, allowed weekdays
		// and the daily show limit, which defaults to 2 when AD_NUM is missing.
		bitmapUtils = new BitmapUtils(this);
		bigAd = new BigAdModel();
		bigAd.setImg_path(SharePreferenceUtil.getAsString(this, "AD_PATH", ""));
		bigAd.setExpiration(SharePreferenceUtil
				.getAsString(this, "AD_TIME", ""));
		bigAd.week = SharePreferenceUtil.getAsString(this, "AD_WEEK", "");
		bigAd.num = Integer.valueOf(SharePreferenceUtil.getAsString(this,
				"AD_NUM", "2"));

		// The image path defaults to "" rather than null, so this branch is entered whenever the
		// settings were read.
		if (bigAd.getImg_path() != null) {
			long nowTime = System.currentTimeMillis();
			long expirTime = 0;
			long lastShowTime = SharePreferenceUtil.getAsLong(this,
					"LastShowTime", 0);
			String path = null;
			// The expiry is parsed as epoch milliseconds. If it cannot be parsed, expirTime stays
			// 0 and the expiry check below fails, so no dialog is shown.
			try {
				if (bigAd.getExpiration() != null) {
					expirTime = Long.valueOf(bigAd.getExpiration());
					path = bigAd.getImg_path();
				}
			} catch (Exception e) {
			}

			// The ad is shown only before expiry and on days whose number from DateUtil.getWeekNum
			// appears in the AD_WEEK string.
			if (nowTime < expirTime
					&& bigAd.week.contains(DateUtil.getWeekNum())) {
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd");

				String nowDate = sDateFormat.format(new java.util.Date(nowTime));
				String lastShowDate = sDateFormat.format(new java.util.Date(
						lastShowTime));
				// The daily counter is compared by yyyy-MM-dd strings. A last show yesterday gives
				// showNum 0, and a last show today restores the saved isShow count.
				if (!nowDate.equals(lastShowDate)) {
					showNum = 0;
				} else {
					showNum = SharePreferenceUtil.getAsInt(this, "isShow", 0);
				}

				// With AD_NUM 2 and isShow 1 today, the ad shows once more. LastShowTime is saved
				// now, while the count itself is only raised when the image finishes loading.
				if (showNum < bigAd.num) {
					showBigAdDialog(path);
					SharePreferenceUtil.setLong(this, "LastShowTime", nowTime);
				}
			}
		}
	}

	/**
	 * Task id for the device registration request below. Its response is not handled in onSuccess.
	 */
	public static final int STOREIMEINO = 0x1;

	/**
	 * Posts the app version and device id, along with the verify string and the saved SID. A JSON
	 * building error is only printed and no request is sent.
	 */
	private void requestIMEI() {
		try {
			HttpTask task = new HttpTask(STOREIMEINO, this);
			String kw = Util.getVerifyString();
			String sid = SharePreferenceUtil.getAsString(this, "SID", "");
			JSONObject json = new JSONObject();
			json.put("VERSION", Util.getVersionName(this));
			json.put("IMEI", new PhoneUtil(this).getDeviceId());
			task.execute(new String[] {
					"http://ticket-api.example:8080/client/storeImeiNo",
					json.toString(), kw, sid });
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True for hours 20 to 23 of the local clock: 19:59 gives false and 20:00 gives true.
	 */
	private boolean isDeepNight() {
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		return hour >= 20;
	}

	/**
	 * Leaves the current start unchanged when the city is null or the station is null or blank.
	 */
	private void setLastStartStation(String lastStartCity,
			String lastStartStation) {
		if (lastStartCity != null && lastStartStation != null
				&& lastStartStation.trim().length() != 0) {
			startCity = lastStartCity;
			startStation = lastStartStation;
			setStartStationText();
		}
	}

	/**
	 * Label reads "city · station", cut to 14 characters plus "...". For example, a 17-character
	 * label shows its first 14 characters followed by the ellipsis.
	 */
	private void setStartStationText() {
		String start = startCity + " \u00b7 " + startStation;
		if (start.length() > 14) {
			start = start.substring(0, 14) + "...";
		}
		editStartStation.setText(start);
	}

	/**
	 * The destination label shows only the station name, with the same 14-character cut.
	 */
	private void setEndStationText() {
		String end = endStation;
		if (end.length() > 14) {
			end = end.substring(0, 14) + "...";
		}
		editEndStation.setText(end);
	}

	/**
	 * Buttons that share an action map to the same handler. The btnPick button is allowed only
	 * after a location fix has arrived.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPick:
			if (isLocation) {
				onBtnPickClick();
			} else {
				showToast("正在定位，请稍后再试");
				bdLocationService.reStartBDLocationService(mClient);
			}
			break;
		case R.id.ticket_main_start:
			onStartStationClick();
			break;
		case R.id.ticket_main_end:
		case R.id.btn_pick_end:
			onEndStationClick();
			break;
		case R.id.ticket_main_time:
		case R.id.btn_pick_date:
			onDatePickClick();
			break;
		case R.id.btnExchange:
			onExchangeClick();
			break;
		// The search runs first, and then the route is recorded in the local DAO, which is created
		// on first use. The record is written even when onSearchClick stopped at a validation
		// toast. Any exception is logged so the click does not crash the screen.
		case R.id.btnQueryTicket:
			try {
				onSearchClick();
				if (localDBDao == null) {
					localDBDao = new LocalDBDao(this);
				}
				localDBDao.updateLocalRecord(startCity, startStation, endCity,
						endStation);
			} catch (Exception e) {
				LogUtil.e("MainActivity", "onClick", e);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Checks run in order: the displayed labels are checked for the placeholders, then all fields
	 * must be non-blank, then the same-city rule, then the start city must be known. Only when all
	 * pass is TicketQueryAcitvity started.
	 */
	private void onSearchClick() {
		String start = editStartStation.getText().toString();
		String end = editEndStation.getText().toString();
		if (TextUtils.isEmpty(start) || start.contains("所有车站")
				|| start.contains("点击选择")) {
			Toast.makeText(this, "请选择出发地", Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(end) || end.contains("所有车站")
				|| end.contains("点击选择")) {
			Toast.makeText(this, "请选择目的地", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!validateInput()) {
			Toast.makeText(this, "请填写出发地和目的地", Toast.LENGTH_SHORT).show();
		} else {
			String allSite = "所有车站";
			// Cities count as the same when they are equal or one is a prefix of the other, for
			// example "X" and "X市". In that case both stations must be specific, neither missing
			// nor "所有车站".
			if (startCity != null
					&& endCity != null
					&& (startCity.equals(endCity)
							|| startCity.startsWith(endCity) || endCity
								.startsWith(startCity))
					&& (startStation == null
							|| endStation == null
							|| allSite.equals(startStation) || allSite
								.equals(endStation))) {
				Toast.makeText(this, "同城请选择具体车站！", Toast.LENGTH_LONG).show();
			} else {
				// cityNameList is loaded from StationDao in onCreate, so only cities present in
				// the station table can start a query.
				if (!cityNameList.contains(startCity)) {
					showToast("不包含此出发城市");
				} else {
					getStartCityCode();
					StaticsUtil.onEvent(this, "queryTicket");
					// Looks up the start station's code. When none is found, the station name is
					// sent in FILTER_START_SITE instead.
					String code = new StationDao(this)
							.getStationCodeByStationName(startCity,
									startStation);
					if (code == null) {// 查不到时采用站名代替code
						code = startStation;
					}

					Intent intent = new Intent(this, TicketQueryAcitvity.class);
					intent.putExtra("FILTER_START", startCity);
					intent.putExtra("FILTER_END", endCity);
					intent.putExtra("STATION", startStation);

					intent.putExtra("FILTER_START_CITY", startCity);
					intent.putExtra("FILTER_END_PROVINCE", endCity);
					intent.putExtra("FILTER_START_SITE", code);
					intent.putExtra("FILTER_END_SITE", endStation);
					intent.putExtra("FILTER_DATE", selectDate);
					// The sell-end date is always 10 days from today, whatever date was selected.
					intent.putExtra("FILTER_SELLEND_DATE",
							DateUtil.getDateStringOfAfter(10));
					startActivity(intent);

				}
			}
		}
	}

	/**
	 * Scans the start_city string array for entries beginning with startCity and saves the text
	 * after the first '-'. For "name-123" it saves "123". If several entries match, the last one
	 * wins. If none match, the saved startcitycode stays as it was.
	 */
	private void getStartCityCode() {
		String startcitycode;
		String[] list = getResources().getStringArray(R.array.start_city);
		for (String s : list) {

			if (s.startsWith(startCity)) {
				startcitycode = s.substring(s.indexOf("-") + 1);
				SharePreferenceUtil.setString(this, "startcitycode",
						startcitycode);
				LogUtil.e(TAG, s);
				LogUtil.e(TAG, startcitycode);
			}
		}
	}

	/**
	 * All five selection fields must be non-null and not blank.
	 */
	private boolean validateInput() {
		return !isNullOrEmpty(startCity) && !isNullOrEmpty(startStation)
				&& !isNullOrEmpty(endCity) && !isNullOrEmpty(endStation)
				&& !isNullOrEmpty(selectDate);
	}

	private boolean isNullOrEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Opens the destination picker only when startCity is in supportCity and the start label is
	 * not blank. The picker is told the start city.
	 */
	private void onEndStationClick() {
		if (supportCity.contains(startCity)) {
			if (editStartStation.getText() == null
					|| editStartStation.getText().toString().trim().length() == 0) {
				Toast.makeText(this, "请先选择起始站点", Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this, SelectTicketStationActivity.class);//终点城市站选择
				intent.putExtra("START_LOC", startCity);
				intent.putExtra("LOC_FLAG", "end");
				startActivityForResult(intent, REQUEST_END_STATION);
			}
		} else {
			showToast("暂不支持此出发城市！");
		}
	}

	/**
	 * A swap needs a chosen destination whose city is in cityNameList, compared
	 * case-insensitively, because the destination becomes the departure.
	 */
	private void onExchangeClick() {

		if (endCity == null || endStation == null
				|| endStation.trim().length() == 0) {
			Toast.makeText(this, "终点站未选择，无法交换", Toast.LENGTH_LONG).show();
			return;
		}

		boolean isLocalCity = false;
		for (String cityName : cityNameList) {
			if (cityName.equalsIgnoreCase(endCity)) {
				isLocalCity = true;
				break;
			}
		}
		if (!isLocalCity) {
			Toast.makeText(this, "当前终点站无法作为始发站，无法交换", Toast.LENGTH_LONG).show();
			return;
		}

		String temp = startCity;
		startCity = endCity;
		endCity = temp;

		temp = startStation;
		startStation = endStation;
		endStation = temp;

		// After the swap, the start city drops a trailing 市 and the end city gains one. For
		// example, start "A" and end "B市" become start "B" and end "A市".
		if (startCity.endsWith("市")) {
			startCity = startCity.substring(0, startCity.length() - 1);
		}

		if (!endCity.endsWith("市")) {
			endCity += "市";
		}

		setStartStationText();
		setEndStationText();
	}

	/**
	 * Passes the current city and station so the picker can preselect them. Null values are left
	 * out of the intent.
	 */
	private void onStartStationClick() {
		Intent intent = new Intent(this, StartingStationSelectActivity.class);// 出发城市站选择
		if (startCity != null) {
			intent.putExtra("city_name", startCity);
		}
		if (startStation != null) {
			intent.putExtra("station_name", startStation);
		}
		startActivityForResult(intent, REQUEST_START_STATION);
	}

	/**
	 * Uses the start-station request code, so a map pick returns through
	 * onRequestStartStationReturn.
	 */
	private void onBtnPickClick() {
		Intent intent = new Intent(this, MapSelectActivity.class);// 地图选择
		startActivityForResult(intent, REQUEST_START_STATION);
	}

	/**
	 * Fixes with an empty city are ignored, so isLocation stays false. The static LocInfo values
	 * are later read by showStartStationList.
	 */
	@Override
	public void baiduLocationBack(BDLocation bdLocation) {
		String city = bdLocation.getCity();
		if (Util.isEmpty(city)) {
			return;
		}
		// station 表中的城市名不带“市”
		if (city.endsWith("市")) {
			city = city.substring(0, city.length() - 1);
		}
		LocInfo.city = city;
		LocInfo.latitude = bdLocation.getLatitude();
		LocInfo.longitude = bdLocation.getLongitude();
		isLocation = true;
	}

	private void onDatePickClick() {
		if (!TextUtils.isEmpty(startCity)) {
			Intent intent = new Intent(this, DatePickActivity.class);
			intent.putExtra("start_city", startCity);
			startActivityForResult(intent, REQUEST_DATE);
		} else {
			showToast("请先选择出发城市！");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_START_STATION:// 102
			onRequestStartStationReturn(resultCode, data);
			break;
		case REQUEST_END_STATION:// 103
			onRequestEndStationReturn(resultCode, data);
			break;
		case REQUEST_DATE:// 101
			onDatePickReturn(resultCode, data);
			break;
		}
	}

	/**
	 * Only RESULT_OK is handled. It reads city_name, station_name and station_code from the
	 * result, saves the first two and refreshes the label. Any other result leaves the destination
	 * unchanged.
	 */
	private void onRequestEndStationReturn(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			endCity = data.getStringExtra("city_name");
			endStation = data.getStringExtra("station_name");
			endStationCode = data.getStringExtra("station_code");
			SharePreferenceUtil.setString(this, LAST_END_CITY, endCity);
			SharePreferenceUtil.setString(this, LAST_END_STATION, endStation);
			setEndStation(endCity, endStation);
		}
	}

	/**
	 * If either value is null, the label shows the "点击选择" placeholder, which onSearchClick
	 * rejects.
	 */
	private void setEndStation(String _city, String _station) {
		this.endCity = _city;
		this.endStation = _station;
		if (endCity == null || endStation == null) {
			editEndStation.setText("点击选择");
		} else {
			setEndStationText();
		}
	}

	/**
	 * RESULT_OK stores the chosen start. Codes 100 and 99 open the station list or the map, and
	 * both come back here under the same request code.
	 */
	private void onRequestStartStationReturn(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			startCity = data.getStringExtra("city_name");
			startStation = data.getStringExtra("station_name");
			SharePreferenceUtil.setString(this, LAST_START_CITY, startCity);
			SharePreferenceUtil.setString(this, LAST_START_STATION,
					startStation);
			setStartStationText();
		} else if (resultCode == RESULT_TO_LIST) {
			showStartStationList();
		} else if (resultCode == RESULT_TO_MAP) {
			onBtnPickClick();
		}
	}

	/**
	 * Sends the city and coordinates from the most recent location callback. Before any fix, these
	 * are whatever LocInfo holds.
	 */
	private void showStartStationList() {
		Intent intent = new Intent(this, StationListActivity.class);
		intent.putExtra("city_name", LocInfo.city);
		intent.putExtra("lat", LocInfo.latitude);
		intent.putExtra("lon", LocInfo.longitude);
		startActivityForResult(intent, REQUEST_START_STATION);
	}

	/**
	 * The picker returns a date string and a day-of-week int, defaulting to 0, which
	 * DateUtil.translateWeek turns into the button text.
	 */
	private void onDatePickReturn(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			selectDate = data.getStringExtra("select_date");
			editDate.setText(selectDate);
			int selectWeek = data.getIntExtra("select_day_of_week", 0);
			btnDatePicker.setText(DateUtil.translateWeek(selectWeek));
		}
	}

	@SuppressWarnings("unused")
	private void getOrderStation() {
		if (startCity != null) {
			DBHelper dbhelper = DBHelper.getInstance(this);
			dbhelper.open();
			String selection = "start_city=?";
			String[] selectionArgs = new String[] { startCity };
			Cursor cursor = dbhelper.findInfo("usual_station", null, selection,
					selectionArgs, null, null, "order_count desc", null, false);
			if (cursor != null && cursor.moveToFirst()) {
				int orderCount = cursor.getInt(cursor
						.getColumnIndexOrThrow("order_count"));
				if (orderCount > 0) {
					startStation = cursor.getString(cursor
							.getColumnIndexOrThrow("start_station"));
				}
			}
			cursor.close();
			dbhelper.close();
		}
	}

	/**
	 * Only writes screen size class and display metrics to the debug log. No state changes.
	 */
	private void debugScreen() {
		int screenLayout = getResources().getConfiguration().screenLayout;
		if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_SMALL) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			LogUtil.d("Screen", "Screen size is Small");
		} else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_NORMAL) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			LogUtil.d("Screen", "Screen size is Normal");
		} else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			LogUtil.d("Screen", "Screen size is Large");
		}
		if ((screenLayout & Configuration.SCREENLAYOUT_LONG_YES) == Configuration.SCREENLAYOUT_LONG_YES) {
			LogUtil.d("Screen", "Screen size is Long");
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenHeight = dm.heightPixels;
		int screenWidth = dm.widthPixels;
		int densityDpi = dm.densityDpi;
		float density = dm.density;
		float scaledDensity = dm.scaledDensity;
		float xdpi = dm.xdpi;
		float ydpi = dm.ydpi;
		LogUtil.d("Screen", "Screen W x H pixels: " + screenWidth + " x "
				+ screenHeight);
		LogUtil.d("Screen", "Screen X x Y dpi: " + xdpi + " x " + ydpi);
		LogUtil.d("Screen", "density = " + density + "  scaledDensity = "
				+ scaledDensity + "  densityDpi = " + densityDpi);
	}

	/**
	 * Builds the dialog but shows it only from the image-load callback, so nothing appears if
	 * loading fails.
	 */
	protected void showBigAdDialog(String path) {
		LogUtil.e(TAG, path);
		View adView = LayoutInflater.from(this).inflate(
				R.layout.ad_dialog_layout, null);
		ImageView ad_img = (ImageView) adView.findViewById(R.id.big_ad_img);
		ImageView ad_img_close = (ImageView) adView
				.findViewById(R.id.big_ad_close);

		final Dialog adDialog = new Dialog(this, R.style.CustomDialogAd);
		adDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		adDialog.setContentView(adView);
		ad_img_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adDialog.dismiss();
			}
		});
		// Tapping the image closes the dialog and, when WEB_PATH is saved, opens that page in
		// WebViewActivity with CLEAR_TOP.
		ad_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adDialog.dismiss();

				url = SharePreferenceUtil.getAsString(MainActivity.this,
						"WEB_PATH", "");
				long pressTime = System.currentTimeMillis();
				while (System.currentTimeMillis() - pressTime <= 600) {
					// 等待600毫秒
				}
				if (!TextUtils.isEmpty(url)) {// 加载网页
					Intent intent = new Intent(MainActivity.this,
							WebViewActivity.class);
					intent.putExtra("URL", url);
					intent.putExtra("pay", 0);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		});

		Window dialogWindow = adDialog.getWindow();
		dialogWindow.setGravity(Gravity.CENTER);
		// A transparent window background, so only the ad image and close button are visible.
		dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		// The dialog is 90% of the display width and 5/3 of that as height. For a 1080-pixel width
		// this gives 972 × 1620.
		p.width = (int) (d.getWidth() * 0.9);
		p.height = p.width * 5 / 3;
		dialogWindow.setAttributes(p);

		bitmapUtils.display(ad_img, path,
				new DefaultBitmapLoadCallBack<ImageView>() {

					@Override
					public void onLoadCompleted(ImageView container,
							String uri, Bitmap bitmap,
							BitmapDisplayConfig config, BitmapLoadFrom from) {
						container.setImageBitmap(bitmap);
						adDialog.show();
						// The show counter is raised only after the image is displayed, using the
						// field that initBigAD set for today.
						SharePreferenceUtil.setInt(MainActivity.this,
								"isShow", ++showNum);
					}

					@Override
					public void onLoadFailed(ImageView container, String uri,
							Drawable drawable) {
						super.onLoadFailed(container, uri, drawable);
					}
				});
	}

	/** 广告轮播条 */
	private void requestJson() {
		// Cached data is used first: the key is AD_CACHE plus area_code from the MobileTicket
		// preferences, the same key onSuccess writes. Without a cache, the default image is shown.
		try {
			SharedPreferences sp = getSharedPreferences("MobileTicket",
					Context.MODE_PRIVATE);
			String areaCode = sp.getString("area_code", "0512");
			String adcache = sp.getString("AD_CACHE" + areaCode,
					null);
			if (Util.isNotEmpty(adcache)) {
				JSONObject jsonObject = new JSONObject(adcache);
				initAdFromJson(jsonObject);
			} else {
				showDefaultImage();
			}

			// Cancels any request still in flight before creating a new task, so only one
			// home-page request is running at a time.
			if (mJsonTask != null) {
				mJsonTask.cancel(true);
			}
			mJsonTask = new HttpTask(TASK_GET_JSON, this);
			JSONObject json = new JSONObject();
			String kw = Util.getVerifyString();
			String sid = PreferenceUtil.getValue(MainActivity.this,
					"MobileTicket", "SID", "");

			json.put("VERSION", version);
			json.put("areaCode", "3205");
			json.put("updateTime", "19000101000000");
			json.put("xunQiUpdateTime", "19000101000000");
			mJsonTask.execute(new String[] {
					"http://ticket-api.example:8080/client_new/v1/index/getIndexByAreaCode",
					json.toString(), kw, sid });

		} catch (Exception e) {
			// Any failure while reading the cache or building the request falls back to the
			// default banner image.
			LogUtil.e(TAG, "requestJson()", e);
			showDefaultImage();
		}
	}

	@Override
	public void onSuccess(int id, JSONObject jsonObject) {
		// Responses arriving after the activity has started finishing are dropped, so the banner
		// is not touched.
		if (isFinishing()) {
			return;
		}
		if (id == TASK_GET_JSON) {
			try {
				SharedPreferences sp = getSharedPreferences(
						"MobileTicket", Context.MODE_PRIVATE);
				String areaCode = sp.getString("area_code", "0512");
				// The response is saved before parsing, so the next launch can build the banner
				// from the cache before the network replies.
				PreferenceUtil.saveValue(this, "MobileTicket",
						"AD_CACHE" + areaCode,
						jsonObject.toString());
				initAdFromJson(jsonObject);
			} catch (Exception e) {
				LogUtil.e(TAG, "onSuccess()-TASK_GET_JSON", e);
			}
		}
	}

	@Override
	public void onException(int id) {
		if (isFinishing()) {
			return;
		}
		if (id == TASK_GET_JSON) {
		}
	}

	/**
	 * Uses only the first LIST entry whose TYPE is "AD". If LIST is missing or empty, or has no AD
	 * entry, adList is left as it was and no message is posted.
	 */
	private void initAdFromJson(JSONObject jsonObject) {
		JSONArray array = jsonObject.optJSONArray("LIST");
		if (array == null || array.length() <= 0)
			return;
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.optJSONObject(i);
			String type = json.optString("TYPE", "");
			JSONArray jsArray = json.optJSONArray("DATA");
			if ("AD".equals(type)) {
				adList = getAd(type, jsArray);
				handler.sendEmptyMessage(200);
				return;
			}
		}
	}

	private void showDefaultImage() {
		// A single entry whose path is set to "ticket_main_top", with every other field empty.
		adList = new ArrayList<ADModel>();
		ADModel model = new ADModel();
		model.setType("");
		model.setPath("ticket_main_top");
		model.setId("");
		model.setEvent_id("");
		model.setName("");
		adList.add(model);
		handler.sendEmptyMessage(200);
	}

	/**
	 * 获得轮播广告条图片集合
	 */
	public List<ADModel> getAd(String type, JSONArray temp) {
		// DATA entries that are not objects are skipped, and missing fields become empty strings.
		// A null array returns an empty list.
		List<ADModel> list = new ArrayList<ADModel>();
		if (temp != null) {
			for (int i = 0; i < temp.length(); i++) {
				ADModel model = new ADModel();
				JSONObject json = temp.optJSONObject(i);
				if (json != null) {
					model.setType(type);
					model.setPath(json.optString("IMG_PATH", ""));
					model.setId(json.optString("ID", ""));
					model.setEvent_id(json.optString("EVENT_ID", ""));
					model.setName(json.optString("SORT_NAME", ""));
					list.add(model);
				}
			}
		}
		return list;
	}

	/**
	 * All banner updates go through message 200. The first creates MainAdLoopView with adLayout,
	 * later ones swap its list, and initAdView is called every time. Exceptions are logged so a
	 * bad ad list does not crash the screen.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 200:
					if (mMainAdView == null) {
						LogUtil.e(TAG, "mMainAdView1");
						mMainAdView = new MainAdLoopView(MainActivity.this,
								adList, adLayout);
					} else {
						LogUtil.e(TAG, "mMainAdView2");
						mMainAdView.setAdList(adList);
					}
					mMainAdView.initAdView();
					break;
				}
			} catch (Exception e) {
				LogUtil.e(TAG, "Handler()", e);
			}
		}
	};

}
