/*
 * Shows an unfinished bus-ticket order received in the "order" intent extra and lets the user
 * resume paying for it. onCreate fills in the summary views and calls doSearch. Its reply, handled
 * by onSuccess under SEARCH_DETAIL, stores the pay type and server order id on the shared order,
 * and initView then decides whether the buy_now button appears. Clicking buy_now either opens a
 * web page or runs requestPay, which signs a form, posts it off the main thread through
 * ProvincePayUtil and hands the returned token to WapPayActivity. When any child activity returns,
 * onActivityResult fires a list refresh, forwards a success or failure status to
 * TicketBookResultActivity and closes this screen.
 */
package com.chinamobile.mobileticket.screen;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.model.AccountInfo;
import com.chinamobile.mobileticket.model.TicketOrder;
import com.chinamobile.mobileticket.util.CryptUtilImpl;
import com.chinamobile.mobileticket.util.HttpTask;
import com.chinamobile.mobileticket.util.HttpTaskListener;
import com.chinamobile.mobileticket.util.LogUtil;
import com.chinamobile.mobileticket.util.ProvincePayUtil;
import com.chinamobile.mobileticket.util.SharePreferenceUtil;
import com.chinamobile.mobileticket.util.TicketCodeUtil;
import com.chinamobile.mobileticket.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 用户未完成支付订单的详情及继续支付页面
 *
 */
