/*
 * Stub server (not the real backend): accounts, SMS codes, communities and home binding, profile,
 * addresses, feedback, sharing, upgrade check and provider applications. Also registers the shop,
 * service and ad commands.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import stub.server.StubServer.Request;

final class Accounts {
	private static final Random RANDOM = new Random();

	static void register(final StubServer s) throws JSONException {
		s.on("/Capi/login", r -> login(s, r));
		// the code goes to the phone only: the login and the binding check the one typed
		s.on("/Capi/verifyCode", r -> sms(s, r.param("tel")));
		s.on("/AppApi/sendVerifySMS", r -> sms(s, r.param("tel")));
		s.on("/Capi/my", r -> my(s, r));
		s.on("/Capi/onStart", r -> StubServer.ok().put("pic_url", s.data.optString("start_pic_url")));
		s.on("/AppApi/update", r -> update(s, r));
		s.on("/Capi/shareContent", r -> shareContent(s, r));
		s.on("/AppApi/suggestion", r -> suggestion(s, r));
		s.on("/Capi/getCommunityByPosition", r -> communities(s, r, null, r.param("lat"), r.param("lng")));
		s.on("/Capi/getCommunityByCityId", r -> communities(s, r, r.param("id"), r.param("latitude"), r.param("longitude")));
		s.on("/Capi/getCityList", r -> StubServer.ok().put("citylist", cities(s)));
		s.on("/Capi/setCommunity", r -> setCommunity(s, r));
		s.on("/AppApi/bindmyinfo", r -> bindmyinfo(s, r));
		s.on("/AppApi/getBuildingListByCommunityid", r -> StubServer.ok().put("buildinglist",
				copy(where(s.data.getJSONArray("buildings"), "community_id", r.param("id")), "id", "name")));
		s.on("/AppApi/getUnitListByBuildingid", r -> StubServer.ok().put("unitlist",
				copy(where(s.data.getJSONArray("units"), "building_id", r.param("id")), "id", "name", "level_num", "room_num")));
		s.on("/AppApi/bindingSave", r -> bindingSave(s, r));
		s.on("/Capi/myAddress", r -> StubServer.ok().put("addresslist", need(r).getJSONArray("addresses")));
		s.on("/Capi/myAddressAdd", r -> addAddress(r));
		s.on("/Capi/myAddressDelete", r -> deleteAddress(r));
		s.on("/Capi/getJoinServerContent", r -> StubServer.ok().put("servicelist", s.data.getJSONArray("joinServerContent")));
		s.on("/Capi/joinServer", r -> joinServer(s, r));
		Shops.register(s);
		Services.register(s);
		Ads.register(s);
	}

	/** The request's user, or an error when the request names none. */
	static JSONObject need(Request r) throws Exception {
		if (r.user == null) {
			throw new Exception("请先登录");
		}
		return r.user;
	}

	static JSONObject findBy(JSONArray list, String key, String value) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).optString(key).equals(value)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	/** The items of `list` whose `key` is `value`. */
	static JSONArray where(JSONArray list, String key, String value) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).optString(key).equals(value)) {
				out.put(list.getJSONObject(i));
			}
		}
		return out;
	}

	/** A new object with the named fields of `o`. */
	static JSONObject pick(JSONObject o, String... keys) throws JSONException {
		JSONObject out = new JSONObject();
		for (String k : keys) {
			if (o.has(k)) {
				out.put(k, o.get(k));
			}
		}
		return out;
	}

	static JSONArray copy(JSONArray list, String... keys) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			out.put(pick(list.getJSONObject(i), keys));
		}
		return out;
	}

	static List<JSONObject> items(JSONArray list) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < list.length(); i++) {
			out.add(list.getJSONObject(i));
		}
		return out;
	}

	static JSONArray array(List<JSONObject> list) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject o : list) {
			out.put(o);
		}
		return out;
	}

	/** The next id of a list: one more than the largest. */
	static int nextId(JSONArray list) throws JSONException {
		int max = 0;
		for (int i = 0; i < list.length(); i++) {
			max = Math.max(max, list.getJSONObject(i).optInt("id"));
		}
		return max + 1;
	}

	static boolean empty(String v) throws JSONException {
		return v == null || v.trim().isEmpty() || "null".equals(v);
	}

	/** {lat, lng} when both parse to a usable fix, else null. */
	static double[] position(String lat, String lng) throws JSONException {
		try {
			double a = Double.parseDouble(lat);
			double b = Double.parseDouble(lng);
			if (Math.abs(a) < 1e-6 && Math.abs(b) < 1e-6 || Math.abs(a) > 90 || Math.abs(b) > 180) {
				return null;
			}
			return new double[] { a, b };
		} catch (Exception e) {
			return null;
		}
	}

	/** Meters between `p` and the item's lat/lng. */
	static double distance(double[] p, JSONObject o) {
		double la1 = Math.toRadians(p[0]);
		double la2 = Math.toRadians(o.optDouble("lat"));
		double dla = la2 - la1;
		double dlo = Math.toRadians(o.optDouble("lng") - p[1]);
		double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	static void byDistance(List<JSONObject> list, final double[] p) throws JSONException {
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(distance(p, a), distance(p, b));
			}
		});
	}

	static String level(int score) {
		return score < 100 ? "小蜜蜂" : score < 500 ? "中锋" : score < 2000 ? "工锋" : score < 5000 ? "大黄锋" : "锋王";
	}

	/** The user's community, or null. */
	static JSONObject community(StubServer s, JSONObject user) throws JSONException {
		return user == null ? null : StubServer.find(s.data.getJSONArray("communities"), user.optString("community_id"));
	}

	private static JSONObject newUser(StubServer s, Request r) throws JSONException {
		JSONArray users = s.data.getJSONArray("users");
		String seed = StubServer.md5((r.param("imei") + System.nanoTime() + users.length()).getBytes(StandardCharsets.UTF_8));
		JSONObject u = new JSONObject();
		u.put("openid", "oWWJ" + seed.substring(0, 24));
		u.put("imei", r.param("imei") == null ? "" : r.param("imei"));
		u.put("tel", "");
		u.put("unionid", "");
		u.put("nickname", "邻居" + seed.substring(0, 4).toUpperCase());
		u.put("headpic_url", "http://127.0.0.1:18080/pic/head.png");
		u.put("community_id", "");
		u.put("wallet", "0.00");
		u.put("score", 0);
		u.put("share_code", seed.substring(24, 30).toUpperCase());
		u.put("addresses", new JSONArray());
		u.put("coupons", new JSONArray());
		u.put("home", new JSONObject());
		users.put(u);
		return u;
	}

	/**
	 * No args: the device's user by imei. tel (with the SMS code sent to it): the phone's user, else the
	 * caller's account gets the phone, else a new one. unionid: the same for a WeChat account.
	 */
	private static JSONObject login(StubServer s, Request r) throws Exception {
		JSONArray users = s.data.getJSONArray("users");
		String tel = r.param("tel");
		String unionid = r.param("unionid");
		JSONObject u;
		if (!empty(unionid)) {
			u = findBy(users, "unionid", unionid);
			if (u == null) {
				u = r.user != null && r.user.optString("unionid").isEmpty() ? r.user : newUser(s, r);
				u.put("unionid", unionid);
			}
			if (!empty(r.param("nickname"))) {
				u.put("nickname", r.param("nickname"));
			}
			if (!empty(r.param("headimgurl"))) {
				u.put("headpic_url", r.param("headimgurl"));
			}
		} else if (tel != null) {
			if (!tel.matches("1[3-9]\\d{9}")) {
				throw new Exception("请填写正确手机号");
			}
			checkSms(s, tel, r.param("code"), "验证码错误！请重新输入");
			u = findBy(users, "tel", tel);
			if (u == null) {
				u = r.user != null && r.user.optString("tel").isEmpty() ? r.user : newUser(s, r);
				u.put("tel", tel);
			}
		} else {
			u = findBy(users, "imei", r.param("imei") == null ? "" : r.param("imei"));
			if (u == null) {
				u = newUser(s, r);
			}
		}
		return StubServer.ok().put("openid", u.getString("openid")).put("login_status", "login").put("customer", customer(s, u));
	}

	private static JSONObject customer(StubServer s, JSONObject u) throws JSONException {
		JSONObject c = community(s, u);
		JSONArray addresses = u.getJSONArray("addresses");
		return new JSONObject()
				.put("nickname", u.optString("nickname"))
				.put("tel", u.optString("tel"))
				.put("address", addresses.length() > 0 ? addresses.getJSONObject(0).optString("address") : "")
				.put("headpic_url", u.optString("headpic_url"))
				.put("community", new JSONObject()
						.put("id", c == null ? "" : c.optString("id"))
						.put("name", c == null ? "" : c.optString("community_name")));
	}

	/** Makes a 6-digit code for `tel`, sends it (the log stands for the gateway) and keeps it; the reply does not carry it. */
	private static JSONObject sms(StubServer s, String tel) throws Exception {
		if (tel == null || !tel.matches("1[3-9]\\d{9}")) {
			throw new Exception("请填写正确手机号");
		}
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		s.data.getJSONObject("sms_codes").put(tel, code);
		System.out.println("SMS to " + tel + ": " + code);
		return StubServer.ok();
	}

	/** Refuses with `refusal` unless `code` is the one last sent to `tel`. */
	private static void checkSms(StubServer s, String tel, String code, String refusal) throws Exception {
		if (empty(tel) || empty(code) || !s.data.getJSONObject("sms_codes").optString(tel).equals(code)) {
			throw new Exception(refusal);
		}
	}

	private static JSONObject my(StubServer s, Request r) throws Exception {
		JSONObject u = need(r);
		int orders = where(s.data.getJSONArray("orders"), "openid", u.getString("openid")).length()
				+ where(s.data.getJSONArray("serviceOrders"), "openid", u.getString("openid")).length();
		JSONObject c = customer(s, u)
				.put("level", new JSONObject().put("name", level(u.optInt("score"))))
				.put("wallet", u.optString("wallet"))
				.put("score", u.optInt("score"))
				.put("order", orders);
		return StubServer.ok().put("customer", c);
	}

	private static JSONObject update(StubServer s, Request r) throws JSONException {
		String latest = s.data.optString("latest_version");
		boolean newer = compareVersion(latest, r.param("version")) > 0;
		return StubServer.ok().put("newversion", newer ? "Y" : "N").put("version", latest)
				.put("filepath", newer ? s.data.optString("update_url") : "");
	}

	/** Compares dotted versions part by part; an unreadable part counts as 0. */
	static int compareVersion(String a, String b) throws JSONException {
		String[] x = (a == null ? "" : a).split("\\.");
		String[] y = (b == null ? "" : b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(number(x, i), number(y, i));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static int number(String[] parts, int i) throws JSONException {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static JSONObject shareContent(StubServer s, Request r) throws Exception {
		JSONObject u = need(r);
		JSONObject share = s.data.getJSONObject("share");
		String code = u.optString("share_code");
		JSONObject d = new JSONObject()
				.put("share_code", code)
				.put("title", share.optString("title"))
				.put("desc", share.optString("desc") + "：" + code)
				.put("pic_url", share.optString("pic_url"))
				.put("link_url", share.optString("link_url") + "?code=" + code);
		int invited = where(s.data.getJSONArray("users"), "invited_by", code).length();
		return StubServer.ok().put("data", d).put("total_share_sum", invited);
	}

	private static JSONObject suggestion(StubServer s, Request r) throws Exception {
		if (empty(r.param("content"))) {
			throw new Exception("请填写意见内容");
		}
		s.data.getJSONArray("feedback").put(new JSONObject()
				.put("openid", r.user == null ? "" : r.user.getString("openid"))
				.put("content", r.param("content"))
				.put("tel", r.param("tel") == null ? "" : r.param("tel"))
				.put("create_time", StubServer.time(System.currentTimeMillis())));
		return StubServer.ok();
	}

	private static JSONArray cities(StubServer s) throws JSONException {
		List<JSONObject> list = items(copy(s.data.getJSONArray("cities"), "id", "code", "name"));
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return a.optString("code").compareTo(b.optString("code"));
			}
		});
		return array(list);
	}

	/**
	 * A city's communities: the given city, else the city of the community nearest to the position,
	 * else the user's, else the first. Nearest first when a position is given.
	 */
	private static JSONObject communities(StubServer s, Request r, String cityId, String lat, String lng) throws Exception {
		JSONArray all = s.data.getJSONArray("communities");
		double[] p = position(lat, lng);
		if (empty(cityId)) {
			if (p != null) {
				List<JSONObject> list = items(all);
				byDistance(list, p);
				cityId = list.get(0).optString("city_id");
			} else if (community(s, r.user) != null) {
				cityId = community(s, r.user).optString("city_id");
			} else {
				cityId = all.getJSONObject(0).optString("city_id");
			}
		}
		JSONObject city = StubServer.find(s.data.getJSONArray("cities"), cityId);
		if (city == null) {
			throw new Exception("城市不存在");
		}
		List<JSONObject> list = items(where(all, "city_id", cityId));
		if (p != null) {
			byDistance(list, p);
		}
		JSONArray out = new JSONArray();
		for (JSONObject c : list) {
			String d = "";
			if (p != null) {
				double m = distance(p, c);
				d = m < 1000 ? Math.round(m) + "m" : String.format(Locale.ROOT, "%.1fkm", m / 1000);
			}
			out.put(pick(c, "id", "community_name").put("distance", d));
		}
		return StubServer.ok().put("city", pick(city, "id", "name")).put("communitylist", out);
	}

	private static JSONObject setCommunity(StubServer s, Request r) throws Exception {
		JSONObject u = need(r);
		JSONObject c = s.item("communities", r.param("id"), "小区不存在");
		u.put("community_id", c.optString("id"));
		return StubServer.ok().put("community", new JSONObject().put("id", c.optString("id")).put("name", c.optString("community_name")));
	}

	private static JSONObject bindmyinfo(StubServer s, Request r) throws Exception {
		JSONObject u = need(r);
		JSONObject home = u.getJSONObject("home");
		JSONObject reply = StubServer.ok()
				.put("customerinfo", new JSONObject().put("headpic", u.optString("headpic_url"))
						.put("name", u.optString("nickname")).put("tel", u.optString("tel")))
				.put("communitylist", copy(s.data.getJSONArray("communities"), "id", "community_name"));
		JSONObject c = StubServer.find(s.data.getJSONArray("communities"), home.optString("community_id"));
		JSONObject b = StubServer.find(s.data.getJSONArray("buildings"), home.optString("building_id"));
		JSONObject n = StubServer.find(s.data.getJSONArray("units"), home.optString("unit_id"));
		if (c != null && b != null && n != null) {
			reply.put("binded", "1")
					.put("community", pick(c, "id", "community_name"))
					.put("building", pick(b, "id", "name"))
					.put("unit", pick(n, "id", "name"))
					.put("floor", home.optString("floor"))
					.put("room", home.optString("room"));
		} else {
			reply.put("binded", "0");
		}
		return reply;
	}

	private static JSONObject bindingSave(StubServer s, Request r) throws Exception {
		JSONObject u = need(r);
		String tel = r.param("tel");
		checkSms(s, tel, r.param("telcode"), "验证码不正确");
		JSONObject c = StubServer.find(s.data.getJSONArray("communities"), r.param("community_id"));
		JSONObject b = StubServer.find(s.data.getJSONArray("buildings"), r.param("building_id"));
		JSONObject n = StubServer.find(s.data.getJSONArray("units"), r.param("unit_id"));
		if (c == null || b == null || n == null || !b.optString("community_id").equals(c.optString("id"))
				|| !n.optString("building_id").equals(b.optString("id"))) {
			throw new Exception("请选择小区、楼栋和单元");
		}
		int floor = Integer.parseInt(r.param("floor"));
		int room = Integer.parseInt(r.param("room"));
		if (floor < 1 || floor > n.optInt("level_num") || room < 1 || room > n.optInt("room_num")) {
			throw new Exception("请选择楼层和房号");
		}
		u.put("home", new JSONObject().put("community_id", c.optString("id")).put("building_id", b.optString("id"))
				.put("unit_id", n.optString("id")).put("floor", String.valueOf(floor)).put("room", r.param("room")));
		u.put("tel", tel);
		u.put("community_id", c.optString("id"));
		if (!empty(r.param("nickname"))) {
			u.put("nickname", r.param("nickname"));
		}
		return StubServer.ok();
	}

	private static JSONObject addAddress(Request r) throws Exception {
		JSONObject u = need(r);
		if (empty(r.param("name")) || empty(r.param("address")) || empty(r.param("tel"))) {
			throw new Exception("请填写完整信息");
		}
		// an address id names it among its owner's addresses, as the delete looks it up
		int id = nextId(u.getJSONArray("addresses"));
		u.getJSONArray("addresses").put(new JSONObject().put("id", id).put("name", r.param("name"))
				.put("address", r.param("address")).put("tel", r.param("tel")));
		return StubServer.ok().put("id", id);
	}

	private static JSONObject deleteAddress(Request r) throws Exception {
		JSONArray list = need(r).getJSONArray("addresses");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).optString("id").equals(r.param("id"))) {
				list.remove(i);
				return StubServer.ok();
			}
		}
		throw new Exception("地址不存在");
	}

	private static JSONObject joinServer(StubServer s, Request r) throws Exception {
		String content = r.param("serve_content");
		if (empty(r.param("name")) || empty(r.param("tel")) || empty(r.param("work_type")) || empty(r.param("serve_scale"))
				|| content == null || content.indexOf('1') < 0) {
			throw new Exception("请填写完整信息");
		}
		if (!r.param("tel").matches("1[3-9]\\d{9}")) {
			throw new Exception("请填写正确手机号");
		}
		JSONArray types = s.data.getJSONArray("joinServerContent");
		JSONArray chosen = new JSONArray();
		for (int i = 0; i < content.length() && i < types.length(); i++) {
			if (content.charAt(i) == '1') {
				chosen.put(types.getString(i));
			}
		}
		JSONArray apps = s.data.getJSONArray("joinApplications");
		apps.put(new JSONObject().put("id", nextId(apps))
				.put("openid", r.user == null ? "" : r.user.getString("openid"))
				.put("name", r.param("name")).put("tel", r.param("tel"))
				.put("work_type", r.param("work_type")).put("serve_scale", r.param("serve_scale"))
				.put("serve_content", chosen)
				.put("create_time", StubServer.time(System.currentTimeMillis())));
		return StubServer.ok();
	}
}
