/*
 * Stand-in of the outside billing services (see StubServer): the CMPay relay (/ips/APITrans2, reached
 * through the "pay.relay.url" setting), the CMPay WAP cashier, the cash pay page and the success page.
 * They are plain stand-ins: every payment stays unpaid, and the cashier page only leads on to the
 * merchant's success page once a test has called markPaid for the order.
 */
package com.chinamobile.mobileticket.stub;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PayRoutes {

	static final String SUCCESS_PAGE = "http://wap.buspay.example/cylmwap/wap_pay_success.jsp";
	/** Relay sessions: SESSIONID to {orderNo, amount, callbackUrl}. */
	static final Map<String, Map<String, String>> sessions = new HashMap<>();
	private static int next = 1;

	/** Test hook only: the user has paid this order (order number or kl order id). */
	public static void markPaid(String orderNo) throws Exception {
		JSONObject order = TicketRoutes.findOrder(orderNo);
		if (order != null) TicketRoutes.markPaid(order);
	}

	static String cashierUrl(String orderNo, double amount, String returnUrl) throws Exception {
		return "http://wap.pay.example/cashier?orderNo=" + orderNo + "&amount=" + amount
				+ (returnUrl.length() > 0 ? "&returnUrl=" + URLEncoder.encode(returnUrl, "UTF-8") : "");
	}

	static void register() {
		StubServer.raw("/ips/APITrans2", (ex, body) -> {
			Map<String, String> p = StubServer.params(ex.getRequestURI().getRawQuery());
			p.putAll(StubServer.params(new String(body, StandardCharsets.UTF_8)));
			JSONObject order = TicketRoutes.findOrder(String.valueOf(p.get("orderId")));
			String reply;
			if (order == null || p.get("merchantId") == null || p.get("merchantId").length() == 0) {
				reply = "returnCode=100001&message=invalid order";
			} else {
				String session = "S" + System.currentTimeMillis() + (next++);
				Map<String, String> s = new HashMap<>();
				s.put("orderNo", order.getString("orderNo"));
				s.put("amount", p.get("amount"));
				s.put("callbackUrl", p.get("callbackUrl"));
				synchronized (sessions) {
					sessions.put(session, s);
				}
				reply = "returnCode=000000&SESSIONID=" + session;
			}
			StubServer.send(ex, 200, "text/plain;charset=GB2312", reply.getBytes(Charset.forName("GB2312")));
		});
		StubServer.raw("/wap/OWAPPUB2/WapFormTrans1.dow", (ex, body) -> {
			Map<String, String> s;
			synchronized (sessions) {
				s = sessions.get(StubServer.params(ex.getRequestURI().getRawQuery()).get("sessionId"));
			}
			if (s == null) {
				StubServer.sendHtml(ex, page("会话已失效", "", null));
			} else {
				String fen = s.get("amount");
				page(ex, s.get("orderNo"), "￥" + (fen == null ? "" : Double.parseDouble(fen) / 100), s.get("callbackUrl"));
			}
		});
		StubServer.raw("/cashier", (ex, body) -> {
			Map<String, String> p = StubServer.params(ex.getRequestURI().getRawQuery());
			String back = p.get("returnUrl");
			page(ex, p.get("orderNo"), "￥" + p.get("amount"), back == null || back.length() == 0 ? SUCCESS_PAGE : back);
		});
		StubServer.raw("/cylmwap/wap_pay_success.jsp", (ex, body) -> StubServer.sendHtml(ex, page("支付成功", "", null)));
		for (int i = 1; i <= 3; i++) {
			final String[] titles = { "", "没有手机支付账户", "账户余额不足", "充值成功后支付" };
			final int n = i;
			StubServer.raw("/cylmwap/mobileTicketHelp/pay" + i + ".html", (ex, body) -> StubServer.sendHtml(ex, page(titles[n], "请按页面提示在手机支付账户中操作。", null)));
		}
	}

	/** The pay page of an order: waiting while unpaid, a link on to the success page once paid. */
	private static void page(com.sun.net.httpserver.HttpExchange ex, String orderNo, String amount, String next) throws Exception {
		JSONObject order = TicketRoutes.findOrder(String.valueOf(orderNo));
		if (order == null) {
			StubServer.sendHtml(ex, page("订单不存在", "", null));
		} else if (order.optBoolean("paid")) {
			StubServer.sendHtml(ex, page("支付成功", "订单 " + orderNo + " " + amount, next));
		} else {
			StubServer.sendHtml(ex, page("待支付", "订单 " + orderNo + " 应付 " + amount + "，尚未支付", null));
		}
	}

	private static String page(String title, String text, String next) {
		return "<html><head><meta charset=\"UTF-8\"><title>" + title + "</title>"
				+ (next == null ? "" : "<meta http-equiv=\"refresh\" content=\"0;url=" + next + "\">")
				+ "</head><body><h3>" + title + "</h3><p>" + text + "</p>"
				+ (next == null ? "" : "<a id=\"next\" href=\"" + next + "\">返回商户</a>") + "</body></html>";
	}
}
