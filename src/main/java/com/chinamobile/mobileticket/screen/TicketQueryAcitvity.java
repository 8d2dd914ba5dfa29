/*
 * Shows bus ticket search results for a route and date taken from the launching Intent, and lets
 * the user re-sort them by departure time or price or narrow the search with three drop-down
 * popups for start station, end station and date. onCreate reads the extras, builds the result
 * adapter, loads start stations from the local database and asks the server for end stations; once
 * both station arrays are filled, the popups are built. onResume, a retry and every filter change
 * call doSearch, which posts a schedules request. onSuccess turns the reply into Ticket objects
 * and posts a sort message to mHandler, which sorts the list and hides the progress dialog. The
 * route fields are shared state: each request reads them and the popup selections rewrite them.
 */
package com.chinamobile.mobileticket.screen;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.adapter.FilterItemAdapter;
import com.chinamobile.mobileticket.adapter.RetryCallback;
import com.chinamobile.mobileticket.adapter.TicketQueryAdapter;
import com.chinamobile.mobileticket.dao.LocalDBDao;
import com.chinamobile.mobileticket.dao.StationDao;
import com.chinamobile.mobileticket.model.FilterItem;
import com.chinamobile.mobileticket.model.Ticket;
import com.chinamobile.mobileticket.util.LogUtil;
import com.chinamobile.mobileticket.util.PreferenceUtil;
import com.chinamobile.mobileticket.util.SharePreferenceUtil;
import com.chinamobile.mobileticket.util.SortByTime;
import com.chinamobile.mobileticket.util.SortTicketByPrice;
import com.chinamobile.mobileticket.util.Util;
import com.chinamobile.mobileticket.util.db.DBHelper;
import com.chinamobile.mobileticket.util.network.HttpTask;
import com.chinamobile.mobileticket.util.network.HttpTaskListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for list and popup item clicks, HTTP callbacks, the adapter's retry row
 * and button clicks; the task ids below tell onSuccess which request a response belongs to.
 */
@SuppressWarnings("deprecation")
public class TicketQueryAcitvity extends BaseActivity implements AdapterView.OnItemClickListener, HttpTaskListener, RetryCallback, View.OnClickListener {

	private static final String LOG_TAG = "TicketQueryAcitvity";

	/**
	 * start and end are display names, and startSite and endSite are the chosen stations.
	 * startCode is sent as ridesite_code. It begins equal to startSite and is replaced only by a
	 * StationDao lookup when a start station is picked. The text of date from index 5 onward is
	 * shown on btn_time.
	 */
	private String date, start, end, startCity, endProvince, startSite, endSite, sellend_date, startCode;

	private ListView ticketList;
	private TicketQueryAdapter adapter;

	private HttpTask doserchtask;

	/**
	 * Passed to each HttpTask and handed back as the id in onSuccess, so one listener can route
	 * station and schedule responses apart.
	 */
	private static final int TASK_GET_LIST = 0;
	private static final int TASK_GET_START_STATION = 1;
	private static final int TASK_GET_END_STATION = 2;

	/**
	 * Message.what values for mHandler, kept apart from the task ids above.
	 */
	private static final int SORT_BY_TIME = 100;
	private static final int SORT_BY_PRICE = 101;
	/**
	 * True when time order is chosen; onSuccess reads it after each result to apply the same order
	 * again.
	 */
	private boolean defaultQuery;
	private SortTicketByPrice sortP;
	private SortByTime sortT;

	private ListView startList, endList, timeList;
	private PopupWindow startFilter, endFilter, timeFilter;
	private List<FilterItem> startItem, endItem, timeItem;
	private FilterItemAdapter startAdapter, endAdapter, timeAdapter;
	/**
	 * Parallel arrays: startStationCode[i] is the code for startStation[i], and index 0 of the
	 * start arrays is the "所有车站" (all stations) entry. endStation serves as both labels and
	 * compare values.
	 */
	private String[] startStation, endStation, startStationCode;
	private Button btnRefresh;
	
