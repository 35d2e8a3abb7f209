/*
 * Robolectric tests that drive the app's screens through TestHost. Each test signs in or stays
 * signed out, launches an activity, fills fields with type() and taps views by their label. It
 * then waits on a visible text, the latest toast or the activity finishing before it reads what
 * the stub server stored in its data JSON. The web tests skip real page loads: they reach the
 * WebView through its shadow and call its WebViewClient and the activity's bridge methods
 * directly. A test that stops the server restarts it in a finally block on TestHost.PORT, so the
 * tests after it can still reach it.
 */
package cn.com.pelralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cn.com.pelralor.exception.UncaughtException;

/** Jobs W6–W11: join as a provider, feedback, coupons, score market, web pages, crash log. */
@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {
	@Before
	public void setUp() throws Exception {
		// Every test starts from TestHost's shared setup, so server data written by one test is
		// not assumed by another.
		TestHost.setUp();
	}

	/**
	 * Sets the whole text in one call; if the id does not belong to an EditText, the cast throws
	 * ClassCastException.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** W6: the service types load, the filled form is sent and the application is stored. */
	@Test
	public void joinServerStoresApplication() throws Exception {
		// The returned openid is what the stored application must carry.
		String openid = TestHost.signIn("1");
		Activity a = TestHost.launch(JoinServerActivity.class);
		// The service-type labels come from a server reply, so tapping before they appear would
		// find nothing.
		TestHost.waitUntil(() -> TestHost.texts(a).contains("搬家"));
		type(a, R.id.join_server_name, "张三");
		type(a, R.id.join_server_tel, "13800000000");
		TestHost.tap(a, "搬家");
		// The assertions below expect this choice to be stored as work_type "2".
		TestHost.tap(a, "兼职");
		TestHost.tap(a, "提交");
		// The success text appears only after the server has answered, so the stored application
		// can be read safely after this wait.
		TestHost.waitUntil(() -> TestHost.texts(a).contains("申请已提交，我们会尽快与您联系"));
		JSONArray apps = TestHost.server.data.getJSONArray("joinApplications");
		assertEquals(1, apps.length());
		JSONObject app = apps.getJSONObject(0);
		assertEquals(openid, app.getString("openid"));
		assertEquals("张三", app.getString("name"));
		assertEquals("2", app.getString("work_type"));
		// serve_content is a JSON array of the chosen type labels, here just the one tapped.
		assertEquals("[\"搬家\"]", app.getJSONArray("serve_content").toString());
	}

	/** W6: the code refuses a form without name, phone or a chosen type; a server refusal shows its message. */
	@Test
	public void joinServerRefusesIncompleteForm() throws Exception {
		TestHost.signIn("1");
		Activity a = TestHost.launch(JoinServerActivity.class);
		TestHost.waitUntil(() -> TestHost.texts(a).contains("搬家"));
		type(a, R.id.join_server_name, "张三");
		type(a, R.id.join_server_tel, "13800000000");
		// No type is chosen yet, and the toast is read without waiting, so this check runs before
		// any request is sent.
		TestHost.tap(a, "提交");
		assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast());
		TestHost.tap(a, "搬家");
		// A second tap on the same label deselects it, leaving no type chosen again.
		TestHost.tap(a, "搬家");
		// Clearing the toast keeps this assertion from passing on the earlier identical message.
		ShadowToast.reset();
		TestHost.tap(a, "提交");
		assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast());
		// Selects the type again, so only the emptied name is missing.
		TestHost.tap(a, "搬家");
		type(a, R.id.join_server_name, "");
		ShadowToast.reset();
		TestHost.tap(a, "提交");
		assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast());
		type(a, R.id.join_server_name, "张三");
		// "123" is not empty, so it gets past the completeness check and fails only the
		// phone-number rule.
		type(a, R.id.join_server_tel, "123");
		TestHost.tap(a, "提交");
		TestHost.waitUntil(() -> "请填写正确手机号".equals(ShadowToast.getTextOfLatestToast()));
		// None of the refused submits reached the server's store.
		assertEquals(0, TestHost.server.data.getJSONArray("joinApplications").length());
	}

	/** W6: an application that cannot reach the server says so, and the form stays. */
	@Test
	public void joinServerWithoutNetworkSaysSo() throws Exception {
		// Not signed in; the submit is expected to fail on the network before any stored result
		// matters.
		Activity a = TestHost.launch(JoinServerActivity.class);
		TestHost.waitUntil(() -> TestHost.texts(a).contains("搬家"));
		type(a, R.id.join_server_name, "张三");
		type(a, R.id.join_server_tel, "13800000000");
		TestHost.tap(a, "搬家");
		// The server stops only after the types have loaded, so only the submit loses its
		// connection.
		TestHost.server.stop();
		try {
			TestHost.tap(a, "提交");
			TestHost.waitUntil(() -> "网络不给力，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restarting in finally keeps a failed wait from leaving later tests without a server.
			TestHost.server.start(TestHost.PORT);
		}
		// The activity is not finishing, so the filled form stays on screen for a retry.
		assertFalse(a.isFinishing());
	}

	/** W7: feedback is stored and the screen closes; empty content or contact is refused. */
	@Test
	public void feedbackIsStoredAndEmptyFieldsRefused() throws Exception {
		String openid = TestHost.signIn("1");
		Activity a = TestHost.launch(FeedbackActivity.class);
		TestHost.tap(a, "提交");
		// Empty content is checked first, before the contact field.
		assertEquals("请输入您的意见", ShadowToast.getTextOfLatestToast());
		type(a, R.id.editText_feedback_content, "送货太慢");
		TestHost.tap(a, "提交");
		assertEquals("请输入您的联系电话或邮件地址", ShadowToast.getTextOfLatestToast());
		// Both refusals happened locally: nothing was stored.
		assertEquals(0, TestHost.server.data.getJSONArray("feedback").length());
		type(a, R.id.editText_feedback_tel, "13800000000");
		TestHost.tap(a, "提交");
		// The screen finishes only after the server accepted the feedback, so the stored record
		// can be read after this wait.
		TestHost.waitUntil(a::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		JSONObject f = TestHost.server.data.getJSONArray("feedback").getJSONObject(0);
		assertEquals(openid, f.getString("openid"));
		assertEquals("送货太慢", f.getString("content"));
		assertEquals("13800000000", f.getString("tel"));
	}

	/** W8: a valid code becomes the user's coupon, once; an empty code is refused; a view made again lists it. */
	@Test
	public void couponCodeRedeemsOnce() throws Exception {
		String openid = TestHost.signIn("1");
		Activity a = TestHost.launch(CouponActivity.class);
		// "暂无优惠券" is the empty-list text, which shows that the first load has finished.
		TestHost.waitUntil(() -> TestHost.texts(a).contains("暂无优惠券"));
		TestHost.tap(a, "兑换");
		assertEquals("请输入兑换码", ShadowToast.getTextOfLatestToast());
		// The stub server accepts this code; the assertions expect a 5-yuan coupon from it.
		type(a, R.id.editText_coupon_code, "WWJ5");
		TestHost.tap(a, "兑换");
		TestHost.waitUntil(() -> TestHost.texts(a).contains("5元优惠券"));
		assertTrue(TestHost.texts(a).contains("￥5.00"));
		// The code is still in the field, so this tap redeems it a second time and is refused.
		TestHost.tap(a, "兑换");
		TestHost.waitUntil(() -> "兑换码已被使用".equals(ShadowToast.getTextOfLatestToast()));
		// The refused second try added nothing: the user still has exactly one coupon.
		assertEquals(1, TestHost.server.call(openid, "/Capi/myCoupon").getJSONArray("couponlist").length());
		// the screen's view made again lists the coupons again
		TestHost.reattach(a, R.id.frame);
		TestHost.waitUntil(() -> TestHost.texts(a).contains("5元优惠券"));
	}

	/** W8, W9: a rotation rebuilds the coupon and the score screens with one page that has its data. */
	@Test
	public void couponAndScoreRebuiltAfterRotation() throws Exception {
		TestHost.signIn("1");
		Activity coupons = TestHost.rotated(TestHost.intent(CouponActivity.class), "暂无优惠券");
		// Exactly one child means the rotation did not stack a second page over the restored one.
		assertEquals(1, ((ViewGroup) coupons.findViewById(R.id.frame)).getChildCount());
		Activity market = TestHost.rotated(TestHost.intent(ExchangeActivity.class), "500蜜糖");
		assertEquals(1, ((ViewGroup) market.findViewById(R.id.frame)).getChildCount());
	}

	/** W9: the market shows the balance; an exchange spends the score and reloads it; too little score is refused. */
	@Test
	public void scoreExchangeSpendsScore() throws Exception {
		String openid = TestHost.signIn("1");
		// The test treats the first stored user as the signed-in one and edits that same
		// JSONObject.
		JSONObject user = TestHost.server.data.getJSONArray("users").getJSONObject(0);
		// The balance is set before launch, so the screen's first load reads 600.
		user.put("score", 600);
		Activity a = TestHost.launch(ExchangeActivity.class);
		TestHost.waitUntil(() -> TestHost.texts(a).contains("500蜜糖"));
		assertEquals("600", ((TextView) a.findViewById(R.id.exchangelayout_text_score)).getText().toString());
		TestHost.tap(a, "兑换");
		// The item costs 500: 600 − 500 = 100, and the screen reloads the balance after
		// exchanging.
		TestHost.waitUntil(() -> "100".equals(((TextView) a.findViewById(R.id.exchangelayout_text_score)).getText().toString()));
		assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
		// user is the server's own object, so the deduction is visible here without another
		// request.
		assertEquals(100, user.getInt("score"));
		assertEquals("5元优惠券", TestHost.server.call(openid, "/Capi/myCoupon").getJSONArray("couponlist").getJSONObject(0).getString("name"));
		// With 100 left, fewer than the 500 the item costs, the exchange is refused and the score
		// is unchanged.
		TestHost.tap(a, "兑换");
		TestHost.waitUntil(() -> "积分不足".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(100, user.getInt("score"));
	}

	/**
	 * Starts WebActivity with a title and one content extra, either "url" or "data".
	 */
	private static WebActivity web(String title, String key, String value) {
		return TestHost.launch(WebActivity.class, TestHost.intent(WebActivity.class).putExtra("title", title).putExtra(key, value));
	}

	/** W10: a url loads with the signed-in openid as header, HTML as data; tel: dials; back walks the history. */
	@Test
	public void webPageLoadsUrlWithOpenidOrHtml() throws Exception {
		String openid = TestHost.signIn("1");
		WebActivity a = web("服务协议", "url", "http://127.0.0.1/Pub/protocol");
		ShadowWebView w = shadowOf((WebView) a.findViewById(R.id.webview));
		assertTrue(TestHost.texts(a).contains("服务协议"));
		assertEquals("http://127.0.0.1/Pub/protocol", w.getLastLoadedUrl());
		// The signed-in openid travels as an extra HTTP header on the load.
		assertEquals(openid, w.getLastAdditionalHttpHeaders().get("openid"));
		WebView view = (WebView) a.findViewById(R.id.webview);
		// Calls the client as the WebView would when a link is followed.
		w.getWebViewClient().shouldOverrideUrlLoading(view, "tel:10086");
		// A tel: link is not loaded; it becomes an ACTION_DIAL intent with the same URI.
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
		// A link on the same site is loaded in the page itself.
		w.getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1/Pub/candyInfo");
		assertEquals("http://127.0.0.1/Pub/candyInfo", w.getLastLoadedUrl());
		// While the WebView has history, 返回 goes back one step instead of closing.
		w.setCanGoBack(true);
		TestHost.tap(a, "返回");
		assertEquals(1, w.getGoBackInvocations());
		assertFalse(a.isFinishing());
		// With no history left, 返回 finishes the activity.
		w.setCanGoBack(false);
		TestHost.tap(a, "返回");
		assertTrue(a.isFinishing());

		WebActivity b = web("服务说明", "data", "<p>上门服务</p>");
		WebView bv = (WebView) b.findViewById(R.id.webview);
		// The "data" extra is passed to loadData rather than treated as an address.
		assertEquals("<p>上门服务</p>", shadowOf(bv).getLastLoadData().data);
		// UTF-8 as the default encoding lets the Chinese HTML display correctly.
		assertEquals("UTF-8", bv.getSettings().getDefaultTextEncodingName());
	}

	/** W10: the page's wwj object opens a shop and a product, and answers both payments unpaid to its callback. */
	@Test
	public void webBridgeOpensScreensAndAnswersPaymentsUnpaid() throws Exception {
		TestHost.signIn("1");
		WebActivity a = web("商城", "url", "http://127.0.0.1/Pub/shop");
		ShadowWebView w = shadowOf((WebView) a.findViewById(R.id.webview));
		// The activity itself is registered as the page's "wwj" JavaScript object.
		assertEquals(a, w.getJavascriptInterface("wwj"));
		// The int arguments arrive as string extras on the started screen's intent.
		a.toShop(3, 5);
		Intent shop = shadowOf(a).getNextStartedActivity();
		assertEquals(Main2DetailListActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("3", shop.getStringExtra("id"));
		assertEquals("5", shop.getStringExtra("cate_id"));
		a.toProdetail(7);
		Intent pro = shadowOf(a).getNextStartedActivity();
		assertEquals(TuandetailActivity.class.getName(), pro.getComponent().getClassName());
		assertEquals("7", pro.getStringExtra("id"));
		a.payAlipay("onPaid", "partner=x");
		// The Alipay answer reaches the page as a javascript: URL that calls the given callback
		// with code 2 and a failure message.
		TestHost.waitUntil(() -> "javascript:onPaid(2,'订单支付失败！')".equals(w.getLastLoadedUrl()));
		a.payWeixin("onWx", "{\"appid\":\"a\",\"prepayid\":\"p\"}");
		// The WeChat path needs one more TestHost.next step before its answer, code -2, reaches
		// the callback.
		TestHost.next(a);
		TestHost.waitUntil(() -> "javascript:onWx(-2,'取消订单支付')".equals(w.getLastLoadedUrl()));
	}

	/** W10: a link to another site leaves the page with the wwj bridge for the browser. */
	@Test
	public void webLinkToAnotherSiteOpensInBrowser() throws Exception {
		// Not signed in; only the link handling is checked.
		WebActivity a = web("商城", "url", "http://127.0.0.1/Pub/shop");
		WebView view = (WebView) a.findViewById(R.id.webview);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://other.example/pay.html");
		// The page with the bridge stays on the shop address; the other site never loads into it.
		assertEquals("http://127.0.0.1/Pub/shop", shadowOf(view).getLastLoadedUrl());
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://other.example/pay.html", browser.getDataString());
	}

	/** W10: the flea market's search and filter load the market with the query and the openid header. */
	@Test
	public void fleaMarketSearchAndFilter() throws Exception {
		String openid = TestHost.signIn("1");
		WebActivity a = web("跳蚤市场", "url", "http://www.market.example/Wap/flea_market");
		ShadowWebView w = shadowOf((WebView) a.findViewById(R.id.webview));
		// 搜索 shows the search box that the next lines fill in and submit.
		TestHost.tap(a, "搜索");
		type(a, R.id.editText_search_content, "自行车");
		a.findViewById(R.id.button_search).performClick();
		// The query is appended as ?search= to the page's base address.
		assertEquals("http://www.market.example/Wap/flea_market?search=自行车", w.getLastLoadedUrl());
		assertEquals(openid, w.getLastAdditionalHttpHeaders().get("openid"));
		// After a search the box is removed from the layout again.
		assertNull(a.findViewById(R.id.editText_search_content));
		TestHost.tap(a, "筛选");
		// Picks the second entry of the filter dialog, which the assertion maps to ?type=qg.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("http://www.market.example/Wap/flea_market?type=qg", w.getLastLoadedUrl());
		assertEquals(openid, w.getLastAdditionalHttpHeaders().get("openid"));
	}

	/** W11: an uncaught exception goes through the application's handler into the log file, then the process is killed. */
	@Test
	public void uncaughtExceptionIsWrittenToLog() throws Exception {
		Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
		// The application installs its own default handler, so no setup is needed here.
		assertTrue(h instanceof UncaughtException);
		h.uncaughtException(Thread.currentThread(), new IllegalStateException("购物车为空"));
		// The handler writes to wwj/log/log.txt under external storage.
		File log = new File(Environment.getExternalStorageDirectory(), "wwj/log/log.txt");
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// Each entry starts with a yy-MM-dd HH:mm:ss.SSS time, followed by the exception's
		// toString; (?s) lets .* run over the stack-trace lines that follow.
		assertTrue(text, text.matches("(?s)\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} java.lang.IllegalStateException: 购物车为空.*"));
		// ShadowProcess records the kill instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
