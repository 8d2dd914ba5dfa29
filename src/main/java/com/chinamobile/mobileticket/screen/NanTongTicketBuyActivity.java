/*
 * Confirms and buys a coach ticket for the order passed in as the "order" extra. Pressing buy
 * posts a createOrder request. Its success reply stores the order number and at once triggers a
 * pay request, whose reply gives a payment page that opens in WebViewActivity with request code 9.
 * When that page returns, onActivityResult posts an order list refresh, forwards a paid or unknown
 * status to TicketBookResultActivity, and finishes. Any request failure also goes to the result
 * screen, with status "2", and the shared order object gains orderId and type from the first
 * reply.
 */
package com.chinamobile.mobileticket.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.chinamobile.mobileticket.R;
import com.chinamobile.mobileticket.model.AccountInfo;
import com.chinamobile.mobileticket.model.TicketOrder;
import com.chinamobile.mobileticket.util.HttpTask;
import com.chinamobile.mobileticket.util.HttpTaskListener;
import com.chinamobile.mobileticket.util.LogUtil;
import com.chinamobile.mobileticket.util.PreferenceUtil;
import com.chinamobile.mobileticket.util.SharePreferenceUtil;
import com.chinamobile.mobileticket.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 南通汽车票购票界面
 *
 */
public class NanTongTicketBuyActivity extends BaseActivity implements HttpTaskListener, View.OnClickListener {
    public static final String LOG_TAG = "NanTongTicketBuyActivity";
    /**
     * Task ids passed back to onSuccess and onException to tell the order reply from the payment
     * reply.
     */
    public static final int TASK_ORDER = 0;
    public static final int TASK_PAY = 1;
    /**
     * Read from the intent in onCreate and used by every step, so the screen cannot open without
     * it.
     */
    private TicketOrder order;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_buy);
        setHeadTitle(R.string.storealliance_ticket_confirm_title);
        // The order must already carry its ticket, counts and prices. The count label shows adults
        // plus children; for example, 2 adults and 1 child show 3.
        order = (TicketOrder) getIntent().getSerializableExtra("order");
        ((TextView) findViewById(R.id.ticket_start)).setText(order.ticket.startSite);
        ((TextView) findViewById(R.id.ticket_end)).setText(order.ticket.endSite);
        ((TextView) findViewById(R.id.ticket_price)).setText("￥" + Util.getNumber(order.ticket.price));
        ((TextView) findViewById(R.id.ticket_buy_num)).setText(String.valueOf(order.adultNum + order.childNum));
        ((TextView) findViewById(R.id.ticket_cost)).setText("￥" + Util.getNumber(order.orderPrice));
        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.buy_now).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables buy each time the screen comes back, since commitOrder disables it while a
        // request is pending.
        findViewById(R.id.buy_now).setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_return:
                finish();
                break;
            case R.id.buy_now:
                commitOrder();
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * 下单
     */
    private void commitOrder() {
        try {
            // Disabling first stops a second order while this one is in flight; onSuccess and
            // onException enable it again.
            findViewById(R.id.buy_now).setEnabled(false);
            showInfoProgressDialog("正在下单,请稍候...");
            HttpTask task = new HttpTask(TASK_ORDER, this);
            JSONObject json = new JSONObject();
            json.put("mobile", AccountInfo.terminalId);
            json.put("U_ID", AccountInfo.mall_u_id);
            json.put("area", order.ticket.startCity);//出发市名称
            //出发市code
            json.put("areaCode", SharePreferenceUtil.getAsString(this, "startcitycode", ""));
            json.put("ridesite_code", order.ticket.startSiteCode);//乘车站code
            json.put("reachsite_code", order.ticket.endSiteCode);//到达站code
            json.put("reachCode", order.ticket.endProvinceCode);//到达站所在地区code
            json.put("ridedate", order.ticket.date);//乘车时间
            json.put("runsId", order.ticket.id);//班次ID
            json.put("insurance", "no");//是否要保险
            json.put("freeNum", 0);//赠送票数
            json.put("privilege", "no");//是否是优惠票
            // Both ticket types are always sent, children first and then adults, even when one
            // count is zero.
            JSONArray array = new JSONArray();
            //儿童票
            JSONObject obj = new JSONObject();
            obj.put("type", order.ticket.childId);//儿童类型id
            obj.put("number", order.childNum);//儿童类型数量
            array.put(obj);
            //成人票
            JSONObject obj1 = new JSONObject();
            obj1.put("type", order.ticket.adultId);//成人类型id
            obj1.put("number", order.adultNum);//成人类型数量
            array.put(obj1);
            json.put("objlist_tickets", array);
            json.put("tsource", "2");//支付源
            json.put("passengers", order.passengers);//乘客信息
            json.put("result", order.ticket.result);
            String kw = Util.getVerifyString();
            String sid = SharePreferenceUtil.getAsString(this, "SID", "");
            // The verification string and session id go as separate execute arguments beside the
            // body, not inside the JSON.
            task.execute("http://api.mobileticket.example:8080/client_new/v1/ticket/createOrder", json.toString(), kw, sid);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "commitOrder()", e);
            // A failure while building the request is reported like a failed order, which opens
            // the result screen with status "2".
            onException(TASK_ORDER);
        }
    }

    /**
     * 提交支付
     */
    private void pay() {
        // Called only after an order reply with a non-empty order number. The amount is sent as
        // formatted yuan from Util.getNumber, and the session id is read through PreferenceUtil
        // from the "MobileTicket" store.
        try {
            showInfoProgressDialog();
            HttpTask task = new HttpTask(TASK_PAY, this);
            JSONObject jsonchild = new JSONObject();
            jsonchild.put("RETURN_URL", "http://wap.mobileticket.example/cylmwap/wap_pay_success.jsp");
            jsonchild.put("orderno", order.orderId);//订单号
            jsonchild.put("mobile", AccountInfo.terminalId);//手机号码
            jsonchild.put("money", Util.getNumber(order.orderPrice));//金额(元)
            jsonchild.put("startCity", order.ticket.startCity);//出发地
            jsonchild.put("startSite", order.ticket.startSite);//出发站
            String kw = Util.getVerifyString();
            String sid = PreferenceUtil.getValue(this, "MobileTicket", "SID", "");
            task.execute("http://api.mobileticket.example:8080/client_new/v1/ticket/pay", jsonchild.toString(), kw, sid);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, "pay()", e);
            onException(TASK_PAY);
        }
    }

    @Override
    public void onSuccess(int id, JSONObject json) {
        // Replies that arrive once the activity is finishing are dropped. The refresh reply, id
        // 90, matches no case below, so it only hides the dialog and re-enables buy.
        if (!isFinishing()) {
            hideInfoProgressDialog();
            findViewById(R.id.buy_now).setEnabled(true);
            try {
                switch (id) {
                    case TASK_ORDER:
                        // The order reply signals success in "code", while the pay reply below
                        // uses "msg". A successful order without orderno is treated as a failure.
                        if ("success".equals(json.optString("code"))) {
                            order.orderId = json.optString("orderno");//订单号
                            order.type = json.optString("type");
                            if (Util.isNotEmpty(order.orderId)) {
                                pay();
                            } else {
                                onException(id);
                            }
                        } else {
                            // The server message is shown on the result screen, falling back to
                            // the generic failure text when it is empty.
                            String msg = json.optString("msg");
                            if (Util.isEmpty(msg)) {
                                msg = "生成订单失败，请稍后再试";
                            }
                            startToResult(msg, "2");
                        }
                        break;
                    case TASK_PAY:
                        if ("success".equals(json.optString("msg"))) {
                            String url = json.optString("REDIRECT_URL");//支付链接
                            if (Util.isNotEmpty(url)) {
                                // The payment address is also saved under "URL" in preferences
                                // before the page opens.
                                SharePreferenceUtil.setString(this, "URL", url);
                                startPay(url);
                            } else {
                                onException(id);
                            }
                        } else {
                            onException(id);
                        }
                        break;
                }
            } catch (Exception e) {
                // Any exception, including one from pay or startPay, is reported as a failure of
                // the task being handled.
                LogUtil.e(LOG_TAG, "onSuccess()-" + (id == TASK_ORDER ? "TASK_ORDER" : "TASK_PAY"), e);
                onException(id);
            }
        }
    }

    @Override
    public void onException(int id) {
        // Ignored once finishing. Order and pay failures open the result screen with status "2"
        // and different texts; other ids only hide the dialog and re-enable buy.
        if (!isFinishing()) {
            hideInfoProgressDialog();
            findViewById(R.id.buy_now).setEnabled(true);
            if (id == TASK_ORDER) {
                String msg = "生成订单失败，请稍后再试";
                startToResult(msg, "2");
            } else if (id == TASK_PAY) {
                startToResult("支付失败，请重新购买或者到我的车票中重新支付", "2");
            }
        }

    }

    /**
     * 启动支付
     *
     * @param payUrl
     */
    private void startPay(String payUrl) {
        Intent intent = new Intent(this, WebViewActivity.class);
        // Opened for result with request code 9 and extra pay=1; onActivityResult counts only code
        // 9 with STATUS "OK" as paid.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("URL", payUrl);
        intent.putExtra("pay", 1);
        startActivityForResult(intent, 9);
    }

    private void doRefresh() {
        // Posts an order list query for status "10" over a wide date range and the first ten
        // entries, under task id 90.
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
            task.execute("http://api.mobileticket.example:8080/client/ticket/query_ticket", json.toString(), kw, "");
        } catch (Exception e) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // finish follows right away, so the refresh reply is dropped by the isFinishing checks
        // when it arrives.
        doRefresh();
        String msg = "获取支付状态失败，请至详情页查看";
        // Status "1" with the unknown-state message is the default for any other return, including
        // a page closed with no data.
        String status = "1";
        if (requestCode == 9 && data != null && "OK".equals(data.getStringExtra("STATUS"))) {
            status = "0";
            msg = "汽车票购买成功";
        }
        startToResult(msg, status);
        finish();
    }

    private void startToResult(String message, String status) {
        // Passes status, message, ticket and order number to TicketBookResultActivity; the order
        // number is unset if no order was created. Callers decide whether to finish.
        Intent intent = new Intent(this, TicketBookResultActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("status", status);
        intent.putExtra("info", message);
        intent.putExtra("ticket", order.ticket);
        intent.putExtra("order_id", order.orderId);
        startActivity(intent);
    }
}
