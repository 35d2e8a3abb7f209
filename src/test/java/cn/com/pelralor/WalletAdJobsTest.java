package cn.com.pelralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.com.pelralor.bean.AdHistoryInfo;
import cn.com.pelralor.utils.SharedPreferencesUtil;
import stub.server.StubServer;

/** Jobs W1–W5: wallet top-up, addresses, ads and candy. */
@RunWith(RobolectricTestRunner.class)
public class WalletAdJobsTest {
	private StubServer server;
	private String openid;

	@Before
	public void setUp() throws Exception {
		server = TestHost.setUp();
		openid = TestHost.signIn("1");
	}

	/** W1: a package paid by WeChat answers unpaid and the screen says so; once paid the success screen shows the new balance. */
	@Test
	public void rechargeUnpaidThenPaidShowsNewBalance() throws Exception {
		final Activity recharge = TestHost.launch(RechargeActivity.class,
				TestHost.intent(RechargeActivity.class).putExtra("wallet", "20.00"));
		TestHost.waitUntil(() -> TestHost.withText(recharge, "100元") != null);
		((View) TestHost.withText(recharge, "100元").getParent()).performClick();
		recharge.findViewById(R.id.button1).performClick();
		TestHost.waitUntil(() -> shadowOf(recharge).peekNextStartedActivity() != null);
		JSONObject order = server.data.getJSONArray("rechargeOrders").getJSONObject(0);
		assertEquals("2", order.getString("recharge_id"));
		assertEquals("wechat", order.getString("pay_method"));
		TestHost.next(recharge);
		TestHost.waitUntil(() -> "充值失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(recharge.isFinishing());
		// paid: WXPayEntryActivity broadcasts WeChat's answer, code 0
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.PayCallReceiver").putExtra("code", 0));
		TestHost.waitUntil(recharge::isFinishing);
		Activity success = TestHost.next(recharge);
		assertEquals("￥135.0", ((TextView) success.findViewById(R.id.textView_recharge_succeed_wallet)).getText().toString());
	}

	/** W1: only the methods the server lists are offered, and the row shown pays by its own method. */
	@Test
	public void rechargeOffersOnlyListedMethod() throws Exception {
		server.data.put("pay_methods", new JSONArray().put("alipay"));
		final Activity recharge = TestHost.launch(RechargeActivity.class);
		TestHost.waitUntil(() -> TestHost.withText(recharge, "50元") != null);
		assertNull(TestHost.withText(recharge, "微信支付"));
		recharge.findViewById(R.id.relativeLayout4).performClick();
		recharge.findViewById(R.id.button1).performClick();
		TestHost.waitUntil(() -> "用户取消".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("alipay", server.data.getJSONArray("rechargeOrders").getJSONObject(0).getString("pay_method"));
	}

	/** W2: the book lists the server's addresses; one added there is slid open and deleted. */
	@Test
	public void addressAddThenSlideDelete() throws Exception {
		server.call(openid, "/Capi/myAddressAdd", "name=李四", "address=碧海湾1栋", "tel=13900139000");
		final Activity book = TestHost.launch(SelectAddressActivity.class,
				TestHost.intent(SelectAddressActivity.class).putExtra("from", "my"));
		TestHost.waitUntil(() -> TestHost.texts(book).contains("碧海湾1栋"));
		book.findViewById(R.id.button_select_address_add).performClick();
		final Activity edit = TestHost.next(book);
		fill(edit, "张三", "阳光花园3栋201", "13800138000");
		edit.findViewById(R.id.button_edit_address_save).performClick();
		TestHost.waitUntil(edit::isFinishing);
		assertEquals(2, TestHost.user(openid).getJSONArray("addresses").length());
		TestHost.returnTo(book, edit);
		ListView list = (ListView) book.findViewById(R.id.listView_address);
		View row = list.getChildAt(1);
		swipe(list, row);
		assertEquals(row.findViewById(R.id.holder).getWidth(), row.getScrollX());
		row.findViewById(R.id.holder).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_cancel).performClick();
		TestHost.waitUntil(() -> !TestHost.texts(book).contains("张三"));
		JSONArray left = TestHost.user(openid).getJSONArray("addresses");
		assertEquals(1, left.length());
		assertEquals("李四", left.getJSONObject(0).getString("name"));
	}

	/** W2: the form refuses an empty field and a bad phone number, and saves nothing. */
	@Test
	public void addressFormRefusesIncompleteOrBadPhone() throws Exception {
		Activity edit = TestHost.launch(EditAddressActivity.class);
		fill(edit, "张三", "", "13800138000");
		edit.findViewById(R.id.button_edit_address_save).performClick();
		assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast());
		fill(edit, "张三", "阳光花园3栋201", "1380013800");
		edit.findViewById(R.id.button_edit_address_save).performClick();
		assertEquals("请填写正确手机号", ShadowToast.getTextOfLatestToast());
		TestHost.run(200);
		assertEquals(0, TestHost.user(openid).getJSONArray("addresses").length());
		assertFalse(edit.isFinishing());
	}

