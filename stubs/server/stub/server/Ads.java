/*
 * Stub server (not the real backend): ads that pay candy to the users who read them.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import stub.server.StubServer.Request;

final class Ads {
	/** How far "nearby" reaches when the request gives a position. */
	private static final double RADIUS = 50000;

	static void register(final StubServer s) throws JSONException {
		s.on("/Capi/adCateList", r -> StubServer.ok().put("catelist", Accounts.copy(s.data.getJSONArray("adCates"), "id", "name")));
		s.on("/Capi/adList", r -> adList(s, r));
		s.on("/Capi/adDetail", r -> adDetail(s, r));
		s.on("/Capi/adGrant", r -> adGrant(s, r));
		s.on("/Capi/adCandyHistory", r -> adCandyHistory(s, r));
	}

	private static JSONObject ad(StubServer s, String id) throws Exception {
		return s.item("ads", id, "广告不存在");
	}

	private static boolean over(JSONObject ad) throws JSONException {
		return ad.optString("end_time").compareTo(StubServer.time(System.currentTimeMillis())) <= 0;
	}

	/** A category's running ads: near the position first (within RADIUS), or all by id without one. */
	private static JSONObject adList(StubServer s, Request r) throws JSONException {
		double[] p = Accounts.position(r.param("lat"), r.param("lng"));
		List<JSONObject> list = Accounts.items(Accounts.where(s.data.getJSONArray("ads"), "cate_id", r.param("id")));
		for (int i = list.size() - 1; i >= 0; i--) {
			if (over(list.get(i)) || p != null && Accounts.distance(p, list.get(i)) > RADIUS) {
				list.remove(i);
			}
		}
		if (p != null) {
			Accounts.byDistance(list, p);
		}
		JSONArray out = new JSONArray();
		for (JSONObject a : list) {
			out.put(Accounts.pick(a, "id", "title", "subtitle", "candy", "stock_sum", "pic_url").put("left_time", a.optString("end_time")));
		}
		return StubServer.ok().put("adlist", StubServer.page(out, r));
	}

	private static JSONObject adDetail(StubServer s, Request r) throws Exception {
		JSONObject a = ad(s, r.param("id"));
		a.put("sum_scan", a.optInt("sum_scan") + 1);
		JSONArray grants = Accounts.where(s.data.getJSONArray("adGrants"), "ad_id", a.optString("id"));
		boolean granted = r.user != null && Accounts.findBy(grants, "openid", r.user.getString("openid")) != null;
		return StubServer.ok().put("ad", Accounts.pick(a, "id", "title", "subtitle", "candy", "stock_sum", "pic_url", "detail",
				"contact_name", "contact_tel", "keeping_time", "sum_scan")
				.put("sum_grant", grants.length())
				.put("left_time", a.optString("end_time"))
				.put("granted", granted ? "已领取" : "未领取"));
	}

	/** Credits the ad's candy to the user once, while the ad runs and has stock. */
	private static JSONObject adGrant(StubServer s, Request r) throws Exception {
		JSONObject u = Accounts.need(r);
		JSONObject a = ad(s, r.param("id"));
		JSONArray grants = s.data.getJSONArray("adGrants");
		if (Accounts.findBy(Accounts.where(grants, "ad_id", a.optString("id")), "openid", u.getString("openid")) != null) {
			throw new Exception("您已领取过该广告的糖果");
		}
		if (over(a)) {
			throw new Exception("广告已结束");
		}
		if (a.optInt("stock_sum") <= 0) {
			throw new Exception("糖果已领完");
		}
		int candy = a.optInt("candy");
		a.put("stock_sum", a.optInt("stock_sum") - 1);
		u.put("score", u.optInt("score") + candy);
		grants.put(new JSONObject().put("id", Accounts.nextId(grants)).put("ad_id", a.optString("id"))
				.put("openid", u.getString("openid")).put("title", a.optString("title")).put("candy", candy)
				.put("create_time", StubServer.time(System.currentTimeMillis())));
		return StubServer.ok().put("candy", candy).put("score", u.optInt("score"));
	}

	private static JSONObject adCandyHistory(StubServer s, Request r) throws Exception {
		JSONArray mine = Accounts.where(s.data.getJSONArray("adGrants"), "openid", Accounts.need(r).getString("openid"));
		JSONArray out = new JSONArray();
		for (int i = mine.length() - 1; i >= 0; i--) {
			out.put(Accounts.pick(mine.getJSONObject(i), "title", "candy", "create_time"));
		}
		return StubServer.ok().put("list", StubServer.page(out, r));
	}
}
