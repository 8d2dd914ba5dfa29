/*
 * Wires a WebView with JavaScript enabled, a progress bar that follows page start and finish, and
 * two broadcast actions that reach a BaiduLocationService. In pay mode a Handler ticks once a
 * second to count down, and checkPaid watches every URL the page starts or navigates to and stops
 * the clock on success. back is the single exit: it sets the result from the collected STATUS and
 * finishes. onDestroy undoes the timer, the receiver and the location listener set up in onCreate.
 */
package com.chinamobile.mobileticket.screen;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.util.LogUtil;
import com.chinamobile.mobileticket.util.location.BaiduLocationBackListener;
import com.chinamobile.mobileticket.util.location.BaiduLocationService;

/**
 * 网页界面: shows the page at "URL" under the header "title". With "pay" 1 it is the payment page:
 * it counts down "TIME" minutes and "SECOND" seconds and, once the page reaches the pay success
 * page, answers the caller with STATUS "OK" (as WapPayActivity does for the CMPay cashier).
 * While it shows, the page events of HandlerEventActivity reach it: "webview.refresh" reloads the
 * page, "webview.js" calls the page's function "functionName" with the city, latitude and
 * longitude of the latest fix, taking a new fix first when "needReLocation" is "1".
 */
@SuppressLint("HandlerLeak")
public class WebViewActivity extends BaseActivity implements BaiduLocationBackListener {

	private static final String LOG_TAG = "WebViewActivity";
	private static final String SUCCESS_PAGE = "/cylmwap/wap_pay_success.jsp";
	private static final int MSG_COUNTER = 10;

	private WebView webView;
	private View progress;
	private TextView headerPay;
	private boolean pay;
	private int minute, second;
	/**
	 * Filled only by checkPaid; back reports RESULT_OK only when it holds STATUS "OK", so every
	 * other exit is a cancel.
	 */
	private Intent result = new Intent();
	private BaiduLocationService locationService;
	// the page's function waiting for a new fix
	private String jsFunction;

	/**
	 * Registered in onCreate for "webview.refresh" and "webview.js"; any action other than refresh
	 * is handled as a JavaScript call.
	 */
	private BroadcastReceiver pageEvents = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("webview.refresh".equals(intent.getAction())) {
				webView.reload();
			} else if ("1".equals(intent.getStringExtra("needReLocation"))) {
				jsFunction = intent.getStringExtra("functionName");
				// The function name is kept until baiduLocationBack delivers the new fix; a second
				// request before then overwrites the first name.
				locationService.reStartBDLocationService(BaiduLocationService.mLocClient);
			} else {
				// Uses the last stored fix; if that fix is null, the function is called with no
				// arguments.
				callJs(intent.getStringExtra("functionName"), BaiduLocationService.bdLocation);
			}
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Ticks that arrive after the screen starts finishing are dropped.
			if (msg.what != MSG_COUNTER || isFinishing()) return;
			// Example: starting at TIME 1 and SECOND 0, the first tick borrows a minute and shows
			// 0:59, and each later tick subtracts a second; the tick that finds 0:00 shows the
			// timeout toast and leaves through back.
			if (second == 0 && minute == 0) {
				showToast("支付超时");
				back();
				return;
			}
			if (second == 0) {
				second = 60;
				minute--;
			}
			second--;
			showTime();
			// Each tick schedules the next, so removing MSG_COUNTER anywhere stops the clock for
			// good.
			sendEmptyMessageDelayed(MSG_COUNTER, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		String url = getIntent().getStringExtra("URL");
		String title = getIntent().getStringExtra("title");
		pay = getIntent().getIntExtra("pay", 0) == 1;
		// A given title wins; otherwise the pay title in pay mode or the app name.
		setHeadTitle(title != null ? title : getString(pay ? R.string.web_pay_title : R.string.app_name));

		progress = findViewById(R.id.progressbar);
		headerPay = (TextView) findViewById(R.id.header_pay);
		webView = (WebView) findViewById(R.id.wv_content);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link loads inside this view instead of another app. The success check runs
				// here and again when the page starts; running it twice does no harm, since it
				// only sets the same extra.
				checkPaid(url);
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				checkPaid(url);
				progress.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}
		});
		findViewById(R.id.btn_close).setOnClickListener(this);
		findViewById(R.id.check_result).setOnClickListener(this);
		// In pay mode TIME defaults to 10 minutes and SECOND to 0; the first tick comes one second
		// after the starting time is shown.
		if (pay) {
			minute = getIntent().getIntExtra("TIME", 10);
			second = getIntent().getIntExtra("SECOND", 0);
			showTime();
			mHandler.sendEmptyMessageDelayed(MSG_COUNTER, 1000);
		} else {
			// Outside pay mode the countdown and the check-result button are hidden, and no tick
			// is ever sent.
			headerPay.setVisibility(View.GONE);
			findViewById(R.id.check_result).setVisibility(View.GONE);
		}
		if (url != null) webView.loadUrl(url);
		// Its location callbacks arrive in baiduLocationBack.
		locationService = new BaiduLocationService(this, this);
		IntentFilter filter = new IntentFilter("webview.refresh");
		filter.addAction("webview.js");
		// Matched by the unregisterReceiver in onDestroy; both must stay paired.
		registerReceiver(pageEvents, filter);
	}

	@Override
	public void baiduLocationBack(BDLocation location) {
		// Only a fix requested through "needReLocation" is forwarded; other fixes are ignored
		// here.
		if (jsFunction != null) {
			callJs(jsFunction, location);
			jsFunction = null;
		}
	}

	private void callJs(String function, BDLocation location) {
		if (function == null) return;
		// Builds arguments of the form 'city',lat,lon; e.g. a fix at latitude 39.9 and longitude
		// 116.4 gives the city in single quotes followed by 39.9,116.4.
		String args = location == null ? "" : "'" + location.getCity() + "'," + location.getLatitude() + ","
				+ location.getLongitude();
		webView.loadUrl("javascript:" + function + "(" + args + ")");
	}

	private void showTime() {
		headerPay.setText(getString(R.string.web_pay_time, minute, second));
	}

	/** In pay mode, the success page means the order is paid. */
	private void checkPaid(String url) {
		// The query string is cut off before comparing, so the success page still matches when
		// parameters follow it; outside pay mode nothing is recorded.
		if (pay && url != null && url.split("\\?")[0].endsWith(SUCCESS_PAGE)) {
			LogUtil.d(LOG_TAG, "paid: " + url);
			result.putExtra("STATUS", "OK");
			mHandler.removeMessages(MSG_COUNTER);
			headerPay.setText(R.string.web_pay_done);
		}
	}

	private void back() {
		mHandler.removeMessages(MSG_COUNTER);
		setResult("OK".equals(result.getStringExtra("STATUS")) ? RESULT_OK : RESULT_CANCELED, result);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
		case R.id.check_result:
			back();
			break;
		default:
			super.onClick(v);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back walks the page history first; only on the first page does the key leave the
			// screen, and it leaves through back so the result is set.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				back();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		// Stops the countdown so no tick reaches a destroyed activity.
		mHandler.removeMessages(MSG_COUNTER);
		unregisterReceiver(pageEvents);
		// Detaches this screen's listener from the static client, which outlives the activity.
		BaiduLocationService.mLocClient.unRegisterLocationListener(locationService.myListener);
		super.onDestroy();
	}
}
