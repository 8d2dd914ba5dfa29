/*
 * Lists the account's frequent passengers fetched from the passengerNew endpoint and lets the user
 * add them (request 1), edit them (request 2) through PassengerAddDetailActivity, or delete them
 * through the passengerDelete endpoint. When "from" is not "center", the screen works as a picker:
 * passengers passed in the "list" extra are preselected by ID number, and the confirm button
 * returns the whole adapter list. The two HttpTask ids tell the callbacks apart, and starting a
 * task cancels any earlier one of the same kind.
 */
package com.chinamobile.mobileticket.screen;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.adapter.TicketAddPassengerListAdapter;
import com.chinamobile.mobileticket.model.AccountInfo;
import com.chinamobile.mobileticket.model.TicketPassengerModel;
import com.chinamobile.mobileticket.util.HttpTask;
import com.chinamobile.mobileticket.util.HttpTaskListener;
import com.chinamobile.mobileticket.util.LogUtil;
import com.chinamobile.mobileticket.util.PreferenceUtil;
import com.chinamobile.mobileticket.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 添加或编辑旅客
 * */
public class TicketAddPassengerActivity extends BaseActivity implements HttpTaskListener {

	public static final String LOG_TAG = "TicketAddPassengerActivity";

	private LinearLayout addLayout;

	private TextView confirm;

	private ListView listView;

	private TicketAddPassengerListAdapter adapter;

	private String from;

	/**
	 * The positions are kept in fields because the edit result and the delete response arrive
	 * later; the delete response removes whatever row deletePosition holds at that time.
	 */
	private int editPosition;
	private int deletePosition;

	/**
	 * Passengers chosen earlier, set only in picker mode; parsing matches them to fetched
	 * passengers by ID number.
	 */
	private List<TicketPassengerModel> lastTpms;
	/**
	 * Fetched passengers with no match in lastTpms; they are appended after the preselected ones.
	 */
	private List<TicketPassengerModel> notAddTpms;
	private Intent intent;
	
	private final static int TASK_PASSENGER_LIST = 101;
	private final static int TASK_DELETE_PASSENGER = 102;
	
