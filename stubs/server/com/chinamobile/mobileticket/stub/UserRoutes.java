/*
 * Stand-in of the ticket service's account calls (see StubServer): login with the users of data.json
 * ("users"), the user tab's mileage, order count, score, coin and SMS switch, my tickets (the orders
 * that TicketRoutes keeps), continue-pay, cancel, the ticket SMS, and score to coin with an SMS code.
 * Coins are TicketRoutes' balances, so coins got here pay in the ticket flow. Texts "sent" to a
 * number are kept in an outbox, each with its sender.
 */
package com.chinamobile.mobileticket.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserRoutes {

	/** Score given for one mall coin, as the app counts it. */
	static final int SCORE_PER_COIN = 67;
	static final String SMS_SENDER = "10658585";
	/** Session id to user. */
	static final Map<String, JSONObject> sessions = new HashMap<>();
	/** The last exchange code sent to each number, until it is used. */
	static final Map<String, String> captchas = new HashMap<>();
	/** Texts sent: {number, sender, text}. */
	static final List<String[]> outbox = new ArrayList<>();
	private static int next = 1;

	/** The last text sent to this number, as {sender, text}, or null. */
	public static synchronized String[] lastSms(String mobile) {
		for (int i = outbox.size() - 1; i >= 0; i--) {
			if (outbox.get(i)[0].equals(mobile)) return new String[] { outbox.get(i)[1], outbox.get(i)[2] };
		}
		return null;
	}

	static JSONObject user(String key, String value) throws Exception {
		JSONArray users = StubData.data.getJSONArray("users");
		for (int i = 0; value != null && i < users.length(); i++) {
			if (value.equals(users.getJSONObject(i).optString(key))) return users.getJSONObject(i);
		}
		return null;
	}

	/** The orders of the ticket flow (TicketRoutes), the newest first, of one number. */
	static List<JSONObject> ordersOf(String mobile) {
		List<JSONObject> list = new ArrayList<>();
		synchronized (TicketRoutes.class) {
			for (JSONObject o : TicketRoutes.orders) {
				if (o.optString("mobile").equals(mobile)) list.add(0, o);
			}
		}
		return list;
	}

	/** Kilometres of an order's schedule ("行驶里程"), 0 when unknown. */
	static int km(JSONObject order) throws Exception {
		JSONObject s;
		synchronized (TicketRoutes.class) {
			s = TicketRoutes.schedules.get(order.optString("runsId"));
		}
		if (s == null) return 0;
		JSONArray attrs = s.getJSONArray("objlist_attributes");
		for (int i = 0; i < attrs.length(); i++) {
			if ("行驶里程".equals(attrs.getJSONObject(i).optString("name"))) {
				return Integer.parseInt(attrs.getJSONObject(i).getString("value").replace("公里", ""));
			}
		}
		return 0;
	}

	static double coin(String mobile) {
		synchronized (TicketRoutes.class) {
			return TicketRoutes.coins.getOrDefault(mobile, 0d);
		}
	}

	static synchronized void send(String mobile, String text) {
		outbox.add(new String[] { mobile, SMS_SENDER, text });
	}

	static JSONObject flag(String flag, String msg) throws Exception {
		return new JSONObject().put("flag", flag).put("msg", msg);
	}

	static void register() {
		JSONArray users = StubData.data.optJSONArray("users");
		for (int i = 0; users != null && i < users.length(); i++) {
			JSONObject u = users.optJSONObject(i);
			synchronized (TicketRoutes.class) {
				TicketRoutes.coins.putIfAbsent(u.optString("TERMINAL_ID"), u.optDouble("coin", 0));
			}
		}
		StubServer.json("/client_new/v1/user/userLoginNew", (req, ex) -> {
			JSONObject u = user("username", req.optString("username"));
			if (u == null) return flag("10-04", "无此用户");
			if (!u.getString("password").equals(req.optString("password"))) return flag("10-10", "密码错误，请重新输入");
			String sid = "SID" + u.getString("U_ID") + "-" + (next++);
			synchronized (sessions) {
				sessions.put(sid, u);
			}
			JSONObject answer = flag("00-00", "登录成功").put("SID", sid).put("U_ID", u.get("U_ID"))
					.put("TERMINAL_ID", u.get("TERMINAL_ID")).put("USER_NAME", u.get("USER_NAME"))
					.put("AREA_CODE", u.get("AREA_CODE")).put("TOKEN", "T" + sid);
			if (u.getString("GRADE_NAME").length() > 0) answer.put("GRADE_NAME", u.get("GRADE_NAME"));
			return answer;
		});
		// Mileage: the user's own plus the kilometres of each paid order; "ticket" counts the paid orders.
		StubServer.json("/client/ticket/query_num", (req, ex) -> {
			JSONObject u = user("TERMINAL_ID", req.optString("mobile"));
			if (u == null) return new JSONObject().put("mile", "").put("ticket", "0");
			int mile = u.getInt("mile"), paid = 0;
			for (JSONObject o : ordersOf(u.getString("TERMINAL_ID"))) {
				if (o.optBoolean("paid")) {
					paid++;
					mile += km(o);
				}
			}
			return new JSONObject().put("mile", String.valueOf(mile)).put("ticket", String.valueOf(paid));
		});
		StubServer.json("/client/getUserScoreCoin", (req, ex) -> {
			JSONObject u = user("TERMINAL_ID", req.optString("TERMINAL_ID"));
			if (u == null) return new JSONObject().put("msg", "用户不存在");
			return new JSONObject().put("SCORE", u.getInt("score"))
					.put("COIN_POINT", Math.round(coin(u.getString("TERMINAL_ID")) * 100)).put("TYPE", 0);
		});
		// SMSVALUE "0" is on, as the app reads it.
		StubServer.json("/client/ticket/update_sms", (req, ex) -> {
			JSONObject u = user("U_ID", req.optString("U_ID"));
			if (u == null) return new JSONObject().put("msg", "用户不存在");
			u.put("sms", req.optBoolean("ISSMSPROMPT"));
			return new JSONObject().put("SMSVALUE", u.getBoolean("sms") ? "0" : "1");
		});
		StubServer.json("/client_new/v1/ticket/orderDetail", (req, ex) -> {
			List<JSONObject> all = ordersOf(req.optString("mobile"));
			int size = Math.max(1, req.optInt("pagesize", 20)), from = (Math.max(1, req.optInt("pageno", 1)) - 1) * size;
			JSONArray page = new JSONArray();
			for (int i = from; i < all.size() && i < from + size; i++) page.put(all.get(i));
			return new JSONObject().put("code", "success").put("objlist", page);
		});
		StubServer.json("/client_new/v1/ticket/continuePay", (req, ex) -> {
			JSONObject o = TicketRoutes.findOrder(req.optString("orderno"));
			if (o == null || !o.optString("mobile").equals(req.optString("mobile"))) return flag("01-01", "订单不存在");
			if (!"未支付".equals(o.optString("status"))) return flag("01-02", "订单已" + o.optString("status").replace("已", "") + "，不能支付");
			return flag("00-00", "").put("REDIRECT_URL",
					PayRoutes.cashierUrl(o.getString("orderNo"), o.getDouble("money"), req.optString("RETURN_URL")));
		});
		StubServer.json("/client_new/v1/ticket/cancel", (req, ex) -> {
			JSONObject o = TicketRoutes.findOrder(req.optString("orderno"));
			if (o == null) return flag("01-01", "订单不存在");
			synchronized (TicketRoutes.class) {
				if (!"未支付".equals(o.optString("status"))) return flag("01-02", "订单" + o.optString("status") + "，不能取消");
				o.put("status", "已取消");
			}
			return flag("00-00", "订单已取消");
		});
		StubServer.json("/client/sendTicketInfoSMS", (req, ex) -> {
			JSONObject o = TicketRoutes.findOrder(req.optString("order_no"));
			String mobile = req.optString("TERMINAL_ID");
			if (o == null || !o.optString("mobile").equals(mobile)) return StubServer.fail("订单不存在");
			send(mobile, "【手机购票】订单" + o.getString("orderNo") + "：" + o.optString("content") + "，共" + o.optInt("number")
					+ "张，" + o.optString("status") + "。");
			return StubServer.ok();
		});
		StubServer.json("/client/queryTicketInfo", (req, ex) -> {
			JSONObject o = TicketRoutes.findOrder(req.optString("order_no"));
			if (o == null) return new JSONObject().put("msg", "订单不存在");
			// the pay method by the name the app reads: 10 mall coin, 11 Alipay, else CMPay
			String type = o.optString("payType");
			type = "10".equals(type) ? "prvCoinUsspay" : "11".equals(type) ? "AlipayWap" : type;
			return new JSONObject().put("pay_type", type).put("order_id", o.optString("kl_orderId"));
		});
		// The text puts the code at characters 19 to 24, where the app's SMSReceiver reads it.
		StubServer.json("/client_new/v1/captcha/sendMobileCaptcha", (req, ex) -> {
			String mobile = req.optString("terminalId");
			if (user("TERMINAL_ID", mobile) == null) return flag("10-04", "无此用户");
			String code = String.valueOf(100000 + (int) (Math.random() * 900000));
			synchronized (captchas) {
				captchas.put(mobile, code);
			}
			send(mobile, "【手机购票】您正在兑换商城币本次验证码" + code + "，5分钟内有效。");
			return flag("00-00", "验证码已发送");
		});
		StubServer.json("/client_new/v1/mycenter/exchangeScoreCoin", (req, ex) -> {
			String sid = ex.getRequestHeaders().getFirst("SID");
			JSONObject u;
			synchronized (sessions) {
				u = sessions.get(sid != null ? sid : req.optString("CHECK_SID"));
			}
			if (u == null) return flag("-1", "请重新登录");
			String mobile = u.getString("TERMINAL_ID");
			int amount = req.optInt("AMOUNT");
			synchronized (captchas) {
				if (!req.optString("CAPTCHA").equals(captchas.get(mobile))) return flag("2", "验证码错误");
				if (amount <= 0) return flag("1", "兑换数额错误");
				if (amount * SCORE_PER_COIN > u.getInt("score")) return flag("3", "积分不足");
				captchas.remove(mobile);
			}
			u.put("score", u.getInt("score") - amount * SCORE_PER_COIN);
			synchronized (TicketRoutes.class) {
				TicketRoutes.coins.put(mobile, coin(mobile) + amount);
			}
			return flag("0", "兑换成功");
		});
	}
}
