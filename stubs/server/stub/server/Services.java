/*
 * Stub server (not the real backend): service shops, their services, time slots and workers.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import stub.server.StubServer.Request;

final class Services {
	/** Days offered for booking or delivery, from today. */
	private static final int DAYS = 3;

	static void register(final StubServer s) throws JSONException {
		s.on("/Capi/serviceshopTypelist", r -> StubServer.ok().put("list", Accounts.copy(s.data.getJSONArray("serviceShopTypes"), "id", "name")));
		s.on("/Capi/serviceshoplist", r -> StubServer.ok().put("list", StubServer.page(Accounts.copy(
				Accounts.where(s.data.getJSONArray("serviceShops"), "type_id", r.param("id")),
				"id", "name", "pic_url", "address", "score", "sale_sum"), r)));
		s.on("/Capi/servicelistOnshop", r -> StubServer.ok().put("list", StubServer.page(Accounts.copy(
				Accounts.where(s.data.getJSONArray("services"), "shop_id", r.param("id")),
				"id", "pic_url", "name", "subtitle", "price"), r)));
		s.on("/Capi/ServiceshopDetail", r -> StubServer.ok().put("shop", Accounts.pick(serviceShop(s, r.param("id")),
				"id", "name", "pic_url", "address", "worktime", "description")));
		s.on("/Capi/serviceDetail", r -> detail(s, r));
		s.on("/Capi/serviceDetail2", r -> detail2(s, r));
	}

	static JSONObject serviceShop(StubServer s, String id) throws Exception {
		return s.item("serviceShops", id, "店铺不存在");
	}

	static JSONObject service(StubServer s, String id) throws Exception {
		return s.item("services", id, "服务不存在");
	}

	/** The DAYS dates from today, "yyyy-MM-dd". */
	static String[] days() throws JSONException {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		Calendar c = Calendar.getInstance();
		String[] out = new String[DAYS];
		for (int i = 0; i < DAYS; i++) {
			out[i] = f.format(c.getTime());
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		return out;
	}

	private static JSONArray servers(StubServer s, JSONObject v) throws JSONException {
		JSONArray ids = v.getJSONArray("serverIds");
		JSONArray out = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			JSONObject w = StubServer.find(s.data.getJSONArray("servers"), ids.optString(i));
			if (w != null) {
				out.put(w);
			}
		}
		return out;
	}

	/** The user's first address, else their name and phone. */
	static JSONObject defaultContact(JSONObject u) throws JSONException {
		if (u == null) {
			return new JSONObject().put("name", "").put("tel", "").put("address", "");
		}
		JSONArray a = u.getJSONArray("addresses");
		if (a.length() > 0) {
			return Accounts.pick(a.getJSONObject(0), "name", "tel", "address");
		}
		return new JSONObject().put("name", u.optString("nickname")).put("tel", u.optString("tel")).put("address", "");
	}

	private static JSONObject detail(StubServer s, Request r) throws Exception {
		JSONObject v = service(s, r.param("id"));
		JSONObject times = new JSONObject();
		JSONArray slots = s.data.getJSONArray("serve_times");
		for (String d : days()) {
			times.put(d, slots);
		}
		JSONArray comments = new JSONArray();
		JSONArray all = s.data.getJSONArray("evaluations");
		for (int i = all.length() - 1; i >= 0; i--) {
			JSONObject e = all.getJSONObject(i);
			if ("service".equals(e.optString("type")) && e.optString("service_id").equals(v.optString("id"))) {
				comments.put(new JSONObject().put("name", e.optString("nickname")).put("content", e.optString("comment"))
						.put("create_time", e.optString("create_time")).put("evaluation", e.optString("evaluation"))
						.put("headpic_url", e.optString("head_pic_url")));
			}
		}
		return StubServer.ok()
				.put("service", new JSONObject().put("id", v.optString("id")).put("title", v.optString("name"))
						.put("description", v.optString("subtitle")).put("detail", v.optString("info"))
						.put("price", v.optString("price")).put("frequency", v.optString("sale_sum")))
				.put("preorder_timelist", times)
				.put("serverlist", servers(s, v))
				.put("customer_detault", defaultContact(r.user))
				.put("commentlist", comments);
	}

	private static JSONObject detail2(StubServer s, Request r) throws Exception {
		JSONObject v = service(s, r.param("id"));
		JSONObject times = new JSONObject();
		JSONArray slots = s.data.getJSONArray("serve_times");
		for (String d : days()) {
			JSONArray list = new JSONArray();
			for (int i = 0; i < slots.length(); i++) {
				String slot = slots.getString(i);
				list.put(new JSONObject().put("name", slot).put("value", d + " " + slot.substring(0, slot.indexOf('~'))));
			}
			times.put(d, list);
		}
		JSONObject data = Accounts.pick(v, "id", "shop_id", "name", "subtitle", "pic_url", "price", "original_price", "info", "sale_sum", "typelist")
				.put("serve_timelist", times)
				.put("serverlist", servers(s, v));
		return StubServer.ok().put("data", data).put("default", defaultContact(r.user));
	}
}
