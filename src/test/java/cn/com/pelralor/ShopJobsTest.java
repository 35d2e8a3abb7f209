/*
 * Drives the shop page, product detail dialog, cart popup, in-shop search, checkout and
 * preorder-time picker under Robolectric against TestHost's stub server. Each test signs in,
 * adjusts the server's data (reviews, categories, the user's wallet, score and coupons), opens a
 * shop through the shop helper and taps views. It then checks the on-screen totals and the orders
 * array that the checkout writes. Cart state is shared by the product rows, category badges,
 * search results, cart popup and bottom bar, so several tests change it in one place and read it
 * in another. The click helper runs 100 ms after each tap so that the views redraw between taps.
 */
package cn.com.pelralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import cn.com.pelralor.dialog.ProductDetailDialog;
import cn.com.pelralor.ui.component.NavTimeBar;

/** Jobs P1–P6: shop page, product detail, cart, search in a shop, checkout, preorder time. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {
	@Before
	public void setUp() throws Exception {
		// Runs before every test, so server data and the signed-in user start from TestHost's
		// prepared state.
		TestHost.setUp();
	}

	/** P1: the shop page shows its categories and pages products by 10, then the reviews and info tabs. */
	@Test
	public void shopPageListsCategoriesPagesProductsAndShowsReviewsAndInfo() throws Exception {
		TestHost.signIn("1");
		JSONArray evaluations = TestHost.server.data.getJSONArray("evaluations");
		// 25 shop reviews with ids 1 to 25, which give review pages of 10, 10 and 5.
		for (int i = 1; i <= 25; i++) {
			evaluations.put(new JSONObject().put("id", i).put("type", "shop").put("shop_id", "1").put("nickname", "邻居" + i)
					.put("comment", "评价" + i).put("evaluation", "好评").put("create_time", "2026-01-01 10:00:00"));
		}
		Activity a = shop("1", null);
		assertTrue(TestHost.texts(a).contains("零食饮料"));
		ListView products = (ListView) a.findViewById(R.id.shopindex_listView2);
		// The first product page holds 10 rows.
		assertEquals(10, products.getAdapter().getCount());
		// the user stops scrolling: the next page of the category; a tap on the category meanwhile asks no second time
		TestHost.scrollStops(products);
		// The category is tapped while the next-page request is still pending. Waiting until 13
		// rows and then running 300 ms more shows that the tap triggered no second load.
		TestHost.row((ListView) a.findViewById(R.id.shopindex_listView1), 0).performClick();
		TestHost.waitUntil(() -> products.getAdapter().getCount() == 13);
		TestHost.run(300);
		assertEquals(13, products.getAdapter().getCount());

		a.findViewById(R.id.tab2).performClick();
		TestHost.waitUntil(() -> a.findViewById(R.id.listView1) != null && ((ListView) a.findViewById(R.id.listView1)).getCount() > 0);
		ListView reviews = (ListView) a.findViewById(R.id.listView1);
		assertTrue(TestHost.texts(a).contains("评价25"));
		// 10 reviews plus the "more" footer gives 11, then 20 plus the footer gives 21. The last 5
		// give 25, and the footer is removed once nothing remains.
		assertEquals(11, reviews.getCount());
		// the "more" footer: the list shows each further page
		TestHost.more(reviews).performClick();
		TestHost.waitUntil(() -> reviews.getCount() == 21);
		TestHost.more(reviews).performClick();
		TestHost.waitUntil(() -> reviews.getCount() == 25);
		assertEquals(0, reviews.getFooterViewsCount());

		a.findViewById(R.id.tab3).performClick();
		TestHost.waitUntil(() -> TestHost.texts(a).contains("营业时间  08:00-22:00"));
		assertTrue(TestHost.texts(a).contains("阳光花园南门商铺1号"));
	}

	/** P1: a link's cate_id opens its category; a shop without categories still shows its page. */
	@Test
	public void shopPageOpensLinkedCategoryAndShowsShopWithoutCategories() throws Exception {
		TestHost.signIn("1");
		// cate_id "3" opens that category directly; it holds 3 products.
		Activity a = shop("1", "3");
		ListView products = (ListView) a.findViewById(R.id.shopindex_listView2);
		TestHost.waitUntil(() -> products.getAdapter().getCount() == 3);
		assertTrue(TestHost.texts(a).contains("清风抽纸"));

		JSONArray cates = TestHost.server.data.getJSONArray("shopCates");
		cates.remove(cates.length() - 1); // shop 17's only category
		// With its only category removed, shop 17's list is empty, but the title and bottom bar
		// still show the shop's service fee and minimum order.
		Activity empty = shop("17", null);
		assertEquals("好邻居超市", ((TextView) empty.findViewById(R.id.title)).getText().toString());
		assertEquals(0, ((ListView) empty.findViewById(R.id.shopindex_listView2)).getAdapter().getCount());
		assertEquals("(服务费2.0元|满￥10.00起送)", ((TextView) empty.findViewById(R.id.order_bottom_info)).getText().toString());
	}

	/** P2: a product row opens its detail: picture, prices, sold count, styles that set the price, description. */
	@Test
	public void productDetailShowsStylesThatSetThePrice() throws Exception {
		TestHost.signIn("1");
		Activity a = shop("1", "3");
		ListView products = (ListView) a.findViewById(R.id.shopindex_listView2);
		TestHost.waitUntil(() -> products.getAdapter().getCount() == 3);
		// Row 0 of category 3 is the product that has styles.
		products.performItemClick(products.getChildAt(0), 0, 0);
		TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProductDetailDialog);
		Dialog d = ShadowDialog.getLatestDialog();
		View root = d.getWindow().getDecorView();
		assertEquals("清风抽纸", text(root, R.id.prodetail_title));
		assertEquals("已售88件", text(root, R.id.prodetail_sale_sum));
		// The default price is 4.50; picking the 6包装 style switches it to 8.50.
		assertEquals("￥4.50", text(root, R.id.prodetail_price));
		TestHost.withText(root, "6包装").performClick();
		assertEquals("￥8.50", text(root, R.id.prodetail_price));
		assertTrue(TestHost.withText(root, "10包装").isShown());
		// One unit at the chosen style's price. The bottom total is the unformatted sum, 8.5,
		// while the detail price uses two decimals.
		d.findViewById(R.id.prodetail_plus).performClick();
		assertEquals("1", text(root, R.id.prodetail_buycount));
		assertEquals("￥8.5", text(root, R.id.order_bottom_price));
		// The description is loaded with a base URL, so the shadow's matching last-load record is
		// read.
		assertTrue(shadowOf((WebView) d.findViewById(R.id.prodetail_desc)).getLastLoadDataWithBaseURL().data.contains("正品保证"));
	}

	/** P3: + and − on rows count the units, the category badge and the totals; the popup lists and clears the cart. */
	@Test
	public void cartCountsRowsAndClearsEverywhere() throws Exception {
		TestHost.signIn("1");
		Activity a = shop("1", null);
		ListView products = (ListView) a.findViewById(R.id.shopindex_listView2);
		// Two taps on + for row 0, one for row 1, then one tap on − for row 0 leaves 1 unit each.
		// Both products cost 2.50, so the total is 2.5 + 2.5 = 5.0 for 2 units.
		click(TestHost.row(products, 0), R.id.item_image_plus);
		click(TestHost.row(products, 0), R.id.item_image_plus);
		click(TestHost.row(products, 1), R.id.item_image_plus);
		click(TestHost.row(products, 0), R.id.item_image_minus);
		assertEquals("1", text(TestHost.row(products, 0), R.id.item_text_sum));
		assertEquals("2", text(a.findViewById(R.id.order_bottom_num), 0));
		assertEquals("￥5.0", text(a.findViewById(R.id.order_bottom_price), 0));
		// The category badge counts units across its products, so it shows 2.
		assertEquals("2", text(TestHost.row((ListView) a.findViewById(R.id.shopindex_listView1), 0), R.id.textView_cate_pro_sum));

		a.findViewById(R.id.imageView_shopping).performClick();
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView cart = (ListView) pop.findViewById(R.id.pop_proList);
		// Lets the popup's list lay out before its rows are read.
		TestHost.run(100);
		assertEquals(2, cart.getAdapter().getCount());
		// Adding in the cart popup also updates the shop row and the bottom counter, because they
		// show the same cart: that row goes to 2 and the total units to 3.
		click(TestHost.row(cart, 1), R.id.item_image_plus);
		assertEquals("2", text(TestHost.row(cart, 1), R.id.item_text_sum));
		assertEquals("3", text(pop.findViewById(R.id.order_bottom_num), 0));
		assertEquals("2", text(TestHost.row(products, 1), R.id.item_text_sum));

		pop.findViewById(R.id.pop_clear).performClick();
		// Clearing asks for confirmation first, and the cart empties only once the dialog is
		// confirmed.
		TestHost.tap(ShadowDialog.getLatestDialog(), "确定");
		TestHost.run(100);
		assertEquals("￥0", text(a.findViewById(R.id.order_bottom_price), 0));
		// the rows show no units left, so "−" cannot take the totals below zero
		assertEquals(View.INVISIBLE, TestHost.row(products, 0).findViewById(R.id.item_image_minus).getVisibility());
		assertEquals(View.INVISIBLE, TestHost.row(products, 1).findViewById(R.id.item_text_sum).getVisibility());
		// The category badge is hidden completely once its count returns to zero.
		assertEquals(View.GONE, TestHost.row((ListView) a.findViewById(R.id.shopindex_listView1), 0).findViewById(R.id.r).getVisibility());
	}

	/** P3: a product with styles is added only in its detail, one cart row per style, and taken out only in the cart. */
	@Test
	public void styledProductsGoInThroughDetailAndOutThroughCart() throws Exception {
		TestHost.signIn("1");
		Activity a = shop("1", "3");
		ListView products = (ListView) a.findViewById(R.id.shopindex_listView2);
		TestHost.waitUntil(() -> products.getAdapter().getCount() == 3);
		// A styled product hides its + on the row and shows a style label instead, so it can only
		// be added from the detail.
		assertEquals(View.GONE, TestHost.row(products, 0).findViewById(R.id.item_image_plus).getVisibility());
		assertTrue(TestHost.row(products, 0).findViewById(R.id.item_text_style2).isShown());
		products.performItemClick(TestHost.row(products, 0), 0, 0);
		TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProductDetailDialog);
		Dialog d = ShadowDialog.getLatestDialog();
		// Adds one unit of 6包装 and one of 10包装. The − in the detail is then refused with the
		// toast, and the count stays at 2.
		click(TestHost.withText(d.getWindow().getDecorView(), "6包装"), 0);
		click(d.findViewById(R.id.prodetail_plus), 0);
		click(TestHost.withText(d.getWindow().getDecorView(), "10包装"), 0);
		click(d.findViewById(R.id.prodetail_plus), 0);
		click(d.findViewById(R.id.prodetail_minus), 0);
		assertEquals("多规格商品要到购物车删除哦", ShadowToast.getTextOfLatestToast());
		assertEquals("2", text(d.findViewById(R.id.prodetail_buycount), 0));
		d.dismiss();
		// The toast is reset so that the next assertion sees a toast raised by the row's −, not
		// the one left over from the detail.
		ShadowToast.reset();
		click(TestHost.row(products, 0), R.id.item_image_minus);
		assertEquals("多规格商品要到购物车删除哦", ShadowToast.getTextOfLatestToast());
		// The refused − changes nothing: 8.5 + 13.9 = 22.4.
		assertEquals("￥22.4", text(a.findViewById(R.id.order_bottom_price), 0));

		a.findViewById(R.id.imageView_shopping).performClick();
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView cart = (ListView) pop.findViewById(R.id.pop_proList);
		TestHost.run(100);
		// Each style is a separate cart row named product-style.
		assertEquals("清风抽纸-6包装", text(TestHost.row(cart, 0), R.id.item_text_name));
		assertEquals("￥13.90", text(TestHost.row(cart, 1), R.id.item_text_price));
		// − in the cart is allowed for styles. It removes the single 6包装 unit and its row, which
		// leaves 13.9 and 1 unit on the product row.
		click(TestHost.row(cart, 0), R.id.item_image_minus);
		assertEquals(1, cart.getAdapter().getCount());
		assertEquals("￥13.9", text(a.findViewById(R.id.order_bottom_price), 0));
		assertEquals("1", text(TestHost.row(products, 0), R.id.item_text_sum));
	}

	/** P4: the title's search finds the shop's products by keyword, adds them to the cart, and says "暂无结果" when none match. */
	@Test
	public void searchInShopFindsProductsOrSaysNoResult() throws Exception {
		TestHost.signIn("1");
		Activity a = shop("1", null);
		a.findViewById(R.id.button_search).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.search_edittext)).setText("可乐");
		d.findViewById(R.id.search_btn).performClick();
		GridView grid = (GridView) d.findViewById(R.id.search_girdview);
		// Two products match the keyword; the one at grid position 1 is also row 1 of the shop's
		// product list.
		TestHost.waitUntil(() -> grid.getChildCount() == 2);
		assertEquals("百事可乐 330ml", text(grid.getChildAt(1), R.id.item_text));
		click(grid.getChildAt(1), R.id.item_image_plus);
		assertEquals("1", text(grid.getChildAt(1), R.id.item_text_sum));
		// The search dialog has its own bottom bar, which shows the same cart total of 2.5, and
		// the shop row for that product also shows 1.
		assertEquals("￥2.5", text(d.findViewById(R.id.order_bottom_price), 0));
		assertEquals("1", text(TestHost.row((ListView) a.findViewById(R.id.shopindex_listView2), 1), R.id.item_text_sum));

		((EditText) d.findViewById(R.id.search_edittext)).setText("西瓜");
		d.findViewById(R.id.search_btn).performClick();
		// A keyword with no match shows the no-data layout in place of the grid.
		TestHost.waitUntil(() -> d.findViewById(R.id.search_no_data).isShown());
		assertEquals("暂无结果", text(d.findViewById(R.id.search_no_data), R.id.textView_no_data_desc));
	}

	/** P4: with another category selected, a found product counts on its own category, and the cart popup changes it. */
	@Test
	public void searchFromAnotherCategoryCountsOnTheProductsOwn() throws Exception {
		TestHost.signIn("1");
		// Category 3 is selected while the product found belongs to another category.
		Activity a = shop("1", "3");
		a.findViewById(R.id.button_search).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.search_edittext)).setText("大米");
		d.findViewById(R.id.search_btn).performClick();
		GridView grid = (GridView) d.findViewById(R.id.search_girdview);
		TestHost.waitUntil(() -> grid.getChildCount() == 1);
		click(grid.getChildAt(0), R.id.item_image_plus);
		d.dismiss();
		a.findViewById(R.id.imageView_shopping).performClick();
		View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView cart = (ListView) pop.findViewById(R.id.pop_proList);
		TestHost.run(100);
		click(TestHost.row(cart, 0), R.id.item_image_plus);
		assertEquals("2", text(TestHost.row(cart, 0), R.id.item_text_sum));
		ListView cates = (ListView) a.findViewById(R.id.shopindex_listView1);
		// The badge counts on the product's own category, row 1, including the unit added in the
		// popup, which makes 2; row 2 gets no badge.
		assertEquals("2", text(TestHost.row(cates, 1), R.id.textView_cate_pro_sum));
		assertEquals(View.GONE, TestHost.row(cates, 2).findViewById(R.id.r).getVisibility());
	}

	/** P5: the order's refresh also empties the shop's own search results, so "−" there cannot take the totals negative. */
	@Test
	public void orderRefreshEmptiesSearchResultsToo() throws Exception {
		TestHost.signIn("1");
		Activity a = shop("1", null);
		ListView products = (ListView) a.findViewById(R.id.shopindex_listView2);
		((EditText) a.findViewById(R.id.search_edittext)).setText("可乐");
		a.findViewById(R.id.search_btn).performClick();
		TestHost.waitUntil(() -> products.getAdapter().getCount() == 2);
		click(TestHost.row(products, 0), R.id.item_image_plus);
		// as the checkout sends it once the order is in
		a.sendBroadcast(new Intent("android.intent.action.RefreshCallReceiver"));
		TestHost.run(100);
		// After the refresh has emptied the cart, − on the search row must not take the total
		// below zero, so it stays at 0.0.
		click(TestHost.row(products, 0), R.id.item_image_minus);
		assertEquals("￥0.0", text(a.findViewById(R.id.order_bottom_price), 0));
	}

	/** P5: "选好了" makes the order on the server, the checkout shows it, and the wallet pays it; the shop's cart is then empty. */
	@Test
	public void checkoutShowsServerOrderAndPaysFromWallet() throws Exception {
		String openid = TestHost.signIn("1");
		TestHost.server.call(openid, "/Capi/myAddressAdd", "name=张三", "tel=13800000001", "address=阳光花园3栋101");
		// A wallet balance of 100.00, 300 candy and one 5.00 coupon. The coupon and the candy go
		// unused here, which the wallet arithmetic below confirms.
		JSONObject user = TestHost.user(openid).put("wallet", "100.00").put("score", 300);
		user.getJSONArray("coupons").put(new JSONObject().put("id", "1").put("name", "5元优惠券").put("price", "5.00").put("deadline_time", "2099-12-31"));
		Activity shop = shop("1", null);
		ListView products = (ListView) shop.findViewById(R.id.shopindex_listView2);
		// 4 units at 2.50 make 10.00, which meets the shop's 10.00 minimum, so "选好了" opens the
		// checkout.
		Activity order = checkout(shop, 4);
		String texts = TestHost.texts(order);
		for (String t : new String[] {"张三", "13800000001", "阳光花园3栋101", "可口可乐 330ml", "￥2.50", "你尚未使用优惠券",
				"你有300颗蜜糖最多可以抵扣3.0元;", "(服务费2.0元)", "帐户余额100.0元", "货到付款", "微信支付", "支付宝支付"}) {
			// The string is passed as the message, so a failure names the missing text.
			assertTrue(t, texts.contains(t));
		}
		assertEquals("4", text(((ViewGroup) order.findViewById(R.id.proorder_prolist)).getChildAt(0), R.id.item_text_sum));
		// The first pay option is preselected here, so tapping submit without choosing a method
		// pays from the wallet.
		assertTrue(order.findViewById(R.id.imageView_check1).isSelected());

		order.findViewById(R.id.order_selected).performClick();
		JSONObject o = lastOrder();
		TestHost.waitUntil(() -> "已支付".equals(o.optString("pay_status")));
		assertEquals("等待商家确认", o.getString("status"));
		// 10.00 of goods plus the 2.0 service fee is 12.00, and 100.00 − 12.00 = 88.00.
		assertEquals("88.00", user.getString("wallet"));
		TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null
				&& TestHost.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "你的订单已经提交成功！") != null);

		// A successful order empties the shop's cart. The one row in the popup after a new add
		// shows that the earlier items are gone.
		assertEquals("￥0.0", text(shop.findViewById(R.id.order_bottom_price), 0));
		click(TestHost.row(products, 1), R.id.item_image_plus);
		shop.findViewById(R.id.imageView_shopping).performClick();
		assertEquals(1, ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.pop_proList)).getAdapter().getCount());
	}

	/**
	 * P5: the shop's minimum, then the checkout's own refusals (address, phone, pay method); WeChat and Alipay answer
	 * unpaid; coupon and candy lower the price; on delivery (no candy) the order waits for the shop unpaid.
	 */
	@Test
	public void checkoutRefusesIncompleteAndPaysOnDeliveryWithCouponAndCandy() throws Exception {
		String openid = TestHost.signIn("1");
		JSONObject user = TestHost.user(openid).put("score", 300);
		user.getJSONArray("coupons").put(new JSONObject().put("id", "1").put("name", "5元优惠券").put("price", "5.00").put("deadline_time", "2099-12-31"));
		Activity shop = shop("1", null);
		ListView products = (ListView) shop.findViewById(R.id.shopindex_listView2);
		// 3 units at 2.50 make 7.50, which is under the 10.00 minimum, so the shop refuses.
		// checkout then adds a fourth unit, which reaches 10.00.
		for (int i = 0; i < 3; i++) {
			click(TestHost.row(products, 0), R.id.item_image_plus);
		}
		shop.findViewById(R.id.order_selected).performClick();
		assertEquals("亲，满10.0元起送哦", ShadowToast.getTextOfLatestToast());
		Activity order = checkout(shop, 1);
		JSONObject o = lastOrder();
		// This user has no wallet balance set, so the wallet option reports that the balance is
		// not enough.
		assertTrue(TestHost.texts(order).contains("帐户余额不足"));
		String[] refusals = {"请输入地址", "请输入电话", "请选择支付方式"};
		// The refusals come in order. After each one, the field just refused is filled (the
		// address at i 0, the phone afterwards), so that the next tap reaches the next check.
		for (int i = 0; i < refusals.length; i++) {
			order.findViewById(R.id.order_selected).performClick();
			assertEquals(refusals[i], ShadowToast.getTextOfLatestToast());
			((EditText) order.findViewById(i == 0 ? R.id.proorder_edit_address : R.id.proorder_edit_tel)).setText(i == 0 ? "阳光花园3栋101" : "13800000001");
		}
		order.findViewById(R.id.orderlistlayout_layout_coupon).performClick();
		// Item 1 picks the 5.00 coupon. The 300 candy is worth 3.0, so the total shown is 10.00 −
		// 5 − 3 = 2.0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		order.findViewById(R.id.proorder_score_used).performClick();
		assertEquals("￥2.0", text(order.findViewById(R.id.order_bottom_price), 0));

		order.findViewById(R.id.orderlistlayout_layout_wx).performClick();
		// The first online method starts another activity, which answers unpaid with the failure
		// toast.
		order.findViewById(R.id.order_selected).performClick();
		TestHost.waitUntil(() -> shadowOf(order).peekNextStartedActivity() != null);
		TestHost.next(order);
		TestHost.waitUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		order.findViewById(R.id.orderlistlayout_layout_zhifubao).performClick();
		order.findViewById(R.id.order_selected).performClick();
		// The second online method answers in a dialog. Both attempts leave the order unpaid and
		// waiting for payment.
		TestHost.waitUntil(() -> TestHost.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "订单支付失败！") != null);
		assertEquals("待支付", o.getString("status"));
		assertEquals("未支付", o.getString("pay_status"));

		order.findViewById(R.id.orderlistlayout_layout_cash).performClick();
		order.findViewById(R.id.order_selected).performClick();
		TestHost.waitUntil(() -> "等待商家确认".equals(o.optString("status")));
		assertEquals("未支付", o.getString("pay_status"));
		assertEquals("delivery", o.getString("pay_method"));
		// on delivery takes no candy: the coupon alone comes off items and delivery
		assertEquals("7.00", o.getString("orderform_price"));
		assertEquals("阳光花园3栋101", o.getString("customer_address"));
		// The candy was not taken, because payment on delivery uses none, while the coupon was
		// used up.
		assertEquals(300, user.getInt("score"));
		assertEquals(0, user.getJSONArray("coupons").length());
	}

	/** P5: candy that covers the goods leaves the delivery fee owed, so WeChat is still asked and the order stays unpaid. */
	@Test
	public void candyCoveringTheGoodsStillPaysTheDeliveryFee() throws Exception {
		String openid = TestHost.signIn("1");
		TestHost.server.call(openid, "/Capi/myAddressAdd", "name=张三", "tel=13800000001", "address=阳光花园3栋101");
		// 2000 candy would cover the whole 10.00 of goods. The 2.0 fee is still owed, so choosing
		// the online method must still hand off to it.
		TestHost.user(openid).put("score", 2000);
		Activity order = checkout(shop("1", null), 4);
		order.findViewById(R.id.proorder_score_used).performClick();
		order.findViewById(R.id.orderlistlayout_layout_wx).performClick();
		order.findViewById(R.id.order_selected).performClick();
		TestHost.waitUntil(() -> shadowOf(order).peekNextStartedActivity() != null);
		TestHost.next(order);
		TestHost.waitUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("未支付", lastOrder().getString("pay_status"));
	}

	/** P6: a booking shop's checkout asks for a time; the picker shows today first with its past slots grey, and returns the pick. */
	@Test
	public void preorderTimeIsPickedFromTheOrdersDaysAndSlots() throws Exception {
		TestHost.signIn("1");
		// Shop 8 takes bookings, so its checkout requires a delivery time before submitting.
		Activity order = checkout(shop("8", null), 1);
		((EditText) order.findViewById(R.id.proorder_edit_address)).setText("阳光花园3栋101");
		((EditText) order.findViewById(R.id.proorder_edit_tel)).setText("13800000001");
		order.findViewById(R.id.orderlistlayout_layout_cash).performClick();
		order.findViewById(R.id.order_selected).performClick();
		assertEquals("请选择预定送达时间", ShadowToast.getTextOfLatestToast());

		order.findViewById(R.id.orderlistlayout_layout_pretime).performClick();
		Activity pick = TestHost.next(order);
		NavTimeBar days = (NavTimeBar) pick.findViewById(R.id.navtab);
		GridView slots = (GridView) pick.findViewById(R.id.gridView_pretime);
		TestHost.run(100);
		// The picker offers three days, with today first.
		assertEquals(3, days.getmNavLayout().getChildCount());
		assertEquals("今天", text(days.getNavChildView(0), R.id.item_text));
		// at 12:00 (TestHost's clock) today's 10:00~12:00 is over, 12:00~14:00 is not
		assertEquals(Color.GRAY, ((TextView) slots.getChildAt(0)).getCurrentTextColor());
		assertTrue(((TextView) slots.getChildAt(1)).getCurrentTextColor() != Color.GRAY);
		// On the third day, slot 0 (10:00~12:00) is still ahead, so it can be picked.
		click(days.getNavChildView(2), 0);
		slots.performItemClick(slots.getChildAt(0), 0, 0);
		pick.findViewById(R.id.button_pretime_confirm).performClick();
		Calendar now = Calendar.getInstance();
		now.add(Calendar.DAY_OF_MONTH, 2);
		// The expected text is the day two days ahead, formatted with slashes, plus the slot's
		// range; the picker returns it in the "time" extra.
		String time = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINA).format(now.getTime()) + " 10:00~12:00";
		assertEquals(time, shadowOf(pick).getResultIntent().getStringExtra("time"));
		TestHost.returnTo(order, pick);
		assertEquals(time, text(order.findViewById(R.id.proorder_pretime), 0));
		order.findViewById(R.id.order_selected).performClick();
		JSONObject o = lastOrder();
		TestHost.waitUntil(() -> "等待商家确认".equals(o.optString("status")));
		// The order stores the picked text unchanged as preorder_time.
		assertEquals(time, o.getString("preorder_time"));
	}

	/** Adds `n` of the first product on the shop page and taps "选好了": the checkout it opens. */
	private static Activity checkout(Activity shop, int n) throws Exception {
		// Each tap adds one unit of the product in row 0. "选好了" then starts the checkout, which is
		// run with TestHost.next. The checkout counts as loaded once its bottom counter is shown.
		ListView products = (ListView) shop.findViewById(R.id.shopindex_listView2);
		for (int i = 0; i < n; i++) {
			click(TestHost.row(products, 0), R.id.item_image_plus);
		}
		shop.findViewById(R.id.order_selected).performClick();
		TestHost.waitUntil(() -> shadowOf(shop).peekNextStartedActivity() != null);
		Activity order = TestHost.next(shop);
		TestHost.waitUntil(() -> order.findViewById(R.id.order_bottom_num).isShown());
		return order;
	}

	private static JSONObject lastOrder() throws Exception {
		// New orders are appended, so the last element is the one the current checkout made.
		JSONArray orders = TestHost.server.data.getJSONArray("orders");
		return orders.getJSONObject(orders.length() - 1);
	}

	/** Taps a view inside `parent` (0: the parent itself) and lets the screen redraw, as between two taps. */
	private static void click(View parent, int id) throws Exception {
		(id == 0 ? parent : parent.findViewById(id)).performClick();
		TestHost.run(100);
	}

	private static String text(View parent, int id) {
		// An id of 0 reads the parent itself, which lets callers pass a view they already hold.
		return ((TextView) (id == 0 ? parent : parent.findViewById(id))).getText().toString();
	}

	private static Activity shop(String id, String cateId) throws Exception {
		// cate_id is put only when given; without it the shop opens on its default category.
		Intent i = TestHost.intent(Main2DetailListActivity.class).putExtra("id", id);
		if (cateId != null) {
			i.putExtra("cate_id", cateId);
		}
		Activity a = TestHost.launch(Main2DetailListActivity.class, i);
		// The product list is made only once the shop's data arrives, so the wait keeps callers
		// from reading a missing view.
		TestHost.waitUntil(() -> a.findViewById(R.id.shopindex_listView2) != null);
		return a;
	}
}
