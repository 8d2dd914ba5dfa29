/*
 * Shows the confirmation screen for the bus ticket order passed in the "order" extra. It lets the
 * user pick one of three payment types, then posts an order request through HttpTask. onSuccess
 * dispatches each reply by task id. An order reply carrying order_type 09 fetches a payment token
 * in the background and opens WapPayActivity. Type 10 posts a coin payment, and type 11 fetches a
 * redirect URL and opens WebViewActivity. Results from those screens arrive in onActivityResult,
 * which opens TicketBookResultActivity. The buy_now button is disabled on every tap and re-enabled
 * on retryable outcomes; createOrder, payType and SCBTAG hold the state shared between these
 * steps.
 */
package com.chinamobile.mobileticket.screen;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.model.AccountInfo;
import com.chinamobile.mobileticket.model.TicketOrder;
import com.chinamobile.mobileticket.util.CryptUtilImpl;
import com.chinamobile.mobileticket.util.DesUtils;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketBuyActivity extends BaseActivity implements HttpTaskListener,
        View.OnClickListener {
    private static final String LOG_TAG = "TicketBuyActivity";

    /**
     * Task ids are handed to each HttpTask and come back as the id argument of onSuccess and
     * onException, which switch on them. They must stay distinct from each other and from the 90
     * used by doRefresh.
     */
    private static final int TASK_ORDER = 0;
    private static final int TASK_BUY = 1;
    private static final int TASK_SCB_PAY = 3;
    private static final int TASK_ZFB_PAY = 5;    
    private static final int TASK_SCB = 4;

    /**
     * Values held by payType. onClick and the request builders compare against them to choose the
     * channel and the pay_type code.
     */
    public static final int YD = 1;
    public static final int SCB = 2;
    public static final int ZFB = 3;
    /**
     * Defaulted in onCreate from the start city, then changed only by the three radio rows in
     * onClick.
     */
    private int payType = YD;
    /**
     * Static, so its value outlives this activity instance within the process. TASK_SCB_PAY
     * success sets it to 1 when the balance is short, and onException reads it and resets it to 0.
     */
    private static int SCBTAG = 0;
    
    /**
     * Deserialized from the intent, then updated in place by createOrder with server-assigned ids,
     * times and prices. Later payment steps and the result screen read those values.
     */
    private TicketOrder order;
    private ImageView imageYd;
    private ImageView imageScb;
    private ImageView imageZfb;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_buy);
        setHeadTitle(R.string.storealliance_ticket_confirm_title);

        // The caller must supply this extra; with no "order" the setText calls below dereference
        // null and onCreate throws.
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
        findViewById(R.id.pay_type_yd).setOnClickListener(this);
        findViewById(R.id.pay_type_scb).setOnClickListener(this);
        findViewById(R.id.pay_type_zfb).setOnClickListener(this);
        findViewById(R.id.ticket_buy_help).setOnClickListener(this);
        findViewById(R.id.scb_info).setOnClickListener(this);
        imageYd = (ImageView) findViewById(R.id.img_type_phone);
        imageScb = (ImageView) findViewById(R.id.img_type_scb);
        imageZfb = (ImageView) findViewById(R.id.img_type_zfb);

        // 无锡，苏州，江阴 默认支付宝支付
        if(isCity("无锡") || isCity("苏州") || isCity("江阴")){
        	// isCity matches by substring, so a start city containing any of the three names
        	// defaults to ZFB. Only the chosen radio image is set here; the other two keep their
        	// layout drawable.
        	payType = ZFB;
        	imageZfb.setImageResource(R.drawable.radiobtn_selected);
        }else{
        	payType = YD;
        	imageYd.setImageResource(R.drawable.radiobtn_selected);
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// buy_now is disabled on each tap at the click handler. Coming back to this screen always
    	// makes it tappable again, even if a request path never re-enabled it.
    	findViewById(R.id.buy_now).setEnabled(true);
    }
    
    /**
     * Substring test on startCity, with null giving false. For example, startCity "苏州市" contains
     * "苏州" and so returns true.
     */
    private boolean isCity(String city){
    	return order.ticket.startCity != null && order.ticket.startCity.contains(city);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
	        case R.id.btn_return: // 返回
	            finish();
	            break;
	        case R.id.buy_now: // 立即购买
	        	// Disabling first blocks a second tap from sending a duplicate order while a
	        	// request is in flight. onException, onResume and several onSuccess branches turn
	        	// it back on.
	        	v.setEnabled(false);
	            // With PAY set, the order from the intent is paid as is. requestPay reads its
	            // orderId and time directly, with no createOrder step before it.
	            if (getIntent().getBooleanExtra("PAY", false)) {
	                requestPayInBackground();
	            } else {
	            	// channel = 71
	                if(payType == YD){
	                	// YD and ZFB both go through commitOrder and differ only by channel. The
	                	// pay_type sent is chosen inside from payType, while SCB uses payByScb,
	                	// which picks its channel by city.
	                	commitOrder("71");
	                }else if(payType == SCB){
	                	//积分商城
	                	payByScb();
	                }else if(payType == ZFB){
	                	//支付宝, channel = 93
	                	commitOrder("93");
	                }
	            }
	            break;
	        // 选择支付宝支付
	        case R.id.pay_type_zfb:
	        	// The three images act as a radio group by hand. Every case sets all three, so
	        	// exactly one shows as selected.
	        	imageYd.setImageResource(R.drawable.radiobtn);
	            imageScb.setImageResource(R.drawable.radiobtn);
	            imageZfb.setImageResource(R.drawable.radiobtn_selected);
	            payType = TicketBuyActivity.ZFB;
	        	break;		
	        	
	        case R.id.pay_type_yd: // 选择中移和包支付
	            imageYd.setImageResource(R.drawable.radiobtn_selected);
	            imageScb.setImageResource(R.drawable.radiobtn);
	            imageZfb.setImageResource(R.drawable.radiobtn);
	            payType = TicketBuyActivity.YD;
	            break;
	            
	        case R.id.pay_type_scb: // 选择积分商城币支付
	            imageYd.setImageResource(R.drawable.radiobtn);
	            imageScb.setImageResource(R.drawable.radiobtn_selected);
	            imageZfb.setImageResource(R.drawable.radiobtn);
	            payType = TicketBuyActivity.SCB;
	            break;
	            
	            // 购票帮助
	        case R.id.ticket_buy_help:
	        	Intent intent = new Intent(TicketBuyActivity.this, WapPayHelperActivity.class);
	            startActivity(intent);
	            break;
	            
	        case R.id.scb_info://跳转到商城币界面
	        	intent = new Intent(TicketBuyActivity.this, ScoreCoinActivity.class);
	        	startActivity(intent);
	        	break;
	        
	        default:
	        	break;
        }
    }

    /**
     * 积分商城币支付
     */
    private void payByScb(){
        // Builds the same order body as commitOrder but under TASK_SCB, so the reply opens the
        // coin confirm screen instead of paying here. The channel comes from the start city (93
        // for two of the cities, 71 otherwise), and no city field is added.
        showInfoProgressDialog("正在下单,请稍候...");

        HttpTask mTask = new HttpTask(TASK_SCB, this);
        JSONObject json = new JSONObject();
        String param = null;
        try {
			json.put("VERSION", version);
			json.put("U_ID", AccountInfo.uid);
			json.put("MALL_U_ID", AccountInfo.mall_u_id);
			json.put("mile", order.mile);
			json.put("action", "book");
			json.put("subAction", "apply");
			
			json.put("mobile", order.phone);
			json.put("area", order.ticket.startCity);
			json.put("ridesite_code", order.ticket.startSiteCode);
			json.put("reachsite_code", order.ticket.endSiteCode);
			json.put("ridedate", order.ticket.date);
			json.put("runsId", order.ticket.id); //线路ID
			json.put("insurance", "no"); //是否投保
			json.put("freeNum", 0);
			json.put("privilege", "no"); //是否有优免
			// This rule is separate from onCreate's default-payment rule, which also covers a
			// third city. Editing one list does not change the other.
			if(isCity("苏州") || isCity("无锡")){
				json.put("channel", "93");
			}else{
				json.put("channel", "71");
			}
			// The tickets list always has two entries, child first and then adult, each a type id
			// with a count that may be 0. For example, 2 adults and 1 child give [{type:childId,
			// number:1}, {type:adultId, number:2}].
			JSONObject obj1 = new JSONObject();
            obj1.put("type", order.ticket.childId);
            obj1.put("number", order.childNum);// 儿童放在第一位
            JSONArray array = new JSONArray();
            array.put(obj1);

            JSONObject obj2 = new JSONObject();
            obj2.put("type", order.ticket.adultId);
            obj2.put("number", order.adultNum);
            array.put(obj2);

			json.put("objlist_tickets", array);
			
			// The phone is sent twice: in plain as mobile and as the DesUtils output under
			// encrypt.
			String des = new DesUtils().encrypt(order.phone);
			json.put("encrypt", des);
			
			// 支付类型：09：中移和包；10:积分;11:支付宝
			if (payType == TicketBuyActivity.ZFB) {
				json.put("pay_type", "11");
				json.put("amount", order.orderPrice);
				json.put("AREA_CODE", SharePreferenceUtil.getAsString(TicketBuyActivity.this, "startcitycode",""));
			} else if (payType == TicketBuyActivity.SCB) {
				json.put("pay_type", "10");
				json.put("AREA_CODE", SharePreferenceUtil.getAsString(TicketBuyActivity.this, "startcitycode",""));
				json.put("amount", order.orderPrice);
			} else if (payType == TicketBuyActivity.YD) {
				json.put("pay_type", "09");
			}
			json.put("source",
					"ANDROID_TICKET_SZBS_" + Util.getVersionCode(this));
			json.put("src", "CLIENT");// 客户端标识
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e.toString());
        }

        param = json.toString();
        // HttpTask receives its arguments positionally: url, JSON body, verify string, and an
        // empty fourth value. commitOrder and every pay request follow the same layout.
        String service = Util.getVerifyString();//安全机制专用
		String url = "http://hi.ticket.example:8080/client/newAddTicketOrder";
		mTask.execute(new String[] { url, param, service, "" });

	}
	
    /*
    * 提交购买请求，生成订单
    * */
    private void commitOrder(String chanel) {
        // The whole build and send is inside one try. Any exception while building logs and closes
        // the progress dialog, so no half-built request goes out.
        try {
            showInfoProgressDialog("正在下单,请稍候...");

            HttpTask mTask = new HttpTask(TASK_ORDER, this);
            JSONObject json = new JSONObject();
            String param = null;
            
            json.put("VERSION", version);
            json.put("U_ID", AccountInfo.uid);
            json.put("MALL_U_ID", AccountInfo.mall_u_id);
            json.put("mile", order.mile);
            json.put("action", "book");
            json.put("subAction", "apply");
            json.put("mobile", order.phone);
            json.put("area", order.ticket.startCity);
            json.put("ridesite_code", order.ticket.startSiteCode);
            json.put("reachsite_code", order.ticket.endSiteCode);
            json.put("ridedate", order.ticket.date);
            json.put("runsId", order.ticket.id); //线路ID
            json.put("insurance", "no"); //是否投保
            json.put("freeNum", 0);
            json.put("privilege", "no"); //是否有优免
            
            // The channel comes from the caller: "71" for YD and "93" for ZFB.
            json.put("channel", chanel);
            // 江阴需加城市
            if(isCity("江阴")){
            	json.put("city", "江阴");
            }
            
            JSONObject obj1 = new JSONObject();
            obj1.put("type", order.ticket.childId);
            obj1.put("number", order.childNum);// 儿童放在第一位
            JSONArray array = new JSONArray();
            array.put(obj1);

            JSONObject obj2 = new JSONObject();
            obj2.put("type", order.ticket.adultId);
            obj2.put("number", order.adultNum);
            array.put(obj2);

            json.put("objlist_tickets", array);
			
			String des = new DesUtils().encrypt(order.phone);
			json.put("encrypt", des);
			
			// 支付类型：09：中移和包；10:积分;11:支付宝
			if (payType == TicketBuyActivity.ZFB) {
				json.put("pay_type", "11");
				json.put("amount", order.orderPrice);
				json.put("AREA_CODE", SharePreferenceUtil.getAsString(TicketBuyActivity.this, "startcitycode",""));
			} else if (payType == TicketBuyActivity.SCB) {
				json.put("pay_type", "10");
				json.put("AREA_CODE", SharePreferenceUtil.getAsString(TicketBuyActivity.this, "startcitycode",""));
				json.put("amount", order.orderPrice);
			} else if (payType == TicketBuyActivity.YD) {
				json.put("pay_type", "09");
			}
			json.put("source",
					"ANDROID_TICKET_SZBS_" + Util.getVersionCode(this));
			json.put("src", "CLIENT");// 客户端标识
            
            param = json.toString();
            String service = Util.getVerifyString();//安全机制专用
			String url = "http://hi.ticket.example:8080/client/newAddTicketOrder";
			mTask.execute(new String[] { url, param, service, "" });
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e.toString());
            hideInfoProgressDialog();
        }
    }

    /**
     * 下单交易完成后，付款中 回调函数： 1、下单成功去支付 2、下单失败提示 3、任务失败关闭支付提示框
     */
    @Override
    public void onSuccess(int id, JSONObject json) {
        // A reply can arrive after the user has left or finish() was called. Skipping it avoids
        // showing dialogs and starting screens from a closing activity.
        if (isFinishing()) {
            return;
        }
        // The dialog is hidden for every task id up front. Branches that send a follow-up request
        // show it again with their own text.
        hideInfoProgressDialog();
        switch (id) {
        case TASK_ORDER:
            try {    
                // optString gives "" when code is absent, so a reply with no code takes the
                // failure branch rather than throwing.
                String status = json.optString("code");
                if ("success".equals(status)) {
                    if (json.has("order_type")) {
                        // Must run before the order_type branches, because they read orderId,
                        // kl_orderId and actualprice, which createOrder has just overwritten from
                        // obj.
                        createOrder(json.getJSONObject("obj"));
                        // 支付类型 check
                        String paytype = json.getString("order_type");
                        if ("09".equals(paytype)) {
                            // optDouble yields NaN for a missing actualprice, hence the isNaN
                            // test. An empty orderno, a missing price or a zero price all
                            // re-enable the button and stay here instead of fetching a token.
                            if (TextUtils.isEmpty(this.order.orderId) || Double.isNaN(order.actualprice) || order.actualprice == 0) {
                                findViewById(R.id.buy_now).setEnabled(true); //留在本页面
                            } else {
                                requestPayInBackground();
                            }
                        } else if ("10".equalsIgnoreCase(paytype)) {// 商城币支付
                            // The coin payment identifies the order by kl_orderId, not by orderno.
                            // Its reply arrives as TASK_SCB_PAY.
                            HttpTask mTask = new HttpTask(TASK_SCB_PAY, this);
                            JSONObject jsonchild = new JSONObject();

                            showInfoProgressDialog("正在支付");
                            try {
                                jsonchild.put("VERSION", version);
                                jsonchild.put("orderId", order.kl_orderId);
                                jsonchild.put("areaCode", SharePreferenceUtil.getAsString(TicketBuyActivity.this, "startcitycode",""));
                                jsonchild.put("payType", "coin");
                                jsonchild.put("terminalId", this.order.phone);
                            } catch (Exception e) {
                                LogUtil.e(LOG_TAG, e.toString());
                            }
                            String param = jsonchild.toString();
                            String url = "http://hi.ticket.example:8080/client/busTicket";
                            String service = Util.getVerifyString();//安全机制专用

                            mTask.execute(new String[] { url, param, service, "" });
                        } 
                        // 支付宝支付
                        else if (paytype.equalsIgnoreCase("11")) {
                        	// Without kl_orderId there is nothing to pay against, so the payment
                        	// request is not sent.
                        	if(TextUtils.isEmpty(this.order.kl_orderId)){
                        		showToast("服务器忙，请稍后再试");
                            	return;
                            }
                        	
                            try {
                            	HttpTask mTask = new HttpTask(TASK_ZFB_PAY, this);
                                JSONObject jsonchild = new JSONObject();
                                jsonchild.put("VERSION", version);
                                
                                jsonchild.put("orderId", order.kl_orderId);
                                jsonchild.put("MALL_U_ID", AccountInfo.mall_u_id);
                                jsonchild.put("areaCode", SharePreferenceUtil.getAsString(TicketBuyActivity.this, "startcitycode",""));
                                jsonchild.put("payType", "cash");
                                jsonchild.put("terminalId", this.order.phone);
                                
                                jsonchild.put("amount", order.orderPrice);
                                jsonchild.put("payFormNew", "only_cash");

                                String param = jsonchild.toString();
                                String url = "http://hi.ticket.example:8080/client/newBusTicket";
                                String service = Util.getVerifyString();//安全机制专用

                                mTask.execute(new String[] { url, param, service, "" });
                                // The dialog is shown after execute; TASK_ZFB_PAY hides it again
                                // when the reply is handled.
                                showInfoProgressDialog("正在进入支付宝页面");
                            	
                            } catch (Exception e) {
                                LogUtil.e(LOG_TAG, "TASK_ZFB_PAY", e);
                                hideInfoProgressDialog();
                            }

                        }
                    }
                } else {// 下单失败
                    // The server's desc, when present, replaces the default text. Status "2" is
                    // the order-failed case on the result screen, while payment outcomes use "0"
                    // and "1".
                    String msg = "生成订单失败，请稍后再试";
                    if (json.has("desc")){
                        msg = json.getString("desc");
                    }
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(this, TicketBookResultActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("status", "2");
                    intent.putExtra("info", msg);
                    intent.putExtra("order_id", this.order.kl_orderId);
                    intent.putExtra("ticket", this.order.ticket);
                    startActivity(intent);
                }
                
            } catch (Exception e) {
                LogUtil.w(LOG_TAG, e.toString());
            }
            break;
            
        case TASK_BUY:
            try {
                // Unlike TASK_ORDER, getString throws when code is absent. The finally block
                // closes this screen in every outcome, including that one.
                String status = json.getString("code");
                if ("success".equals(status)) {
                    Intent intent = new Intent(this, TicketBookResultActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("status", "0");
                    intent.putExtra("info","");
                    intent.putExtra("order_id", this.order.kl_orderId);
                    intent.putExtra("ticket", this.order.ticket);
                    startActivity(intent);
                } else {
                    String msg = "支付失败，请重新购买";
                    if (json.has("desc")){
                        msg = json.getString("desc");
                    }
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(this, TicketBookResultActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("status", "1");
                    intent.putExtra("info", msg);
                    intent.putExtra("ticket", this.order.ticket);
                    intent.putExtra("order_id", this.order.kl_orderId);
                    startActivity(intent);
                }

            } catch (Exception e) {
                LogUtil.w(LOG_TAG, e.toString());
            } finally {
                finish();
            }
            break;
            
        case TASK_SCB_PAY:
            try{
                // Repeats the hide from the top of onSuccess. The button is re-enabled before
                // parsing, so the short-balance branch leaves the user able to pick another
                // method.
                hideInfoProgressDialog();
                findViewById(R.id.buy_now).setEnabled(true);
                LogUtil.e(LOG_TAG, "" + json);
                // FLAG "0" means paid and "-13" means short balance, which stays on this screen.
                // Any other value goes to the result screen as a failure. A missing FLAG makes
                // getString throw, and the catch below closes this screen.
                String obj = json.getString("FLAG");
                
                if ("0".equals(obj)) {
                    Intent intent = new Intent(this,TicketBookResultActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("status", "0");
                    intent.putExtra("info","");
                    // The result screen gets orderno here, while the TASK_ORDER failure and
                    // TASK_BUY paths pass kl_orderId under the same key.
                    intent.putExtra("order_id", this.order.orderId);
                    intent.putExtra("ticket", this.order.ticket);
                    finish();
                    startActivity(intent);
                } else if ("-13".equals(obj)) {//余额不足
                	// Recorded so that if a TASK_SCB_PAY call later fails outright, onException
                	// repeats this balance message instead of opening the result screen.
                	SCBTAG = 1;
                	showToast("商城币余额不足，请选择其他支付方式");
                } else {
                    String msg = "支付失败，请重新购买或者到我的车票中重新支付";
                    if (json.has("desc")){
                        msg = json.getString("desc");
                    }
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(this, TicketBookResultActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("status", "1");
                    intent.putExtra("info", msg);
                    intent.putExtra("ticket", this.order.ticket);
                    intent.putExtra("order_id", this.order.orderId);
                    finish();
                    startActivity(intent);
                }
            }catch (Exception e){
                hideInfoProgressDialog();
                finish();
                LogUtil.w(LOG_TAG, e.toString());
                showToast("网络异常");
            }
            break;	
        case TASK_SCB:// 积分商城币下单
            // Re-enabled before parsing, so every outcome of this order step, including a failed
            // one, leaves the user able to tap again.
            findViewById(R.id.buy_now).setEnabled(true);
            try {
            	String status = json.getString("code");
            	if ("success".equals(status)) {
            		if (json.has("order_type")) {
                        createOrder(json.getJSONObject("obj"));
                        // The confirm screen receives this order object as createOrder left it. An
                        // empty kl_orderId stops here with a toast instead.
                        if (TextUtils.isEmpty(this.order.kl_orderId)) {
                            showToast("服务器忙，请稍后再试");
                            return;
                        }

                        Intent intent = new Intent(this, TicketScbPayConfirmActivty.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("order", this.order);
                        startActivity(intent);
                    }
            	} else {
            		showToast("下单失败");
            	}
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        case TASK_ZFB_PAY:// 支付宝支付 获取页面
        	LogUtil.e(LOG_TAG, "" + json);
            hideInfoProgressDialog();
            findViewById(R.id.buy_now).setEnabled(true);
            // 跳到第三方支付页面
            if(json.has("FLAG")){
                try {
					if(json.getString("FLAG").equals("0")){
						if (json.has("REDIRECT_URL")) {
							String startPayUrl = json.getString("REDIRECT_URL");
							LogUtil.e(LOG_TAG, startPayUrl);
							
							// The redirect URL is saved under the "URL" preference key as well as
							// passed in the intent.
							SharePreferenceUtil.setString(TicketBuyActivity.this, "URL", startPayUrl);
			                startPay(startPayUrl);
						}
					}else{
						Toast.makeText(TicketBuyActivity.this, "支付失败", Toast.LENGTH_LONG).show();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					hideInfoProgressDialog();
				}   
            }
            break;
          }
    }
    
	/**
	 * Request code 9 brings the WebViewActivity result back to onActivityResult, which treats it
	 * like the token cashier's code 0.
	 */
	private void startPay(String startPayUrl) {

		if (startPayUrl != null) {

			Intent intent = new Intent(TicketBuyActivity.this,
					WebViewActivity.class);
			intent.putExtra("URL", startPayUrl);

			intent.putExtra("pay", 1);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 9);
		}
	}

    /**
     * Receives the token from requestPay on the main thread. A null or empty token re-enables the
     * button for a retry. TIME and SECOND, the order's remaining minutes and seconds, are added
     * only when the screen was opened with PAY.
     */
    private void payByUnionPay(String token) {
        hideInfoProgressDialog();

        if (!TextUtils.isEmpty(token)) {
            Intent intent = new Intent(this, WapPayActivity.class);
            int leftminute = Util.leftTime(order.time);
            if (getIntent().getBooleanExtra("PAY", false)) {
            	intent.putExtra("TIME", leftminute);
            	intent.putExtra("SECOND", Util.leftSecond(order.time));
			}
            intent.putExtra("TOKEN", token);
            startActivityForResult(intent, 0);
        } else {
            Toast.makeText(this, "提交支付请求失败，请稍后再试", Toast.LENGTH_LONG).show();
            findViewById(R.id.buy_now).setEnabled(true);
        }
    }

    /** Fetches the payment token off the main thread, then opens the cashier with it. */
    private void requestPayInBackground() {
        // requestPay blocks on the ProvincePayUtil request, so it runs in doInBackground.
        // onPreExecute and onPostExecute run on the main thread, where the dialog and
        // startActivity calls belong.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                showInfoProgressDialog();
            }

            @Override
            protected String doInBackground(
                    Void... params) {
                return requestPay();
            }

            @Override
            protected void onPostExecute(String result) {
                payByUnionPay(result);
            }
        }.execute();
    }

    /**
     * Joins the request values with no separators into singVal, in the same order their keys
     * appear in params. It hashes that string with MD5 and an empty key, then hashes the result
     * again with the merchant key. The outcome is the hmac sent first in params and also handed to
     * setHeader.
     */
    private String requestPay() {
        ProvincePayUtil interfaceUtil = ProvincePayUtil.getInstance();
        String key="";
        StringBuilder singVal = new StringBuilder();
        String callbackUrl = "http://wap.buspay.example/cylmwap/wap_pay_success.jsp";
        String ipAddress = "172.0.0.1";
        String merId = "";
        String notifyUrl = "http://203.0.113.10:8888/pay_web/pay_web_notify.jsp";
        String urltoken = "";
        StringBuilder params = new StringBuilder();
        String allowNote = "0";
        // 元转分，四舍五入避免浮点误差
        String amount = String.valueOf(Math.round(order.orderPrice * 100));
        String authorizeMode = "WAP";
        String banks = "";
        // The merchant id and signing key are chosen per start city and start site, so both feed
        // the hmac above.
        TicketCodeUtil.TicketCode ticketCode = TicketCodeUtil
                .getTicketCode(order.ticket.startCity, order.ticket.startSite);
        merId = ticketCode.code;
        key = ticketCode.key;
        String currency = "CNY";
        String deliverFlag = "0";
        String invoiceFlag = "0";
        String orderDate = new SimpleDateFormat("yyyyMMdd", Locale.CHINA)
                .format(new Date());
        // A 14-digit local timestamp followed by orderId. Two requests for the same order within
        // one second would therefore produce the same requestId.
        String serilId = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA)
                .format(new Date()) + order.orderId;
        String orderId = order.orderId;
        String pageStyle = "";

        // period is the order's remaining minutes from Util.leftTime, the same count payByUnionPay
        // passes as TIME.
        int leftMinute = Util.leftTime(order.time);
        LogUtil.e(LOG_TAG, "leftMinute = " + leftMinute);
        String period = String.valueOf(leftMinute);
        String periodUnit = "3";
        String productDesc = "汽车票支付";
        String productId = "TICKET";
        String productName = "ST_TICKET";
        String reserved = "reserved";
        String userToken = AccountInfo.terminalId;

        singVal.append(callbackUrl).append(ipAddress).append(merId)
                .append(notifyUrl).append("123@126.com").append(userToken)
                .append(serilId).append("MD5").append("DODIRECTPAYMENT")
                .append("1.0.0").append(allowNote).append(amount).append(authorizeMode)
                .append(banks).append(currency).append(deliverFlag)
                .append(invoiceFlag).append(orderDate).append(orderId)
                .append(pageStyle).append(period).append(periodUnit)
                .append(productDesc).append(productId).append(productName)
                .append(reserved).append(userToken);
        LogUtil.v(LOG_TAG, "singVal.toString() = " + singVal.toString());
        String signVal = CryptUtilImpl.cryptMd5(singVal.toString(), "");
        String signed = CryptUtilImpl.cryptMd5(signVal,key);
        LogUtil.v(LOG_TAG, "signed = " + signed);

        params.append("hmac=").append(signed);
        params.append("&&").append("callbackUrl=").append(callbackUrl);
        params.append("&ipAddress=").append(ipAddress);
        params.append("&merchantId=").append(merId);
        params.append("&notifyUrl=").append(notifyUrl);
        params.append("&notifyEmail=").append("123@126.com");
        params.append("&notifyMobile=").append(userToken);
        params.append("&requestId=").append(serilId);
        params.append("&signType=").append("MD5");
        params.append("&type=").append("DODIRECTPAYMENT");
        params.append("&version=").append("1.0.0");
        params.append("&allowNote=").append(allowNote);
        params.append("&amount=").append(amount);
        params.append("&authorizeMode=").append(authorizeMode);
        params.append("&banks=").append(banks);
        params.append("&currency=").append(currency);
        params.append("&deliverFlag=").append(deliverFlag);
        params.append("&invoiceFlag=").append(invoiceFlag);
        params.append("&orderDate=").append(orderDate);
        params.append("&orderId=").append(orderId);
        params.append("&pageStyle=").append(pageStyle);
        params.append("&period=").append(period);
        params.append("&periodUnit=").append(periodUnit);
        params.append("&productDesc=").append(productDesc);
        params.append("&productId=").append(productId);
        params.append("&productName=").append(productName);
        params.append("&reserved=").append(reserved);
        params.append("&userToken=").append(userToken);
        // The relay endpoint can be overridden through the pay.relay.url system property;
        // otherwise the built-in default is used.
        urltoken = System.getProperty("pay.relay.url", "http://203.0.113.20:60020/ips/APITrans2");
        // setHeader must receive the signature and requestId before getResult sends params.
        // getResult's return value is the token passed on to payByUnionPay.
        interfaceUtil.setHeader(order,urltoken, callbackUrl, signed, ipAddress,merId, notifyUrl, serilId);
        String token = interfaceUtil.getResult(params.toString());
        return token;
    }

    @Override
    public void onException(int id) {
        // Runs for every task id: the dialog is closed, the button re-enabled and a generic toast
        // queued. A task-specific toast may then follow it.
        hideInfoProgressDialog();
        findViewById(R.id.buy_now).setEnabled(true);
        showToast("服务器忙，请稍后再试");
        if (id == TASK_ORDER) {
            Toast.makeText(this, "连接服务器失败，请稍后再试", Toast.LENGTH_LONG).show();
        }
        else if (id == TASK_BUY) {
            Toast.makeText(this, "连接服务器失败，请重新购买或者到我的车票中重新支付", Toast.LENGTH_LONG).show();
        }
        else if (id == TASK_SCB_PAY){
            // A flag left at 1 by an earlier short-balance reply turns this failure into the
            // balance message, and is cleared so later failures open the result screen.
            if (SCBTAG == 1) {
            	SCBTAG = 0;
            	showToast("商城币余额不足，请选择其他支付方式");
            } else {
            	Intent intent = new Intent(this, TicketBookResultActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("status", "1");
                intent.putExtra("info","");
                intent.putExtra("ticket", this.order.ticket);
                startActivity(intent);
                Toast.makeText(this, "支付繁忙，具体信息以短信通知为准", Toast.LENGTH_LONG).show();	
            }	
        }
        else if(id == TASK_ZFB_PAY) {
        	Toast.makeText(this, "连接服务器失败，请重新购买或者到我的车票中重新支付", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requests the first page (0 to 10) of status "10" orders for the current terminal over an
     * open-ended date range, under task id 90.
     */
    private void doRefresh(){
  	  	HttpTask mTask = new HttpTask(90, this);
	    String url = null;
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

	        url = "http://hi.ticket.example:8080/client/ticket/query_ticket";
	        String service = Util.getVerifyString();//安全机制专用
	        mTask.execute(new String[]{url, json.toString(), service, ""});
	    } catch (Exception e) {
	    }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs for every returning activity, whatever the request code, before the result screen
        // opens.
        doRefresh();
        // Defaults to failure status "1". Only request code 0 or 9, with data carrying STATUS
        // "OK", turns it into "0". A cancelled cashier that returns null data therefore shows the
        // failure text.
        String status = "1";
        String info = "获取支付状态失败，请至详情页查看";
        if ((requestCode == 0 || requestCode == 9) && data != null){
            if ("OK".equals(data.getStringExtra("STATUS"))){
                status = "0";
                info = "汽车票购买成功";
            }
        }
        Intent intent = new Intent(this, TicketBookResultActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("status", status);
        intent.putExtra("info", info);
        intent.putExtra("ticket", this.order.ticket);
        intent.putExtra("order_id", this.order.orderId);
        startActivity(intent);

        // This screen closes after handing off, so going back from the result screen does not
        // return to a spent order.
        finish();
    }

    /**
     * Overwrites the order, including the ticket's date and time, with the server's copy. A
     * missing key leaves "" for strings and NaN for money and actualprice, which the TASK_ORDER
     * checks rely on.
     */
    private void createOrder(JSONObject obj) throws Exception {
        order.orderId = obj.optString("orderno");
        order.kl_orderId = obj.optString("kl_orderId");
        order.time = obj.optString("order_time");
        order.ticket.time = obj.optString("runsTime");
        order.ticket.date = obj.optString("ridedate");
        order.content = obj.optString("content");
        order.seatno = obj.optString("seatno");
        order.money = obj.optDouble("money");
        order.actualprice = obj.optDouble("actualprice");
        order.payType=obj.optString("pay_type");
        order.description=obj.optString("description");
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
}
