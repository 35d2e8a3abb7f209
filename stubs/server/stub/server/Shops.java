/*
 * Stub server (not the real backend): the home feed, shops, products, search, flash sales,
 * group-buys, featured products and share texts.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import stub.server.StubServer.Request;

final class Shops {

	static void register(final StubServer s) throws JSONException {
		s.on("/Capi/index2", r -> index(s, r));
		s.on("/Capi/shopTypeListNew", r -> shopTypes(s, r));
		s.on("/Capi/shopList", r -> StubServer.ok().put("shoplist", StubServer.page(shopsOfType(s, r.param("id"), r.user), r)));
		s.on("/Capi/shopIndex", r -> shopIndex(s, r));
		s.on("/Capi/prolist", r -> StubServer.ok().put("prolist",
				StubServer.page(products(s, r.param("shop_id"), r.param("cate_id")), r)));
		s.on("/Capi/proDetail", r -> StubServer.ok().put("pro", pro(product(s, r.param("id")))));
		s.on("/Capi/searchProduct", r -> searchProduct(s, r));
		s.on("/Capi/shopDetail", r -> StubServer.ok().put("shop",
				Accounts.pick(shop(s, r.param("id")), "id", "name", "pic_url", "address", "worktime", "tel", "info")));
		s.on("/Capi/searchHistory", r -> searchHistory(s));
		s.on("/Capi/search", r -> search(s, r));
		s.on("/Capi/specialProduct", r -> specialProduct(s, r));
		s.on("/Capi/tuanList", r -> tuanList(s));
		s.on("/Capi/tuanDetail", r -> StubServer.ok().put("product", Accounts.pick(tuan(s, r.param("id")), "id", "type", "name",
				"price", "original_price", "pic_url", "description", "start_time", "end_time", "shop_id"))
				.put("server_timestamp", System.currentTimeMillis() / 1000));
		s.on("/AppApi/tuan_list", r -> tuanList2(s));
		s.on("/AppApi/tuan_detail", r -> tuanDetail2(s, r));
		s.on("/Capi/getShare", r -> share(s, r));
	}

	static JSONObject shop(StubServer s, String id) throws Exception {
		return s.item("shops", id, "店铺不存在");
	}

	static JSONObject product(StubServer s, String id) throws Exception {
		return s.item("products", id, "商品不存在");
	}

	static JSONObject tuan(StubServer s, String id) throws Exception {
		return s.item("tuan", id, "商品不存在");
	}

	/** A shop without a community serves every community. */
	private static boolean visible(JSONObject shop, JSONObject user) throws JSONException {
		String c = shop.optString("community_id");
		return c.isEmpty() || user == null || user.optString("community_id").isEmpty() || c.equals(user.optString("community_id"));
	}

	private static JSONObject shopItem(JSONObject shop) throws JSONException {
		return Accounts.pick(shop, "id", "name", "pic_url", "delivery_price", "worktime", "address", "shop_status", "rate", "sale_sum");
	}

	/** A product as lists show it: style 1 when it has styles. */
	private static JSONObject proItem(JSONObject p) throws JSONException {
		return Accounts.pick(p, "id", "shop_id", "cate_id", "name", "price", "original_price", "sale_sum", "pic_url", "description")
				.put("style", p.getJSONArray("style").length() > 0 ? 1 : 0);
	}

	private static JSONObject pro(JSONObject p) throws JSONException {
		return Accounts.pick(p, "id", "shop_id", "cate_id", "name", "price", "original_price", "sale_sum", "pic_url", "description", "style");
	}

	private static String link(JSONObject p) throws JSONException {
		return "wwj://shopIndex/id/" + p.optString("shop_id") + "/cate_id/" + p.optString("cate_id");
	}

	private static JSONArray products(StubServer s, String shopId, String cateId) throws JSONException {
		JSONArray out = new JSONArray();
		JSONArray all = s.data.getJSONArray("products");
		for (int i = 0; i < all.length(); i++) {
			JSONObject p = all.getJSONObject(i);
			if (p.optString("shop_id").equals(shopId) && p.optString("cate_id").equals(cateId)) {
				out.put(proItem(p));
			}
		}
		return out;
	}

	private static JSONObject index(StubServer s, Request r) throws Exception {
		JSONObject u = Accounts.need(r);
		// status 1 (located): the user's community becomes the one nearest to the fix
		double[] fix = "1".equals(r.param("status")) ? Accounts.position(r.param("lat"), r.param("lng")) : null;
		if (fix != null) {
			List<JSONObject> all = Accounts.items(s.data.getJSONArray("communities"));
			Accounts.byDistance(all, fix);
			u.put("community_id", all.get(0).optString("id"));
		}
		JSONObject c = Accounts.community(s, u);
		if (c == null) {
			throw new Exception("请先选择小区");
		}
		JSONObject m = s.data.getJSONObject("modules");
		JSONObject t = tuan(s, m.getJSONObject("left").optString("tuan_id"));
		JSONObject module1 = new JSONObject()
				.put("left", new JSONObject().put("type", t.optString("type")).put("name", t.optString("name"))
						.put("pic_url", t.optString("pic_url")).put("link_url", "wwj://tuanDetail/id/" + t.optString("id"))
						.put("start_time", StubServer.time(t.optLong("start_time") * 1000))
						.put("end_time", StubServer.time(t.optLong("end_time") * 1000)))
				.put("right_up", m.getJSONObject("right_up"))
				.put("right_down", m.getJSONArray("right_down"));
		JSONArray module2 = new JSONArray();
		JSONArray sections = m.getJSONArray("module2");
		for (int i = 0; i < sections.length(); i++) {
			JSONArray ids = sections.getJSONObject(i).getJSONArray("product_ids");
			JSONArray list = new JSONArray();
			for (int j = 0; j < ids.length(); j++) {
				JSONObject p = StubServer.find(s.data.getJSONArray("products"), ids.optString(j));
				if (p != null) {
					String orig = p.optString("original_price");
					list.put(new JSONObject().put("id", p.optString("id")).put("name", p.optString("name"))
							.put("price", "￥" + p.optString("price"))
							.put("original_price", orig.isEmpty() || "0".equals(orig) ? "" : "￥" + orig)
							.put("pic_url", p.optString("pic_url")).put("link_url", link(p)));
				}
			}
			module2.put(new JSONObject().put("title", sections.getJSONObject(i).optString("title")).put("list", list));
		}
		return StubServer.ok()
				.put("community", new JSONObject().put("id", c.optString("id")).put("name", c.optString("community_name")))
				.put("slidelist", s.data.getJSONArray("slides"))
				.put("funclist", s.data.getJSONArray("funcs"))
				.put("broadcastlist", s.data.getJSONArray("news"))
				.put("module1", module1)
				.put("module2", module2)
				.put("lastorder", lastOrder(s, u))
				.put("adlist", s.data.getJSONArray("popups"));
	}

	/** The user's latest product order that is not over yet, or {}. */
	private static JSONObject lastOrder(StubServer s, JSONObject u) throws JSONException {
		JSONArray orders = s.data.getJSONArray("orders");
		for (int i = orders.length() - 1; i >= 0; i--) {
			JSONObject o = orders.getJSONObject(i);
			String status = o.optString("status");
			if (o.optString("openid").equals(u.getString("openid")) && !"交易完成".equals(status) && !"订单已取消".equals(status)
					&& !"已退款".equals(status) && !status.contains("评价")) {
				JSONObject out = new JSONObject();
				for (String k : new String[] { "id", "no", "status", "order_title", "pre_reach_time", "pay_status", "pay_method", "pic_url" }) {
					out.put(k, o.optString(k));
				}
				return out;
			}
		}
		return new JSONObject();
	}

	private static JSONObject shopTypes(StubServer s, Request r) throws JSONException {
		JSONArray types = s.data.getJSONArray("shopTypes");
		JSONArray out = new JSONArray();
		for (int i = 0; i < types.length(); i++) {
			JSONObject t = types.getJSONObject(i);
			JSONArray two = new JSONArray();
			JSONArray subs = t.getJSONArray("two");
			for (int j = 0; j < subs.length(); j++) {
				JSONObject sub = subs.getJSONObject(j);
				two.put(Accounts.pick(sub, "id", "name").put("total", shopsOfType(s, sub.optString("id"), r.user).length()));
			}
			out.put(Accounts.pick(t, "id", "name").put("total", shopsOfType(s, t.optString("id"), r.user).length()).put("two", two));
		}
		return StubServer.ok().put("shoptypelist", out);
	}

	/** The visible shops of category `id` or of its sub-categories. */
	private static JSONArray shopsOfType(StubServer s, String id, JSONObject user) throws JSONException {
		JSONArray types = s.data.getJSONArray("shopTypes");
		JSONArray shops = s.data.getJSONArray("shops");
		JSONObject parent = StubServer.find(types, id);
		JSONArray out = new JSONArray();
		for (int i = 0; i < shops.length(); i++) {
			JSONObject shop = shops.getJSONObject(i);
			String type = shop.optString("type_id");
			boolean match = type.equals(id) || parent != null && StubServer.find(parent.getJSONArray("two"), type) != null;
			if (match && visible(shop, user)) {
				out.put(shopItem(shop));
			}
		}
		return out;
	}

	private static JSONObject shopIndex(StubServer s, Request r) throws Exception {
		JSONObject shop = shop(s, r.param("id"));
		JSONArray cates = Accounts.copy(Accounts.where(s.data.getJSONArray("shopCates"), "shop_id", shop.optString("id")), "id", "name");
		JSONArray first = cates.length() == 0 ? new JSONArray()
				: products(s, shop.optString("id"), cates.getJSONObject(0).optString("id"));
		return StubServer.ok()
				.put("shop", Accounts.pick(shop, "id", "name", "pic_url", "delivery_price", "delivery_free_price", "delivery_limit",
						"broadcast", "shop_status", "worktime", "address"))
				.put("catelist", cates)
				.put("prolist", StubServer.page(first, r));
	}

	private static JSONObject searchProduct(StubServer s, Request r) throws Exception {
		String shopId = shop(s, r.param("shopid")).optString("id");
		String kw = r.param("keyword") == null ? "" : r.param("keyword").trim();
		JSONArray all = s.data.getJSONArray("products");
		JSONArray out = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject p = all.getJSONObject(i);
			if (p.optString("shop_id").equals(shopId) && !kw.isEmpty() && p.optString("name").contains(kw)) {
				out.put(proItem(p));
			}
		}
		return StubServer.ok().put("prolist", out);
	}

	private static JSONObject searchHistory(StubServer s) throws JSONException {
		JSONArray words = s.data.getJSONArray("hotKeywords");
		JSONArray out = new JSONArray();
		for (int i = 0; i < words.length(); i++) {
			out.put(new JSONObject().put("keyword", words.getString(i)));
		}
		return StubServer.ok().put("hotlist", out);
	}

	private static JSONObject search(StubServer s, Request r) throws Exception {
		String kw = r.param("keyword") == null ? "" : r.param("keyword").trim();
		if (kw.isEmpty()) {
			throw new Exception("请输入关键词");
		}
		JSONArray shops = new JSONArray();
		JSONArray pros = new JSONArray();
		JSONArray services = new JSONArray();
		JSONArray serviceShops = new JSONArray();
		JSONArray all = s.data.getJSONArray("shops");
		for (int i = 0; i < all.length(); i++) {
			JSONObject shop = all.getJSONObject(i);
			if (shop.optString("name").contains(kw) && visible(shop, r.user)) {
				shops.put(shopItem(shop).put("link_url", "wwj://shopIndex/id/" + shop.optString("id")));
			}
		}
		all = s.data.getJSONArray("products");
		for (int i = 0; i < all.length(); i++) {
			JSONObject p = all.getJSONObject(i);
			JSONObject shop = StubServer.find(s.data.getJSONArray("shops"), p.optString("shop_id"));
			if (p.optString("name").contains(kw) && shop != null && visible(shop, r.user)) {
				pros.put(Accounts.pick(p, "id", "name", "pic_url", "sale_sum", "price", "original_price")
						.put("link_url", link(p)).put("shop_name", shop.optString("name")));
			}
		}
		all = s.data.getJSONArray("services");
		for (int i = 0; i < all.length(); i++) {
			JSONObject v = all.getJSONObject(i);
			if (v.optString("name").contains(kw)) {
				JSONObject shop = StubServer.find(s.data.getJSONArray("serviceShops"), v.optString("shop_id"));
				services.put(Accounts.pick(v, "id", "name", "pic_url", "sale_sum", "price", "original_price")
						.put("link_url", "wwj://serviceDetail2/id/" + v.optString("id"))
						.put("rate", shop == null ? "" : shop.optString("score")));
			}
		}
		all = s.data.getJSONArray("serviceShops");
		for (int i = 0; i < all.length(); i++) {
			JSONObject shop = all.getJSONObject(i);
			if (shop.optString("name").contains(kw)) {
				serviceShops.put(Accounts.pick(shop, "id", "name", "pic_url", "address", "sale_sum")
						.put("rate", shop.optString("score")).put("link_url", "wwj://serviceshop/id/" + shop.optString("id")));
			}
		}
		return StubServer.ok().put("shoplist", shops).put("prolist", pros).put("servicelist", services).put("serviceshoplist", serviceShops);
	}

	private static JSONArray tuanOfType(StubServer s, String type, String... keys) throws JSONException {
		JSONArray out = new JSONArray();
		JSONArray all = s.data.getJSONArray("tuan");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).optString("type").equals(type)) {
				out.put(Accounts.pick(all.getJSONObject(i), keys));
			}
		}
		return out;
	}

	private static JSONObject specialProduct(StubServer s, Request r) throws Exception {
		JSONArray list = tuanOfType(s, "特价", "id", "name", "price", "original_price", "pic_url", "shop_id", "sale_sum");
		for (int i = 0; i < list.length(); i++) {
			JSONObject t = list.getJSONObject(i);
			JSONObject shop = StubServer.find(s.data.getJSONArray("shops"), t.optString("shop_id"));
			t.put("address", shop == null ? "" : shop.optString("name"));
			t.put("sale_sum", t.optInt("sale_sum"));
		}
		return StubServer.ok().put("prolist", StubServer.page(list, r));
	}

	private static JSONObject tuanList(StubServer s) throws JSONException {
		return StubServer.ok()
				.put("server_timestamp", System.currentTimeMillis() / 1000)
				.put("prolist_miao", tuanOfType(s, "秒杀", "id", "name", "pic_url", "price", "original_price", "start_time", "end_time"))
				.put("prolist_tuan", tuanOfType(s, "团购", "id", "name", "pic_url", "price", "original_price"));
	}

	private static JSONObject tuanList2(StubServer s) throws JSONException {
		JSONArray list = tuanOfType(s, "团购", "id", "name", "price", "original_price", "pic_url");
		for (int i = 0; i < list.length(); i++) {
			list.getJSONObject(i).put("pro_pic_url", list.getJSONObject(i).remove("pic_url"));
		}
		return StubServer.ok().put("list", list);
	}

	private static JSONObject tuanDetail2(StubServer s, Request r) throws Exception {
		JSONObject t = tuan(s, r.param("id"));
		return StubServer.ok()
				.put("product", Accounts.pick(t, "id", "name", "price", "original_price", "description", "piclist")
						.put("pro_pic_url", t.optString("pic_url")))
				.put("shopid", t.optString("shop_id"));
	}

	private static JSONObject share(StubServer s, Request r) throws Exception {
		String source = r.param("source");
		String id = r.param("id");
		String title;
		String desc;
		String pic;
		if ("pro".equals(source)) {
			JSONObject p = product(s, id);
			title = p.optString("name");
			desc = "只要￥" + p.optString("price") + "，" + shop(s, p.optString("shop_id")).optString("name") + "送货上门";
			pic = p.optString("pic_url");
		} else if ("tuan".equals(source)) {
			JSONObject t = tuan(s, id);
			title = t.optString("type") + "：" + t.optString("name");
			desc = "只要￥" + t.optString("price") + "，原价￥" + t.optString("original_price");
			pic = t.optString("pic_url");
		} else if ("ad".equals(source)) {
			JSONObject a = s.item("ads", id, "广告不存在");
			title = a.optString("title");
			desc = a.optString("subtitle") + "，看广告领" + a.optString("candy") + "个糖果";
			pic = a.optString("pic_url");
		} else {
			throw new Exception("无法分享");
		}
		return StubServer.ok().put("share", new JSONObject().put("title", title).put("description", desc).put("pic_url", pic)
				.put("link_url", "http://127.0.0.1:18080/Pub/share_" + source + "_" + id));
	}
}
