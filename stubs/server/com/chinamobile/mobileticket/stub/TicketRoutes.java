/*
 * Stand-in of the ticket service (see StubServer): schedules computed for the asked route and date,
 * orders, frequent passengers, mall-coin payment and the SMS code, all kept in memory.
 * Orders are kept in `orders` with the keys the app's order list reads (orderNo, status, orderTime,
 * runsNo, rideDate, runsTime, area, ridesite, reachsite, busType, fullPrice, halfPrice, money,
 * actualPrice, payType, mobile, number) plus kl_orderId, runsId and paid; UserRoutes lists them.
 */
package com.chinamobile.mobileticket.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TicketRoutes {

	public static final List<JSONObject> orders = new ArrayList<>();
	/** Passengers per mobile number. */
	static final Map<String, List<JSONObject>> passengers = new HashMap<>();
	/** Schedules handed out, by runsId. */
	static final Map<String, JSONObject> schedules = new HashMap<>();
	/** Mall-coin balance per mobile number: none unless a test gives some. */
	static final Map<String, Double> coins = new HashMap<>();
	/** The last SMS code sent to each mobile number. */
	static final Map<String, String> smsCodes = new HashMap<>();

	static final String[] TIMES = { "06:40", "08:10", "09:30", "11:50", "13:20", "15:45", "18:05" };
	static final String[] BUS_TYPES = { "大型高一", "中型中级", "大型高二" };
	/** Fare on top of the distance fare, by bus type. */
	static final int[] PREMIUM = { 4, 0, 2 };
	static final int SEATS = 45, LIMIT = 4;
	private static int next = 1000;

	/** Test hook: the mall coins a user holds. */
	public static void setCoins(String mobile, double amount) {
		coins.put(mobile, amount);
	}

	/** The code that the last sendVerificationCode "texted" to this number. */
	public static String smsCode(String mobile) {
		return smsCodes.get(mobile);
	}

	static synchronized JSONObject findOrder(String no) {
		for (JSONObject o : orders) {
			if (o.optString("orderNo").equals(no) || o.optString("kl_orderId").equals(no)) return o;
		}
		return null;
	}

	static void markPaid(JSONObject order) throws Exception {
		order.put("paid", true).put("status", "已支付");
	}

	static void register() {
		StubServer.json("/client_new/v1/ticket/schedules", (req, ex) -> schedules(req));
		StubServer.json("/client/newAddTicketOrder", (req, ex) -> {
			JSONObject order = newOrder(req);
			if (order.has("desc")) return new JSONObject().put("code", "fail").put("desc", order.getString("desc"));
			JSONObject obj = new JSONObject().put("orderno", order.get("orderNo")).put("kl_orderId", order.get("kl_orderId"))
					.put("order_time", order.get("orderTime")).put("runsTime", order.get("runsTime"))
					.put("ridedate", order.get("rideDate")).put("content", order.get("content")).put("seatno", order.get("seatNo"))
					.put("money", order.get("money")).put("actualprice", order.get("actualPrice"))
					.put("pay_type", order.get("payType")).put("description", "");
			return new JSONObject().put("code", "success").put("order_type", order.get("payType")).put("obj", obj);
		});
		StubServer.json("/client_new/v1/ticket/createOrder", (req, ex) -> {
			JSONObject order = newOrder(req);
			if (order.has("desc")) return new JSONObject().put("code", "fail").put("msg", order.getString("desc"));
			order.put("passengers", req.optString("passengers"));
			return new JSONObject().put("code", "success").put("orderno", order.get("orderNo")).put("type", "1");
		});
		StubServer.json("/client_new/v1/ticket/pay", (req, ex) -> {
			JSONObject order = findOrder(req.optString("orderno"));
			if (order == null || order.optBoolean("paid")) return new JSONObject().put("msg", "订单不存在或已支付");
			return new JSONObject().put("msg", "success").put("REDIRECT_URL",
					PayRoutes.cashierUrl(order.getString("orderNo"), order.getDouble("money"), req.optString("RETURN_URL")));
		});
		StubServer.json("/client/newBusTicket", (req, ex) -> newBusTicket(req));
		StubServer.json("/client/busTicket", (req, ex) -> {
			JSONObject order = findOrder(req.optString("orderId"));
			if (order == null) return new JSONObject().put("FLAG", "-1").put("desc", "订单不存在");
			double balance = coins.getOrDefault(req.optString("terminalId"), 0d), money = order.getDouble("money");
			if (balance < money) return new JSONObject().put("FLAG", "-13").put("desc", "商城币余额不足");
			coins.put(req.optString("terminalId"), balance - money);
			markPaid(order);
			return new JSONObject().put("FLAG", "0").put("desc", "支付成功");
		});
		StubServer.json("/client/sendVerificationCode", (req, ex) -> {
			String code = String.valueOf(100000 + (int) (Math.random() * 900000));
			smsCodes.put(req.optString("TERMINAL_ID"), code);
			return new JSONObject().put("FLAG", "0").put("MSG", "验证码已发送");
		});
		StubServer.json("/client/ticket/query_ticket", (req, ex) -> {
			JSONArray list = new JSONArray();
			synchronized (TicketRoutes.class) {
				for (JSONObject o : orders) {
					if (o.optString("mobile").equals(req.optString("mobile"))) list.put(o);
				}
			}
			return new JSONObject().put("code", "success").put("objlist", list);
		});
		StubServer.json("/client/giveLottery", (req, ex) -> {
			boolean paid = false;
			synchronized (TicketRoutes.class) {
				for (JSONObject o : orders) {
					paid |= o.optBoolean("paid") && o.optString("mobile").equals(req.optString("U_TERMINAL_ID"));
				}
			}
			return new JSONObject().put("CODE", paid ? "00" : "01");
		});
		StubServer.json("/client_new/v1/ticket/passengerNew", (req, ex) -> new JSONObject().put("flag", "00-00")
				.put("objlist", new JSONArray(passengersOf(req.optString("mobile")))));
		StubServer.json("/client_new/v1/ticket/passengerUpdate", (req, ex) -> {
			List<JSONObject> list = passengersOf(req.optString("mobile"));
			JSONObject p = null;
			for (JSONObject o : list) {
				if (o.getString("id").equals(req.optString("id"))) p = o;
			}
			if (p == null) {
				if (req.has("id")) return new JSONObject().put("flag", "01-01").put("desc", "旅客不存在");
				p = new JSONObject().put("id", "P" + (++next));
				list.add(p);
			}
			p.put("name", req.optString("name")).put("cardId", req.optString("cardId")).put("phone", req.optString("phone"));
			return new JSONObject().put("flag", "00-00").put("objlist", new JSONArray().put(p));
		});
		StubServer.json("/client_new/v1/ticket/passengerDelete", (req, ex) -> {
			List<JSONObject> list = passengersOf(req.optString("mobile"));
			for (JSONObject o : list) {
				if (o.getString("id").equals(req.optString("id"))) {
					list.remove(o);
					return new JSONObject().put("flag", "00-00");
				}
			}
			return new JSONObject().put("flag", "01-01").put("desc", "旅客不存在");
		});
	}

	static synchronized List<JSONObject> passengersOf(String mobile) {
		List<JSONObject> list = passengers.get(mobile);
		if (list == null) passengers.put(mobile, list = new ArrayList<>());
		return list;
	}

	/** The day's departures of a route: times from TIMES (those still ahead when the date is today), fares by distance. */
	static JSONObject schedules(JSONObject req) throws Exception {
		String area = req.optString("area"), from = req.optString("ridesite_code"), to = req.optString("reachsite_code");
		String date = req.optString("ridedate");
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		day.setLenient(false);
		day.parse(date); // a date that is no date is the server's error
		if (from.length() == 0 || "所有车站".equals(from)) from = area + "汽车客运站";
		if (to.length() == 0 || "所有车站".equals(to)) to = req.optString("reachCode");
		String site = from; // the departure station's name, where the app sends its code
		JSONArray sites = StubData.data.getJSONObject("stations_departure").optJSONArray(area);
		for (int i = 0; sites != null && i < sites.length(); i++) {
			if (from.equals(sites.getJSONObject(i).optString("ridesite_code"))) site = sites.getJSONObject(i).getString("ridesite");
		}
		int route = Math.abs((area + "/" + site + "/" + to).hashCode());
		int km = 30 + route % 270;
		double price = Math.round(km * 0.36);
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
		JSONArray list = new JSONArray();
		for (int i = 0; i < TIMES.length; i++) {
			if ((date + " " + TIMES[i]).compareTo(now) <= 0) continue;
			int bus = (route + i) % BUS_TYPES.length;
			double fare = price + PREMIUM[bus];
			String id = date.replace("-", "") + TIMES[i].replace(":", "") + "-" + route;
			JSONObject s = new JSONObject().put("runsNo", "K" + (route % 900 + 100) + i).put("runsId", id)
					.put("ridesite", site).put("ridesite_code", from).put("runsTime", TIMES[i])
					.put("leftSeat", SEATS - booked(id)).put("limit", LIMIT).put("result", "")
					.put("objlist_price", new JSONArray()
							.put(new JSONObject().put("name", "普通票").put("id", "1").put("value", fare))
							.put(new JSONObject().put("name", "半价票").put("id", "2").put("value", fare / 2)))
					.put("objlist_attributes", new JSONArray()
							.put(new JSONObject().put("name", "车型").put("value", BUS_TYPES[bus]))
							.put(new JSONObject().put("name", "到达车站").put("value", to))
							.put(new JSONObject().put("name", "发车日期").put("value", date))
							.put(new JSONObject().put("name", "行驶里程").put("value", km + "公里")));
			s.put("area", area);
			synchronized (TicketRoutes.class) {
				schedules.put(id, s);
			}
			list.put(s);
		}
		return new JSONObject().put("code", "success").put("objlist", list);
	}

	static synchronized int booked(String runsId) {
		int n = 0;
		for (JSONObject o : orders) {
			if (o.optString("runsId").equals(runsId)) n += o.optInt("number");
		}
		return n;
	}

	/** Books seats on a schedule handed out before; the answer carries "desc" when it can't. */
	static synchronized JSONObject newOrder(JSONObject req) throws Exception {
		JSONObject s = schedules.get(req.optString("runsId"));
		if (s == null) return new JSONObject().put("desc", "班次不存在，请重新查询");
		int adult = 0, child = 0;
		JSONArray tickets = req.optJSONArray("objlist_tickets");
		for (int i = 0; tickets != null && i < tickets.length(); i++) {
			JSONObject t = tickets.getJSONObject(i);
			if ("1".equals(t.optString("type"))) adult += t.optInt("number");
			else if ("2".equals(t.optString("type"))) child += t.optInt("number");
		}
		if (adult < 1 || child > adult) return new JSONObject().put("desc", "购票数量不正确");
		if (adult + child > LIMIT) return new JSONObject().put("desc", "每单最多订票" + LIMIT + "张");
		if (adult + child > SEATS - booked(s.getString("runsId"))) return new JSONObject().put("desc", "余票不足");
		JSONArray prices = s.getJSONArray("objlist_price");
		double full = prices.getJSONObject(0).getDouble("value"), half = prices.getJSONObject(1).getDouble("value");
		double money = full * adult + half * child;
		String to = s.getJSONArray("objlist_attributes").getJSONObject(1).getString("value");
		String type = s.getJSONArray("objlist_attributes").getJSONObject(0).getString("value");
		int no = ++next;
		JSONObject order = new JSONObject().put("orderNo", "T" + no).put("kl_orderId", "KL" + no)
				.put("runsId", s.get("runsId")).put("runsNo", s.get("runsNo")).put("mobile", req.optString("mobile"))
				.put("orderTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()))
				.put("rideDate", req.optString("ridedate")).put("runsTime", s.get("runsTime"))
				.put("area", s.get("area")).put("ridesite", s.get("ridesite")).put("reachsite", to).put("busType", type)
				.put("fullPrice", full).put("halfPrice", half).put("number", adult + child)
				.put("money", money).put("actualPrice", money).put("payType", req.optString("pay_type", "09"))
				.put("content", s.get("ridesite") + "-" + to + " " + req.optString("ridedate") + " " + s.get("runsTime"))
				.put("seatNo", "").put("status", "未支付").put("paid", false);
		orders.add(order);
		return order;
	}

	/** Pays an order in mall coin (with the SMS code), or hands back the cashier for the cash part. */
	static JSONObject newBusTicket(JSONObject req) throws Exception {
		JSONObject order = findOrder(req.optString("orderId"));
		if (order == null || order.optBoolean("paid")) return new JSONObject().put("FLAG", "-1").put("MSG", "订单不存在或已支付");
		double money = order.getDouble("money");
		String mobile = req.optString("terminalId");
		if ("cash".equals(req.optString("payType"))) {
			return new JSONObject().put("FLAG", "0").put("MSG", "").put("REDIRECT_URL",
					PayRoutes.cashierUrl(order.getString("orderNo"), money, ""));
		}
		String code = smsCodes.get(mobile);
		if (code == null || !code.equals(req.optString("verificationCode"))) {
			return new JSONObject().put("FLAG", "-2").put("MSG", "验证码错误");
		}
		double coin = Math.min(coins.getOrDefault(mobile, 0d), money);
		double cash = Math.round((money - coin) * 100) / 100.0;
		coins.put(mobile, coins.getOrDefault(mobile, 0d) - coin);
		order.put("coinPaid", coin);
		if (cash > 0) {
			return new JSONObject().put("FLAG", "0").put("MSG", "请支付现金部分").put("CASH", cash).put("COIN", coin)
					.put("REDIRECT_URL", PayRoutes.cashierUrl(order.getString("orderNo"), cash, ""));
		}
		markPaid(order);
		return new JSONObject().put("FLAG", "0").put("MSG", "支付成功").put("CASH", 0).put("COIN", coin);
	}
}
