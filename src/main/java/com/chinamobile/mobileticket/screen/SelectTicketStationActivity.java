/*
 * Lets the user pick a departure or arrival station for the city passed in the launching intent,
 * then hands the choice back to the caller. onCreate first makes sure the bundled City.db is
 * copied into the app's databases folder once per app version. GetLocalTask then loads stations in
 * the background, either from string resources for two departure cities or from the local store,
 * groups them by first spelling letter and shows them in an expandable list with a letter sidebar.
 * A server refresh follows when the stored refresh date calls for one, and onSuccess saves the
 * result locally. A search overlay filters the same flat list, and a floating header tracks the
 * group at the top of the list while scrolling.
 */
package com.chinamobile.mobileticket.screen;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.adapter.StationSearchListAdapter;
import com.chinamobile.mobileticket.adapter.StationSelectListAdapter;
import com.chinamobile.mobileticket.model.TicketStationBean;
import com.chinamobile.mobileticket.model.TicketStationSortModel;
import com.chinamobile.mobileticket.util.AZComparatorStation;
import com.chinamobile.mobileticket.util.CharacterParser;
import com.chinamobile.mobileticket.util.FileCache;
import com.chinamobile.mobileticket.util.HttpTask;
import com.chinamobile.mobileticket.util.HttpTaskListener;
import com.chinamobile.mobileticket.util.LogUtil;
import com.chinamobile.mobileticket.util.PreferenceUtil;
import com.chinamobile.mobileticket.util.TicketStationManager;
import com.chinamobile.mobileticket.util.Util;
import com.chinamobile.mobileticket.widget.AnimatedExpandableListView;
import com.chinamobile.mobileticket.widget.ClearEditText;
import com.chinamobile.mobileticket.widget.SideBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for list groups, children, scrolling and clicks, and receives HttpTask
 * results through onSuccess and onException.
 */
