package cn.com.pelralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import cn.com.pelralor.bean.SearchInfo;
import cn.com.pelralor.dialog.AdDialog;
import cn.com.pelralor.fragments.DataWrapFragment;
import cn.com.pelralor.utils.SharedPreferencesUtil;
import stub.server.StubServer;

/** Jobs H1–H11: home feed, tabs, search, upgrade, about, leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	private String mOpenid;

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
	}

	/** H1: the bound community's feed with every part, the other tabs loaded after it, and pull to refresh. */
	@Test
	public void homeShowsBoundCommunityFeedAndRefreshes() throws Exception {
		MainActivity main = home("1");
		String texts = TestHost.texts(main);
		for (String t : new String[] { "阳光花园", "超市便利", "物业电话", "上门保洁", "热销零食", "可口可乐 330ml", "新鲜水果", "红富士苹果" }) {
			assertTrue(t, texts.contains(t));
		}
		assertEquals(3, ((ViewGroup) main.findViewById(R.id.pointbar)).getChildCount());
		assertEquals(3, ((ViewGroup) main.findViewById(R.id.vvv)).getChildCount());
		// Robolectric's ViewAnimator shadow keeps its own shown index while TextSwitcher.setText always
		// writes the view after the real one, so once the ticker has turned the title is in either view
		TextSwitcher ticker = (TextSwitcher) main.findViewById(R.id.main1_news_broadcast);
		assertTrue(((TextView) ticker.getChildAt(0)).getText().length() + ((TextView) ticker.getChildAt(1)).getText().length() > 0);
		assertTrue(((TextView) main.findViewById(R.id.timer_hour)).isShown());
		// the other tabs load on the home's broadcast
		TestHost.waitUntil(() -> TestHost.texts(main).contains("医药健康") && TestHost.texts(main).contains("家电维修"));

		TestHost.server.data.getJSONObject("modules").getJSONArray("module2").getJSONObject(0).put("title", "今日热卖");
		TestHost.pull(main.findViewById(R.id.scrollView1));
		TestHost.waitUntil(() -> TestHost.texts(main).contains("今日热卖"));
	}

	/** H1: with a fix (status=1) the feed is the nearest community's. */
	@Test
	public void locatedHomeShowsNearestCommunity() throws Exception {
		TestHost.locate(22.5302, 113.9423);
		MainActivity main = home("1");
		assertEquals("碧海湾", ((TextView) main.findViewById(R.id.main1_title)).getText().toString());
	}

	/** H1: the user leaves the app while the home waits for the phone's location; back in it, the home loads. */
	@Test
	public void homeLeftBeforeTheFixLoadsOnReturn() throws Exception {
		TestHost.signIn("1");
		// leaves (pause, stop) once the home has asked for the location, before the answer comes
		ActivityController<MainActivity> c = setUpHomeThen(c1 -> c1.pause().stop());
		c.restart().resume();
		TestHost.waitUntil(() -> c.get().findViewById(R.id.main1_title) != null);
	}

	/** H1: the home closed before its first load closes cleanly, though its tabs never asked for anything. */
	@Test
	public void homeClosedBeforeItsFirstLoad() throws Exception {
		TestHost.signIn("1");
		ActivityController<MainActivity> c = setUpHomeThen(c1 -> c1.pause().stop().destroy());
		assertTrue(c.get().isDestroyed());
	}

	/** Sets the home screen up, doing `then` once the home tab has its view (before the location answers). */
	private static ActivityController<MainActivity> setUpHomeThen(Consumer<ActivityController<MainActivity>> then) throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			int mTries;

			@Override
			public void run() {
				Fragment home = ReflectionHelpers.getField(c.get(), "mFragment1");
				if (home != null && home.getView() != null) {
					then.accept(c);
				} else if (mTries++ < 100) {
					h.post(this);
				}
			}
		});
		c.setup();
		TestHost.run(300);
		return c;
	}

	/** H1: without a community or a fix the server refuses the feed, and the home sends the user to choose one. */
	@Test
	public void homeWithoutCommunityOpensCommunityChoice() throws Exception {
		TestHost.signIn(null);
		MainActivity main = TestHost.launch(MainActivity.class);
		TestHost.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent choose = shadowOf(main).getNextStartedActivity();
		assertEquals(CommunityActivity.class.getName(), choose.getComponent().getClassName());
		assertEquals("main", choose.getStringExtra("from"));
	}

	/** H2: the latest order's banner: remind, close, confirm receipt, cancel, each changing the order on the server. */
	@Test
	public void orderBannerRemindsConfirmsAndCancels() throws Exception {
		mOpenid = TestHost.signIn("1");
		JSONObject first = TestHost.order(mOpenid);
		MainActivity main = home(null);
		assertTrue(main.findViewById(R.id.lastorder_layout).isShown());
		main.findViewById(R.id.lastorder_order_remind).performClick();
		TestHost.waitUntil(() -> !main.findViewById(R.id.lastorder_layout).isShown());
		assertEquals(1, first.getInt("remind_count"));

		first.put("status", "商家已确认");
		TestHost.pull(main.findViewById(R.id.scrollView1));
		TestHost.waitUntil(() -> main.findViewById(R.id.lastorder_layout).isShown());
		main.findViewById(R.id.lastorder_close).performClick();
		assertFalse(main.findViewById(R.id.lastorder_layout).isShown());

		first.put("status", "配送中");
		TestHost.pull(main.findViewById(R.id.scrollView1));
		TestHost.waitUntil(() -> main.findViewById(R.id.lastorder_layout).isShown());
		TextView action = (TextView) main.findViewById(R.id.lastorder_order_status);
		assertEquals("确认收货", action.getText().toString());
		action.performClick();
		confirm("确定");
		TestHost.waitUntil(() -> "交易完成".equals(first.optString("status")));

		JSONObject second = TestHost.order(mOpenid);
		TestHost.pull(main.findViewById(R.id.scrollView1));
		TestHost.waitUntil(() -> "取消订单".equals(((TextView) main.findViewById(R.id.lastorder_order_status)).getText().toString()));
		main.findViewById(R.id.lastorder_order_status).performClick();
		confirm("确定");
		TestHost.waitUntil(() -> "订单已取消".equals(second.optString("status")));
		TestHost.waitUntil(() -> !main.findViewById(R.id.lastorder_layout).isShown());
	}

	/** H3: the feed's ad pops up, opens its link when tapped, and is not shown again; in the start's graphics mode. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void adPopupOpensItsLinkOnce() throws Exception {
		MainActivity main = home("1");
		TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AdDialog);
		AdDialog ad = (AdDialog) ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing());
		ViewGroup pager = (ViewGroup) ad.findViewById(R.id.dialog_ad_content);
		pager.getChildAt(0).performClick();
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(AddetailActivity.class.getName(), link.getComponent().getClassName());
		assertEquals("1", link.getStringExtra("id"));
		// a new ad comes: the next popup holds it alone
		TestHost.server.data.getJSONArray("popups").put(new JSONObject().put("pic_url", "http://127.0.0.1:" + TestHost.PORT + "/pic/ad2.png").put("link_url", "wwj://adDetail/id/2"));
		TestHost.pull(main.findViewById(R.id.scrollView1));
		TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() != ad);
		ViewGroup pager2 = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ad_content);
		assertEquals(1, ((ViewPager) pager2).getAdapter().getCount());
		pager2.getChildAt(0).performClick();
		assertEquals("2", shadowOf(main).getNextStartedActivity().getStringExtra("id"));
	}

	/** H4: every link form the feed's functions can carry opens its screen or tab. */
	@Test
	public void feedLinksOpenTheirScreens() throws Exception {
		String[][] links = {
				{ "tel:0755-12345678", Intent.ACTION_DIAL },
				{ "http://127.0.0.1:18080/Pub/activity", WebActivity.class.getName(), "url", "http://127.0.0.1:18080/Pub/activity" },
				{ "wwj://tuan_list", TuanlistActivity.class.getName() },
				{ "wwj://tuanList", TuanlistActivity.class.getName() },
				{ "wwj://getJoinServerContent", JoinServerActivity.class.getName() },
				{ "wwj://getRecharge", RechargeActivity.class.getName() },
				{ "wwj://adCateList", AdlistActivity.class.getName() },
				{ "wwj://adCandyHistory", AdHistoryActivity.class.getName() },
				{ "wwj://specialProduct", SpecialProductActivity.class.getName() },
				{ "wwj://shopIndex/id/2/cate_id/", Main2DetailListActivity.class.getName(), "id", "2" },
				{ "wwj://shopDetail/id/1/cate_id/2", Main2DetailListActivity.class.getName(), "cate_id", "2" },
				{ "wwj://serviceDetail/id/1", ServiceDetailActivity.class.getName(), "id", "1" },
				{ "wwj://serviceDetail2/id/2", ServiceDetailActivity2.class.getName(), "id", "2" },
				{ "wwj://serviceshop/id/3", ServiceShopActivity.class.getName(), "id", "3" },
				{ "wwj://tuan_detail/id/2", TuandetailActivity.class.getName(), "id", "2" },
				{ "wwj://tuanDetail/id/3", TuandetailActivity.class.getName(), "id", "3" },
				{ "wwj://adDetail/id/4", AddetailActivity.class.getName(), "id", "4" },
				{ "wwj://fast/type/product/id/2", "tab 1" },
				{ "wwj://fast/type/service/id/2", "tab 2" },
				{ "wwj://my", "tab 3" } };
		JSONArray funcs = new JSONArray();
		for (int i = 0; i < links.length; i++) {
			funcs.put(new JSONObject().put("func_name", "f" + i).put("func_pic_url", "").put("func_link", links[i][0]));
		}
		TestHost.server.data.put("funcs", funcs);
		MainActivity main = home("1");
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_viewpager);
		for (int i = 0; i < links.length; i++) {
			TestHost.tap(main, "f" + i);
			Intent started = shadowOf(main).getNextStartedActivity();
			String[] l = links[i];
			if (l[1].startsWith("tab")) {
				assertNull(l[0], started);
				assertEquals(l[0], Integer.parseInt(l[1].substring(4)), pager.getCurrentItem());
				pager.setCurrentItem(0);
			} else {
				assertEquals(l[0], l[1], started.getComponent() != null ? started.getComponent().getClassName() : started.getAction());
				if (l.length > 2) {
					assertEquals(l[0], l[3], started.getStringExtra(l[2]));
				}
			}
		}
		// the category link selected 美食外卖 on the shops tab
		TestHost.waitUntil(() -> TestHost.texts(main).contains("老王面馆"));
	}

	/** H4: a feed item without a link opens nothing; after a refresh the ticker opens the title it shows again. */
	@Test
	public void feedItemWithoutLinkAndTickerAfterRefresh() throws Exception {
		TestHost.server.data.getJSONArray("funcs").getJSONObject(0).remove("func_link");
		MainActivity main = home("1");
		TestHost.tap(main, "超市便利");
		assertNull(shadowOf(main).getNextStartedActivity());
		// the ticker's clock is the test's (its timer stops): one tick moves it to the second title, then a refresh shows the first
		Object home = ReflectionHelpers.getField(main, "mFragment1");
		((Timer) ReflectionHelpers.getField(home, "timer")).cancel();
		((TimerTask) ReflectionHelpers.getField(home, "timeTask")).run();
		TestHost.idle();
		TestHost.server.data.getJSONArray("news").getJSONObject(0).put("title", "特价专区今日更新");
		TestHost.pull(main.findViewById(R.id.scrollView1));
		TestHost.waitUntil(() -> "特价专区今日更新".equals(((TextView) ((TextSwitcher) main.findViewById(R.id.main1_news_broadcast)).getCurrentView()).getText().toString()));
		main.findViewById(R.id.main1_news_broadcast).performClick();
		assertEquals(SpecialProductActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** H5: categories with subcategories and counts, shops paged by 10, closed shops refused, pull to refresh. */
	@Test
	public void shopsTabPagesShopsAndOpensOpenOnes() throws Exception {
		MainActivity main = home("1");
		tab(main, 1);
		ListView shops = TestHost.list(main.findViewById(R.id.fast_shop_list));
		TestHost.waitUntil(() -> shops.getCount() == 2);
		assertTrue(TestHost.texts(main).contains("便利店\n2\n生鲜果蔬\n1"));
		clickRow(shops, 0);
		TestHost.waitUntil(() -> TestHost.texts(main).contains("好邻居超市"));

		clickRow(TestHost.list(main.findViewById(R.id.fast_shop_typelist)), 1);
		TestHost.waitUntil(() -> shops.getCount() == 10);
		TestHost.drag(main.findViewById(R.id.fast_shop_list), 300, 20);
		TestHost.waitUntil(() -> shops.getCount() == 13);
		clickRow(shops, 4);
		assertEquals("小店已打烊，明天再来哦", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		clickRow(shops, 5);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals("黄焖鸡米饭", open.getStringExtra("title"));
		assertEquals("8", open.getStringExtra("id"));

		StubServer.find(TestHost.server.data.getJSONArray("shops"), "3").put("name", "老王面馆二店");
		shops.setSelection(0);
		TestHost.run(100);
		TestHost.pull(main.findViewById(R.id.fast_shop_list));
		TestHost.waitUntil(() -> TestHost.texts(main).contains("老王面馆二店"));
	}

	/** H5: a late page of one category does not replace the list of the category being viewed. */
	@Test
	public void latePageOfAnotherCategoryLeavesTheShownList() throws Exception {
		MainActivity main = home("1");
		tab(main, 1);
		ListView cates = TestHost.list(main.findViewById(R.id.fast_shop_typelist));
		ListView shops = TestHost.list(main.findViewById(R.id.fast_shop_list));
		TestHost.waitUntil(() -> shops.getCount() == 2);
		clickRow(cates, 1);
		TestHost.waitUntil(() -> shops.getCount() == 10);
		clickRow(cates, 2);
		TestHost.waitUntil(() -> TestHost.texts(main).contains("康民大药房"));
		SharedPreferencesUtil.setRefreshTime(main, "fase", 0);
		// back to 美食外卖, which asks for its page 2, and on to 医药健康 before the page arrives
		cates.performItemClick(cates.getChildAt(1), 1, 1);
		cates.performItemClick(cates.getChildAt(2), 2, 2);
		TestHost.waitUntil(() -> SharedPreferencesUtil.getRefreshTime(main, "fase") > 0);
		assertEquals(1, shops.getCount());
	}

	/** H5: a reload of the shops tab (as a community change sends) that fails while a page is still coming offers the reload button. */
	@Test
	public void shopsTabReloadThatFailsOffersReload() throws Exception {
		MainActivity main = home("1");
		tab(main, 1);
		TestHost.waitUntil(() -> TestHost.list(main.findViewById(R.id.fast_shop_list)).getCount() == 2);
		ListView cates = TestHost.list(main.findViewById(R.id.fast_shop_typelist));
		Object types = TestHost.server.data.remove("shopTypes");
		SharedPreferencesUtil.setRefreshTime(main, "fase", 0);
		// the server answers only once the reload has reached the tabs: 美食外卖's page, asked just before it, fails after it
		synchronized (TestHost.server) {
			cates.performItemClick(cates.getChildAt(1), 1, 1);
			main.sendBroadcast(new Intent("android.intent.action.CallReceiver"));
			TestHost.run(200);
		}
		// the page's answer still ends its pull-to-refresh (time saved), and the failed reload offers the button
		TestHost.waitUntil(() -> SharedPreferencesUtil.getRefreshTime(main, "fase") > 0);
		View shopsTab = ((DataWrapFragment) ReflectionHelpers.getField(main, "mFragment2")).getLayout();
		TestHost.waitUntil(() -> shopsTab.findViewById(R.id.btn_reload) != null);
		TestHost.server.data.put("shopTypes", types);
		shopsTab.findViewById(R.id.btn_reload).performClick();
		TestHost.waitUntil(() -> shopsTab.findViewById(R.id.fast_shop_list) != null
				&& TestHost.list(shopsTab.findViewById(R.id.fast_shop_list)).getCount() == 2);
	}

	/** H6: service shops by category, paged by 10, a category without shops says so. */
	@Test
	public void serviceShopsTabPagesAndShowsEmptyCategory() throws Exception {
		TestHost.server.data.getJSONArray("serviceShopTypes").put(new JSONObject().put("id", 5).put("name", "管道疏通"));
		MainActivity main = home("1");
		tab(main, 2);
		ListView shops = TestHost.list(main.findViewById(R.id.fast_service_list));
		TestHost.waitUntil(() -> shops.getCount() == 10);
		TestHost.drag(main.findViewById(R.id.fast_service_list), 300, 20);
		TestHost.waitUntil(() -> shops.getCount() == 12);
		clickRow(shops, 11);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ServiceShopActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("12", open.getStringExtra("id"));
		assertEquals("社区家政站", open.getStringExtra("title"));
		clickRow(TestHost.list(main.findViewById(R.id.fast_service_typelist)), 4);
		TestHost.waitUntil(() -> TestHost.texts(main).contains("暂无相关店铺"));
	}

	/** H5, H6: the shops and service shops tabs without categories take a stopped scroll and a pull without paging or refreshing. */
	@Test
	public void shopTabsWithoutCategoriesTakeRestAndPull() throws Exception {
		TestHost.server.data.put("shopTypes", new JSONArray());
		TestHost.server.data.put("serviceShopTypes", new JSONArray());
		MainActivity main = home("1");
		int[][] tabsAndLists = { { 1, R.id.fast_shop_list }, { 2, R.id.fast_service_list } };
		for (int[] t : tabsAndLists) {
			tab(main, t[0]);
			TestHost.waitUntil(() -> main.findViewById(t[1]) != null);
			View shops = main.findViewById(t[1]);
			TestHost.scrollStops(TestHost.list(shops));
			TestHost.pull(shops);
			assertFalse(TestHost.texts(main).contains("正在刷新..."));
			assertFalse((Boolean) ReflectionHelpers.getField(shops, "mRefreshing"));
		}
	}

	/** H6: a community change's reload that finds no server offers 重新加载, which brings the shops back. */
	@Test
	public void serviceShopsTabOffersReloadWhenItsReloadFails() throws Exception {
		MainActivity main = home("1");
		tab(main, 2);
		TestHost.waitUntil(() -> TestHost.list(main.findViewById(R.id.fast_service_list)).getCount() == 10);
		View tab = ((Fragment) ReflectionHelpers.getField(main, "mFragment3")).getView();
		TestHost.online(false);
		main.sendBroadcast(new Intent("android.intent.action.CallReceiver"));
		TestHost.waitUntil(() -> TestHost.withText(tab, "重新加载") != null);
		TestHost.online(true);
		TestHost.tap(tab, "重新加载");
		TestHost.waitUntil(() -> tab.findViewById(R.id.fast_service_list) != null
				&& TestHost.list(tab.findViewById(R.id.fast_service_list)).getCount() == 10);
	}

	/** H7: the profile from /Capi/my (level, community, wallet, score, orders, head picture) and every menu row. */
	@Test
	public void myTabShowsProfileAndOpensEachRow() throws Exception {
		mOpenid = TestHost.signIn("1");
		JSONObject me = me().put("score", 300).put("wallet", "12.50");
		TestHost.order(mOpenid);
		MainActivity main = home(null);
		tab(main, 3);
		TestHost.waitUntil(() -> TestHost.texts(main).contains("12.50") && head(main));
		String texts = TestHost.texts(main);
		for (String t : new String[] { me.getString("nickname"), "阳光花园", "中锋", "300\n蜜糖", "1\n订单" }) {
			assertTrue(t, texts.contains(t));
		}
		String[][] rows = { { "我的钱包", RechargeActivity.class.getName(), "wallet", "12.50" },
				{ "推荐有礼", ShareActivity.class.getName() },
				{ "我的优惠券", WebActivity.class.getName(), "url", "http://www.shop.example/Wap20/myCoupon2" },
				{ "蜜糖商城", WebActivity.class.getName(), "url", "http://www.shop.example/Wap20/scoreProductMarket" },
				{ "我的闲置物", WebActivity.class.getName(), "url", "http://www.shop.example/Wap/flea_mypublish" },
				{ "意见反馈", FeedbackActivity.class.getName() },
				{ "关于我们", AboutActivity.class.getName() },
				{ "我的订单", OrderActivity.class.getName() },
				{ "蜜糖", AdHistoryActivity.class.getName() },
				{ me.getString("nickname"), SelectAddressActivity.class.getName(), "from", "my" } };
		for (String[] row : rows) {
			TestHost.tap(main, row[0]);
			Intent open = shadowOf(main).getNextStartedActivity();
			assertEquals(row[0], row[1], open.getComponent().getClassName());
			if (row.length > 2) {
				assertEquals(row[0], row[3], open.getStringExtra(row[2]));
			}
		}
	}

	/** H8: hot keywords, saved history, the empty keyword refused, results in four sections opening their screens. */
	@Test
	public void searchShowsSectionsThatOpenTheirScreens() throws Exception {
		TestHost.signIn("1");
		SearchActivity search = TestHost.launch(SearchActivity.class);
		ListView results = TestHost.list(search.findViewById(R.id.search_list_result));
		TestHost.waitUntil(() -> TestHost.texts(search).contains("维修"));
		search.findViewById(R.id.search_btn).performClick();
		assertEquals("请输入关键词", ShadowToast.getTextOfLatestToast());
		assertFalse(results.isShown());

		((TextView) search.findViewById(R.id.search_edittext)).setText("面");
		search.findViewById(R.id.search_btn).performClick();
		TestHost.waitUntil(() -> results.isShown());
		String[][] rows = { { "店铺", null }, { "老王面馆", Main2DetailListActivity.class.getName(), "id", "3" }, { "商品", null },
				{ "牛肉面", Main2DetailListActivity.class.getName(), "cate_id", "6" } };
		opens(search, results, rows);
		clickRow((AbsListView) search.findViewById(R.id.search_list_hot), 5); // 洗衣
		TestHost.waitUntil(() -> results.isShown() && rowOf(results, "服务店铺") > 0);
		String[][] rows2 = { { "服务", null }, { "洗衣机清洗", ServiceDetailActivity2.class.getName(), "id", "8" },
				{ "干净洗衣", ServiceShopActivity.class.getName(), "id", "14" } };
		opens(search, results, rows2);
		assertEquals("洗衣,面", SharedPreferencesUtil.getKeyword(search));

		// the next search screen offers the history; a shop closed since is refused
		StubServer.find(TestHost.server.data.getJSONArray("shops"), "3").put("shop_status", "休息中");
		SearchActivity again = TestHost.launch(SearchActivity.class, new Intent(search, SearchActivity.class));
		ListView history = TestHost.list(again.findViewById(R.id.search_list_history));
		assertEquals(2, history.getCount());
		clickRow(history, 1);
		ListView results2 = TestHost.list(again.findViewById(R.id.search_list_result));
		TestHost.waitUntil(() -> results2.isShown() && rowOf(results2, "老王面馆") > 0);
		clickRow(results2, rowOf(results2, "老王面馆"));
		assertEquals("小店已打烊，明天再来哦", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	/** H8: a search tapped before the service has connected is sent once it connects. */
	@Test
	public void searchTappedBeforeServiceConnectsIsSent() throws Exception {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).create().start().resume().get();
		((TextView) search.findViewById(R.id.search_edittext)).setText("面");
		search.findViewById(R.id.search_btn).performClick();
		ListView results = TestHost.list(search.findViewById(R.id.search_list_result));
		TestHost.waitUntil(() -> results.getCount() > 1);
		assertTrue(rowOf(results, "老王面馆") > 0);
	}

	/** Taps each named row: a header opens nothing, the others open their screen with the extra. */
	private static void opens(Activity a, ListView results, String[][] rows) throws Exception {
		for (String[] row : rows) {
			clickRow(results, rowOf(results, row[0]));
			Intent open = shadowOf(a).getNextStartedActivity();
			assertEquals(row[0], row[1], open == null ? null : open.getComponent().getClassName());
			if (open != null) {
				assertEquals(row[0], row[3], open.getStringExtra(row[2]));
			}
		}
	}

	private static int rowOf(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(((SearchInfo) list.getItemAtPosition(i)).name)) {
				return i;
			}
		}
		return -1;
	}

	/** H9: a newer version on the server is offered at start and downloaded; About checks again. */
	@Test
	public void newerVersionIsOfferedAndDownloaded() throws Exception {
		TestHost.server.data.put("latest_version", "6.2");
		MainActivity main = home("1");
		TestHost.waitUntil(() -> dialogWith("有新版本程序，确定要升级吗？") != null);
		TestHost.withText(dialogWith("有新版本程序，确定要升级吗？"), "确定").performClick();
		ShadowDownloadManager downloads = shadowOf(main.getSystemService(DownloadManager.class));
		assertEquals(1, downloads.getRequestCount());

		AboutActivity about = TestHost.launch(AboutActivity.class, new Intent(main, AboutActivity.class));
		about.findViewById(R.id.textView_about_upgrade).performClick();
		TestHost.waitUntil(() -> "正在下载升级包".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, downloads.getRequestCount());
		TestHost.server.data.put("latest_version", "6.1");
		about.findViewById(R.id.textView_about_upgrade).performClick();
		TestHost.waitUntil(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, downloads.getRequestCount());
	}

	/** H10: About shows the version, opens the agreement and dials the hotline. */
	@Test
	public void aboutShowsVersionAgreementAndHotline() throws Exception {
		AboutActivity about = TestHost.launch(AboutActivity.class);
		assertEquals(" v6.1", ((TextView) about.findViewById(R.id.textView1x)).getText().toString());
		about.findViewById(R.id.textView_about_protocol).performClick();
		Intent web = shadowOf(about).getNextStartedActivity();
		assertEquals("http://127.0.0.1:18080/Pub/protocol", web.getStringExtra("url"));
		assertEquals("服务协议", web.getStringExtra("title"));
		TestHost.tap(about, "客服电话：400-000-0000");
		Intent dial = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-000-0000", dial.getDataString());
	}

	/** H11: Back once warns, Back again within two seconds leaves. */
	@Test
	public void backTwiceLeavesTheApp() throws Exception {
		MainActivity main = TestHost.launch(MainActivity.class);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	/** The window of the shown dialog holding this text, or null. */
	private static View dialogWith(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && TestHost.withText(d.getWindow().getDecorView(), text) != null) {
				return d.getWindow().getDecorView();
			}
		}
		return null;
	}

	/** The user's record on the server, with a head picture this server serves. */
	private JSONObject me() throws Exception {
		return TestHost.user(mOpenid).put("headpic_url", "http://127.0.0.1:" + TestHost.PORT + "/pic/head.png");
	}

	/** Whether the My tab shows a loaded head picture. */
	private static boolean head(Activity a) {
		return ((ImageView) a.findViewById(R.id.imageView_my_head)).getDrawable() instanceof BitmapDrawable;
	}

	private static void tab(MainActivity main, int i) {
		((ViewGroup) main.findViewById(R.id.bar)).getChildAt(i).performClick();
	}

	/** Taps a list row as a finger would (the row laid out first). */
	private static void clickRow(AbsListView list, int pos) throws Exception {
		TestHost.run(100);
		list.setSelection(pos);
		TestHost.run(100);
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
	}

	private MainActivity home(String communityId) throws Exception {
		if (communityId != null) {
			mOpenid = TestHost.signIn(communityId);
		}
		MainActivity main = TestHost.launch(MainActivity.class);
		TestHost.waitUntil(() -> main.findViewById(R.id.main1_title) != null);
		return main;
	}

	/** Taps the button with this text in the shown dialog holding it. */
	private static void confirm(String button) {
		TestHost.tap(dialogWith(button), button);
	}
}
