/*
 * Runs the user-centre tab. It shows the signed-in account, order count, total mileage and how far
 * the user is from the next mileage title, and routes taps to login, orders, passengers, coins and
 * the SMS-reminder switch. Account data lives in static AccountInfo fields shared with other
 * screens, and initInfo only reads them and redraws. doSearch and updateMessageSwitch each start
 * an HttpTask, and the reply returns to onSuccess or onException keyed by NET_GET_NUM or
 * MESSAGE_SWITCH. onResume and autoLoginSuccess start the query only when logged in, and its
 * result refreshes the display through initInfo.
 */
package com.chinamobile.mobileticket.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.model.AccountInfo;
import com.chinamobile.mobileticket.util.HttpTask;
import com.chinamobile.mobileticket.util.HttpTaskListener;
import com.chinamobile.mobileticket.util.LogUtil;
import com.chinamobile.mobileticket.util.SharePreferenceUtil;
import com.chinamobile.mobileticket.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterTabActivity extends BaseActivity implements View.OnClickListener, HttpTaskListener {
	private static final String FORMAT = "(%s)";
	/**
	 * These request codes go to HttpTask and come back in onSuccess and onException, where they
	 * tell the two replies apart.
	 */
	private static final int NET_GET_NUM = 0;
	private static final int MESSAGE_SWITCH = 5;

	/**
	 * The thresholds rise in order, and initInfo relies on that: the first threshold above the
	 * current mileage decides the title.
	 */
	private static final String fstLevelStr = "乘车新贵";
	private static final int fstLevel = 300;
	private static final String sndLevelStr = "乘车达人";
	private static final int sndLevel = 1000;
	private static final String thrdLevelStr = "乘车明星";
	private static final int thrdLevel = 5000;
	private static final String forthLevelStr = "乘车狂人";
	private static final int forthLevel = 10000;
	private static final String fifthLevelStr = "乘车大神";
	private static final int fifthLevel = 20000;

	private static final String LOG_TAG = "UserCenterTabActivity";

	private TextView scoreCoinTv, darenTV;
	private TextView meterRemainTV;
	private TextView userPassengerTv;

	private TextView userPath;
	private Button loginExit;
	private RelativeLayout user_order;

	/**
	 * Holds the kilometres still needed for the next title and is recomputed by initInfo. Each
	 * branch there keeps it non-negative.
	 */
	private int distMile = 0;
	String level = fstLevelStr;
	private ImageView messageSwitch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_center);
		loginExit = (Button) findViewById(R.id.bar_icon);
		scoreCoinTv = (TextView) findViewById(R.id.user_coin);
		user_order = (RelativeLayout) findViewById(R.id.user_order);
		userPassengerTv = (TextView) findViewById(R.id.user_passenger);
		messageSwitch = (ImageView) findViewById(R.id.message_switch);
		messageSwitch.setOnClickListener(this);
		loginExit.setOnClickListener(this);
		scoreCoinTv.setOnClickListener(this);
		user_order.setOnClickListener(this);
		userPassengerTv.setOnClickListener(this);
		userPath = (TextView) findViewById(R.id.user_path);
		userPath.setOnClickListener(this);

		darenTV = (TextView) findViewById(R.id.darenTV);
		meterRemainTV = (TextView) findViewById(R.id.meter_remain);

		// When autologin returns true, a cancellable progress dialog is shown. Cancelling it stops
		// the task, switches the bar icon to login, logs out and redraws the screen as a guest.
		if (autologin()) {
			showCancelableInfoProgressDialog(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (null != autoLogintask)
						autoLogintask.cancel(true);

					loginExit.setBackgroundResource(R.drawable.bar_login);

					logout();

					initInfo();

				}
			});
		}
	}

	private void initInfo() {

		if (!isLogin()) {
			((TextView) findViewById(R.id.center_mymobile)).setText("未登录");
			// A guest's mileage is forced to "0", so the level logic below lands on the first
			// threshold with 300 remaining.
			AccountInfo.mileage = "0";
		} else
			((TextView) findViewById(R.id.center_mymobile)).setText((AccountInfo.userName == null || AccountInfo.userName.length() == 0) ? AccountInfo.terminalId : AccountInfo.userName);

		// The string literals are the receivers of equals, so a null count reaches the final test
		// without throwing.
		if ("0".equals(AccountInfo.orderNum) || "".equals(AccountInfo.orderNum) || AccountInfo.orderNum == null)
			findViewById(R.id.user_order_num).setVisibility(View.INVISIBLE);
		else {
			((TextView) findViewById(R.id.user_order_num)).setText(AccountInfo.orderNum);
			findViewById(R.id.user_order_num).setVisibility(View.VISIBLE);
		}

		((TextView) findViewById(R.id.meter_all)).setText(AccountInfo.mileage + "公里");

		// Example: mileage "750" is not below 300 but is below 1000, so the second title is shown
		// with 250 km left. For "25000" every threshold is passed, and Math.max clamps 20000 -
		// 25000 to 0. A non-empty mileage must be a plain decimal integer for Integer.parseInt.
		if (AccountInfo.mileage == null || AccountInfo.mileage.length() == 0) {
			level = fstLevelStr;
			distMile = fstLevel;
		} else {
			int mi = Integer.parseInt(AccountInfo.mileage);
			if (mi < fstLevel) {
				level = fstLevelStr;
				distMile = fstLevel - mi;
			} else if (mi < sndLevel) {
				level = sndLevelStr;
				distMile = sndLevel - mi;
			} else if (mi < thrdLevel) {
				level = thrdLevelStr;
				distMile = thrdLevel - mi;
			} else if (mi < forthLevel) {
				level = forthLevelStr;
				distMile = forthLevel - mi;
			} else {
				level = fifthLevelStr;
				distMile = Math.max(fifthLevel - mi, 0);
			}
		}
		darenTV.setText("距离'" + level + "'还有 ：");
		meterRemainTV.setText(String.valueOf(distMile) + "公里");
	}

	public void showAlertDialog(String msg) {
	}

	/**
	 * Asks the server for the order count and mileage over a very wide date range with status
	 * "10". The JSON text, the verify string and an empty fourth argument go to the task. Any
	 * exception while building or starting the request is only logged, so no reply arrives.
	 */
	private void doSearch() {
		HttpTask task = new HttpTask(NET_GET_NUM, this);
		JSONObject json = new JSONObject();
		try {
			json.put("VERSION", version);
			json.put("action", "order");
			json.put("U_ID", AccountInfo.uid);
			json.put("subAction", "list");
			json.put("mobile", AccountInfo.terminalId);
			json.put("status", "10");
			json.put("beginDate", "1900-01-01");
			json.put("endDate", "2099-12-31");
			String kw = Util.getVerifyString();
			task.execute(new String[] { "http://ticket-server.example:8080/client/ticket/query_num", json.toString(), kw, "" });
		} catch (Exception e) {
			LogUtil.w(LOG_TAG, e.toString());
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the tab: the cached AccountInfo values are drawn at once, and
		// the query overwrites them when it answers.
		if (isLogin()) {
			doSearch();
			initInfo();
			loginExit.setBackgroundResource(R.drawable.bar_exit);
		}
	}

	@Override
	public void autoLoginSuccess() {
		super.autoLoginSuccess();
		if (isLogin()) {
			doSearch();
			loginExit.setBackgroundResource(R.drawable.bar_exit);
		}
	}

	@Override
	public void onClick(View v) {
		Intent i;

		switch (v.getId()) {
		case R.id.bar_icon:
			if (isLogin()) {
				// Logout needs confirmation. Confirming logs out and returns to IndexActivity with
				// the usercenter extras, clearing the activities above it.
				new AlertDialog.Builder(this).setTitle("退出登录").setMessage("确定要退出登录吗？").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						logout();
						Intent intent = new Intent(UserCenterTabActivity.this, IndexActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TO", "usercenter");
						intent.putExtra("FROM", "usercenter");
						startActivity(intent);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
			} else {
				i = new Intent(UserCenterTabActivity.this, LoginActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
			break;
		case R.id.user_order:
			if (isLogin()) {
				i = new Intent(UserCenterTabActivity.this, UserTicketListActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			} else {
				doLogin();
			}
			break;
		case R.id.user_path:
			i = new Intent(UserCenterTabActivity.this, IndexActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("TO", "userstore");
			i.putExtra("FROM", "usercenter");
			startActivity(i);
			break;
		case R.id.user_passenger:
			if (isLogin()) {
				i = new Intent(UserCenterTabActivity.this, TicketAddPassengerActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("from", "center");
				startActivity(i);
			} else {
				doLogin();
			}
			break;
		case R.id.user_coin:
			// The coin screen opens only when non-cash payment is supported; otherwise a toast
			// explains why, even to logged-in users.
			if (AccountInfo.supportNonCashPayment) {
				if (isLogin()) {
					i = new Intent(UserCenterTabActivity.this, ScoreCoinActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				} else {
					doLogin();
				}
			} else {
				showToast("外省用户不支持商城币");
			}

			break;
		case R.id.message_switch:
			if (isLogin()) {
				// The flag is flipped locally before the request is sent. The progress dialog is
				// closed by onSuccess or onException, and the switch icon changes only when the
				// server reply arrives.
				showInfoProgressDialog();
				AccountInfo.message_switch = !AccountInfo.message_switch;
				updateMessageSwitch();
			} else {
				i = new Intent(UserCenterTabActivity.this, LoginActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * Shows the user panel, redraws, requests the coin balance and sets the bar icon from
	 * AccountInfo.isLogin.
	 */
	@Override
	public void changeActivity() {
		findViewById(R.id.user_info).setVisibility(View.VISIBLE);
		initInfo();
		getScoreCoin();// 调用方法查询商城币
		if (AccountInfo.isLogin) {
			loginExit.setBackgroundResource(R.drawable.bar_exit);
		} else {
			loginExit.setBackgroundResource(R.drawable.bar_login);
		}
	}

	public void backActivity() {
	}

	@Override
	public void onSuccess(int reqCode, JSONObject json) {
		// Hides the progress dialog first, for every reply, including request codes handled by
		// neither case.
		hideInfoProgressDialog();
		switch (reqCode) {
		case NET_GET_NUM:
			try {
				// An empty mile value is stored as "0". A missing key makes getString throw, which
				// skips the order count and the redraw and is only logged.
				if (!"".equals(json.getString("mile")) && json.getString("mile") != null)
					AccountInfo.mileage = json.getString("mile");
				else
					AccountInfo.mileage = "0";
				AccountInfo.orderNum = json.getString("ticket");
				initInfo();
				hideInfoProgressDialog();
			} catch (Exception e) {
				LogUtil.w(LOG_TAG, e.toString());
			}
			break;
		case MESSAGE_SWITCH:
			try {
				String tipsMsg;
				String switchValue = json.getString("SMSVALUE");
				// A value of "0" shows the on icon and any other value the off icon. A missing key
				// lands in the catch and is reported as a network error.
				if (switchValue.equals("0")) {
					messageSwitch.setImageResource(R.drawable.user_message_on);
					tipsMsg="短信提醒打开";
				} else {
					messageSwitch.setImageResource(R.drawable.user_message_off);
					tipsMsg="短信提醒关闭";
				}
				Toast.makeText(this, tipsMsg, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(this, "网络异常", Toast.LENGTH_LONG).show();
				LogUtil.e(LOG_TAG, e.toString());
			}
			break;
		}
	}

	/**
	 * Sends the new flag with the verify string and the stored SID, both inside the JSON body and
	 * as extra task arguments. A JSON error is only logged, and the request still goes out with
	 * whatever fields were added.
	 */
	private void updateMessageSwitch() {
		String kw = Util.getVerifyString();
		String sid = SharePreferenceUtil.getAsString(this, "SID", "");

		HttpTask task = new HttpTask(MESSAGE_SWITCH, this);
		JSONObject json = new JSONObject();
		try {
			json.put("VERSION", version);
			json.put("KW", kw);
			json.put("SID", sid);
			json.put("U_ID", AccountInfo.uid);
			json.put("ISSMSPROMPT", AccountInfo.message_switch);
			json.put("TERMINAL_ID", AccountInfo.terminalId);
		} catch (JSONException e) {
			LogUtil.w(LOG_TAG, "Exception");
		}
		task.execute(new String[] { "http://ticket-server.example:8080/client/ticket/update_sms", json.toString(), kw, sid });
	}

	@Override
	public void onException(int reqCode) {
		// Hides the progress dialog for every failure. For the mileage query, only the total on
		// screen is reset to zero; AccountInfo and the remaining-distance text keep their old
		// values.
		hideInfoProgressDialog();
		if (reqCode == MESSAGE_SWITCH) {
			Toast.makeText(this, "网络异常", Toast.LENGTH_LONG).show();
		}
		if (reqCode == NET_GET_NUM) {
			((TextView) findViewById(R.id.meter_all)).setText("0公里");
		}
	}

	/**
	 * Back leads to IndexActivity's main tab, using the same clear-top flag as the other
	 * navigation.
	 */
	@Override
	public void onRtnClick() {
		Intent i = new Intent();
		i.setClass(this, IndexActivity.class);
		i.putExtra("FROM", "usercenter");
		i.putExtra("TO", "main");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