@SuppressLint("NewApi")
public class SelectTicketStationActivity extends BaseActivity implements
		ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupExpandListener,
		ExpandableListView.OnChildClickListener, AbsListView.OnScrollListener,
		View.OnClickListener, ExpandableListView.OnGroupCollapseListener,
		AdapterView.OnItemClickListener, HttpTaskListener {
	public static final int STATION_SUCCESS = 100;
	/**
	 * Intent extra key for the chosen departure station code, which arrival-mode requests send as
	 * ridesite_code.
	 */
	public static final String START_STA_CODE = "START_STA_CODE";

	private static final String LOG_TAG = "SelectTicketStationActivity";
	/**
	 * Task ids handed to HttpTask and passed back to onSuccess, where they choose the parser and
	 * the local table used for the response.
	 */
	private final static int TASK_GET_START_LIST = 0;
	private final static int TASK_GET_END_LIST = 2;

	private AnimatedExpandableListView mStationListView;

	private FrameLayout view_flotage;
	private TextView mTopItem;

	private SideBar sideBar;
	private TextView dialog;
	private AZComparatorStation azComparator;
	private CharacterParser characterParser;
	private List<TicketStationSortModel> mStations;
	private StationSelectListAdapter mAdapter;

	/**
	 * Number of groups currently expanded, kept equal to ids.size() by onGroupExpand and
	 * onGroupCollapse.
	 */
	private int count_expand = 0;
	/**
	 * Stays -1 until a group expands; after that it holds the group the floating header stands
	 * for, and onScroll only offsets the header once it is set.
	 */
	private int the_group_expand_position = -1;
	/**
	 * Used as a set of expanded group positions: key and value are always the same position.
	 */
	private Map<Integer, Integer> ids = new HashMap<Integer, Integer>();
	/**
	 * Height of a group row, measured in onScroll whenever a group row sits at the top; while it
	 * is still 0, onScroll stops before touching the header.
	 */
	private int indicatorGroupHeight;

	private Intent intent;

	private String curCity;
	private String flag;
	/**
	 * Stays null unless the intent carries a non-empty START_STA_CODE.
	 */
	private String ridesite_code = null;

	private TicketStationManager stationManager;
	/**
	 * Sorted flat station list stored by groupStations and scanned by filterData; while it is
	 * empty, network results are allowed to rebuild the visible list.
	 */
	private List<TicketStationBean> mStationBeans;
	private List<TicketStationBean> mSearchList;
	private StationSearchListAdapter mPopAdapter;
	private List<String> mSortList;

	private TextView mSearchBtn;
	private TextView mCancelBtn;
	private FrameLayout mDataShowView;
	private TextView mNoDataView;
	// 主页搜索框
	private ClearEditText searchInput;
	private FrameLayout frameLayout;
	private View guideView;
	private ListView mSearcherListView;
	private TextView mSearchResultItemView;
	private TextView mNothingView;

	/**
	 * Kept in a field so getData can cancel it when the local store has nothing for this city.
	 */
	private GetLocalTask getLocalTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_city);
		initViews();
		intent = getIntent();
		// When the database cannot be prepared, no loading starts and only the no-data view is
		// shown.
		if (setUpCitiesDb()) {
			initData();
		} else {
			mDataShowView.setVisibility(View.GONE);
			mNoDataView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Compares the version code saved under "copydb" with the current one. If they match, the
	 * asset is copied only when the file is missing. If they differ, the cached city preferences
	 * and the old file are removed and the asset is copied again. A successful copy saves the
	 * current version, so later launches skip the copy. A false result makes onCreate show the
	 * no-data view.
	 */
	private boolean setUpCitiesDb() {
		String dbPath = "data/data/" + getApplicationInfo().packageName
				+ "/databases/";
		FileCache fileCache = FileCache.newInstance(this);
		String dbName = "City.db";
		String curVersion = String.valueOf(Util.getVersionCode(this));
		String lastVersion = getSharedPreferences("MobileTicket", MODE_PRIVATE)
				.getString("copydb", "");
		boolean result = false;
		if (lastVersion.equals(curVersion)) {
			File file = new File(dbPath, dbName);
			if (!file.exists()) {
				result = fileCache.copyAssetsToDatabases("db/City.db", dbPath,
						dbName);
			} else {
				result = true;
			}
		} else {
			SharedPreferences.Editor edit = getSharedPreferences(
					"MobileTicket", 0).edit();
			edit.remove("city");
			edit.remove("area_code");
			edit.remove("cityuptime");
			edit.commit();
			File file = new File(dbPath, dbName);
			if (file.exists()) {
				file.delete();
			}
			result = fileCache.copyAssetsToDatabases("db/City.db", dbPath,
					dbName);
		}
		if (result) {
			PreferenceUtil.saveValue(this, "MobileTicket", "copydb",
					String.valueOf(Util.getVersionCode(this)));
		}
		return result;
	}

	/**
	 * The adapters are bound here to lists that are still empty; groupStations and filterData
	 * later fill those same list objects in place, so the adapters only need notifyDataSetChanged.
	 */
	private void initData() {
		curCity = intent.getStringExtra("START_LOC");
		flag = intent.getStringExtra("LOC_FLAG");
		if (Util.isNotEmpty(intent.getStringExtra(START_STA_CODE))) {
			ridesite_code = intent.getStringExtra(START_STA_CODE);
		}
		// 去除结尾的“市”
		if (curCity.endsWith("市")) {
			curCity = curCity.substring(0, curCity.indexOf("市"));
		}

		if ("start".equals(flag)) {
			((TextView) findViewById(R.id.head_title)).setText("请选择出发地");
		} else {
			((TextView) findViewById(R.id.head_title)).setText("请选择目的地");
		}
		stationManager = new TicketStationManager(this);
		mStationBeans = new ArrayList<TicketStationBean>();
		mSearchList = new ArrayList<TicketStationBean>();
		mSortList = new ArrayList<String>();
		mPopAdapter = new StationSearchListAdapter(this, mSearchList);
		characterParser = CharacterParser.getInstance();
		azComparator = new AZComparatorStation();
		mStations = new ArrayList<TicketStationSortModel>();
		mAdapter = new StationSelectListAdapter(this, mStations);
		mStationListView.setAdapter(mAdapter);

		getLocalTask = new GetLocalTask();
		// executeOnExecutor exists only from API 11, so older versions fall back to plain
		// execute().
		if (Build.VERSION.SDK_INT < 11) {
			getLocalTask.execute();
		} else {
			getLocalTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * doInBackground loads, groups and indexes the stations off the main thread; onPostExecute
	 * then refreshes the views and checks whether a server refresh is due. When getData cancels
	 * the task, AsyncTask calls onCancelled instead of onPostExecute, so neither step runs and the
	 * network search started by getData takes over.
	 */
	class GetLocalTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showInfoProgressDialog();
		}

		@Override
		protected Void doInBackground(Void... params) {
			getData();
			getSortList();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			refreshView();
			getDataToHttp();
		}

	}

	/**
	 * Must run on the UI thread; it is reached from onPostExecute, from the handler and from
	 * onSuccess. It also hides the progress dialog, which closes the dialogs opened by the loading
	 * task and by the search requests.
	 */
	private void refreshView() {
		sideBar.setSortList(mSortList);
		sideBar.invalidate();
		mAdapter.notifyDataSetChanged();
		expandAll();
		if (mStations.size() > 0) {
			mDataShowView.setVisibility(View.VISIBLE);
			mNoDataView.setVisibility(View.GONE);
		} else {
			mDataShowView.setVisibility(View.GONE);
			mNoDataView.setVisibility(View.VISIBLE);
		}
		hideInfoProgressDialog();
	}

	/**
	 * Builds one letter per group in the same order as mStations, so a sidebar index matches a
	 * group index.
	 */
	private void getSortList() {
		mSortList.clear();
		for (int i = 0; i < mStations.size(); i++) {
			String sort = mStations.get(i).getSortLetters();
			mSortList.add(sort);
		}
	}

	private void initViews() {
		mStationListView = (AnimatedExpandableListView) findViewById(R.id.elvTheatre);
		view_flotage = (FrameLayout) findViewById(R.id.topGroup);
		mTopItem = (TextView) findViewById(R.id.tvFilmitemTitle);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);
		// The fixed letter list leaves out I, U and V; touching a letter that no group starts with
		// leaves the list where it is, because the adapter then returns -1.
		sideBar.setFilterData(new String[] { "A", "B", "C", "D", "E", "F", "G",
				"H", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
				"W", "X", "Y", "Z" });
		sideBar.setTextSize(15, 15);
		mSearchBtn = (TextView) findViewById(R.id.search_hint);
		mDataShowView = (FrameLayout) findViewById(R.id.flElvTheatre);
		mNoDataView = (TextView) findViewById(R.id.no_data);

		findViewById(R.id.btn_return).setOnClickListener(this);
		view_flotage.setOnClickListener(this);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = mAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					mStationListView.setSelectedGroup(position);
				}
			}
		});

		mSearchBtn.setOnClickListener(this);
		View v = new View(this);
		mStationListView.addHeaderView(v);
		// Hides the default expand arrow, because onGroupClick handles expanding and collapsing
		// itself with animation.
		mStationListView.setGroupIndicator(null);
		mStationListView.setOnGroupExpandListener(this);
		mStationListView.setOnGroupClickListener(this);
		mStationListView.setOnChildClickListener(this);
		mStationListView.setOnScrollListener(this);
		mStationListView.setOnGroupCollapseListener(this);
		view_flotage.setOnClickListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Back finishes without a result. The search hint opens the overlay and toggles the keyboard.
	 * Tapping the floating header collapses the group it shows and scrolls back to that group.
	 * Cancel removes the overlay and hides the keyboard.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.search_hint:
			addSearchView();
			((InputMethodManager) searchInput.getContext().getSystemService(
					INPUT_METHOD_SERVICE)).toggleSoftInput(0,
					InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case R.id.topGroup:
			view_flotage.setVisibility(View.GONE);
			mStationListView
					.collapseGroupWithAnimation(the_group_expand_position);
			mStationListView.setSelectedGroup(the_group_expand_position);
			break;
		case R.id.search_pop_cancel:
			if (frameLayout != null) {
				if (guideView != null) {
					frameLayout.removeView(guideView);
					hideSoftInput();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Finds the parent FrameLayout of list_root and stacks a freshly inflated search_popup on top
	 * of it, rebinding every overlay field and the text watcher. Each call inflates a new overlay,
	 * and nothing happens when list_root or a FrameLayout parent is missing.
	 */
	private void addSearchView() {
		View view = getWindow().getDecorView().findViewById(R.id.list_root);
		if (view != null) {
			ViewParent viewParent = view.getParent();
			if (viewParent instanceof FrameLayout) {
				frameLayout = (FrameLayout) viewParent;
				guideView = LayoutInflater.from(this).inflate(
						R.layout.search_popup, null);
				searchInput = (ClearEditText) guideView
						.findViewById(R.id.pop_edit);
				searchInput.requestFocus();
				searchInput.addTextChangedListener(tvWatcher);
				mSearcherListView = (ListView) guideView
						.findViewById(R.id.pop_list);
				mNothingView = (TextView) guideView.findViewById(R.id.nothing);
				mCancelBtn = (TextView) guideView
						.findViewById(R.id.search_pop_cancel);
				mSearchResultItemView = (TextView) guideView
						.findViewById(R.id.search_pop_result_item);
				mCancelBtn.setOnClickListener(this);
				mSearcherListView.setAdapter(mPopAdapter);
				mSearcherListView.setOnItemClickListener(this);
				// A tap on the overlay background always hides the keyboard, but closes the
				// overlay only while no result list is showing.
				guideView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						hideSoftInput();
						if (!mSearcherListView.isShown()) {
							frameLayout.removeView(guideView);
						}
					}
				});
				frameLayout.addView(guideView);
			}
		}
	}

	/**
	 * Does nothing when no view has focus, since there is then no window token to pass to the
	 * input manager.
	 */
	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if (imm != null && focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * 搜索框输入监听
	 */
	TextWatcher tvWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Filtering runs on every keystroke, so results follow the typed prefix at once.
			filterData(s.toString());
			LogUtil.e(LOG_TAG, s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 */
	private void filterData(String filterStr) {
		if (TextUtils.isEmpty(filterStr)) {
			mSearchList.clear();
			mSearcherListView.setVisibility(View.GONE);
			mNothingView.setVisibility(View.GONE);
			mPopAdapter.notifyDataSetChanged();
			mSearchResultItemView.setVisibility(View.GONE);
			guideView.setBackgroundColor(getResources().getColor(
					R.color.guide_image_view_color));

		} else {
			mSearchList.clear();
			boolean compareFlg = false;
			for (TicketStationBean station : mStationBeans) {
				String firstStr = filterStr.toUpperCase();
				String fStr = characterParser.getSpelling(filterStr)[1]
						.toLowerCase();
				if (fStr.startsWith(station.getFirstSpell())) {
					if (station.getRidesite().startsWith(firstStr)
							|| station.getSingleSpell().toUpperCase()
									.startsWith(firstStr)
							|| station.getAllSpell().toUpperCase()
									.startsWith(firstStr)) {
						mSearchList.add(station);
						compareFlg = true;
					} else {
						continue;
					}
				} else {
					if (compareFlg) {
						break;
					} else {
						continue;
					}
				}
			}
			mSearcherListView.setVisibility(View.VISIBLE);
			guideView.setBackgroundColor(getResources().getColor(
					R.color.search_bg));
			// 如果没查询到结果时，提示结果为空，否则显示结果列表
			if (mSearchList.size() > 0) {
				// Matches are re-sorted with the same comparator used for the full list before the
				// adapter is notified.
				Collections.sort(mSearchList, azComparator);
				mNothingView.setVisibility(View.GONE);
				mSearchResultItemView.setVisibility(View.VISIBLE);
			} else {
				mSearchResultItemView.setVisibility(View.GONE);
				mNothingView.setVisibility(View.VISIBLE);
			}
			mPopAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Expands groups from last to first by their group ids. Each expansion fires onGroupExpand, so
	 * afterwards ids holds every group and the_group_expand_position was last set by the call for
	 * index 0.
	 */
	private void expandAll() {
		for (int i = mAdapter.getGroupCount() - 1; i >= 0; i--) {
			mStationListView.expandGroup((int) mAdapter.getGroupId(i));
		}
	}

	/**
	 * Works out how much of the floating header stays visible. It looks at the list item one
	 * header height below the top. If that item belongs to another group, its top edge becomes the
	 * visible height, so the next group pushes the header up. Example: header 40 px tall, next
	 * group row top at 25 px, so the result is 25 and onScroll sets topMargin to -(40-25) = -15.
	 */
	private int getHeight() {
		int showHeight = indicatorGroupHeight;
		int nEndPos = mStationListView.pointToPosition(0,
				indicatorGroupHeight);
		if (nEndPos != AdapterView.INVALID_POSITION) {
			long pos = mStationListView.getExpandableListPosition(nEndPos);
			int groupPos = ExpandableListView.getPackedPositionGroup(pos);
			if (groupPos != the_group_expand_position) {
				View viewNext = mStationListView
						.getChildAt(nEndPos - mStationListView.getFirstVisiblePosition());
				showHeight = viewNext.getTop();
			}
		}
		return showHeight;
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		ids.remove(groupPosition);
		count_expand = ids.size();
	}

	/**
	 * Only reacts to the station list, not the search overlay list.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (view.equals(mStationListView)) {
			if (firstVisibleItem == 0) {
				view_flotage.setVisibility(View.GONE);
			}
			// Locates the item at the very top of the list; a child position of INVALID_POSITION
			// means that item is a group row, which gives the header height.
			int npos = view.pointToPosition(0, 0);
			if (npos != AdapterView.INVALID_POSITION) {
				long pos = mStationListView.getExpandableListPosition(npos);
				int childPos = ExpandableListView.getPackedPositionChild(pos);
				int groupPos = ExpandableListView.getPackedPositionGroup(pos);
				if (childPos == AdapterView.INVALID_POSITION) {
					View groupView = mStationListView
							.getChildAt(npos - mStationListView.getFirstVisiblePosition());
					indicatorGroupHeight = groupView.getHeight();
				}
				if (indicatorGroupHeight == 0) {
					return;
				}
				// While any group is expanded, the header shows the top group's name and is
				// visible only if that group is expanded; with none expanded it is always hidden.
				if (count_expand > 0) {
					the_group_expand_position = groupPos;
					mTopItem.setText(mStations.get(
							the_group_expand_position).getName());
					if (the_group_expand_position == groupPos) {
						if (mStationListView.isGroupExpanded(groupPos)) {
							view_flotage.setVisibility(View.VISIBLE);
						} else {
							view_flotage.setVisibility(View.GONE);
						}
					} else {
						view_flotage.setVisibility(View.GONE);
					}
				}
				if (count_expand == 0) {
					view_flotage.setVisibility(View.GONE);
				}
			}
			// Applies the offset from getHeight as a negative top margin, so the header slides out
			// as the next group arrives and returns to 0 when nothing pushes it.
			if (the_group_expand_position != -1) {
				int showHeight = getHeight();
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view_flotage
						.getLayoutParams();
				layoutParams.topMargin = -(indicatorGroupHeight - showHeight);
				view_flotage.setLayoutParams(layoutParams);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		the_group_expand_position = groupPosition;
		ids.put(groupPosition, groupPosition);
		count_expand = ids.size();
	}

	/**
	 * Returning true stops the default expand and collapse, so only the animated versions run.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		if (mStationListView.isGroupExpanded(groupPosition)) {
			mStationListView.collapseGroupWithAnimation(groupPosition);
		} else {
			mStationListView.expandGroupWithAnimation(groupPosition);
		}
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// The child is looked up through mStations, so group and child positions must match the
		// grouped model the adapter shows.
		TicketStationBean model = mStations.get(groupPosition).getmChild()
				.get(childPosition);
		goBack(model);
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes mSearchList directly, because the search list has no header rows.
		if (parent.equals(mSearcherListView)) {
			hideSoftInput();
			TicketStationBean model = mSearchList.get(position);
			goBack(model);
		}
	}

	/**
	 * Departure mode returns the current city and station name. Arrival mode returns a fixed city
	 * name plus the station code and name. Both set RESULT_OK and finish the screen.
	 */
	private void goBack(TicketStationBean model) {
		Intent intent = new Intent();
		if ("start".equals(flag)) {
			intent.putExtra("city_name", curCity);
			intent.putExtra("station_name", model.getRidesite());
		} else {
			intent.putExtra("city_name", "苏州");
			intent.putExtra("station_code", model.getRidesiteCode());
			intent.putExtra("station_name", model.getRidesite());
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	public void elvSelected(int groupPosition) {
	}

	/**
	 * Runs on the GetLocalTask worker thread. For the two listed departure cities, it wraps each
	 * resource string as a ridesite JSON entry and parses and stores them like a server reply. It
	 * saves the refresh date and posts message 1 so refreshView runs on the UI thread. All other
	 * cases read the local store. An empty result cancels the task and starts the matching network
	 * search on the UI thread. Exceptions are only logged.
	 */
	public void getData() {
		try {
			List<TicketStationBean> list = new ArrayList<TicketStationBean>();
			LogUtil.e(LOG_TAG, "curCity == " + curCity + ",flag  == " + flag);
			if ("start".equals(flag)
					&& ("南通".equals(curCity) || "无锡".equals(curCity))) {
				PreferenceUtil.saveValue(this, curCity + "_出发", "save_date",
						Util.formatDate(1));
				String[] stationArrayData = null;
				if ("南通".equals(curCity)) {
					stationArrayData = getResources().getStringArray(
							R.array.nantong_station_data);
				} else if ("无锡".equals(curCity)) {
					stationArrayData = getResources().getStringArray(
							R.array.wuxi_station_data);
				}
				JSONArray array = new JSONArray();
				for (int i = 0; i < stationArrayData.length; i++) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("ridesite", stationArrayData[i]);
					array.put(jsonObject);
				}
				list = stationManager.parserTicketStation(array, curCity, flag);
				stationManager.insertTicketStation(list, curCity, flag);
				if (mStationBeans == null || mStationBeans.size() == 0) {
					groupStations(list);
					getSortList();
					handler.sendEmptyMessage(1);
				}
			} else {
				list = stationManager.queryTicketStation(curCity, flag);
				if (list != null && list.size() != 0) {
					groupStations(list);
				} else {
					getLocalTask.cancel(false);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if ("start".equals(flag)) {
								startSearch();
							} else {
								endSearch();
							}
						}
					});
				}
			}
		} catch (Exception e) {
			LogUtil.e(LOG_TAG, "getData()", e);
		}
	}

	/**
	 * Reads the date saved after the last successful load for this city and direction, under a
	 * default when none was saved. It passes today's Util.formatDate(0) and that date to
	 * Util.isDateMax, and starts the departure or arrival request only when that returns true.
	 */
	private void getDataToHttp() {
		String refresh_date;
		if ("start".equals(flag)) {
			refresh_date = PreferenceUtil.getValue(this, curCity + "_出发",
					"save_date", "1987-02-30");
		} else {
			refresh_date = PreferenceUtil.getValue(this, curCity + "_到达",
					"save_date", "1987-02-30");
		}
		boolean isTrue = Util.isDateMax(Util.formatDate(0), refresh_date);
		if (isTrue) {
			if ("start".equals(flag)) {
				startSearch();
			} else {
				endSearch();
			}
		}
	}

	/**
	 * Sorts the list in place and keeps it as mStationBeans. It records each index where the first
	 * spell changes, ignoring case, and turns each run into a group named by the upper-cased first
	 * spell. Example: first spells a, a, b, c, c give starts [0, 2, 3] and groups A[0,1], B[2],
	 * C[3,4]; the last group takes everything from its start to the end. Groups are appended
	 * without clearing mStations, so callers only call this while mStationBeans is empty. An empty
	 * list adds no groups.
	 */
	private void groupStations(List<TicketStationBean> list) {
		Collections.sort(list, azComparator);
		mStationBeans = list;
		List<Integer> positionList = new ArrayList<Integer>();
		for (int i = 0; i < list.size(); i++) {
			String sortString = list.get(i).getFirstSpell();
			if (i == 0) {
				// 第一个总是新分组的起点
				positionList.add(i);
			} else {
				String sortString2 = list.get(i - 1).getFirstSpell();
				// 若相邻两个不同
				if (!sortString.equalsIgnoreCase(sortString2)) {
					positionList.add(i);
				}
			}
		}
		for (int j = 0; j < positionList.size(); j++) {
			int tempInt = positionList.get(j);
			TicketStationSortModel sortModel = new TicketStationSortModel();
			List<TicketStationBean> listStr = new ArrayList<TicketStationBean>();
			String sortString = list.get(positionList.get(j)).getFirstSpell()
					.toUpperCase();
			sortModel.setName(sortString);
			sortModel.setSortLetters(sortString);
			for (int m = tempInt; m < list.size(); m++) {
				if ((j + 1) < positionList.size()
						&& m < positionList.get(j + 1)) {
					listStr.add(list.get(m));
				} else {
					continue;
				}
			}
			if (tempInt == positionList.get(positionList.size() - 1)) {
				for (int n = tempInt; n < list.size(); n++) {
					listStr.add(list.get(n));
				}
			}
			sortModel.setmChild(listStr);
			mStations.add(sortModel);
		}
		LogUtil.e(LOG_TAG, "mStations.size() == " + mStations.size());
	}

	/**
	 * Sends the city to the departure-station endpoint along with a verify string and the saved
	 * SID; the reply arrives in onSuccess or onException under TASK_GET_START_LIST. The progress
	 * dialog appears only when nothing is shown yet, so a refresh over loaded data stays silent.
	 */
	private void startSearch() {
		HttpTask task = new HttpTask(TASK_GET_START_LIST, this);
		JSONObject json = new JSONObject();
		try {
			json.put("area", curCity);
		} catch (Exception e) {
			LogUtil.w(LOG_TAG, e.toString());
		}
		String kw = Util.getVerifyString();
		String sid = PreferenceUtil.getValue(this, "MobileTicket", "SID", "");
		task.execute("http://ticket.example:8080/client_new/v1/ticket/departureStation",
				json.toString(), kw, sid);
		if (mStationBeans == null || mStationBeans.size() == 0) {
			showInfoProgressDialog();
		}
	}

	/**
	 * Arrival requests also carry the fixed codes and the departure station code. A null
	 * ridesite_code drops that key, because JSONObject.put with a null value removes the mapping.
	 */
	private void endSearch() {
		HttpTask task = new HttpTask(TASK_GET_END_LIST, this);
		JSONObject json = new JSONObject();
		try {
			json.put("area", curCity);
			json.put("areaCode", "0512");
			json.put("ridesite_code", ridesite_code);
			json.put("province", "所有车站");
			json.put("reachCode", "0512");
		} catch (Exception e) {
			LogUtil.w(LOG_TAG, e.toString());
		}
		String kw = Util.getVerifyString();
		String sid = PreferenceUtil.getValue(this, "MobileTicket", "SID", "");
		task.execute("http://ticket.example:8080/client_new/v1/ticket/arriveStation",
				json.toString(), kw, sid);
		if (mStationBeans == null || mStationBeans.size() == 0) {
			showInfoProgressDialog();
		}
	}

	/**
	 * A flag of "00-00" marks success. The station list is then saved with a new refresh date, but
	 * it rebuilds the screen only if nothing was loaded before; otherwise it just updates the
	 * store for the next visit. Any other flag hides the dialog and shows the server's msg, or a
	 * default message when the reply has none.
	 */
	@Override
	public void onSuccess(int id, JSONObject jsonObject) {
		switch (id) {
		case TASK_GET_START_LIST:
			try {
				if (jsonObject.getString("flag").equals("00-00")) {
					JSONArray array = jsonObject.getJSONArray("objlist");
					// 保存该出发城市车站的更新日期到SharePreference
					PreferenceUtil.saveValue(this, curCity + "_出发",
							"save_date", Util.formatDate(1));
					List<TicketStationBean> list = stationManager
							.parserTicketStation(array, curCity, flag);
					stationManager.insertTicketStation(list, curCity, flag);
					if (mStationBeans == null || mStationBeans.size() == 0) {
						groupStations(list);
						getSortList();
						refreshView();
					}
				} else {
					hideInfoProgressDialog();
					String msg = "地市车站加载失败，请稍后再试";
					if (jsonObject.has("msg")) {
						msg = jsonObject.getString("msg");
					}
					Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
					toast.show();
				}
			} catch (Exception e) {
				LogUtil.e(LOG_TAG, LOG_TAG, e);
				hideInfoProgressDialog();
			}
			break;
		case TASK_GET_END_LIST:
			try {
				// Unlike the departure branch, the arrival branch reads with optString and
				// optJSONArray, so a missing flag counts as failure instead of throwing.
				String code = jsonObject.optString("flag");
				if ("00-00".equals(code)) {
					JSONArray array = jsonObject.optJSONArray("objlist");
					LogUtil.e(LOG_TAG, "array.length() == " + array.length());
					PreferenceUtil.saveValue(this, curCity + "_到达",
							"save_date", Util.formatDate(1));
					List<TicketStationBean> list = stationManager
							.parserEndTicketStation(array, curCity, flag);
					stationManager.insertBigTicketStation(list, curCity, flag);
					if (mStationBeans == null || mStationBeans.size() == 0) {
						groupStations(list);
						getSortList();
						refreshView();
					}
				} else {
					hideInfoProgressDialog();
					String msg = "地市车站加载失败，请稍后再试";
					if (jsonObject.has("msg")) {
						msg = jsonObject.getString("msg");
					}
					Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
					toast.show();
				}
			} catch (Exception e) {
				LogUtil.e(LOG_TAG, LOG_TAG, e);
				hideInfoProgressDialog();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A failed request only closes the progress dialog; the list keeps whatever was already
	 * loaded.
	 */
	@Override
	public void onException(int id) {
		hideInfoProgressDialog();
	}

	/**
	 * Carries message 1 from getData's worker thread to the main thread, where refreshView may
	 * touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 1:
					refreshView();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				LogUtil.e(LOG_TAG, "Handler()", e);
			}
		}
	};

}
