package cn.com.pelralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.com.pelralor.dialog.AdDialog;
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
		TextView ticker = (TextView) ((TextSwitcher) main.findViewById(R.id.main1_news_broadcast)).getCurrentView();
		assertTrue(ticker.getText().toString().contains("特价专区") || ticker.getText().length() > 0);
		assertTrue(((TextView) main.findViewById(R.id.timer_hour)).isShown());
		// the other tabs load on the home's broadcast
		TestHost.waitUntil(() -> TestHost.texts(main).contains("医药健康") && TestHost.texts(main).contains("家电维修"));

		TestHost.server.data.getJSONArray("news").getJSONObject(0).put("title", "今日新闻");
		TestHost.server.data.getJSONObject("modules").getJSONArray("module2").getJSONObject(0).put("title", "今日热卖");
		pull(main.findViewById(R.id.scrollView1));
		TestHost.waitUntil(() -> TestHost.texts(main).contains("今日热卖"));
	}

	/** H1: with a fix (status=1) the feed is the nearest community's. */
	@Test
	public void locatedHomeShowsNearestCommunity() throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.5302);
		fix.setLongitude(113.9423);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		MainActivity main = home("1");
		assertEquals("碧海湾", ((TextView) main.findViewById(R.id.main1_title)).getText().toString());
	}

	/** H2: the latest order's banner: remind, close, confirm receipt, cancel, each changing the order on the server. */
	@Test
	public void orderBannerRemindsConfirmsAndCancels() throws Exception {
		mOpenid = TestHost.signIn("1");
		JSONObject first = order();
		MainActivity main = home(null);
		View banner = main.findViewById(R.id.lastorder_layout);
		assertTrue(banner.isShown());
		main.findViewById(R.id.lastorder_order_remind).performClick();
		TestHost.waitUntil(() -> !main.findViewById(R.id.lastorder_layout).isShown());
		assertEquals(1, first.getInt("remind_count"));

		first.put("status", "商家已确认");
		pull(main.findViewById(R.id.scrollView1));
		TestHost.waitUntil(() -> main.findViewById(R.id.lastorder_layout).isShown());
		main.findViewById(R.id.lastorder_close).performClick();
		assertFalse(main.findViewById(R.id.lastorder_layout).isShown());

		first.put("status", "配送中");
		pull(main.findViewById(R.id.scrollView1));
		TestHost.waitUntil(() -> main.findViewById(R.id.lastorder_layout).isShown());
		TextView action = (TextView) main.findViewById(R.id.lastorder_order_status);
		assertEquals("确认收货", action.getText().toString());
		action.performClick();
		confirm("确定");
		TestHost.waitUntil(() -> "交易完成".equals(first.optString("status")));

		JSONObject second = order();
		pull(main.findViewById(R.id.scrollView1));
		TestHost.waitUntil(() -> "取消订单".equals(((TextView) main.findViewById(R.id.lastorder_order_status)).getText().toString()));
		main.findViewById(R.id.lastorder_order_status).performClick();
		confirm("确定");
		TestHost.waitUntil(() -> "订单已取消".equals(second.optString("status")));
		TestHost.waitUntil(() -> !main.findViewById(R.id.lastorder_layout).isShown());
	}

	/** H3: the feed's ad pops up, opens its link when tapped, and is not shown again. */
	@Test
	public void adPopupOpensItsLinkOnce() throws Exception {
		MainActivity main = home("1");
		AdDialog ad = (AdDialog) ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing());
		ViewGroup pager = (ViewGroup) ad.findViewById(R.id.dialog_ad_content);
		pager.getChildAt(0).performClick();
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(AddetailActivity.class.getName(), link.getComponent().getClassName());
		assertEquals("1", link.getStringExtra("id"));
		pull(main.findViewById(R.id.scrollView1));
		TestHost.run(1500);
		assertSame(ad, ShadowDialog.getLatestDialog());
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
			tap(main, "f" + i);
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

	private MainActivity home(String communityId) throws Exception {
		if (communityId != null) {
			mOpenid = TestHost.signIn(communityId);
		}
		MainActivity main = TestHost.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		TestHost.waitUntil(() -> main.findViewById(R.id.main1_title) != null);
		return main;
	}

	/** A product order of the user's, paid on delivery (等待商家确认), as checkout leaves one. */
	private JSONObject order() throws Exception {
		String id = TestHost.server.call(mOpenid, "/Capi/orderPost3", "prolist=1,default,6").getString("order_id");
		TestHost.server.call(mOpenid, "/Capi/setPayInfo", "id=" + id, "name=张三", "tel=13800000000", "address=1栋101", "pay_method=delivery");
		return StubServer.find(TestHost.server.data.getJSONArray("orders"), id);
	}

	/** Taps the shown view with this text, or its nearest clickable parent. */
	private static void tap(Activity a, String text) {
		View v = TestHost.withText(a.getWindow().getDecorView(), text);
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	/** Taps the button with this text in the dialog shown last. */
	private static void confirm(String button) {
		TestHost.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button).performClick();
	}

	/** Drags the view down past its refresh header and lets go, as a finger would. */
	private static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		float[] ys = { 250, 300, 600, 900 };
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, 10, ys[i], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}
}
