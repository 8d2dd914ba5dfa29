/*
 * Shows the user's saved routes from the usual_station table as a list, rebuilt each time the
 * screen resumes. The list comes from three queries: pinned rows, then rows with a nonzero
 * order_count by descending count, then up to US_SEARCH_COUNT rows that are neither, by descending
 * search_times. A route whose four place fields match one already listed is skipped, so earlier
 * groups win. Tapping a row saves its position and opens a dialog whose buttons share onClick:
 * query tickets for that route, pin it, or delete it, changing the in-memory list before the
 * database. Back and the return button both go to IndexActivity with a TO extra based on the FROM
 * extra read in onResume.
 */
package com.chinamobile.mobileticket.screen;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.adapter.RetryCallback;
import com.chinamobile.mobileticket.adapter.TicketCollectionAdapter;
import com.chinamobile.mobileticket.dao.StationDao;
import com.chinamobile.mobileticket.model.Ticket;
import com.chinamobile.mobileticket.util.DateUtil;
import com.chinamobile.mobileticket.util.LogUtil;
import com.chinamobile.mobileticket.util.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for list taps and for the dialog buttons.
 */
public class UserStoreActivity extends BaseActivity implements
		RetryCallback, AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String LOG_TAG = "CollectActivity";
	/**
	 * Passed to showDialog and removeDialog; onCreateDialog ignores the id and always builds the
	 * same action dialog.
	 */
	private static final int DLG_ID = 10;

	private TicketCollectionAdapter mAdapter;

	private DBHelper dbHelper;
	private ListView mListView;
	private TextView store_text;

	private PopupWindow opWindow;
	private LinearLayout empty;

	/**
	 * Row limit for the third query, passed to findInfo as a string.
	 */
	private int US_SEARCH_COUNT = 30;

	/**
	 * Static, so the value read from the launching intent in onResume is shared across instances;
	 * null or "main" sends navigation back to "main".
	 */
	public static String from = null;

	/**
	 * Index into modelList of the last tapped row, read by the dialog buttons; -1 until a row is
	 * tapped.
	 */
	private int position = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_lastview_list);
		setHeadTitle(R.string.my_collect);
		initUI();
		// The adapter gets the same list object that getAllInfo clears and refills, so later
		// changes show after notifyDataSetChanged.
		mAdapter.list = modelList;
	}

	/**
	 * Order of the three calls sets display priority: because addModel drops duplicates, a route
	 * in several groups appears once, at its first group's place.
	 */
	private void getAllInfo() {
		modelList.clear();
		List<Ticket> list = getTopRecord();
		addModel(list);

		list = getOrderRecord();
		addModel(list);

		list = getUsualRecordNoTopOrder();
		addModel(list);

		if (modelList.size() == 0) {
			store_text.setVisibility(View.VISIBLE);
		} else {
			store_text.setVisibility(View.GONE);
		}
		mAdapter.notifyDataSetChanged();
	}

	private void initUI() {
		store_text = (TextView) findViewById(R.id.store_text);
		mListView = (ListView) findViewById(R.id.lv_ticket_lastview_list);
		mListView.setVisibility(View.VISIBLE);
		mListView.setDivider(null);
		mListView.setSelector(R.drawable.user_store_selected_bk);

		mAdapter = new TicketCollectionAdapter(this, mListView,
				R.layout.userstore_list_item, this);
		mAdapter.noMore = true;
		mAdapter.setEmptyString(R.string.about);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
	}

	private void debug(List<Ticket> list) {
		for (int i = 0; i < list.size(); i++) {
			Ticket t = list.get(i);
			LogUtil.d("qisda", "----------->" + t.startCity + t.startSite
					+ t.endProvince + t.endSite);
		}
	}

	/**
	 * Opens the shared helper, copies the rows with istop "1" into Tickets with no ordering given,
	 * then closes the cursor and helper.
	 */
	private List<Ticket> getTopRecord() {
		dbHelper = DBHelper.getInstance(this);
		dbHelper.open();
		Cursor cursor = dbHelper.findInfo("usual_station", null, "istop=?",
				new String[] { "1" }, null, null, null, null, false);
		List<Ticket> list = getContent(cursor);
		cursor.close();
		dbHelper.close();
		return list;
	}

	private List<Ticket> getOrderRecord() {
		dbHelper = DBHelper.getInstance(this);
		dbHelper.open();
		// Rows whose order_count is not "0", highest count first.
		Cursor cursor = dbHelper.findInfo("usual_station", null,
				"order_count!=?", new String[] { "0" }, null, null,
				"order_count desc", null, false);
		List<Ticket> list = getContent(cursor);
		cursor.close();
		dbHelper.close();
		return list;
	}

	private List<Ticket> getUsualRecordNoTopOrder() {
		dbHelper = DBHelper.getInstance(this);
		dbHelper.open();
		// Rows neither pinned nor ordered, most searched first, capped at US_SEARCH_COUNT rows.
		Cursor cursor = dbHelper.findInfo("usual_station", null,
				"istop= ?and order_count= ?", new String[] { "0", "0" }, null,
				null, "search_times desc", String.valueOf(US_SEARCH_COUNT),
				true);
		List<Ticket> list = getContent(cursor);
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	/**
	 * Copies id, start city, start station, destination city and destination station of each row
	 * into a new Ticket; the destination city goes into endProvince. A null or empty cursor yields
	 * an empty list.
	 */
	private List<Ticket> getContent(Cursor cursor) {
		ArrayList<Ticket> list = new ArrayList<Ticket>();
		if (cursor != null && cursor.moveToFirst()) {
			int id_idx = cursor.getColumnIndex("id");
			int startcity_idx = cursor.getColumnIndex("start_city");
			int startstation_idx = cursor.getColumnIndex("start_station");
			int destcity_idx = cursor.getColumnIndex("dest_city");
			int deststation_idx = cursor.getColumnIndex("dest_station");
			int istop_idx = cursor.getColumnIndex("istop");
			Ticket ticket = null;
			do {
				ticket = new Ticket();
				ticket.id = cursor.getString(id_idx);
				ticket.startCity = cursor.getString(startcity_idx);
				ticket.startSite = cursor.getString(startstation_idx);
				ticket.endProvince = cursor.getString(destcity_idx);
				ticket.endSite = cursor.getString(deststation_idx);
				LogUtil.d("nuaa", "id=" + ticket.id + "startcity="
						+ ticket.startCity + "startsite=" + ticket.startSite
						+ "destcity=" + ticket.endProvince + "deststation="
						+ ticket.endSite);
				list.add(ticket);
			} while (cursor.moveToNext());
		}
		return list;
	}

	/**
	 * Appends each ticket that isExist does not find, keeping the input order; null or empty input
	 * leaves modelList unchanged.
	 */
	public void addModel(List<Ticket> list) {
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				Ticket t = list.get(i);
				boolean bexist = isExist(t);
				if (!bexist) {
					modelList.add(t);
				}
			}
		}
	}

	/**
	 * Linear scan comparing the four place fields with equals; ids are not compared, so two rows
	 * with different ids but the same route count as one. The fields of t must be non-null because
	 * equals is called on them.
	 */
	private boolean isExist(Ticket t) {
		boolean bexist = false;
		for (int j = 0; j < modelList.size(); j++) {
			Ticket sr = modelList.get(j);
			if (t.startCity.equals(sr.startCity)
					&& t.startSite.equals(sr.startSite)
					&& t.endProvince.equals(sr.endProvince)
					&& t.endSite.equals(sr.endSite)) {
				bexist = true;
				break;
			}
		}
		return bexist;
	}

	private ArrayList<Ticket> modelList = new ArrayList<Ticket>();

	private ArrayList<String> params = new ArrayList<String>();

	/**
	 * When the action dialog is cancelled, such as by a touch outside it, the adapter is told its
	 * data is invalid.
	 */
	private DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			mAdapter.notifyDataSetInvalidated();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Unpins every row first, so only the given ids end up pinned; for example, pinning id 7 while
	 * id 3 is pinned sets 3 to "0" and then 7 to "1". A null or empty list leaves the current pins
	 * as they are.
	 */
	private void setTopRecord(List<String> ids) {
		if (ids != null && ids.size() > 0) {
			clearAllTopRecord();

			dbHelper = DBHelper.getInstance(this);
			dbHelper.open();
			ContentValues cv = new ContentValues();
			cv.put("istop", "1");
			for (int i = 0; i < ids.size(); i++) {
				String value = ids.get(i).toString();
				dbHelper.update("usual_station", cv, "id=?",
						new String[] { value });
			}
			dbHelper.close();
		}
	}

	private void clearAllTopRecord() {
		dbHelper = DBHelper.getInstance(this);
		dbHelper.open();
		ContentValues cv = new ContentValues();
		cv.put("istop", "0");
		dbHelper.update("usual_station", cv, "istop= ?", new String[] { "1" });
		dbHelper.close();
	}

	/**
	 * Deletes each id with its own statement within one open and close of the helper.
	 */
	private void removeRecord(List<String> ids) {
		if (ids != null && ids.size() > 0) {
			dbHelper = DBHelper.getInstance(this);
			dbHelper.open();
			for (int i = 0; i < ids.size(); i++) {
				dbHelper.delete("usual_station", "id= ?",
						new String[] { ids.get(i) });
			}
			dbHelper.close();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position is stored after showDialog returns; the dialog buttons read it only on a later
		// click.
		showDialog(DLG_ID);
		this.position = position;
	}

	private void showOrHidePopWindow() {
		if (opWindow.isShowing()) {
			opWindow.dismiss();
		} else {
			opWindow.showAtLocation(mListView, Gravity.CENTER, 0, mListView.getHeight());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume, and the list is reloaded so changes made on other screens
		// appear.
		from = getIntent().getStringExtra("FROM");
		getAllInfo();
	}

	@Override
	public void onRetry() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 10111) {
			getUsualRecordNoTopOrder();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buyticket:
			Intent buyIntent = new Intent(this, TicketQueryAcitvity.class);
			buyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Relies on the position saved by onItemClick and on modelList being unchanged since
			// that tap.
			Ticket ticket = modelList.get(position);
			StationDao stationDao = new StationDao(this);
			// When no station code is found for the city and station name, the station name itself
			// is sent as FILTER_START_SITE.
			String code = stationDao.getStationCodeByStationName(ticket.startCity,
					ticket.startSite);
			if (code == null) {
				code = ticket.startSite;
			}
			buyIntent.putExtra("FILTER_START", ticket.startCity);
			buyIntent.putExtra("FILTER_END", ticket.endProvince);
			buyIntent.putExtra("FILTER_START_CITY", ticket.startCity);
			buyIntent.putExtra("FILTER_END_PROVINCE", ticket.endProvince);
			buyIntent.putExtra("STATION", ticket.startSite);
			buyIntent.putExtra("FILTER_START_SITE", code);
			buyIntent.putExtra("FILTER_END_SITE", ticket.endSite);
			// The search window runs from today (offset 0) to 10 days later.
			buyIntent
					.putExtra("FILTER_DATE", DateUtil.getDateStringOfAfter(0));
			buyIntent.putExtra("FILTER_SELLEND_DATE",
					DateUtil.getDateStringOfAfter(10));
			startActivity(buyIntent);
			break;
		case R.id.movetop:
			// Moves the route to index 0 in memory at once, then updates istop; since setTopRecord
			// clears the earlier pin, only this route stays pinned.
			Ticket tmpticket = modelList.get(position);
			modelList.remove(position);
			modelList.add(0, tmpticket);
			mAdapter.notifyDataSetChanged();
			ArrayList<String> list = new ArrayList<String>();
			list.add(tmpticket.id);
			setTopRecord(list);
			break;
		case R.id.delete:
			// Removed from the list and the view before its row is deleted by id.
			Ticket tpticket = modelList.get(position);
			modelList.remove(position);
			mAdapter.notifyDataSetChanged();
			ArrayList<String> tplist = new ArrayList<String>();
			tplist.add(tpticket.id);
			removeRecord(tplist);
			break;
		default:
			super.onClick(v);
			break;
		}
		// removeDialog drops the cached dialog, so the next tap builds a new one through
		// onCreateDialog.
		removeDialog(DLG_ID);
		mListView.clearFocus();
	}

	@Override
	public void onRtnClick() {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(this, IndexActivity.class);
		intent.putExtra("FROM", "userstore");
		// When from names a screen other than "main", it becomes TO and this activity's FROM extra
		// is cleared, so the next onResume reads null.
		if (from == null || from.equals("main")) {
			intent.putExtra("TO", "main");
		} else {
			intent.putExtra("TO", from);
			getIntent().putExtra("FROM", (String) null);
		}

		startActivity(intent);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		return createNormalDialog();
	}

	/**
	 * Transparent background, centred, closed by a touch outside; each of the three image buttons
	 * calls this activity's onClick.
	 */
	private Dialog createNormalDialog() {
		Dialog dlg = new Dialog(this);
		dlg.setContentView(R.layout.user_store_dlg);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dlg.getWindow().setGravity(Gravity.CENTER);
		dlg.setCanceledOnTouchOutside(true);

		ImageView buyTicket = (ImageView) dlg.findViewById(R.id.buyticket);
		buyTicket.setOnClickListener(this);

		ImageView moveTop = (ImageView) dlg.findViewById(R.id.movetop);
		moveTop.setOnClickListener(this);

		ImageView delItem = (ImageView) dlg.findViewById(R.id.delete);
		delItem.setOnClickListener(this);

		dlg.setOnCancelListener(listener);
		return dlg;
	}

	public void createContentDialog() {

	}

	@Override
	public void onBackPressed() {
		// Same navigation as onRtnClick, replacing the default back behaviour.
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(this, IndexActivity.class);
		intent.putExtra("FROM", "userstore");
		if (from == null || from.equals("main")) {
			intent.putExtra("TO", "main");
		} else {
			intent.putExtra("TO", from);
			getIntent().putExtra("FROM", (String) null);
		}
		startActivity(intent);
	}
}