	/**
	 * Set once in getWeatherProviceAndCity and copied into every Ticket built by getFromJson.
	 */
	private String weatherProvince;
	private String weatherCity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storealliance_ticket_list);
		start = getIntent().getStringExtra("FILTER_START");
		end = getIntent().getStringExtra("FILTER_END");
		startCity = getIntent().getStringExtra("FILTER_START_CITY");
		startSite = getIntent().getStringExtra("FILTER_START_SITE");
		// The site passed in is used as the code until the user picks a start station from the
		// popup.
		startCode = startSite;
		endProvince = getIntent().getStringExtra("FILTER_END_PROVINCE");
		endSite = getIntent().getStringExtra("FILTER_END_SITE");
		date = getIntent().getStringExtra("FILTER_DATE");
		sellend_date = getIntent().getStringExtra("FILTER_SELLEND_DATE");
		// Must run after endProvince and endSite are assigned, because it reads both.
		getWeatherProviceAndCity();
		
		btnRefresh = (Button) findViewById(R.id.btn_refresh);
		btnRefresh.setOnClickListener(this);
		ticketList = (ListView) findViewById(R.id.ticket_list);
		// The activity is passed as RetryCallback, so the adapter's network-error row can call
		// onRetry.
		adapter = new TicketQueryAdapter(this, ticketList, R.layout.storealliance_ticket_list_item, this);
		adapter.setEmptyString(R.string.search_empty);
		ticketList.setAdapter(adapter);
		ticketList.setOnItemClickListener(this);
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.start_time).setOnClickListener(this);
		findViewById(R.id.ll_ticket_price).setOnClickListener(this);
		findViewById(R.id.btn_start).setOnClickListener(this);
		findViewById(R.id.btn_end).setOnClickListener(this);
		findViewById(R.id.btn_time).setOnClickListener(this);
		
		((TextView) findViewById(R.id.ticket_start)).setText(start == null ? "出发地" : start);
		((TextView) findViewById(R.id.ticket_end)).setText(end == null ? "目的地" : end);
		((TextView) findViewById(R.id.btn_start)).setText(getIntent().getStringExtra("STATION"));
		((TextView) findViewById(R.id.btn_end)).setText(end == null ? "目的地" : end);
		((TextView) findViewById(R.id.btn_time)).setText(date.substring(5));

		// Time order is selected at start, so the first result list is sorted by departure time.
		btmSetSelect(1);
		sortP = new SortTicketByPrice();
		sortT = new SortByTime();
		// The popups wait until both station arrays are filled; until then, taps on btn_start,
		// btn_end and btn_time return early because the popups are still null.
		initStartEndStation();
	}

	/**
	 * When endProvince matches one of the listed Jiangsu city names (case ignored), the province
	 * is fixed to "江苏省" and the city is endProvince. Otherwise the province is endProvince and the
	 * city is endSite. Example: endProvince "南京市" gives ("江苏省", "南京市"). A null endProvince never
	 * matches and takes the else branch.
	 */
	private void getWeatherProviceAndCity() {
		String[] cityOfJiangsu = new String[] {"徐州市","宿迁市","连云港市","淮安市","盐城市","扬州市","泰州市","南通市","镇江市","常州市","无锡市","苏州市","南京市",};
		boolean isJiangsu = false;
		for(String cityname : cityOfJiangsu ) {
			if(cityname.equalsIgnoreCase(endProvince)) {
				isJiangsu = true;
				break;
			}
		}
		
		if(isJiangsu) {
			weatherProvince = "江苏省";
			weatherCity = endProvince;
		}else{
			weatherProvince = endProvince;
			weatherCity = endSite;
		}
		LogUtil.d("WeatherDebug", "-------weatherProvince is "+weatherProvince +":weatherCity is "+weatherCity);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, which covers the first start after onCreate and the return from
		// the detail screen.
		doSearch();
	}

	/**
	 * Mode 1 selects time order and any other value selects price. It toggles both the tab and its
	 * label and sets defaultQuery for later results.
	 */
	private void btmSetSelect(int mode) {
		if (1 == mode) {
			// 按时间排序
			findViewById(R.id.start_time).setSelected(true);
			findViewById(R.id.tv_start_time).setSelected(true);
			findViewById(R.id.ll_ticket_price).setSelected(false);
			findViewById(R.id.tv_ticket_price).setSelected(false);
			defaultQuery = true;
		} else {
			// 按票价排序
			findViewById(R.id.start_time).setSelected(false);
			findViewById(R.id.tv_start_time).setSelected(false);
			findViewById(R.id.ll_ticket_price).setSelected(true);
			findViewById(R.id.tv_ticket_price).setSelected(true);
			defaultQuery = false;
		}
	}

	/**
	 * Builds three popups from the same pop_filter layout, each showing only list2; a tap on the
	 * pop_filter background reaches onClick, which dismisses whichever popup is open. It runs
	 * again each time the station arrays are refilled, replacing the earlier popups, lists and
	 * adapters.
	 */
	private void initPopupWindow() {
		LayoutInflater inflater = getLayoutInflater();
		View filter = inflater.inflate(R.layout.pop_filter, null);
		filter.findViewById(R.id.list1).setVisibility(View.GONE);
		filter.findViewById(R.id.pop_filter).setOnClickListener(this);
		startList = (ListView) filter.findViewById(R.id.list2);
		startItem = new ArrayList<FilterItem>();
		// Labels come from startStation, but the preselected row is the one whose startStationCode
		// equals startSite.
		fillItem(startItem, startSite, -1, startStation, startStationCode,
				new int[] { R.color.filter_sec_bg, R.color.filter_sec_text, R.color.filter_sec_bg_selected, R.color.filter_sec_text_selected });
		startAdapter = new FilterItemAdapter(startItem, this);
		startList.setAdapter(startAdapter);
		startList.setOnItemClickListener(this);
		// Full-screen and focusable; the background drawable together with setOutsideTouchable
		// lets a touch outside the content dismiss it.
		startFilter = new PopupWindow(filter, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		startFilter.setBackgroundDrawable(new BitmapDrawable());
		startFilter.setOutsideTouchable(true);

		filter = inflater.inflate(R.layout.pop_filter, null);
		filter.findViewById(R.id.list1).setVisibility(View.GONE);
		filter.findViewById(R.id.pop_filter).setOnClickListener(this);
		endList = (ListView) filter.findViewById(R.id.list2);
		endItem = new ArrayList<FilterItem>();
		
		// End stations are matched by name, because the same array supplies both labels and
		// compare values.
		fillItem(endItem, endSite, -1, endStation, endStation,
				new int[] { R.color.filter_sec_bg, R.color.filter_sec_text, R.color.filter_sec_bg_selected, R.color.filter_sec_text_selected });
		endAdapter = new FilterItemAdapter(endItem, this);
		endList.setAdapter(endAdapter);
		endList.setOnItemClickListener(this);
		endFilter = new PopupWindow(filter, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		endFilter.setBackgroundDrawable(new BitmapDrawable());
		endFilter.setOutsideTouchable(true);

		filter = inflater.inflate(R.layout.pop_filter, null);
		filter.findViewById(R.id.pop_filter).setOnClickListener(this);
		filter.findViewById(R.id.list1).setVisibility(View.GONE);
		timeList = (ListView) filter.findViewById(R.id.list2);
		timeItem = new ArrayList<FilterItem>();
		// The current date is preselected only if it falls inside the window that fillDate
		// returns.
		String[] dates = fillDate();
		fillItem(timeItem, date, -1, dates, dates, new int[] { R.color.filter_sec_bg, R.color.filter_sec_text,
				R.color.filter_sec_bg_selected, R.color.filter_sec_text_selected });
		timeAdapter = new FilterItemAdapter(timeItem, this);
		timeList.setAdapter(timeAdapter);
		timeList.setOnItemClickListener(this);
		timeFilter = new PopupWindow(filter, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		timeFilter.setBackgroundDrawable(new BitmapDrawable());
		timeFilter.setOutsideTouchable(true);
		// Each dismiss listener undoes what onClick did on opening: it hides the marker view,
		// restores the down arrow and sets the text back to white, whatever the way the popup
		// closed.
		startFilter.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				findViewById(R.id.down_space).setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.btn_start)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
				((TextView) findViewById(R.id.btn_start)).setTextColor(TicketQueryAcitvity.this.getResources().getColor(R.color.white));
			}
		});

		endFilter.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				findViewById(R.id.down_cate).setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.btn_end)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
				((TextView) findViewById(R.id.btn_end)).setTextColor(TicketQueryAcitvity.this.getResources().getColor(R.color.white));
			}
		});

		timeFilter.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				findViewById(R.id.down_sort).setVisibility(View.INVISIBLE);
				((TextView) findViewById(R.id.btn_time)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
				((TextView) findViewById(R.id.btn_time)).setTextColor(TicketQueryAcitvity.this.getResources().getColor(R.color.white));
			}
		});
	}

	/**
	 * With location at 0 or above, only that index is selected; with -1, each row whose compare[i]
	 * equals now is selected, so now must be non-null and compare at least as long as array.
	 * Example: array {"所有车站","B"}, compare {"所有车站","b1"}, now "b1" selects row 1. Each item's
	 * filter holds its label, which onItemClick reads back. The list is cleared first, so a refill
	 * does not duplicate rows.
	 */
	private void fillItem(List<FilterItem> item, String now, int location, String[] array, String[] compare, int[] colors) {
		item.clear();
		FilterItem filterItem;
		for (int i = 0; i < array.length; i++) {
			boolean selected = (i == location);
			if (location == -1) {
				selected = now.equals(compare[i]);
			}
			item.add(filterItem = new FilterItem(false, selected, 0, array[i], colors, true));
			filterItem.filter = array[i];
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_return:
			this.finish();
			break;

		case R.id.btn_refresh:
			doSearch();
			break;

		// Both the popup background and range_selecter close every popup that is showing.
		case R.id.pop_filter:
		case R.id.range_selecter:
			if (startFilter.isShowing()) {
				startFilter.dismiss();
			}
			if (endFilter.isShowing()) {
				endFilter.dismiss();
			}
			if (timeFilter.isShowing()) {
				timeFilter.dismiss();
			}
			break;

		case R.id.btn_start:
			// Null until initPopupWindow has run, so taps before the station lists arrive do
			// nothing.
			if (startFilter == null) {
				return;
			}
			if (startFilter.isShowing()) {
				startFilter.dismiss();
			} else {
				// Opens under shop_filter, shows the down_space marker and flips the arrow; the
				// dismiss listener restores them.
				startFilter.showAsDropDown(findViewById(R.id.shop_filter));
				findViewById(R.id.down_space).setVisibility(View.VISIBLE);
				((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_up, 0);
				((TextView) v).setTextColor(getResources().getColor(R.color.filter_title_unselect));
			}
			break;

		case R.id.btn_end:
			if (endFilter == null) {
				return;
			}
			if (endFilter.isShowing()) {
				endFilter.dismiss();
			} else {
				endFilter.showAsDropDown(findViewById(R.id.shop_filter));
				findViewById(R.id.down_cate).setVisibility(View.VISIBLE);
				((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_up, 0);
				((TextView) v).setTextColor(getResources().getColor(R.color.filter_title_unselect));
			}
			break;

		case R.id.btn_time:
			if (timeFilter == null) {
				return;
			}
			if (timeFilter.isShowing()) {
				timeFilter.dismiss();
			} else {
				timeFilter.showAsDropDown(findViewById(R.id.shop_filter));
				findViewById(R.id.down_sort).setVisibility(View.VISIBLE);
				((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_up, 0);
				((TextView) v).setTextColor(getResources().getColor(R.color.filter_title_unselect));
			}
			break;

		case R.id.start_time:
			// Acts only when this order is not already selected, so repeated taps do not re-sort.
			// The sort is posted 300 ms after the progress dialog appears, and the sort method
			// hides the dialog again.
			if (!findViewById(R.id.start_time).isSelected()) {
				btmSetSelect(1);
				showInfoProgressDialog();
				mHandler.sendEmptyMessageDelayed(SORT_BY_TIME, 300);
			}
			break;
		case R.id.ll_ticket_price:
			if (!findViewById(R.id.ll_ticket_price).isSelected()) {
				btmSetSelect(0);
				showInfoProgressDialog();
				mHandler.sendEmptyMessageDelayed(SORT_BY_PRICE, 300);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Clears every flag and then marks one, so exactly one row stays selected; position must be
	 * within the list.
	 */
	private void selectOne(List<FilterItem> list, int position) {
		for (FilterItem filterItem : list) {
			filterItem.isSelected = false;
		}
		list.get(position).isSelected = true;
	}

	private void doSearch() {
		LogUtil.e(LOG_TAG, "startCity:"+startCity);
		doSearchNew();
	}
	
	private void doSearchNew() {
		String allSite = "所有车站";
		// Cities count as the same when they are equal or one is a prefix of the other (e.g. "X"
		// and "X市"). In that case both stations must be specific: a null or "所有车站" value for
		// either one blocks the request and shows only a toast, with no progress dialog.
		if(null != startCity && null != endProvince && (startCity.equals(endProvince) 
				|| startCity.startsWith(endProvince) || endProvince.startsWith(startCity))
				&& (null == startSite || null == endSite  || allSite.equals(startSite) || allSite.equals(endSite)))
		{
			Toast.makeText(TicketQueryAcitvity.this, "同城请选择具体车站！",
					Toast.LENGTH_LONG).show();
		}
		else
		{
			HttpTask task = new HttpTask(TASK_GET_LIST, this);
			JSONObject json = new JSONObject();
			try {
				json.put("area", startCity);
				// The city code comes from the "startcitycode" preference, "" if unset.
				json.put("areaCode", SharePreferenceUtil.getAsString(this, "startcitycode", ""));
				json.put("ridesite_code", startCode);
				json.put("reachsite_code", endSite);
				json.put("ridedate", date);
				json.put("province", endProvince);
				// endProvince is sent as both province and reachCode, and only page 1 is
				// requested.
				json.put("reachCode", endProvince);
				json.put("currentPage", "1");
			} catch (Exception e) {
				LogUtil.w(LOG_TAG, e.toString());
			}
			// Shown before execute; it is hidden by a sort method after success or by onException.
			showInfoProgressDialog();

			String verify_string = Util.getVerifyString();
			String SID = PreferenceUtil.getValue(TicketQueryAcitvity.this, "MobileTicket", "SID", "");
			// Arguments in order: URL, JSON body, verify string and SID. The SID here is read from
			// the "MobileTicket" preferences, while getSiteList reads it through
			// SharePreferenceUtil.
			task.execute(new String[] { "http://tickets.example:8080/client_new/v1/ticket/schedules", json.toString(), verify_string, SID });
		}
	}
	
	@Override
	public void onSuccess(int id, JSONObject json) {
		if (id == TASK_GET_LIST) {// 获取票列表
			try {
				// The old results are cleared and noMore is set before parsing, so an error reply
				// leaves an empty list. adapter.empty is set only when objlist is present but has
				// zero entries.
				adapter.list.clear();
				adapter.notifyDataSetChanged();
				adapter.noMore = true;
				if (json.has("code") && "success".equals(json.optString("code"))) {
					JSONArray array = json.getJSONArray("objlist");
					int size = array.length();
					for (int i = 0; i < size; i++) {
						adapter.list.add(getFromJson(array.getJSONObject(i)));
					}
					if (size == 0) {
						adapter.empty = true;
					}
				} else {
					showToast("哎呦出错了，等会再试！");
				}
			} catch (Exception e) {
				// On a parse failure the dialog is hidden here, yet the sort message below is
				// still sent and sorts whatever was added before the failure.
				LogUtil.e(LOG_TAG, "onSuccess-TASK_GET_LIST", e);
				hideInfoProgressDialog();
			}
			// Applies the order the user chose to the new list; the sort method hides the progress
			// dialog, which ends the flow begun in doSearchNew.
			if (defaultQuery)
				mHandler.sendEmptyMessage(SORT_BY_TIME);
			else
				mHandler.sendEmptyMessage(SORT_BY_PRICE);
			// 获取出发站
		}else if (id == TASK_GET_START_STATION) {
			try {
				if (json.getString("code").equals("success")) {
					JSONArray array = json.getJSONArray("objlist");
					// Caches the raw list in a preference file named after the city plus "_出发",
					// together with a save date from Util.dateFormat(1).
					SharedPreferences sp = getSharedPreferences(startCity + "_出发", MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("station_list", array.toString());
					editor.putString("save_date", Util.dateFormat(1));
					editor.commit();
					paresStaJsonArray(array, 0);
				} else
					Toast.makeText(this, "站点读取失败", Toast.LENGTH_LONG).show();
			} catch (JSONException e) {
				LogUtil.w(LOG_TAG, e.toString());
			}
		} else if (id == TASK_GET_END_STATION) {
			try {
				if (json.getString("code").equals("success")) {
					JSONArray array = json.getJSONArray("objlist");
					// Fills endStation, then rebuilds the popups if both station arrays are
					// non-empty.
					paresStaJsonArray(array, 1);
					updatePopupWindow();
				} else
					Toast.makeText(this, "站点读取失败", Toast.LENGTH_LONG).show();
			} catch (JSONException e) {
				LogUtil.w(LOG_TAG, e.toString());
			}
		}
	}

	@Override
	public void onException(int id) {
		LogUtil.e(LOG_TAG, "onException");
		adapter.networkError = true;
		adapter.list.clear();
		adapter.empty = false;
		adapter.noMore = false;
		ticketList.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
		hideInfoProgressDialog();
	}

	/**
	 * Created with no Looper argument while the activity is built, so both sorts run on the UI
	 * thread after the progress dialog is up.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case SORT_BY_TIME:
				sortListByTime();
				break;
			case SORT_BY_PRICE:
				sortByPrice();
				break;
			}
		}

	};

	/**
	 * Sorts adapter.list in place and switches the adapter to its time text mode before the
	 * refresh.
	 */
	private void sortListByTime() {
		Collections.sort(adapter.list, sortT);
		adapter.setTextMode(TicketQueryAdapter.ORDER_BY_TIME);
		adapter.notifyDataSetChanged();
		hideInfoProgressDialog();
	}

	private void sortByPrice() {
		Collections.sort(adapter.list, sortP);
		adapter.setTextMode(TicketQueryAdapter.ORDER_BY_PRICE);
		adapter.notifyDataSetChanged();
		hideInfoProgressDialog();
	}

	/**
	 * Hides the dialog and cancels doserchtask if one is set and not already cancelled.
	 */
	DialogInterface.OnCancelListener cancellistener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			hideInfoProgressDialog();
			if (doserchtask != null && !doserchtask.isCancelled()) {
				doserchtask.cancel(true);
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The same listener serves the result list and the three popup lists, so the parent
		// decides which branch runs.
		if (parent.equals(ticketList)) {
			try {
				Intent intent = new Intent(this, TicketDetailActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("start", start);
				intent.putExtra("end", end);
				// position indexes adapter.list directly, so the list must match what is on
				// screen.
				intent.putExtra("ticket", adapter.list.get(position));
				startActivity(intent);
			} catch (Exception e) {
				LogUtil.w(LOG_TAG, e.toString());
			}
		} else if (parent.equals(startList)) {
			String filter = startItem.get(position).filter;
			// Picking the current station only closes the popup. A new pick updates startSite,
			// looks up its code with StationDao for startCity, marks the row, relabels btn_start,
			// searches again and records the route locally.
			if (filter.equals(startSite)) {
				startFilter.dismiss();
			} else {
				startSite = filter;
				StationDao stationDao = new StationDao(this);
				startCode = stationDao.getStationCodeByStationName(startCity, startSite);
				selectOne(startAdapter.items, position);
				startAdapter.notifyDataSetChanged();
				startFilter.dismiss();
				((TextView) findViewById(R.id.btn_start)).setText(filter);
				doSearch();
				//update local record
				updateLocalDB();
			}
		} else if (parent.equals(endList)) {
			String filter = endItem.get(position).filter;
			if (filter.equals(endSite)) {
				endFilter.dismiss();
			} else {
				// The end station name goes straight into reachsite_code on the next search, with
				// no code lookup.
				endSite = filter;
				selectOne(endAdapter.items, position);
				endAdapter.notifyDataSetChanged();
				((TextView) findViewById(R.id.btn_end)).setText(filter);
				doSearch();
				endFilter.dismiss();
				//update local record
				updateLocalDB();
			}
		} else if (parent.equals(timeList)) {
			String filter = timeItem.get(position).filter;
			if (filter.equals(date)) {
				timeFilter.dismiss();
			} else {
				date = filter;
				selectOne(timeAdapter.items, position);
				timeAdapter.notifyDataSetChanged();
				((TextView) findViewById(R.id.btn_time)).setText(filter.substring(filter.indexOf('-') + 1));
				doSearch();
				timeFilter.dismiss();
			}
		}
	}

	/**
	 * Required keys are read with getString, getInt and getJSONArray, which throw when a key is
	 * missing. The catch keeps the fields already set and still returns the ticket, so onSuccess
	 * adds a partly filled ticket rather than dropping it.
	 */
	private Ticket getFromJson(JSONObject json) {
		Ticket ticket = new Ticket();
		try {
			ticket.schedule = json.getString("runsNo");
			ticket.id = json.getString("runsId");
			// The display name start is stored as startCity, and endProvince is copied into both
			// endProvince and endProvinceCode.
			ticket.startCity = start;
			ticket.endProvince = endProvince;
			ticket.endProvinceCode = endProvince;
			ticket.startSite = json.getString("ridesite");
			ticket.startSiteCode = json.getString("ridesite_code");
			ticket.time = json.getString("runsTime");
			ticket.remainTicket = json.getInt("leftSeat");
			ticket.maxNum = json.getInt("limit");
			ticket.result = json.optString("result");
			ticket.weatherCity = weatherCity;
			ticket.weatherProvince = weatherProvince;
			JSONArray objlist_price = json.getJSONArray("objlist_price");
			int size2 = objlist_price.length();
			for (int j = 0; j < size2; j++) {
				JSONObject o = objlist_price.getJSONObject(j);
				// "普通票" (full fare) fills the adult id and price, and "半价票" (half fare) fills the
				// child id and price; other price names are ignored.
				if ("普通票".equals(o.getString("name"))) {
					ticket.adultId = o.getString("id");
					ticket.price = o.getDouble("value");
				} else if ("半价票".equals(o.getString("name"))) {
					ticket.childId = o.getString("id");
					ticket.priceChild = o.getDouble("value");
				}
			}
			JSONArray objlist_attributes = json.getJSONArray("objlist_attributes");
			int size3 = objlist_attributes.length();
			for (int j = 0; j < size3; j++) {
				JSONObject o = objlist_attributes.getJSONObject(j);
				// Attributes are matched by name; the arrival-station value serves as both endSite
				// and endSiteCode.
				if ("车型".equals(o.getString("name"))) {
					ticket.type = o.getString("value");
				} else if ("到达车站".equals(o.getString("name"))) {
					ticket.endSite =o.getString("value");
					ticket.endSiteCode = ticket.endSite;
				} else if ("发车日期".equals(o.getString("name"))) {
					ticket.date = o.getString("value");
				} else if ("行驶里程".equals(o.getString("name"))) {
					ticket.distance = o.getString("value");
				}
			}
		} catch (Exception e) {
			LogUtil.w(LOG_TAG, e.toString());
		}
		return ticket;
	}

	/**
	 * Takes up to 7 days from Util.dateFormat(0) to (6), keeps each value up to its first space
	 * and stops after the day that equals sellend_date. Example: if day 2 matches, 3 dates are
	 * returned; with no match, all 7 are returned. Each formatted value must contain a space.
	 */
	private String[] fillDate() {
		int i = 0;
		ArrayList<String> list = new ArrayList<String>();
		String day;
		for (i = 0; i < 7; i++) {
			day = Util.dateFormat(i);
			day = day.substring(0, day.indexOf(" "));
			list.add(day);
			if (day.equals(sellend_date))
				break;
		}
		String[] date = new String[list.size()];
		for (i = 0; i < date.length; i++) {
			date[i] = list.get(i);
		}
		return date;
	}

	private void initStartEndStation() {
		// Without a start city there is nothing to query, so the screen shows a toast and closes.
		if (startCity == null) {
			showToast("出发城市为空");
			finish();
		} else {

			// Both lists start with "所有车站", used as its own code, followed by the stations for
			// city_name from the local "station" table; rows with a null or empty name are
			// skipped, which keeps names and codes aligned.
			ArrayList<String> station_list = new ArrayList<String>();
			ArrayList<String> stationCode_list = new ArrayList<String>();
			String station = "所有车站";
			String stationCode = "所有车站";
			station_list.add(station);
			stationCode_list.add(stationCode);
			String realStartCity = startCity;

			DBHelper dbHelper = DBHelper.getInstance(this);
			dbHelper.open();
			Cursor cursor = dbHelper.findInfo("station", null, "city_name=?", new String[] { realStartCity }, null, null, null, null, false);
			if (cursor != null && cursor.moveToFirst())
				do {
					station = cursor.getString(cursor.getColumnIndex("station_name"));
					stationCode = cursor.getString(cursor.getColumnIndex("station_code"));
					if (null != station && station.length() != 0) {
						station_list.add(station);
						stationCode_list.add(stationCode);
					}
				} while (cursor.moveToNext());
			cursor.close();
			dbHelper.close();
			startStation = new String[station_list.size()];
			station_list.toArray(startStation);
			startStationCode = new String[stationCode_list.size()];
			stationCode_list.toArray(startStationCode);
			// Requests end stations from the server. endStation is still null during onCreate, so
			// the next line does nothing then, and the popups wait for that response.
			getSiteList(1);
			updatePopupWindow();
		}
	}

	private void updatePopupWindow() {
		// Requires at least one entry in each array before building the popups.
		if (startStation != null && startStation.length > 0 && endStation != null && endStation.length > 0) {
			initPopupWindow();
		}
	}

	private void getSiteList(int flag) {
		// Flag 0 asks for start stations ("ridesite") and flag 1 for end stations ("reachsite")
		// toward province end; the task id routes each reply to its branch in onSuccess.
		if (flag == 0) {
			HttpTask task = new HttpTask(TASK_GET_START_STATION, this);
			JSONObject json = new JSONObject();

			String verify_string = Util.getVerifyString();
			String SID = SharePreferenceUtil.getAsString(this, "SID", "");
			try {
				json.put("action", "ridesite");
				json.put("subAction", "list");
				json.put("area", startCity);
			} catch (Exception e) {
				LogUtil.w(LOG_TAG, e.toString());
			}
			task.execute(new String[] { "http://tickets.example:8080/client_new/v1/ticket/linkage", json.toString(), verify_string, SID });
		} else if (flag == 1) {
			HttpTask task = new HttpTask(TASK_GET_END_STATION, this);
			JSONObject json = new JSONObject();

			String verify_string = Util.getVerifyString();
			String SID = SharePreferenceUtil.getAsString(this, "SID", "");
			try {
				json.put("action", "reachsite");
				json.put("subAction", "list");
				json.put("area", startCity);
				json.put("province", end);
			} catch (Exception e) {
				LogUtil.w(LOG_TAG, e.toString());
			}
			task.execute(new String[] { "http://tickets.example:8080/client_new/v1/ticket/linkage", json.toString(), verify_string, SID });
		}
	}

	/**
	 * Flag 0 puts "所有车站" first and reads "ridesite"; flag 1 reads "site" with no all-stations
	 * entry. Entries that fail to parse are skipped, and an empty array leaves the existing arrays
	 * unchanged.
	 */
	private void paresStaJsonArray(JSONArray array, int flag) {
		int len = array.length();
		if (len != 0) {
			ArrayList<String> station_list;
			station_list = new ArrayList<String>();
			JSONObject json;
			String station = "所有车站";
			if (flag == 0)
				station_list.add(station);
			// Reset so that a flag other than 0 or 1 adds nothing to the list.
			station = null;
			for (int i = 0; i < len; i++) {
				try {
					json = array.getJSONObject(i);
					if (flag == 0)
						station = json.getString("ridesite");
					else if (flag == 1)
						station = json.getString("site");
					if (station != null)
						station_list.add(station);
				} catch (JSONException e) {
				}
			}
			if (flag == 0) {
				startStation = new String[station_list.size()];
				station_list.toArray(startStation);
			} else if (flag == 1) {
				endStation = new String[station_list.size()];
				station_list.toArray(endStation);
			}
		}
		// This check needs more than one entry in each array. Example: one end site gives
		// endStation length 1, so no popup is built from here, although updatePopupWindow's check
		// needs only one entry.
		if (startStation != null && startStation.length > 1 && endStation != null && endStation.length > 1) {
			initPopupWindow();
		}
	}

	@Override
	public void onRetry() {
		// Clears the error flag and searches again; the refresh removes the error row while the
		// request runs.
		adapter.networkError = false;
		doSearch();
		adapter.notifyDataSetChanged();
	}
	
	private LocalDBDao localDBDao;
	/**
	 * The DAO is created on first use and reused; it records the current city, start site, end
	 * province and end site.
	 */
	private void updateLocalDB(){
		if(localDBDao==null){
			localDBDao = new LocalDBDao(this);
		}
		localDBDao.updateLocalRecord(startCity,startSite,endProvince,endSite);
	}
}