	private HttpTask searchTask;
	private HttpTask deleteTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket_add_passenger);

		from = getIntent().getStringExtra("from");
		// The view with id timer is reused as the confirm button.
		confirm = (TextView) findViewById(R.id.timer);
		confirm.setText("确定");
		addLayout = (LinearLayout) findViewById(R.id.addLayout);
		adapter = new TicketAddPassengerListAdapter(this, from);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);

		confirm.setOnClickListener(this);
		addLayout.setOnClickListener(this);

		if ("center".equals(from)) {
			setHeadTitle("我的常用旅客");
			confirm.setVisibility(View.GONE);
		} else {
			setHeadTitle("选择联系人");
			confirm.setVisibility(View.VISIBLE);
			lastTpms =
					getIntent().getParcelableArrayListExtra("list");
		}
		notAddTpms = new ArrayList<TicketPassengerModel>();
		doSearch();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addLayout:
			intent = new Intent(this, PassengerAddDetailActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.timer:
			setResult();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	private void setResult() {
		intent = new Intent();
		intent.putParcelableArrayListExtra("list", adapter.list);
		// The result code is 1, not RESULT_OK, so the caller has to check for 1.
		setResult(1, intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == 1) {
				if (resultCode == RESULT_OK) {
					// A new passenger is always marked selected. In picker mode with an empty list
					// the screen returns at once with just that passenger; otherwise the passenger
					// goes to the top of the list.
					TicketPassengerModel model =
							(TicketPassengerModel) data.getParcelableExtra("model");
					model.setSelect(true);
					if (adapter.list.size() == 0) {
						adapter.list.clear();
						if ("center".equals(from)) {
							adapter.list.add(model);
						} else {
							model.setSelect(true);
							adapter.list.add(model);
							setResult();
						}
					} else {
						adapter.list.add(0, model);
					}
				}
			} else if (requestCode == 2) {
				if (resultCode == RESULT_OK) {

					TicketPassengerModel model =
							(TicketPassengerModel) data.getParcelableExtra("model");
					// Copies the edited fields onto the existing row object, so that row keeps its
					// selection flag.
					adapter.list.get(editPosition).setName(model.getName());
					adapter.list.get(editPosition).setIDNumber(model.getIDNumber());
					adapter.list.get(editPosition).setPhone(model.getPhone());
					adapter.list.get(editPosition).setId(model.getId());
				}
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			LogUtil.e(LOG_TAG, "onActivityResult()", e);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void editPassenger(int position) {
		try {
			editPosition = position;
			Intent intent = new Intent(this, PassengerAddDetailActivity.class);
			intent.putExtra("model", adapter.list.get(position));
			startActivityForResult(intent, 2);
		} catch (Exception e) {
			LogUtil.e(LOG_TAG, "editPassenger()", e);
		}
	}

	public void deletePassenger(int position) {
		
			deletePosition = position;
			int len = adapter.list.size();
			// Positions past the end and rows without a server id send no request.
			if(position < len){
				TicketPassengerModel tpm = adapter.list.get(position);
				if(tpm != null){
					String id = tpm.getId();
					if(!TextUtils.isEmpty(id)){
						deletePassenger(id);
					}
				}
				
			}
		
	}
	
	private void deletePassenger(String id) {
		showInfoProgressDialog();
		if (deleteTask!= null) {
			deleteTask.cancel(true);
		}
		try {
			JSONObject json = new JSONObject();
			// AccountInfo.terminalId identifies the account in both requests.
			json.put("mobile", AccountInfo.terminalId);
			json.put("id",id);
			String kw = Util.getVerifyString();
			String sid = PreferenceUtil.getValue(this, "MobileTicket", "SID", "");
			deleteTask =
					new HttpTask(TASK_DELETE_PASSENGER, this);
			deleteTask.execute(
					"http://ticket-api.example:8080/client_new/v1/ticket/passengerDelete",
					json.toString(), kw, sid);
		} catch (Exception e) {
			LogUtil.e(LOG_TAG, "deletePassenger()", e);
			hideInfoProgressDialog();
		}
		
	}

	private void doSearch() {
		showInfoProgressDialog();
		if (searchTask != null) {
			searchTask.cancel(true);
		}
		try {
			JSONObject json = new JSONObject();
			json.put("mobile", AccountInfo.terminalId);
			String kw = Util.getVerifyString();
			String sid = PreferenceUtil.getValue(this, "MobileTicket", "SID", "");
			searchTask =
					new HttpTask(TASK_PASSENGER_LIST, this);
			searchTask.execute(
					"http://ticket-api.example:8080/client_new/v1/ticket/passengerNew",
					json.toString(), kw, sid);
		} catch (Exception e) {
			LogUtil.e(LOG_TAG, "doSearch()", e);
			hideInfoProgressDialog();
		}

	}

	@Override
	public void onSuccess(int id, JSONObject jsonObject) {

		switch (id) {
		case TASK_PASSENGER_LIST:
			// Only flag "00-00" counts as success; any other flag shows the same toast as a
			// network failure.
			if ("00-00".equals(jsonObject.optString("flag"))) {
				paersePassengerList(jsonObject.optJSONArray("objlist"));
				hideInfoProgressDialog();
			}else{
				onException(id);
			}
			break;
		case TASK_DELETE_PASSENGER:
			if ("00-00".equals(jsonObject.optString("flag"))) {
				// Removes by the stored row position, not by the deleted id.
				adapter.list.remove(deletePosition);
				adapter.notifyDataSetChanged();
			}else{
				showToast(jsonObject.optString("desc"));
			}
			hideInfoProgressDialog();
		default:
			super.onSuccess(id, jsonObject);
			break;
		}

	}

	/**
	 * Builds a model from each JSON entry and compares its ID number with every entry in lastTpms;
	 * a match is added at once as selected, so preselected passengers come first in server order,
	 * and the rest follow through notAddTpms. A null array adds nothing.
	 */
	private void paersePassengerList(JSONArray jsonArray) {

		if(jsonArray != null){
			for (int i = 0 ; i < jsonArray.length() ; i++) {
				JSONObject object = jsonArray.optJSONObject(i);
				TicketPassengerModel model = new TicketPassengerModel();
				model.setName(object.optString("name"));
				model.setIDNumber(object.optString("cardId"));
				model.setId(object.optString("id"));
				model.setPhone(object.optString("phone"));
				boolean needAdd = true;
				if(lastTpms!=null){
					for(int j = 0 ; j < lastTpms.size() ; j++){
						TicketPassengerModel tpm = lastTpms.get(j);
						if(tpm != null) {
							if(model.getIDNumber().equals(tpm.getIDNumber())){
								model.setSelect(true);
								adapter.list.add(model);
								needAdd = false;
							}
						}
					}
				}
				if(needAdd){
					notAddTpms.add(model);
				}
			}
			adapter.list.addAll(notAddTpms);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onException(int id) {
		// Both requests report failure with the same toast and close the progress dialog; other
		// ids go to the base class.
		switch (id) {
		case TASK_PASSENGER_LIST:
		case TASK_DELETE_PASSENGER:
			showToast("系统繁忙,请稍后重试!");
			hideInfoProgressDialog();
			break;

		default:
			super.onException(id);
			break;
		}
	}
}
