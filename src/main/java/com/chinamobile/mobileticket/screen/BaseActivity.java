/*
 * Base screen that other activities extend, handling the title bar, a shared loading dialog, login
 * state and several background JSON requests. On creation it registers itself in a shared activity
 * list, seeds the supported-city list, and then replaces that list from a dated cache or from the
 * server. Saved account and password are reread on every resume. autologin sends them, and on
 * success readAccountInfo fills the static AccountInfo, saves the SID and calls the changeActivity
 * and autoLoginSuccess hooks that subclasses override. Other requests refresh ad settings, apply
 * station changes to the local database and load score and coin figures into AccountInfo.
 */
package com.chinamobile.mobileticket.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.model.AccountInfo;
import com.chinamobile.mobileticket.util.HttpTask;
import com.chinamobile.mobileticket.util.HttpTaskListener;
import com.chinamobile.mobileticket.util.LogUtil;
import com.chinamobile.mobileticket.util.PhoneUtil;
import com.chinamobile.mobileticket.util.SharePreferenceUtil;
import com.chinamobile.mobileticket.util.StaticsUtil;
import com.chinamobile.mobileticket.util.Util;
import com.chinamobile.mobileticket.util.db.DBHelper;
import com.chinamobile.mobileticket.widget.MProcessDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity implements OnClickListener,
		HttpTaskListener {

	/**
	 * Request ids passed to HttpTask. GET_STATION_UPDATE is used by getAD and getDatabaseVersion.
	 * GET_SCORE_COIN is used by startSearch, getScoreCoin and autologin, each of which supplies
	 * its own listener. In this class's own onSuccess, id 1 routes to saveSupportCity.
	 */
	private static final int GET_STATION_UPDATE = 2;
	private static final int GET_SCORE_COIN = 1;
	public static final String LOG = BaseActivity.class.getCanonicalName();

	private String LOG_TAG = "BaseActivity";

	/**
	 * Static, so every screen sees the same credentials. readLoginInfo fills them, and logout
	 * blanks them and persists the blanks.
	 */
	protected static String userCode;
	protected static String password;

	public static int basemonth, baseyear, baseday;

	private LinearLayout mRtnLayout;
	private MProcessDialog mInfoProgressDialog;

	public HttpTask autoLogintask;
	private static final int UPDATE_PROGRESS = 10010;
	public static final int DLG_RELOGIN = 80;

	public static int RESULT_CODE = 1111;

	public String version = "1.0";

	/**
	 * Each activity appends itself in onCreate, and nothing in this class removes it.
	 */
	public static List<Activity> activityList = new ArrayList<Activity>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before content is set, so subclasses must call
		// super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		dbhelper = DBHelper.getInstance(this);
		activityList.add(this);
		// Defaults stay until parseNewStartCityArray clears the list and refills it from the
		// cached or fetched city array. The list is static, so every screen shares it.
		supportCity.add("\u65e0\u9521");
		supportCity.add("\u65e0\u9521\u5e02");
		supportCity.add("\u5357\u901a");
		supportCity.add("\u5357\u901a\u5e02");
		// This call also assigns sp, which saveSupportCity later needs to write the cache.
		getSupportNewCity();
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();

		// Runs after every setContentView. If the layout lacks btn_return, the
		// NullPointerException is caught and logged, and bar_icon is then left unwired because the
		// exception skips that line.
		try {
			Button mRtnButton = (Button) findViewById(R.id.btn_return);
			mRtnButton.setOnClickListener(this);
			Button mRightRtnButton = (Button) findViewById(R.id.bar_icon);
			mRightRtnButton.setOnClickListener(this);
		} catch (Exception e) {
			LogUtil.e("platform", "\u8fd4\u56de\u952e\u4e0d\u5b58\u5728");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with StaticsUtil.onPause in onPause.
		StaticsUtil.onResume(this);
		// Rereading on every resume picks up credentials that another screen saved or cleared with
		// logout.
		readLoginInfo();
	}

	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	// cities supported by the ticket service
	public static List<String> supportCity = new ArrayList<String>();
	private DBHelper dbhelper;

	// Uses the cached departure city list while it is still valid, otherwise
	// requests it again
	private void getSupportNewCity() {
		try {
			sp = getSharedPreferences("\u51fa\u53d1_\u57ce\u5e02", Context.MODE_PRIVATE);
			String citylist = sp.getString("start_city_list", "");
			String savaData = sp.getString("save_date", "");
			// The cache is used only when both the list and its date are present and
			// Util.isDateMax(today, saved) is false. Today is Util.formatDate(0), and save_date
			// was written as Util.formatDate(1) by saveSupportCity. Otherwise the list is fetched
			// again.
			if (!Util.isEmpty(citylist) && !Util.isEmpty(savaData)
					&& !Util.isDateMax(Util.formatDate(0), savaData)) {
				JSONArray jCity = new JSONArray(citylist);
				parseNewStartCityArray(jCity);
			} else {
				startSearch();
			}
		} catch (Exception e) {
			// A malformed cached list also lands here, and then no request is sent for this
			// screen.
			LogUtil.e(LOG_TAG, "getStartPro()", e);
		}
	}

	/**
	 * Each entry adds two strings, areaNameJP then areaName, so three entries give six list items.
	 * A missing key stops the loop after the clear, leaving only the entries added before it.
	 */
	public void parseNewStartCityArray(JSONArray arr) {

		try {
			supportCity.clear();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject jcity = arr.getJSONObject(i);
				supportCity.add(jcity.getString("areaNameJP"));
				supportCity.add(jcity.getString("areaName"));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The reply is written to the cache only while this activity is not finishing. The body
	 * carries just type "01", and kw and sid go as separate execute arguments.
	 */
	private void startSearch() {
		try {
			// Its own listener: the screens' onSuccess takes id 1 for their own calls.
			HttpTask autotask = new HttpTask(GET_SCORE_COIN, new HttpTaskListener() {
				@Override
				public void onSuccess(int id, JSONObject json) {
					if (!isFinishing()) saveSupportCity(json);
				}

				@Override
				public void onException(int id) {
				}
			});
			JSONObject jparam = new JSONObject();
			String kw = Util.getVerifyString();
			String sid = SharePreferenceUtil.getAsString(this, "SID", "");
			jparam.put("type", "01");
			autotask.execute(
					"http://api.ticket.example:8080/client_new/v1/ticket/departureCity",
					jparam.toString(), kw, sid);
		} catch (Exception e) {
			LogUtil.e(LOG_TAG, "startSearch()", e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		StaticsUtil.onPause(this);
	}

	public void setHeadTitle(int resoure) {
		try {
			TextView head_title = (TextView) findViewById(R.id.head_title);
			head_title.setText(resoure);
		} catch (Exception ex) {
			LogUtil.w(LOG, ex.toString());
		}
	}

	public void setHeadTitle(String title) {
		try {
			TextView head_title = (TextView) findViewById(R.id.head_title);
			head_title.setText(title);
		} catch (Exception ex) {
			LogUtil.w(LOG, ex.toString());
		}
	}

	/**
	 * All show variants share one dialog field and reuse an existing instance. Only the message
	 * and the cancelable flag are reset on each call.
	 */
	public void showInfoProgressDialog() {
		if (mInfoProgressDialog == null) {
			mInfoProgressDialog = new MProcessDialog(this);
		}
		mInfoProgressDialog.setMessage(getResources().getString(
				R.string.process_loading));
		mInfoProgressDialog.setCancelable(true);
		if (!isFinishing())
			mInfoProgressDialog.show();
	}

	/**
	 * @param listener - called when the dialog is cancelled
	 */
	public void showCancelableInfoProgressDialog(OnCancelListener listener) {
		// The cancel listener stays on the reused dialog until hideInfoProgressDialog drops the
		// instance.
		if (mInfoProgressDialog == null) {
			mInfoProgressDialog = new MProcessDialog(this);
		}
		mInfoProgressDialog.setMessage(getResources().getString(
				R.string.process_loading));
		mInfoProgressDialog.setCancelable(true);
		if (listener != null) {
			mInfoProgressDialog.setOnCancelListener(listener);
		}

		if (!isFinishing()) {
			mInfoProgressDialog.show();
		}
	}

	/**
	 * info reaches the constructor only when a new dialog is built; setMessage applies it in
	 * either case.
	 */
	public void showInfoProgressDialog(String info) {
		if (mInfoProgressDialog == null) {
			mInfoProgressDialog = new MProcessDialog(this, info);
		}
		mInfoProgressDialog.setMessage(info);
		mInfoProgressDialog.setCancelable(true);
		if (!isFinishing())
			mInfoProgressDialog.show();
	}

	/**
	 * Nulling the field makes the next show build a new dialog, which carries no cancel listener
	 * from an earlier call.
	 */
	public void hideInfoProgressDialog() {
		if ((mInfoProgressDialog != null) && mInfoProgressDialog.isShowing()) {
			mInfoProgressDialog.hide();
		}
		mInfoProgressDialog = null;
	}

	@Override
	public void onClick(View v) {
		// Both the left and right bar buttons go through onRtnClick, which subclasses can
		// override; by default it finishes the screen.
		switch (v.getId()) {
		case R.id.btn_return:
		case R.id.bar_icon:
			onRtnClick();
			break;
		default:
			break;

		}
	}

	public void onRtnClick() {
		this.finish();
	}

	/**
	 * Sends the stored AD_TIME as TIME_VERSION, defaulting to "1". The ad keys are rewritten only
	 * when the reply's AD_TIME differs from the stored one, and AD_NUM defaults to "2" when
	 * absent.
	 */
	public void getAD() {
		HttpTask task = new HttpTask(GET_STATION_UPDATE, new HttpTaskListener() {

			@Override
			public void onSuccess(int id, JSONObject json) {
				try {
					// A reply without AD_TIME compares as the empty string.
					if (!json.optString("AD_TIME", "").equals(
							SharePreferenceUtil.getAsString(BaseActivity.this,
									"AD_TIME", ""))) {
						SharePreferenceUtil.setString(BaseActivity.this,
								"AD_PATH", json.optString("AD_PATH"));
						SharePreferenceUtil.setString(BaseActivity.this,
								"WEB_PATH", json.optString("WEB_PATH"));
						SharePreferenceUtil.setString(BaseActivity.this,
								"AD_TIME", json.optString("AD_TIME"));
						SharePreferenceUtil.setString(BaseActivity.this,
								"AD_WEEK_TYPE", json.optString("AD_WEEK_TYPE"));
						SharePreferenceUtil.setString(BaseActivity.this,
								"AD_WEEK", json.optString("AD_WEEK"));
						SharePreferenceUtil.setString(BaseActivity.this,
								"AD_NUM", json.optString("AD_NUM", "2"));
					}
				} catch (Exception ex) {
					LogUtil.w(LOG, ex.toString());
				}
			}

			@Override
			public void onException(int id) {
			}

		});
		String kw = Util.getVerifyString();
		String sid = SharePreferenceUtil.getAsString(BaseActivity.this, "SID",
				"");
		JSONObject json = new JSONObject();

		try {
			json.put("VERSION", version);
			json.put("KW", kw);
			json.put("SID", sid);
			json.put("TERMINAL_ID", AccountInfo.terminalId);
			json.put("TIME_VERSION", SharePreferenceUtil.getAsString(this,
					"AD_TIME", "1"));

		} catch (Exception ex) {
			LogUtil.e(LOG, ex.toString());
		}

		String path = "http://api.ticket.example:8080/client_new/v1/popup/getPopup";
		task.execute(path, json.toString(), kw, sid);
	}

	/**
	 * Applies the station changes sent by the server to the local database.
	 */
	public void getDatabaseVersion() {
		// Sends the stored db_version, defaulting to "1". UpdateCycle is saved first, and the new
		// LatestDBVersion is saved only after every change is applied. Any JSON error stops the
		// loop and skips that save, so the same version is sent next time.
		HttpTask task = new HttpTask(GET_STATION_UPDATE, new HttpTaskListener() {

			@Override
			public void onSuccess(int id, JSONObject json) {
				try {
					SharePreferenceUtil.setInt(BaseActivity.this,
							"UpdateCycle", json.getInt("UpdateCycle"));
					dbhelper.open();
					JSONArray array = json.getJSONArray("ChangedStation");
					if (array != null) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject city = array.getJSONObject(i);
							int flag = city.getInt("flag");
							// The query only tests existence by station_name and city_name; its
							// row count picks the action.
							Cursor cursor = dbhelper
									.findInfo("station", new String[] {
											"station_name",
									}, "station_name=?and city_name=?",
											new String[] {
													city.getString("station_name"),
													city.getString("city_name"),
											}, null,
											null, null, null, false);
							// Flag 0 deletes, 1 inserts and 2 updates, each only when existence
							// allows it. Any other flag leaves the row alone.
							switch (flag) {
							case 0:
								// remove the station if it exists
								if (cursor.getCount() != 0) {
									dbhelper.delete("station",
											"station_name=?and city_name=?",
											new String[] {
													city.getString("station_name"),
													city.getString("city_name") });
								}
								break;
							case 1:
								// add the station if it is missing
								if (cursor.getCount() == 0) {
									ContentValues cv = new ContentValues();
									cv.put("city_name",
											city.getString("city_name"));
									cv.put("station_name",
											city.getString("station_name"));
									cv.put("station_code",
											city.getString("station_code"));
									cv.put("lat", city.getString("lat"));
									cv.put("lon", city.getString("lon"));
									cv.put("address", city.getString("address"));
									dbhelper.insert("station", cv);
								}
								break;
							case 2:
								// update the station if it exists
								if (cursor.getCount() != 0) {
									ContentValues cv = new ContentValues();
									cv.put("city_name",
											city.getString("city_name"));
									cv.put("station_name",
											city.getString("station_name"));
									cv.put("station_code",
											city.getString("station_code"));
									cv.put("lat", city.getString("lat"));
									cv.put("lon", city.getString("lon"));
									cv.put("address", city.getString("address"));
									dbhelper.update(
											"station",
											cv,
											"station_name=?and city_name=?",
											new String[] {
													city.getString("station_name"),
													city.getString("city_name") });
								}
								break;
							}
							cursor.close();
						}
					}
					// The database is closed before the version is recorded.
					dbhelper.close();
					SharePreferenceUtil.setString(BaseActivity.this,
							"db_version", json.getString("LatestDBVersion"));
				} catch (Exception ex) {
					LogUtil.w(LOG, ex.toString());
				}
			}

			@Override
			public void onException(int id) {
			}

		});
		String kw = Util.getVerifyString();
		String sid = SharePreferenceUtil.getAsString(BaseActivity.this, "SID",
				"");
		JSONObject json = new JSONObject();

		try {
			json.put("VERSION", version);
			json.put("KW", kw);
			json.put("SID", sid);
			json.put("TERMINAL_ID", AccountInfo.terminalId);
			json.put("db_version", SharePreferenceUtil.getAsString(this,
					"db_version", "1"));

		} catch (Exception ex) {
			LogUtil.e(LOG, ex.toString());
		}

		String path = "http://api.ticket.example:8080/client/updateDepartureStation";
		task.execute(path, json.toString(), kw, sid);
	}

	/**
	 * Skipped when terminalId is null or shorter than ten characters, which is the case before a
	 * login has filled it.
	 */
	public void getScoreCoin() {
		if (AccountInfo.terminalId == null
				|| AccountInfo.terminalId.length() < 10) {
			return;
		}
		HttpTask task = new HttpTask(GET_SCORE_COIN, new HttpTaskListener() {

			@Override
			public void onSuccess(int id, JSONObject json) {
				try {
					// A missing SCORE throws before money and type are set, leaving their earlier
					// values.
					AccountInfo.mScore = json.getInt("SCORE");
					// COIN_POINT is scaled by 100, so 1250 becomes 12.5; a missing value gives 0.
					AccountInfo.money = json.optDouble("COIN_POINT", 0) / 100;
					AccountInfo.type = json.getInt("TYPE");
				} catch (Exception ex) {
					LogUtil.w(LOG, ex.toString());
				}
			}

			@Override
			public void onException(int id) {

			}

		});
		String kw = Util.getVerifyString();
		String sid = SharePreferenceUtil.getAsString(BaseActivity.this, "SID",
				"");
		JSONObject json = new JSONObject();
		try {
			json.put("VERSION", version);
			json.put("KW", kw);
			json.put("SID", sid);
			json.put("TERMINAL_ID", AccountInfo.terminalId);
		} catch (Exception ex) {
			LogUtil.w(LOG, ex.toString());
		}
		String path = "http://api.ticket.example:8080/client/getUserScoreCoin";
		task.execute(path, json.toString(), kw, sid);
	}

	/**
	 * The final setDuration overrides the length passed to makeText, so these toasts show for
	 * LENGTH_SHORT.
	 */
	protected void showToast(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	protected void showToastCenter(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	protected void showToast(int strId) {
		Toast toast = Toast.makeText(this, strId, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Empty hook for subclasses.
	 */
	protected void cancelTask() {

	}

	public boolean isLogin() {
		return AccountInfo.isLogin;
	}

	/**
	 * Missing keys give empty strings, which autologin treats as no saved account.
	 */
	public void readLoginInfo() {
		SharedPreferences setting = getSharedPreferences("MobileTicket",
				Context.MODE_PRIVATE);
		userCode = setting.getString("account", "");
		password = setting.getString("password", "");
	}

	public void saveLoginInfo() {
		SharedPreferences setting = getSharedPreferences("MobileTicket",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putString("account", userCode);
		editor.putString("password", password);
		editor.commit();

	}

	/**
	 * saveLoginInfo writes the blanked values, so the next readLoginInfo finds no account.
	 */
	public void logout() {
		userCode = "";
		password = "";
		AccountInfo.clear();
		saveLoginInfo();
		AccountInfo.clear();
	}

	/**
	 * @param json
	 *            login response
	 */
	protected void readAccountInfo(JSONObject json) {
		// SID, U_ID and TERMINAL_ID are required, and getString throws when one is missing. The
		// catch then skips the SID save and isLogin = true, while the defaults and branch below
		// still run. Optional fields that are absent keep their previous values.
		try {
			if (json.has("USER_NAME")) {
				AccountInfo.userName = json.getString("USER_NAME");
			}
			AccountInfo.sid = json.getString("SID");
			AccountInfo.uid = json.getString("U_ID");
			AccountInfo.terminalId = json.getString("TERMINAL_ID");
			if (json.has("USER_PHOTO")) {
				AccountInfo.userPhoto = json.getString("USER_PHOTO");
			}
			if (json.has("MALL_U_ID")) {
				AccountInfo.mall_u_id = json.getString("MALL_U_ID");
			}
			if (json.has("GRICE")) {
				AccountInfo.score = json.getString("GRICE");
			}
			if (json.has("UB")) {
				AccountInfo.ub = json.getString("UB");
			}
			if (json.has("GRADE_NAME")) {
				AccountInfo.userLevel = json.getString("GRADE_NAME");
			}
			if (json.has("BOSS_SET")) {
				AccountInfo.memberType = json.getString("BOSS_SET");
			}
			String area_code = json.optString("AREA_CODE", "");
			AccountInfo.AREA_CODE = area_code;
			AccountInfo.TOKEN = json.optString("TOKEN");
			// Only an AREA_CODE beginning with "32" enables this; a missing code gives "" and so
			// false.
			if (area_code.startsWith("32")) {
				AccountInfo.supportNonCashPayment = true;
			} else {
				AccountInfo.supportNonCashPayment = false;
			}
			SharePreferenceUtil.setString(BaseActivity.this, "SID",
					AccountInfo.sid);
			AccountInfo.isLogin = true;
			
		} catch (JSONException e) {
			LogUtil.w(LOG, e.toString());
		}

		// Empty display fields get placeholder strings so screens never show blanks.
		if ((AccountInfo.userId == null || AccountInfo.userId.length() <= 0)) {
			AccountInfo.userId = "\u65e0";
		}
		if ((AccountInfo.userLevel == null || AccountInfo.userLevel.length() <= 0)) {
			AccountInfo.userLevel = "\u521d\u7ea7";
		}
		if ((AccountInfo.ub == null || AccountInfo.ub.length() <= 0)) {
			AccountInfo.ub = "\u6682\u65e0";
		}
		if ((AccountInfo.score == null || AccountInfo.score.length() <= 0)) {
			AccountInfo.score = "\u6682\u65e0";
		}

		// With no terminal id, dialog 21 is shown instead of calling changeActivity.
		if (AccountInfo.terminalId == null
				|| AccountInfo.terminalId.length() == 0) {
			this.showDialog(21);
		} else {
			changeActivity();
		}
	}

	/**
	 * Subclass hook called by readAccountInfo after a login that yielded a terminal id.
	 */
	public void changeActivity() {

	}

	public void autoLoginSuccess() {

	}

	/**
	 * Request code RESULT_CODE (1111) lets onActivityResult recognise the login screen's return.
	 */
	public void startLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, RESULT_CODE);
	}

	/**
	 * Logs in with the saved account; returns false when no account is saved.
	 */
	public boolean autologin() {
		// true means a request was sent, not that login succeeded. Any earlier auto-login task is
		// cancelled first, so only the newest reply acts.
		boolean isSuccess = true;
		if (autoLogintask != null) {
			autoLogintask.cancel(true);
		}
		if (userCode != null && userCode.length() > 0 && password != null
				&& password.length() > 0) {
			autoLogintask = new HttpTask(GET_SCORE_COIN,
					new HttpTaskListener() {
						@Override
						public void onSuccess(int id, JSONObject json) {
							if (isFinishing()) {
								return;
							}
							try {
								String flag = json.getString("flag");
								// Only flag "00-00" counts as success. readAccountInfo runs before
								// the autoLoginSuccess hook, and the dialog is hidden last.
								boolean succ = "00-00".equals(flag);
								if (succ) {
									BaseActivity.this.readAccountInfo(json);
									autoLoginSuccess();
									hideInfoProgressDialog();
								} else {
									hideInfoProgressDialog();
									startLoginActivity();
								}
							} catch (JSONException e) {
								// A reply without flag is treated like a failed login.
								LogUtil.e(LOG, "Exception", e);
								hideInfoProgressDialog();
								startLoginActivity();
							}

						}

						@Override
						public void onException(int id) {
							if (isFinishing()) {
								return;
							}
							hideInfoProgressDialog();
							startLoginActivity();
						}

					});

			JSONObject data = new JSONObject();
			String kw = Util.getVerifyString();
			String sid = SharePreferenceUtil.getAsString(this, "SID", "");
			try {
				data.put("VERSION", "1.0");
				data.put("username", userCode);
				data.put("password", password.toString());
				PhoneUtil p = new PhoneUtil(this);
				data.put("IMEI", p.getDeviceId());

			} catch (JSONException e) {
				LogUtil.w(LOG, "Exception");
			}
			String path = "http://api.ticket.example:8080/client_new/v1/user/userLoginNew";
			autoLogintask.execute(path, data.toString(), kw, sid);
		} else {
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Without saved credentials it goes straight to the login screen. Otherwise it shows a
	 * cancelable loader whose cancel also cancels the running auto-login task.
	 */
	public void doLogin() {
		if (!autologin()) {
			startLoginActivity();
		} else {
			showCancelableInfoProgressDialog(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (autoLogintask != null) {
						autoLogintask.cancel(true);
					}

				}
			});
		}
	}

	/**
	 * Both events are invoked without a null check, so callers must pass both. Each dialog is
	 * dismissed before its event runs.
	 */
	public void showRetryDialog(String title, String message,
			String positiveButtonLabel, final MethodInvoke positiveButtonEvent,
			String negativeButtonLabel, final MethodInvoke nagativeButtonEvent) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setPositiveButton(positiveButtonLabel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						positiveButtonEvent.invoke();
					}
				});
		builder.setNegativeButton(negativeButtonLabel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						nagativeButtonEvent.invoke();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Callback used by showRetryDialog for its two buttons.
	 */
	interface MethodInvoke {
		public void invoke();
	}

	/**
	 * Handles tasks created with the activity itself as listener: id 1 stores the city list and id
	 * 2 does nothing. Replies after finishing are dropped.
	 */
	@Override
	public void onSuccess(int id, JSONObject json) {
		if (isFinishing()) {
			return;
		}
		switch (id) {
		case GET_SCORE_COIN:
			saveSupportCity(json);
			break;
		case GET_STATION_UPDATE:
			break;
		}
	}

	/**
	 * Relies on sp from getSupportNewCity. The list is cached only when code is "success", with
	 * save_date from Util.formatDate(1), and is then parsed into supportCity.
	 */
	private void saveSupportCity(JSONObject json) {
			try {
				if (json.getString("code").equals("success")) {
					JSONArray arr = json.getJSONArray("objlist");
					editor = sp.edit();
					editor.putString("start_city_list", arr.toString());
					editor.putString("save_date", Util.formatDate(1));
					editor.commit();
					parseNewStartCityArray(arr);
				}
			} catch (Exception e) {
				LogUtil.e(LOG_TAG, "onSuccess()", e);
			}
	}

	/**
	 * Request failures are ignored here, so supportCity keeps its current contents.
	 */
	@Override
	public void onException(int id) {
	}
}
