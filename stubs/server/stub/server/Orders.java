/*
 * Stand-in backend (not the real server): product orders and checkout, service orders, reviews, wallet
 * top-ups, coupons and the candy (score) market, worked out on StubServer's state. Orders live in
 * data.orders, data.serviceOrders and data.rechargeOrders, reviews in data.evaluations.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class Orders {
	private static final String[] SLOTS = {"10:00~12:00", "12:00~14:00", "14:00~16:00", "16:00~18:00", "18:00~20:00"};
	private static final String[] METHODS = {"wechat", "alipay", "delivery", "wallet", "shoppay"};
	private static final String[] METHOD_NAMES = {"微信支付", "支付宝支付", "货到付款", "余额支付", "到店付款"};
	private static final String[] EVALUATIONS = {"好评", "中评", "差评"};
	private static final String SCORE_OK = "100蜜糖抵扣1元";
	private static final String SCORE_NO = "不支持抵扣";

	private final StubServer mServer;

	private Orders(StubServer s) throws JSONException {
		mServer = s;
	}

	/** A refused request; its message becomes errmsg. */
	private static class Refuse extends Exception {
		private static final long serialVersionUID = 1L;

		Refuse(String msg) {
			super(msg);
		}
	}

	public static void register(StubServer s) throws JSONException {
		Orders o = new Orders(s);
		o.on("/Capi/orderPost3", o::orderPost);
		o.on("/Capi/orderReorder", o::orderReorder);
		o.on("/Capi/setPayInfo", o::setPayInfo);
		o.on("/Capi/orderlist", o::orderList);
		o.on("/Capi/orderDetail", o::orderDetail);
		o.on("/Capi/orderCancel", o::orderCancel);
		o.on("/Capi/orderRemind", o::orderRemind);
		o.on("/Capi/orderFinish", o::orderFinish);
		o.on("/Capi/orderEvaluate", o::orderEvaluate);
		s.on("/Capi/getOrderEvaluation", o::getOrderEvaluation);
		s.on("/Capi/getServiceOrderEvaluation", o::getServiceOrderEvaluation);
		o.on("/Capi/serviceOrder2", o::serviceOrder);
		o.on("/Capi/serviceGetConfirm", o::serviceGetConfirm);
		o.on("/Capi/serviceConfirm", o::serviceConfirm);
		o.on("/Capi/getRecharge", o::getRecharge);
		o.on("/Capi/rechargeOrder", o::rechargeOrder);
		o.on("/Capi/myCoupon", o::myCoupon);
		o.on("/Capi/codeExchange", o::codeExchange);
		o.on("/Capi/scoreMarket", o::scoreMarket);
		o.on("/Capi/scoreExchange", o::scoreExchange);
	}

	private void on(String path, StubServer.Command c) throws JSONException {
		mServer.on(path, r -> {
			if (r.user == null) {
				return StubServer.error("请先登录");
			}
			try {
				return c.run(r);
			} catch (Refuse e) {
				return StubServer.error(e.getMessage());
			}
		});
	}

	// ---- product orders

	private JSONObject orderPost(StubServer.Request r) throws Exception {
		return checkout(newOrder(r.user, parseItems(r.param("prolist"))), r.user);
	}

	private JSONObject orderReorder(StubServer.Request r) throws Exception {
		JSONObject old = own(r, "orders");
		JSONArray items = new JSONArray();
		JSONArray lines = old.getJSONArray("prolist");
		for (int i = 0; i < lines.length(); i++) {
			JSONObject line = lines.getJSONObject(i);
			JSONObject it = new JSONObject().put("num", line.getInt("num"));
			for (String k : new String[] {"pro_id", "style_id", "tuan_id"}) {
				if (line.has(k)) {
					it.put(k, line.getString(k));
				}
			}
			items.put(it);
		}
		return checkout(newOrder(r.user, items), r.user);
	}

	/** "<proId>,<styleId|default>,<n>;…" (shop cart) or "<tuanId>,<n>" (group-buy / flash sale). */
	private JSONArray parseItems(String prolist) throws Exception {
		if (Accounts.empty(prolist)) {
			throw new Refuse("请选择商品");
		}
		JSONArray items = new JSONArray();
		for (String part : prolist.split(";")) {
			if (part.trim().isEmpty()) {
				continue;
			}
			String[] f = part.split(",");
			JSONObject it = new JSONObject();
			if (f.length == 3) {
				it.put("pro_id", f[0].trim()).put("style_id", f[1].trim());
			} else if (f.length == 2) {
				it.put("tuan_id", f[0].trim());
			} else {
				throw new Refuse("商品参数有误");
			}
			int n;
			try {
				n = Integer.parseInt(f[f.length - 1].trim());
			} catch (NumberFormatException e) {
				n = 0;
			}
			if (n <= 0) {
				throw new Refuse("商品数量有误");
			}
			items.put(it.put("num", n));
		}
		if (items.length() == 0) {
			throw new Refuse("请选择商品");
		}
		return items;
	}

	private JSONObject newOrder(JSONObject user, JSONArray items) throws Exception {
		JSONArray lines = new JSONArray();
		JSONObject shop = null;
		boolean tuan = false;
		boolean noScore = false;
		BigDecimal total = BigDecimal.ZERO;
		StringBuilder title = new StringBuilder();
		for (int i = 0; i < items.length(); i++) {
			JSONObject it = items.getJSONObject(i);
			int num = it.getInt("num");
			JSONObject line = new JSONObject().put("num", num);
			BigDecimal price;
			String name;
			JSONObject s;
			if (it.has("tuan_id")) {
				JSONObject t = StubServer.find(arr("tuan"), it.getString("tuan_id"));
				if (t == null) {
					throw new Refuse("商品不存在或已下架");
				}
				checkSaleTime(t);
				noScore = "秒杀".equals(t.optString("type"));
				tuan = true;
				name = t.optString("name");
				price = money(t.opt("price"));
				line.put("tuan_id", t.optString("id")).put("pic_url", t.optString("pic_url"));
				s = StubServer.find(arr("shops"), t.optString("shop_id"));
			} else {
				JSONObject p = StubServer.find(arr("products"), it.getString("pro_id"));
				if (p == null) {
					throw new Refuse("商品不存在或已下架");
				}
				name = p.optString("name");
				price = money(p.opt("price"));
				String styleId = it.optString("style_id", "default");
				if (!"default".equals(styleId)) {
					JSONArray styles = p.optJSONArray("style");
					JSONObject st = styles == null ? null : StubServer.find(styles, styleId);
					if (st == null) {
						throw new Refuse("商品规格不存在");
					}
					name += "(" + st.optString("name") + ")";
					price = money(st.opt("price"));
				}
				line.put("pro_id", p.optString("id")).put("style_id", styleId).put("pic_url", p.optString("pic_url"));
				s = StubServer.find(arr("shops"), p.optString("shop_id"));
			}
			if (s != null) {
				if (shop != null && !shop.optString("id").equals(s.optString("id"))) {
					throw new Refuse("一次只能购买同一店铺的商品");
				}
				shop = s;
			}
			line.put("name", name).put("price", fmt(price));
			lines.put(line);
			total = total.add(price.multiply(new BigDecimal(num)));
			title.append(title.length() > 0 ? "、" : "").append(name);
		}
		BigDecimal delivery = BigDecimal.ZERO;
		if (!tuan && shop != null) {
			BigDecimal limit = money(shop.opt("delivery_limit"));
			if (total.compareTo(limit) < 0) {
				throw new Refuse("亲，满" + fmt(limit) + "元起送哦");
			}
			BigDecimal free = money(shop.opt("delivery_free_price"));
			if (free.signum() == 0 || total.compareTo(free) < 0) {
				delivery = money(shop.opt("delivery_price"));
			}
		}
		boolean booking = shop != null && !"营业中".equals(shop.optString("shop_status"));
		JSONObject contact = Services.defaultContact(user);
		Date now = new Date();
		JSONArray orders = arr("orders");
		String id = nextId(orders);
		JSONObject order = new JSONObject()
				.put("id", id)
				.put("no", new SimpleDateFormat("yyyyMMdd").format(now) + String.format("%06d", Integer.parseInt(id)))
				.put("openid", user.optString("openid"))
				.put("shop_id", shop == null ? "" : shop.optString("id"))
				.put("shop_name", shop == null ? (tuan ? "团购" : "") : shop.optString("name"))
				.put("prolist", lines)
				.put("order_title", title.toString())
				.put("pic_url", lines.getJSONObject(0).optString("pic_url"))
				.put("total_price", fmt(total))
				.put("delivery_price", fmt(delivery))
				.put("orderform_price", fmt(total.add(delivery)))
				.put("score", 0)
				.put("score_price", "0.00")
				.put("coupon_price", "0.00")
				.put("no_score", noScore)
				.put("pre_order", booking ? "预定中" : "营业中")
				.put("pre_reach_time", booking ? "" : time(new Date(now.getTime() + 45 * 60 * 1000L), "yyyy-MM-dd HH:mm"))
				.put("preorder_time", "")
				.put("customer_name", contact.getString("name"))
				.put("customer_tel", contact.getString("tel"))
				.put("customer_address", contact.getString("address"))
				.put("remark", "")
				.put("pay_method", "")
				.put("pay_status", "未支付")
				.put("status", "待支付")
				.put("evaluation", JSONObject.NULL)
				.put("remind_count", 0)
				.put("create_time", time(now, "yyyy-MM-dd HH:mm:ss"));
		orders.put(order);
		return order;
	}

	/** A flash sale or group-buy sells only between its start_time and end_time (epoch seconds). */
	private void checkSaleTime(JSONObject t) throws Exception {
		long start = t.optLong("start_time");
		long end = t.optLong("end_time");
		long now = System.currentTimeMillis() / 1000;
		String kind = t.optString("type", "活动");
		if (start > 0 && now < start) {
			throw new Refuse(kind + "还未开始");
		}
		if (end > 0 && now > end) {
			throw new Refuse(kind + "已结束");
		}
	}

	/** The checkout keys OrderListActivity reads. */
	private JSONObject checkout(JSONObject order, JSONObject user) throws JSONException {
		JSONObject res = StubServer.ok();
		res.put("order_id", order.getString("id"));
		res.put("default", new JSONObject()
				.put("name", order.optString("customer_name"))
				.put("tel", order.optString("customer_tel"))
				.put("address", order.optString("customer_address")));
		res.put("prolist", lines(order));
		res.put("pre_order", order.optString("pre_order"));
		res.put("pre_order_time", slots());
		res.put("pre_reach_time", order.optString("pre_reach_time"));
		res.put("customer_has", has(user, order));
		res.put("score_discount", order.optBoolean("no_score") ? SCORE_NO : SCORE_OK);
		res.put("pay_methodlist", payable(order) ? methods() : new JSONArray());
		return res;
	}

	private static JSONArray lines(JSONObject order) throws JSONException {
		return Accounts.copy(order.getJSONArray("prolist"), "name", "price", "num", "pic_url");
	}

	/** Delivery days from today, each with its slots: the app takes the first day for today and greys its past slots. */
	private static JSONObject slots() throws JSONException {
		JSONObject days = new JSONObject();
		for (String d : Services.days()) {
			days.put(d, new JSONArray(Arrays.asList(SLOTS)));
		}
		return days;
	}

	private static boolean payable(JSONObject order) throws JSONException {
		String status = order.optString("status");
		return "未支付".equals(order.optString("pay_status"))
				&& ("待支付".equals(status) || "等待商家确认".equals(status) || "等待确认".equals(status));
	}

	private JSONObject setPayInfo(StubServer.Request r) throws Exception {
		JSONObject order = own(r, "orders");
		if (!payable(order)) {
			throw new Refuse("订单状态已改变，无法支付");
		}
		String address = clean(r.param("address"));
		String tel = clean(r.param("tel"));
		if (address.isEmpty()) {
			throw new Refuse("请输入地址");
		}
		if (tel.isEmpty()) {
			throw new Refuse("请输入电话");
		}
		String preTime = clean(r.param("preorder_time"));
		if (preTime.isEmpty() && "预定中".equals(order.optString("pre_order"))) {
			throw new Refuse("请选择预定送达时间");
		}
		order.put("customer_name", clean(r.param("name"))).put("customer_tel", tel).put("customer_address", address)
				.put("remark", clean(r.param("remark")));
		if (!preTime.isEmpty()) {
			order.put("preorder_time", preTime).put("pre_reach_time", preTime);
		}
		BigDecimal base = money(order.opt("total_price")).add(money(order.opt("delivery_price")));
		return pay(order, r.user, r.param("pay_method"), r.param("score"), r.param("coupon_id"), base,
				"orderform_price", "等待商家确认");
	}

	/**
	 * Applies coupon and candy (100 = ¥1) to an unpaid order and takes the payment: wallet and price 0
	 * pay at once, delivery and shoppay confirm unpaid, wechat and alipay answer pay_info and leave the
	 * order unpaid. Discounts from an earlier try on the same order are given back first.
	 */
	private JSONObject pay(JSONObject order, JSONObject user, String method, String score, String couponId,
			BigDecimal base, String priceKey, String confirmed) throws Exception {
		method = clean(method);
		if (!contains(methods(), method)) {
			throw new Refuse("请选择支付方式");
		}
		giveBack(order, user);
		order.put(priceKey, fmt(base));
		BigDecimal rest = base;
		JSONObject coupon = null;
		couponId = clean(couponId);
		if (!couponId.isEmpty()) {
			coupon = StubServer.find(coupons(user), couponId);
			if (coupon == null || expired(coupon.optString("deadline_time"))) {
				throw new Refuse("优惠券不可用");
			}
			rest = rest.subtract(money(coupon.opt("price")).min(rest));
		}
		int used = 0;
		try {
			used = Math.max(0, Integer.parseInt(clean(score)));
		} catch (NumberFormatException e) {
			used = 0;
		}
		if (used > 0 && order.optBoolean("no_score")) {
			throw new Refuse("该订单不支持蜜糖抵扣");
		}
		if (used > user.optInt("score")) {
			throw new Refuse("蜜糖不足");
		}
		used = Math.min(used, rest.movePointRight(2).setScale(0, RoundingMode.CEILING).intValue());
		rest = rest.subtract(new BigDecimal(used).movePointLeft(2).min(rest));
		BigDecimal wallet = money(user.opt("wallet"));
		if ("wallet".equals(method) && rest.signum() > 0 && wallet.compareTo(rest) < 0) {
			throw new Refuse("余额不足");
		}
		if (coupon != null) {
			remove(coupons(user), coupon);
			order.put("coupon", coupon).put("coupon_price", fmt(money(coupon.opt("price")).min(base)));
		}
		user.put("score", user.optInt("score") - used);
		order.put("score", used).put("score_price", fmt(new BigDecimal(used).movePointLeft(2)));
		order.put(priceKey, fmt(rest)).put("pay_method", method);
		JSONObject res = StubServer.ok();
		if (rest.signum() == 0 || "wallet".equals(method)) {
			user.put("wallet", fmt(wallet.subtract(rest)));
			order.put("pay_status", "已支付").put("status", confirmed);
		} else if ("delivery".equals(method) || "shoppay".equals(method)) {
			order.put("status", confirmed);
		} else {
			res.put("pay_info", payInfo(order.optString("no", order.getString("id")), order.optString("order_title"), rest));
		}
		return res;
	}

	/** Returns an order's coupon and candy to the user, as before any payment try. */
	private void giveBack(JSONObject order, JSONObject user) throws JSONException {
		JSONObject coupon = order.optJSONObject("coupon");
		if (coupon != null) {
			coupons(user).put(coupon);
			order.remove("coupon");
		}
		user.put("score", user.optInt("score") + order.optInt("score"));
		order.put("score", 0).put("score_price", "0.00").put("coupon_price", "0.00");
	}

	private JSONObject orderList(StubServer.Request r) throws JSONException {
		boolean service = "service".equals(r.param("type"));
		JSONArray all = new JSONArray();
		JSONArray orders = arr(service ? "serviceOrders" : "orders");
		for (int i = orders.length() - 1; i >= 0; i--) {
			JSONObject o = orders.getJSONObject(i);
			if (!o.optString("openid").equals(r.user.optString("openid"))) {
				continue;
			}
			JSONObject row = new JSONObject().put("id", o.get("id")).put("create_time", o.get("create_time"))
					.put("order_title", o.get("order_title")).put("status", o.get("status"))
					.put("pay_status", o.get("pay_status")).put("evaluation", o.opt("evaluation") == null ? JSONObject.NULL : o.get("evaluation"))
					.put("pic_url", o.optString("pic_url"));
			if (service) {
				row.put("price", o.get("price")).put("server", o.optString("server")).put("server_tel", o.optString("server_tel"))
						.put("preorder_time", o.optString("preorder_time")).put("pay_method", methodName(o.optString("pay_method")));
			} else {
				row.put("no", o.get("no")).put("shop_name", o.optString("shop_name")).put("orderform_price", o.get("orderform_price"))
						.put("pay_method", o.optString("pay_method"));
			}
			all.put(row);
		}
		return StubServer.ok().put(service ? "service_orderlist" : "product_orderlist", StubServer.page(all, r));
	}

	private JSONObject orderDetail(StubServer.Request r) throws Exception {
		JSONObject o = own(r, "orders");
		JSONObject res = checkout(o, r.user);
		String method = o.optString("pay_method");
		res.put("product_order", new JSONObject()
				.put("id", o.get("id")).put("no", o.get("no")).put("prolist", lines(o))
				.put("delivery_price", o.get("delivery_price")).put("orderform_price", o.get("orderform_price"))
				.put("pay_method", method.isEmpty() ? JSONObject.NULL : methodName(method))
				.put("pay_status", o.get("pay_status")).put("status", o.get("status")).put("create_time", o.get("create_time"))
				.put("customer_name", o.optString("customer_name")).put("customer_tel", o.optString("customer_tel"))
				.put("customer_address", o.optString("customer_address")).put("remark", o.optString("remark")));
		res.put("discount", new JSONObject().put("score_price", o.optString("score_price", "0.00")));
		JSONObject shop = StubServer.find(arr("shops"), o.optString("shop_id"));
		res.put("shop", new JSONObject().put("shop_name", o.optString("shop_name"))
				.put("tel", shop == null ? "" : shop.optString("tel")));
		return res;
	}

	private JSONObject orderCancel(StubServer.Request r) throws Exception {
		boolean service = "service".equals(r.param("type"));
		JSONObject o = own(r, service ? "serviceOrders" : "orders");
		String status = o.optString("status");
		if (!("待支付".equals(status) || (service ? "等待确认" : "等待商家确认").equals(status))) {
			throw new Refuse("订单当前状态不能取消");
		}
		boolean paid = "已支付".equals(o.optString("pay_status"));
		if (paid) {
			BigDecimal back = money(o.opt(service ? "price" : "orderform_price"));
			r.user.put("wallet", fmt(money(r.user.opt("wallet")).add(back)));
			o.put("pay_status", "已退款");
		}
		giveBack(o, r.user);
		o.put("status", service ? "预约取消" : (paid ? "已退款" : "订单已取消"));
		return StubServer.ok();
	}

	private JSONObject orderRemind(StubServer.Request r) throws Exception {
		boolean service = "service".equals(r.param("type"));
		JSONObject o = own(r, service ? "serviceOrders" : "orders");
		String status = o.optString("status");
		boolean over = service ? "预约取消".equals(status) || "服务完成".equals(status) || "评价完成".equals(status)
				: "订单已取消".equals(status) || "交易完成".equals(status) || "已退款".equals(status);
		if (over) {
			throw new Refuse("订单已结束，无需催单");
		}
		if ("待支付".equals(status)) {
			throw new Refuse("订单尚未支付");
		}
		o.put("remind_count", o.optInt("remind_count") + 1).put("remind_time", time(new Date(), "yyyy-MM-dd HH:mm:ss"));
		return StubServer.ok();
	}

	private JSONObject orderFinish(StubServer.Request r) throws Exception {
		boolean service = "service".equals(r.param("type"));
		JSONObject o = own(r, service ? "serviceOrders" : "orders");
		String status = o.optString("status");
		if (service ? !"等待服务".equals(status)
				: !("商家已确认".equals(status) || "配送中".equals(status) || "服务中".equals(status))) {
			throw new Refuse("订单当前状态不能确认完成");
		}
		// cash on delivery or at the shop is paid on receipt
		o.put("pay_status", "已支付").put("status", service ? "服务完成" : "交易完成")
				.put("finish_time", time(new Date(), "yyyy-MM-dd HH:mm:ss"));
		return StubServer.ok();
	}

	// ---- reviews

	private JSONObject orderEvaluate(StubServer.Request r) throws Exception {
		boolean service = "service".equals(r.param("type"));
		JSONObject o = own(r, service ? "serviceOrders" : "orders");
		if (!(service ? "服务完成" : "交易完成").equals(o.optString("status")) || !o.isNull("evaluation")) {
			throw new Refuse("该订单不能评价");
		}
		int level;
		try {
			level = Integer.parseInt(clean(r.param("evaluation")));
		} catch (NumberFormatException e) {
			level = -1;
		}
		if (level < 0 || level > 2) {
			throw new Refuse("请选择评价等级");
		}
		String text = EVALUATIONS[level];
		JSONObject u = r.user;
		String nickname = u.optString("nickname");
		if (nickname.isEmpty() || "null".equals(nickname)) {
			String tel = u.optString("tel");
			nickname = tel.length() >= 11 ? tel.substring(0, 3) + "****" + tel.substring(7) : "匿名用户";
		}
		JSONArray all = arr("evaluations");
		all.put(new JSONObject().put("id", nextId(all)).put("order_id", o.get("id"))
				.put("type", service ? "service" : "shop")
				.put("shop_id", o.optString("shop_id")).put("service_id", o.optString("service_id"))
				.put("openid", u.optString("openid")).put("nickname", nickname)
				.put("head_pic_url", u.optString("headpic_url", u.optString("headimgurl")))
				.put("evaluation", text).put("comment", clean(r.param("comment")))
				.put("create_time", time(new Date(), "yyyy-MM-dd HH:mm:ss")));
		o.put("evaluation", text);
		if (service) {
			o.put("status", "评价完成");
		}
		return StubServer.ok();
	}

	private JSONObject getOrderEvaluation(StubServer.Request r) throws JSONException {
		boolean service = "service".equals(r.param("type"));
		JSONArray list = reviews(service ? "service" : "shop", service ? "service_id" : "shop_id", clean(r.param("id")));
		return StubServer.ok().put("total_list", list.length()).put("orderlist", StubServer.page(list, r));
	}

	private JSONObject getServiceOrderEvaluation(StubServer.Request r) throws JSONException {
		JSONArray list = reviews("service", "shop_id", clean(r.param("id")));
		return StubServer.ok().put("total_list", list.length()).put("list", StubServer.page(list, r));
	}

	/** Reviews of one type whose `key` is `id`, newest first. */
	private JSONArray reviews(String type, String key, String id) throws JSONException {
		JSONArray out = new JSONArray();
		JSONArray all = arr("evaluations");
		for (int i = all.length() - 1; i >= 0; i--) {
			JSONObject e = all.getJSONObject(i);
			if (type.equals(e.optString("type")) && id.equals(e.optString(key))) {
				out.put(new JSONObject().put("nickname", e.optString("nickname")).put("comment", e.optString("comment"))
						.put("create_time", e.optString("create_time")).put("evaluation", e.optString("evaluation"))
						.put("head_pic_url", e.optString("head_pic_url")));
			}
		}
		return out;
	}

	// ---- service orders

	private JSONObject serviceOrder(StubServer.Request r) throws Exception {
		JSONObject service = StubServer.find(arr("services"), clean(r.param("id")));
		if (service == null) {
			throw new Refuse("服务不存在或已下架");
		}
		String address = clean(r.param("address"));
		String tel = clean(r.param("tel"));
		if (address.isEmpty() || tel.isEmpty()) {
			throw new Refuse("请填写完整信息");
		}
		String when = clean(r.param("serve_time_value"));
		if (when.isEmpty()) {
			throw new Refuse("请选择预定时间");
		}
		String title = service.optString("name");
		BigDecimal price = money(service.opt("price"));
		String typeId = clean(r.param("type_id"));
		if (!typeId.isEmpty()) {
			JSONArray types = service.optJSONArray("typelist");
			JSONObject type = types == null ? null : StubServer.find(types, typeId);
			if (type == null) {
				throw new Refuse("服务类型不存在");
			}
			title += "(" + type.optString("name") + ")";
			price = money(type.opt("price"));
		}
		JSONObject server = server(service, clean(r.param("server_id")));
		JSONArray orders = arr("serviceOrders");
		String id = nextId(orders);
		JSONObject o = new JSONObject()
				.put("id", id)
				.put("no", "S" + time(new Date(), "yyyyMMdd") + String.format("%06d", Integer.parseInt(id)))
				.put("openid", r.user.optString("openid"))
				.put("service_id", service.optString("id"))
				.put("shop_id", service.optString("shop_id"))
				.put("type_id", typeId)
				.put("order_title", title)
				.put("pic_url", service.optString("pic_url"))
				.put("original_price", fmt(price))
				.put("price", fmt(price))
				.put("score", 0)
				.put("score_price", "0.00")
				.put("coupon_price", "0.00")
				.put("server_id", server == null ? "" : server.optString("id"))
				.put("server", server == null ? "系统分配" : server.optString("name"))
				.put("server_tel", server == null ? "" : server.optString("tel"))
				.put("customer_name", clean(r.param("name")))
				.put("customer_address", address)
				.put("customer_tel", tel)
				.put("preorder_time", when)
				.put("remark", clean(r.param("remark")))
				.put("pay_method", "")
				.put("pay_status", "未支付")
				.put("status", "待支付")
				.put("evaluation", JSONObject.NULL)
				.put("remind_count", 0)
				.put("create_time", time(new Date(), "yyyy-MM-dd HH:mm:ss"));
		orders.put(o);
		JSONObject res = servicePayKeys(o, r.user);
		res.put("order", new JSONObject().put("id", o.get("id")).put("customer_address", address).put("customer_tel", tel)
				.put("preorder_time", o.get("preorder_time")).put("title", title).put("price", o.get("original_price")));
		return res;
	}

	/** The chosen server of the service, or the first of its servers when none was chosen. */
	private JSONObject server(JSONObject service, String serverId) throws Exception {
		JSONArray ids = service.optJSONArray("serverIds");
		if (!serverId.isEmpty()) {
			JSONObject s = StubServer.find(arr("servers"), serverId);
			if (s == null || (ids != null && !contains(ids, serverId))) {
				throw new Refuse("服务者不存在");
			}
			return s;
		}
		return ids == null || ids.length() == 0 ? null : StubServer.find(arr("servers"), ids.optString(0));
	}

	private JSONObject serviceGetConfirm(StubServer.Request r) throws Exception {
		JSONObject o = own(r, "serviceOrders");
		if (!"待支付".equals(o.optString("status"))) {
			throw new Refuse("订单状态已改变，无法支付");
		}
		JSONObject res = servicePayKeys(o, r.user);
		res.put("order_id", o.get("id"));
		res.put("order", new JSONObject().put("customer_address", o.optString("customer_address"))
				.put("customer_tel", o.optString("customer_tel")).put("preorder_time", o.optString("preorder_time"))
				.put("order_title", o.optString("order_title")).put("original_price", o.get("original_price")));
		return res;
	}

	private JSONObject servicePayKeys(JSONObject o, JSONObject user) throws JSONException {
		String last = "";
		JSONArray orders = arr("serviceOrders");
		for (int i = orders.length() - 1; i >= 0 && last.isEmpty(); i--) {
			JSONObject other = orders.getJSONObject(i);
			if (other.optString("openid").equals(user.optString("openid"))) {
				last = other.optString("pay_method");
			}
		}
		return StubServer.ok().put("score_discount", SCORE_OK).put("customer_has", has(user, o))
				.put("pay_methodlist", methods()).put("default", new JSONObject().put("pay_method", last));
	}

	private JSONObject serviceConfirm(StubServer.Request r) throws Exception {
		JSONObject o = own(r, "serviceOrders");
		if (!payable(o)) {
			throw new Refuse("订单状态已改变，无法支付");
		}
		return pay(o, r.user, r.param("pay_method"), r.param("score"), r.param("coupon_id"),
				money(o.opt("original_price")), "price", "等待确认");
	}

	// ---- wallet, coupons, score

	private JSONObject getRecharge(StubServer.Request r) throws JSONException {
		// a top-up is paid online only
		JSONArray all = methods();
		JSONArray methods = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			String m = all.getString(i);
			if ("wechat".equals(m) || "alipay".equals(m)) {
				methods.put(m);
			}
		}
		return StubServer.ok().put("prolist", Accounts.copy(arr("recharge"), "id", "price", "title", "subtitle", "original_price"))
				.put("pay_methodlist", methods);
	}

	private JSONObject rechargeOrder(StubServer.Request r) throws Exception {
		JSONObject p = StubServer.find(arr("recharge"), clean(r.param("id")));
		if (p == null) {
			throw new Refuse("充值项目不存在");
		}
		String method = clean(r.param("pay_method"));
		if (!"wechat".equals(method) && !"alipay".equals(method)) {
			throw new Refuse("请选择支付方式");
		}
		JSONArray orders = arr("rechargeOrders");
		Date now = new Date();
		String id = nextId(orders);
		String no = "R" + new SimpleDateFormat("yyyyMMdd").format(now) + String.format("%06d", Integer.parseInt(id));
		BigDecimal price = money(p.opt("price"));
		orders.put(new JSONObject().put("id", id).put("no", no).put("openid", r.user.optString("openid"))
				.put("recharge_id", p.optString("id")).put("price", fmt(price))
				.put("original_price", fmt(money(p.opt("original_price")))).put("pay_method", method)
				.put("pay_status", "未支付").put("create_time", time(now, "yyyy-MM-dd HH:mm:ss")));
		return StubServer.ok().put("pay_info", payInfo(no, "钱包充值" + p.optString("title"), price));
	}

	private JSONObject myCoupon(StubServer.Request r) throws JSONException {
		return StubServer.ok().put("couponlist", Accounts.copy(coupons(r.user), "id", "name", "price", "deadline_time"));
	}

	private JSONObject codeExchange(StubServer.Request r) throws Exception {
		String code = clean(r.param("code"));
		if (code.isEmpty()) {
			throw new Refuse("请输入兑换码");
		}
		JSONObject entry = null;
		JSONArray codes = arr("couponCodes");
		for (int i = 0; i < codes.length(); i++) {
			if (codes.getJSONObject(i).optString("code").equalsIgnoreCase(code)) {
				entry = codes.getJSONObject(i);
			}
		}
		if (entry == null) {
			throw new Refuse("兑换码无效");
		}
		if (entry.has("used_by")) {
			throw new Refuse("兑换码已被使用");
		}
		if (expired(entry.optString("deadline_time"))) {
			throw new Refuse("兑换码已过期");
		}
		coupons(r.user).put(new JSONObject().put("id", nextId(knownCoupons())).put("name", entry.optString("name"))
				.put("price", fmt(money(entry.opt("price")))).put("deadline_time", entry.optString("deadline_time")));
		entry.put("used_by", r.user.optString("openid"));
		return StubServer.ok();
	}

	private JSONObject scoreMarket(StubServer.Request r) throws JSONException {
		return StubServer.ok().put("prolist", Accounts.copy(arr("scoreItems"), "id", "name", "score", "price", "pic_url"))
				.put("my_score", r.user.optInt("score"));
	}

	private JSONObject scoreExchange(StubServer.Request r) throws Exception {
		JSONObject p = StubServer.find(arr("scoreItems"), clean(r.param("id")));
		if (p == null) {
			throw new Refuse("兑换商品不存在");
		}
		int cost = p.optInt("score");
		if (r.user.optInt("score") < cost) {
			throw new Refuse("积分不足");
		}
		r.user.put("score", r.user.optInt("score") - cost);
		if (p.optString("name").endsWith("优惠券")) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, 30);
			coupons(r.user).put(new JSONObject().put("id", nextId(knownCoupons())).put("name", p.optString("name"))
					.put("price", fmt(money(p.opt("price")))).put("deadline_time", time(c.getTime(), "yyyy-MM-dd")));
		}
		JSONArray done = arr("scoreExchanges");
		done.put(new JSONObject().put("id", nextId(done)).put("openid", r.user.optString("openid"))
				.put("item_id", p.optString("id")).put("name", p.optString("name")).put("score", cost)
				.put("create_time", time(new Date(), "yyyy-MM-dd HH:mm:ss")));
		return StubServer.ok();
	}

	// ---- helpers

	private JSONArray arr(String name) throws JSONException {
		return mServer.data.getJSONArray(name);
	}

	/** The caller's order named by the `id` parameter. */
	private JSONObject own(StubServer.Request r, String list) throws Exception {
		JSONObject o = StubServer.find(arr(list), clean(r.param("id")));
		if (o == null || !o.optString("openid").equals(r.user.optString("openid"))) {
			throw new Refuse("订单不存在");
		}
		return o;
	}

	/** Every coupon issued: held by users or by unpaid orders, so that no id is issued twice. */
	private JSONArray knownCoupons() throws JSONException {
		JSONArray known = new JSONArray();
		for (JSONArray list : new JSONArray[] {arr("users"), arr("orders"), arr("serviceOrders")}) {
			for (int i = 0; i < list.length(); i++) {
				JSONObject x = list.getJSONObject(i);
				JSONArray held = x.optJSONArray("coupons");
				for (int j = 0; held != null && j < held.length(); j++) {
					known.put(held.get(j));
				}
				if (x.has("coupon")) {
					known.put(x.get("coupon"));
				}
			}
		}
		return known;
	}

	private static JSONArray coupons(JSONObject user) throws JSONException {
		return user.getJSONArray("coupons");
	}

	/** customer_has: usable coupons, candy and wallet, with what an unpaid order holds and would give back. */
	private static JSONObject has(JSONObject user, JSONObject order) throws JSONException {
		boolean back = payable(order);
		JSONArray list = new JSONArray();
		JSONArray all = coupons(user);
		for (int i = 0; i <= all.length(); i++) {
			JSONObject c = i < all.length() ? all.getJSONObject(i) : back ? order.optJSONObject("coupon") : null;
			if (c != null && !expired(c.optString("deadline_time"))) {
				list.put(Accounts.pick(c, "id", "name", "price"));
			}
		}
		return new JSONObject().put("couponlist", list).put("score", user.optInt("score") + (back ? order.optInt("score") : 0))
				.put("wallet", fmt(money(user.opt("wallet"))));
	}

	private JSONArray methods() throws JSONException {
		return arr("pay_methods");
	}

	private static String methodName(String method) throws JSONException {
		for (int i = 0; i < METHODS.length; i++) {
			if (METHODS[i].equals(method)) {
				return METHOD_NAMES[i];
			}
		}
		return method;
	}

	/** WeChat pay parameters and the Alipay order string for an unpaid amount. */
	private static JSONObject payInfo(String no, String title, BigDecimal price) throws JSONException {
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String nonce = md5(no + timestamp).substring(0, 16);
		String prepay = "wx" + time(new Date(), "yyyyMMddHHmmss") + md5(no).substring(0, 16);
		String wx = "appid=WX_APP_ID_PLACEHOLDER&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=1000000001&prepayid="
				+ prepay + "&timestamp=" + timestamp;
		String ali = "partner=\"2088000000000001\"&seller_id=\"pay@stub.example\"&out_trade_no=\"" + no
				+ "\"&subject=\"" + title + "\"&body=\"" + title + "\"&total_fee=\"" + fmt(price)
				+ "\"&notify_url=\"http://127.0.0.1:" + StubServer.PORT + "/notify\"&service=\"mobile.securitypay.pay\""
				+ "&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
		return new JSONObject().put("appid", "WX_APP_ID_PLACEHOLDER").put("partnerid", "1000000001").put("prepayid", prepay)
				.put("noncestr", nonce).put("timestamp", timestamp).put("package", "Sign=WXPay")
				.put("sign", md5(wx + "&key=API_SIGN_KEY_PLACEHOLDER").toUpperCase())
				.put("alipay_param", ali + "&sign=\"" + md5(ali) + "\"&sign_type=\"MD5\"");
	}

	/** One more than the largest numeric id in `list`. */
	private static String nextId(JSONArray list) throws JSONException {
		return String.valueOf(Accounts.nextId(list));
	}

	private static boolean contains(JSONArray list, String value) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			if (list.optString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	private static void remove(JSONArray list, JSONObject item) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			if (list.get(i) == item) {
				list.remove(i);
				return;
			}
		}
	}

	/** A deadline "yyyy-MM-dd[ …]" before today. */
	private static boolean expired(String deadline) throws JSONException {
		return deadline.length() >= 10 && deadline.substring(0, 10).compareTo(time(new Date(), "yyyy-MM-dd")) < 0;
	}

	/** An app value with "null" (Java's text for a missing string) read as empty. */
	private static String clean(String v) throws JSONException {
		return v == null || "null".equals(v.trim()) ? "" : v.trim();
	}

	private static BigDecimal money(Object v) throws JSONException {
		try {
			return v == null || v == JSONObject.NULL ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	private static String fmt(BigDecimal v) throws JSONException {
		return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static String time(Date d, String pattern) throws JSONException {
		return new SimpleDateFormat(pattern).format(d);
	}

	private static String md5(String s) throws JSONException {
		return StubServer.md5(s.getBytes(StandardCharsets.UTF_8));
	}
}