	private static void fill(Activity edit, String name, String address, String tel) {
		((EditText) edit.findViewById(R.id.editText1)).setText(name);
		((EditText) edit.findViewById(R.id.editText2)).setText(address);
		((EditText) edit.findViewById(R.id.editText3)).setText(tel);
	}

	/** W3: with a fix, the ad tabs (more than four: a "more" popup) and the nearby ads of a tab, paged by 10, with countdowns. */
	@Test
	public void adListTabsAndNearbyAdsPaged() throws Exception {
		TestHost.locate(22.5431, 114.0579);
		final Activity ads = TestHost.launch(AdlistActivity.class);
		TestHost.waitUntil(() -> TestHost.texts(ads).contains("邻里便利店开业酬宾"));
		assertTrue(TestHost.texts(ads).startsWith("返回\n看广告赚糖果\n赚钱说明\n附近商家\n美食优惠\n生活服务\n教育培训\n房产家居\n更多"));
		final ListView list = adList(ads);
		assertEquals(10, list.getAdapter().getCount());
		// ends in 47.5 hours: 1 day 23 hours
		assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.aditem_text_day)).getText().toString());
		assertEquals("23", ((TextView) list.getChildAt(0).findViewById(R.id.aditem_text_hour)).getText().toString());
		dragUp(list);
		TestHost.waitUntil(() -> list.getAdapter().getCount() == 13);
		ads.findViewById(R.id.navtab_more).performClick();
		GridView grid = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_gridview);
		grid.performItemClick(null, 4, 4);
		TestHost.waitUntil(() -> TestHost.texts(ads).contains("精装两居出租"));
		ListView cate5 = adList(ads);
		assertEquals(1, cate5.getAdapter().getCount());
		cate5.performItemClick(cate5.getChildAt(0), 0, 0);
		Intent detail = shadowOf(ads).getNextStartedActivity();
		assertEquals(AddetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("20", detail.getStringExtra("id"));
	}

	/**
	 * W3: no fix shows "请先开启定位功能"; a failed list reloads the nearby ads (nearest first); a failed pull to
	 * refresh ends and the next pull refreshes; after a pull to refresh, paging goes on with page 2.
	 */
	@Test
	public void adListWithoutFixThenReloadAndRefresh() throws Exception {
		final Activity ads = TestHost.launch(AdlistActivity.class);
		TestHost.waitUntil(() -> TestHost.texts(ads).contains("请先开启定位功能"));
		TestHost.locate(22.5671, 114.0759);
		JSONArray all = (JSONArray) server.data.remove("ads");
		ads.findViewById(R.id.btn_reload).performClick();
		TestHost.waitUntil(() -> TestHost.texts(ads).contains("加载失败，请检查网络"));
		server.data.put("ads", all);
		View fragment = TestHost.withText(ads, "加载失败，请检查网络").getRootView().findViewById(R.id.container);
		TestHost.withText(fragment, "重新加载").performClick();
		TestHost.waitUntil(() -> TestHost.texts(ads).contains("披萨工坊买一送一"));
		final ListView list = adList(ads);
		assertEquals("披萨工坊买一送一", ((TextView) list.getChildAt(0).findViewById(R.id.aditem_text)).getText().toString());
		server.data.remove("ads");
		TestHost.pull((View) list.getParent());
		TestHost.waitUntil(() -> TestHost.texts(ads).contains("加载失败，请检查网络"));
		assertFalse(TestHost.texts(ads).contains("正在刷新..."));
		server.data.put("ads", all);
		TestHost.pull((View) list.getParent());
		assertTrue(TestHost.texts(ads).contains("正在刷新..."));
		TestHost.waitUntil(() -> !TestHost.texts(ads).contains("正在刷新..."));
		assertFalse(TestHost.texts(ads).contains("加载失败，请检查网络"));
		dragUp(list);
		TestHost.waitUntil(() -> list.getAdapter().getCount() == 13);
	}

	/** W3: left without a fix and back with location on, reload loads the ads; a rotation rebuilds the list with one page. */
	@Test
	public void adListReloadsAfterReturnAndRotates() throws Exception {
		ActivityController<AdlistActivity> c = Robolectric.buildActivity(AdlistActivity.class).setup();
		TestHost.waitUntil(() -> TestHost.texts(c.get()).contains("请先开启定位功能"));
		c.pause().stop();
		TestHost.locate(22.5431, 114.0579);
		c.restart().resume();
		c.get().findViewById(R.id.btn_reload).performClick();
		TestHost.waitUntil(() -> TestHost.texts(c.get()).contains("邻里便利店开业酬宾"));
		Activity rotated = TestHost.rotated(TestHost.intent(AdlistActivity.class), "邻里便利店开业酬宾");
		assertEquals(1, ((ViewGroup) rotated.findViewById(R.id.container)).getChildCount());
	}

	/**
	 * W4: content shorter than the screen starts the watch at once: a keeping time of 0 fills the bar at once; a screen
	 * left within its first second starts nothing.
	 */
	@Test
	@Config(qualifiers = "h2000dp")
	public void adDetailShortContentZeroKeepingAndEarlyLeave() throws Exception {
		StubServer.find(server.data.getJSONArray("ads"), "1").put("keeping_time", 0);
		final Activity ad = openAd("1");
		TestHost.waitUntil(() -> ad.findViewById(R.id.addetail_progress).getVisibility() == View.GONE);
		assertTrue(ad.findViewById(R.id.addetail_grant).isEnabled());
		StubServer.find(server.data.getJSONArray("ads"), "1").put("keeping_time", 5);
		ActivityController<AddetailActivity> c = Robolectric.buildActivity(AddetailActivity.class,
				TestHost.intent(AddetailActivity.class).putExtra("id", "1")).setup();
		TestHost.waitUntil(() -> c.get().findViewById(R.id.content).isShown());
		c.pause().stop().destroy();
		TestHost.run(1100);
	}

	/** W4: the ad is read to its end and watched for its time; its candy is credited once, and the button says "已领取". */
	@Test
	public void adDetailWatchThenGrantOnce() throws Exception {
		StubServer.find(server.data.getJSONArray("ads"), "1").put("keeping_time", 1);
		final Activity ad = openAd("1");
		TestHost.run(1100); // the screen lays out for a second before it listens for the scroll's end
		final View grant = ad.findViewById(R.id.addetail_grant);
		grant.performClick();
		assertEquals("亲，下拉到最后看完内容就能领取", ShadowToast.getTextOfLatestToast());
		dragUp(ad.findViewById(R.id.addetail_scrollview));
		TestHost.waitUntil(() -> ad.findViewById(R.id.addetail_progress).getVisibility() == View.GONE);
		grant.performClick();
		TestHost.waitUntil(() -> "已领取".equals(((TextView) grant).getText().toString()));
		assertEquals(5, TestHost.user(openid).getInt("score"));
		assertEquals(1, server.data.getJSONArray("adGrants").length());
		Activity again = openAd("1");
		assertNotNull(TestHost.withText(again, "1人已领取"));
		assertNotNull(TestHost.withText(again, "已领取"));
		again.findViewById(R.id.addetail_grant).performClick();
		TestHost.run(200);
		assertEquals(5, TestHost.user(openid).getInt("score"));
	}

	/** W4: logged out, the grant button opens the login screen and credits nothing. */
	@Test
	public void adGrantLoggedOutOpensLogin() throws Exception {
		SharedPreferencesUtil.setLoginStatus(RuntimeEnvironment.getApplication(), "logout");
		Activity ad = openAd("1");
		ad.findViewById(R.id.addetail_grant).performClick();
		assertEquals(LoginActivity2.class.getName(), shadowOf(ad).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, server.data.getJSONArray("adGrants").length());
	}

	/** W5: the candy history, newest first, ten a page; scrolling adds page 2. */
	@Test
	public void candyHistoryPaged() throws Exception {
		for (int id = 1; id <= 12; id++) {
			server.call(openid, "/Capi/adGrant", "id=" + id);
		}
		final Activity history = TestHost.launch(AdHistoryActivity.class);
		final ListView list = (ListView) history.findViewById(R.id.listview);
		TestHost.waitUntil(() -> list.isShown());
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("寿司小屋双人餐", ((TextView) list.getChildAt(0).findViewById(R.id.adhitem_text)).getText().toString());
		dragUp(list);
		TestHost.waitUntil(() -> list.getAdapter().getCount() > 10);
		assertEquals(12, list.getAdapter().getCount());
		assertEquals("邻里便利店开业酬宾", ((AdHistoryInfo) list.getAdapter().getItem(11)).title);
	}

	private Activity openAd(String id) throws Exception {
		final Activity ad = TestHost.launch(AddetailActivity.class, TestHost.intent(AddetailActivity.class).putExtra("id", id));
		TestHost.waitUntil(() -> ad.findViewById(R.id.content).isShown());
		return ad;
	}

	/** Slides a SlideView row to the left, as a finger would. */
	private static void swipe(View list, View row) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		float y = row.getTop() + row.getHeight() / 2f;
		float x = row.getWidth() - 20;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * 60, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 300, y, 0));
		TestHost.run(300);
	}

	/** The shown ad list's own ListView. */
	private static ListView adList(Activity ads) {
		ViewGroup container = (ViewGroup) ads.findViewById(R.id.container);
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i).isShown()) {
				return ((PullToRefreshListView) container.getChildAt(i).findViewById(R.id.listview)).getRefreshableView();
			}
		}
		return null;
	}

	/** A finger drags the view's content up and lets go. */
	private static void dragUp(View v) {
		TestHost.drag(v, v.getHeight() * 0.8f, v.getHeight() * 0.8f - 400);
	}
}