public class UserTicketDetailActivity extends BaseActivity implements
		HttpTaskListener, View.OnClickListener {
	private static final String LOG_TAG = "UserTicketDetailActivity";
	/**
	 * Request ids handed to HttpTask; each comes back as the id argument of onSuccess, which
	 * switches on it to pick the handler.
	 */
	private static final int SEARCH_DETAIL = 0;
	private static final int TASK_BUY_SCB = 1;
	private static final int TASK_BUY_ZFB = 2;
	/**
	 * Deserialized from the intent in onCreate. onSuccess fills in payType and kl_orderId, and
	 * every payment path reads it, so it must be non-null from onCreate onward.
	 */
	private TicketOrder order;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storealliance_ticket_buy);
		setHeadTitle(R.string.storealliance_ticket_confirm_title);
		// The caller must supply a TicketOrder with a non-null ticket, because the view setup
		// below dereferences both without checks.
		order = (TicketOrder) getIntent().getSerializableExtra("order");

		((TextView) findViewById(R.id.ticket_start))
				.setText(order.ticket.startSite);
		((TextView) findViewById(R.id.ticket_end))
				.setText(order.ticket.endSite);
		((TextView) findViewById(R.id.ticket_price)).setText("￥"
				+ Util.getNumber(order.ticket.price));
		((TextView) findViewById(R.id.ticket_buy_num)).setText(String
				.valueOf(order.adultNum + order.childNum));
		((TextView) findViewById(R.id.ticket_cost)).setText("￥"
				+ Util.getNumber(order.orderPrice));

		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.buy_now).setOnClickListener(this);

		// The listener is attached first, but the button stays hidden until initView decides,
		// after the detail query, that payment can resume.
		findViewById(R.id.buy_now).setVisibility(View.INVISIBLE);
		findViewById(R.id.ticket_buy_help).setVisibility(View.GONE);
		findViewById(R.id.scb_info).setVisibility(View.GONE);
		findViewById(R.id.ticket_detail_divide2).setVisibility(View.GONE);
		findViewById(R.id.ticket_detail_divide1).setVisibility(View.GONE);
		// The order screen fills in fully only after this query answers.
		doSearch();
	}

	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.buy_now:
			// 继续支付
			findViewById(R.id.buy_now).setEnabled(false);
			// Uses the same three-part test as initView. A missing kl_orderId or a zero
			// actualprice falls through to the later branches.
			if (order.payType.equalsIgnoreCase("prvCoinUsspay")
					&& order.kl_orderId != null && order.actualprice != 0) {
				showToast("商城币暂不支持继续支付");
			} else if (order.payType.equalsIgnoreCase("AlipayWap")
					&& order.kl_orderId != null && order.actualprice != 0) {

				new HttpTask(TASK_BUY_ZFB, this);
				JSONObject json = new JSONObject();
				showInfoProgressDialog("正在进入支付宝页面");
				// Opens WebViewActivity with the URL saved under "URL" in shared preferences.
				// startPay skips the launch only when it receives null.
				startPay(SharePreferenceUtil.getAsString(this, "URL", ""));

			} else if (order.orderId == null || order.actualprice == 0) {
				findViewById(R.id.buy_now).setEnabled(true);
				break;
			} else {
				requestPay();
			}
			break;
		}
	}

	/**
	 * Prefix-matches each R.array.start_city entry against the order's startCity and returns the
	 * text after the first "-", so "CityA-123" gives "123". The last match wins, and null comes
	 * back if nothing matches.
	 */
	private String getStartCityCode() {
		String startcitycode=null;
		String[] cityArray = getResources().getStringArray(R.array.start_city);
		for (String city : cityArray) {
			if (city.startsWith(order.ticket.startCity)) {
				startcitycode = city.substring(city.indexOf("-") + 1);
				LogUtil.e(LOG_TAG, city);
				LogUtil.e(LOG_TAG, startcitycode);
			}
		}
		return startcitycode;
	}
	
	/**
	 * Queries the order detail by order_no, passing Util.getVerifyString as the third task
	 * argument. If an exception is thrown, it is only logged, and no progress dialog is shown.
	 */
	private void doSearch() {
		HttpTask task = new HttpTask(SEARCH_DETAIL, this);
		JSONObject json = new JSONObject();
		try {
			json.put("VERSION", version);
			json.put("order_no", order.orderId);
			String kw = Util.getVerifyString();
			task.execute(new String[] { "http://api.ticket.example:8080/client/queryTicketInfo",
					json.toString(), kw, "" });
			// Cancelling the dialog aborts the query and closes the screen, because the page
			// cannot offer payment without the detail.
			showCancelableInfoProgressDialog(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (task != null) {
						task.cancel(true);
					}
					hideInfoProgressDialog();
					finish();
				}
			});
		} catch (Exception e) {
			LogUtil.w(LOG_TAG, e.toString());
		}
	}

	public void onSuccess(int id, JSONObject jsonObject) {
		// Every reply hides the progress dialog before branching, including the unlisted id 90
		// from doRefresh, which then falls into default.
		hideInfoProgressDialog();
		switch (id) {
		case SEARCH_DETAIL:
			String payType;
			try {
				// Both pay_type and order_id are required. If order_id is missing, payType is
				// already stored but initView is skipped, so buy_now stays hidden.
				payType = jsonObject.getString("pay_type");
				order.payType = payType;
				order.kl_orderId = jsonObject.getString("order_id");
				initView();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case TASK_BUY_SCB:
			showToast("暂不支持继续支付！");
			break;
		case TASK_BUY_ZFB:

			LogUtil.e(LOG_TAG, "" + jsonObject);
			hideInfoProgressDialog();
			findViewById(R.id.buy_now).setEnabled(true);
			// A FLAG of "0" together with DATA opens that URL and closes this screen. Any other
			// FLAG shows a failure toast, and a reply without FLAG only re-enables the button.
			if (jsonObject.has("FLAG")) {
				try {
					String flag = jsonObject.getString("FLAG");
					if (flag.equals("0")) {
						if (jsonObject.has("DATA")) {
							String url = jsonObject.getString("DATA");
							startPay(url);
							finish();

						}
					} else {
						// 支付失败
						Toast.makeText(this, "支付失败", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException w) {

					w.printStackTrace();
					hideInfoProgressDialog();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Requires order.payType to be non-null. prvCoinUsspay or AlipayWap orders with a server id
	 * and a nonzero price get an apology and keep buy_now hidden. All other orders keep only the
	 * pay_type_yd row and show buy_now.
	 */
	private void initView() {
		LogUtil.e(LOG_TAG, "" + order.payType);
		if (order.payType.equalsIgnoreCase("prvCoinUsspay")
				&& order.kl_orderId != null && order.actualprice != 0) {
			showToast("商城币暂不支持继续支付，非常抱歉");
			findViewById(R.id.pay_type_scb).setVisibility(View.GONE);
			findViewById(R.id.pay_type_yd).setVisibility(View.GONE);
		} else if (order.payType.equalsIgnoreCase("AlipayWap")
				&& order.kl_orderId != null && order.actualprice != 0) {
			showToast("支付宝暂不支持继续支付，非常抱歉");
			findViewById(R.id.pay_type_scb).setVisibility(View.GONE);
			findViewById(R.id.pay_type_yd).setVisibility(View.GONE);
		} else {
			findViewById(R.id.pay_type_scb).setVisibility(View.GONE);
			findViewById(R.id.pay_type_zfb).setVisibility(View.GONE);
			findViewById(R.id.buy_now).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only hides the dialog. After a failed detail query buy_now therefore stays hidden, and after
	 * a failed purchase request it stays disabled.
	 */
	public void onException(int id) {
		hideInfoProgressDialog();
	}

	/**
	 * A null URL does nothing. Request code 0 routes the return through onActivityResult.
	 */
	private void startPay(String urltoken) {

		if (urltoken == null) {
		} else {
			Intent w = new Intent(UserTicketDetailActivity.this,
					WebViewActivity.class);
			w.putExtra("URL", urltoken);
			w.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(w, 0);

		}
	}

	/**
	 * Builds the signed payment form, posts it on a background thread, and passes the token to
	 * startWapPay.
	 */
	private void requestPay() {

		ProvincePayUtil pay = ProvincePayUtil.getInstance();

		StringBuilder singVal = new StringBuilder();

		String callbackUrl = "http://wap.buspay.example/cylmwap/wap_pay_success.jsp";
		String ipAddress = "203.0.113.1";
		String notifyUrl = "http://203.0.113.10:8888/pay_web/pay_web_notify.jsp";
		StringBuilder xml = new StringBuilder();
		String allowNote = "0";
		// Converts yuan to whole fen with rounding, so 35.5 becomes "3550" and a float product
		// such as 28.999 still yields 29.
		String amount = String.valueOf((int) Math.round(order.orderPrice * 100.0));
		String authorizeMode = "WAP";
		String banks = "";
		// Supplies the merchant code and signing key chosen by start city and site.
		TicketCodeUtil.TicketCode tc = TicketCodeUtil.getTicketCode(order.ticket.startCity,
				order.ticket.startSite);
		String currency = "CNY";
		String deliverFlag = "0";
		String invoiceFlag = "0";
		String orderDate = new SimpleDateFormat("yyyyMMdd", Locale.CHINA)
				.format(new Date());
		// The requestId is a 14-digit timestamp followed by the order id, so a retry of the same
		// order gets a new id.
		String serilId = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA)
				.format(new Date());
		serilId += order.orderId;
		String orderId = order.orderId;
		String pageStyle = "";
		// Uses the same Util.leftTime value that startWapPay checks for timeout.
		String period = String.valueOf(Util.leftTime(order.time));
		String periodUnit = "3";
		String productDesc = "汽车票支付";
		String productId = "TICKET";
		String productName = "ST_TICKET";
		String reserved = "reserved";
		String userToken = AccountInfo.terminalId;

		// Values are concatenated without separators, in the same order as the form fields below,
		// with userToken appearing both as notifyMobile and as userToken. Any field change must be
		// made in both places, or the hmac will not match the submitted form.
		singVal.append(callbackUrl);
		singVal.append(ipAddress);
		singVal.append(tc.code);
		singVal.append(notifyUrl);
		singVal.append("notify@mail.example");
		singVal.append(userToken);
		singVal.append(serilId);
		singVal.append("MD5");
		singVal.append("DODIRECTPAYMENT");
		singVal.append("1.0.0");
		singVal.append(allowNote);
		singVal.append(amount);
		singVal.append(authorizeMode);
		singVal.append(banks);
		singVal.append(currency);
		singVal.append(deliverFlag);
		singVal.append(invoiceFlag);
		singVal.append(orderDate);
		singVal.append(orderId);
		singVal.append(pageStyle);
		singVal.append(period);
		singVal.append(periodUnit);
		singVal.append(productDesc);
		singVal.append(productId);
		singVal.append(productName);
		singVal.append(reserved);
		singVal.append(userToken);
		LogUtil.v(LOG_TAG, "singVal.toString() = " + singVal.toString());
		// Hashes twice: a plain MD5 of the concatenation, then a second MD5 keyed with tc.key,
		// which gives the hmac.
		String value = CryptUtilImpl.cryptMd5(singVal.toString(), "");
		String hmac = CryptUtilImpl.cryptMd5(value, tc.key);
		LogUtil.v(LOG_TAG, "signed = " + hmac);

		// 封装表单,key为服务端规定Key,value为需要传递的值
		xml.append("hmac=");
		xml.append(hmac);
		xml.append("&&");
		xml.append("callbackUrl=");
		xml.append(callbackUrl);
		xml.append("&ipAddress=");
		xml.append(ipAddress);
		xml.append("&merchantId=");
		xml.append(tc.code);
		xml.append("&notifyUrl=");
		xml.append(notifyUrl);
		xml.append("&notifyEmail=");
		xml.append("notify@mail.example");
		xml.append("&notifyMobile=");
		xml.append(userToken);
		xml.append("&requestId=");
		xml.append(serilId);
		xml.append("&signType=");
		xml.append("MD5");
		xml.append("&type=");
		xml.append("DODIRECTPAYMENT");
		xml.append("&version=");
		xml.append("1.0.0");
		xml.append("&allowNote=");
		xml.append(allowNote);
		xml.append("&amount=");
		xml.append(amount);
		xml.append("&authorizeMode=");
		xml.append(authorizeMode);
		xml.append("&banks=");
		xml.append(banks);
		xml.append("&currency=");
		xml.append(currency);
		xml.append("&deliverFlag=");
		xml.append(deliverFlag);
		xml.append("&invoiceFlag=");
		xml.append(invoiceFlag);
		xml.append("&orderDate=");
		xml.append(orderDate);
		xml.append("&orderId=");
		xml.append(orderId);
		xml.append("&pageStyle=");
		xml.append(pageStyle);
		xml.append("&period=");
		xml.append(period);
		xml.append("&periodUnit=");
		xml.append(periodUnit);
		xml.append("&productDesc=");
		xml.append(productDesc);
		xml.append("&productId=");
		xml.append(productId);
		xml.append("&productName=");
		xml.append(productName);
		xml.append("&reserved=");
		xml.append(reserved);
		xml.append("&userToken=");
		xml.append(userToken);
		// 中转地址
		String urltoken = System.getProperty("pay.relay.url", "http://203.0.113.20:60020/ips/APITrans2");
		// The ProvincePayUtil singleton keeps these header values, so setHeader must run before
		// getResult.
		pay.setHeader(order, urltoken, callbackUrl, hmac, ipAddress,
				tc.code, notifyUrl, serilId);
		// The network call runs in doInBackground, and the token is handled in onPostExecute on
		// the main thread.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return pay.getResult(xml.toString());
			}

			@Override
			protected void onPostExecute(String token) {
				startWapPay(token);
			}
		}.execute();
	}

	/**
	 * A null token shows an error and re-enables buy_now. If less than one unit of time is left,
	 * only a timeout toast appears and the button stays disabled. Otherwise WapPayActivity starts
	 * with TIME, SECOND and TOKEN.
	 */
	private void startWapPay(String token) {
		hideInfoProgressDialog();

		if (token != null) {
			Intent i = new Intent(this, WapPayActivity.class);
			int leftTime = Util.leftTime(order.time);
			i.putExtra("TIME", leftTime);
			i.putExtra("SECOND", Util.leftSecond(order.time));
			if (leftTime < 1) {
				showToast("支付超时");
			} else {
				i.putExtra("TOKEN", token);
				startActivityForResult(i, 0);
			}
		} else {
			Toast.makeText(this, "提交支付请求失败，请稍后再试", Toast.LENGTH_LONG).show();
			findViewById(R.id.buy_now).setEnabled(true);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent b) {
		super.onActivityResult(requestCode, resultCode, b);

		// Fired without waiting, because this activity finishes right after.
		doRefresh();

		String status = "1";
		String info = "获取支付状态失败，请至详情页查看";
		if ((requestCode == 0) && (b != null)) {
			if ("OK".equals(b.getStringExtra("STATUS"))) {
				status = "0";
				info = "汽车票购买成功";
			}
		}
		Intent intent = new Intent(this, TicketBookResultActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("status", status);
		intent.putExtra("info", info);
		intent.putExtra("ticket", order.ticket);
		intent.putExtra("order_id", order.orderId);
		startActivity(intent);
		this.finish();
	}

	/**
	 * Requests the first page (entries 0 to 10) of this terminal's orders with status "10" across
	 * a very wide date range. Exceptions are swallowed silently.
	 */
	private void doRefresh() {
		HttpTask task = new HttpTask(90, this);
		JSONObject json = new JSONObject();

		try {
			json.put("VERSION", version);
			json.put("action", "order");
			json.put("subAction", "list");
			json.put("mobile", AccountInfo.terminalId);
			json.put("status", "10");
			json.put("beginDate", "1900-01-01");
			json.put("endDate", "2099-12-31");
			json.put("page_begin", 0);
			json.put("page_end", 10);
			String kw = Util.getVerifyString();
			task.execute(new String[] { "http://api.ticket.example:8080/client/ticket/query_ticket",
					json.toString(), kw, "" });
		} catch (Exception e) {
		}
	}
}
