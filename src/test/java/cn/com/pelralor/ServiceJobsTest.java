/*
 * Drives the app's service screens under Robolectric against the stub server that TestHost holds,
 * covering the shop page, both detail screens with their time and server pickers, booking, paying,
 * the service order list's actions and the reviews page. Each test first seeds
 * TestHost.server.data or calls its endpoints directly. It then launches an activity with
 * TestHost.launch and polls with TestHost.waitUntil, because loads finish asynchronously. Finally
 * it checks both the views and the server's JSON, such as serviceOrders and evaluations. The
 * private helpers build booking extras, seed reviews and orders, find list rows and their actions,
 * and tap views while letting the main looper run.
 */
package cn.com.pelralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.pelralor.service.WwjService;
import cn.com.pelralor.ui.component.NavTimeBar;
import cn.com.pelralor.utils.SharedPreferencesUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

import stub.server.StubServer;

/** Jobs S1–S7: service shops, service detail and booking, service orders and reviews. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	/**
	 * Runs before every test. The tests depend on the host state it prepares; for example,
	 * serviceOrders must start empty, because several tests read the booked order as element 0 and
	 * one asserts a length of 0.
	 */
	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
	}

	/** S1: a service shop's services page by page (again when the list's view is made again), its reviews and its info. */
	@Test
	public void serviceShopShowsServicesReviewsAndInfo() throws Exception {
		// The wait on the first service's name marks that page 1 has arrived; checking the adapter
		// before then would race the asynchronous load.
		Activity a = TestHost.launch(ServiceShopActivity.class, TestHost.intent(ServiceShopActivity.class).putExtra("id", "1").putExtra("title", "洁净家政"));
		TestHost.waitUntil(() -> TestHost.withText(a, "日常保洁") != null);
		ListView list = (ListView) a.findViewById(R.id.listview);
		// A page holds 10 rows. scrollStops makes the list report that scrolling has stopped,
		// which asks for the next page; 13 means page 2 brought the remaining 3 services.
		assertEquals(10, list.getAdapter().getCount());
		TestHost.scrollStops(list);
		TestHost.waitUntil(() -> list.getAdapter().getCount() == 13);
		// the list's view made again starts at page 1 and pages on with page 2
		TestHost.reattach(a, R.id.frame);
		// The list is looked up again, because reattaching makes a new list view and the earlier
		// reference is no longer the one on screen.
		ListView again = (ListView) a.findViewById(R.id.listview);
		// isShown keeps the wait from passing on the old list. The count of 10 shows that paging
		// restarted at page 1 instead of keeping the 13 rows already loaded.
		TestHost.waitUntil(() -> again.isShown() && again.getAdapter().getCount() == 10);
		TestHost.scrollStops(again);
		TestHost.waitUntil(() -> again.getAdapter().getCount() == 13);
		// Twelve reviews of shop 1. The tab's first page shows 10 of them plus the "more" footer,
		// which gives a count of 11; after one tap, the last 2 load and the footer goes, which
		// gives 12.
		for (int i = 1; i <= 12; i++) {
			review("service", "1", "1", "好评", "评价" + i);
		}
		click(a, R.id.tab2);
		ListView reviews = (ListView) a.findViewById(R.id.listView1);
		TestHost.waitUntil(() -> reviews.getAdapter() != null);
		assertEquals(11, reviews.getCount());
		TestHost.more(reviews).performClick();
		// The footer being removed is the sign that no further page remains, so the count is
		// stable when it is read.
		TestHost.waitUntil(() -> reviews.getFooterViewsCount() == 0);
		assertEquals(12, reviews.getCount());
		click(a, R.id.tab3);
		// The info tab loads on demand; waiting for its address text keeps the working-hours check
		// from reading an empty view.
		TestHost.waitUntil(() -> TestHost.withText(a, "阳光花园服务中心101室") != null);
		assertEquals("营业时间  08:00-20:00", text(a, R.id.shop_worktime));
	}

	/**
	 * S2, S4: the chosen type sets the price; the time slot (shown text, sent value) and the server come back from
	 * their pickers; booking creates the unpaid order, and its success opens the service orders.
	 */
	@Test
	public void serviceDetailBooksChosenTypeTimeAndServer() throws Exception {
		// signIn returns the openid that the stub server uses to tie calls to a user. Adding an
		// address first gives the detail screen a saved contact to fill its name and address
		// fields from.
		String openid = TestHost.signIn("1");
		TestHost.server.call(openid, "/Capi/myAddressAdd", "name=王先生", "address=阳光花园3栋101", "tel=13900000001");
		Activity d = TestHost.launch(ServiceDetailActivity2.class, TestHost.intent(ServiceDetailActivity2.class).putExtra("id", "1"));
		TestHost.waitUntil(() -> shown(d, R.id.linearLayout1));
		assertEquals("日常保洁", text(d, R.id.title));
		assertEquals("王先生", text(d, R.id.service_d_edit_name));
		assertEquals("阳光花园3栋101", text(d, R.id.service_d_edit_address));
		// The description goes into a WebView as loaded data rather than visible text, so the
		// shadow's last loaded data is searched.
		assertTrue(shadowOf((WebView) d.findViewById(R.id.service_detail_info)).getLastLoadData().data.contains("2小时起 专业阿姨"));
		assertEquals("￥60.00", text(d, R.id.service_detail_price));
		// The default type prices the service at 60.00. Tapping the type labelled 加强 switches it
		// to 100.00, which is also the price the booked order carries below.
		TestHost.withText(d, "加强").performClick();
		assertEquals("￥100.00", text(d, R.id.service_detail_price));

		click(d, R.id.to_select_pretime);
		Activity t = TestHost.next(d);
		// Confirming before any slot is chosen only toasts; the picker stays open, so the same
		// activity t is used afterwards.
		click(t, R.id.button_pretime_confirm);
		assertEquals("请选择服务时间", ShadowToast.getTextOfLatestToast());
		NavTimeBar days = (NavTimeBar) t.findViewById(R.id.navtab);
		// Child 0 of the day bar is today and child 1 is the next day; tapping it fills the slot
		// grid for that day.
		assertEquals("明天", ((TextView) days.getNavChildView(1).findViewById(R.id.item_text)).getText().toString());
		days.getNavChildView(1).performClick();
		GridView slots = (GridView) t.findViewById(R.id.gridView_pretime);
		// Lets the grid lay out its children, so that getChildAt(1) returns a view before the item
		// click.
		TestHost.run(100);
		// Position 1 is the 10:00~12:00 slot, as the detail's time text confirms afterwards.
		slots.performItemClick(slots.getChildAt(1), 1, 1);
		click(t, R.id.button_pretime_confirm);
		TestHost.returnTo(d, t);
		// The next day is computed as now plus 86,400,000 ms, which is 24 hours. The detail shows
		// the day with the slot's range, while the order below stores only the start, "day 10:00".
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
		assertEquals(day + " 10:00~12:00", text(d, R.id.service_detail_pretime));

		pickServer(d, 1);
		assertEquals("李阿姨", text(d, R.id.service_detail_server));

		// Booking opens the order screen, and the order is created on the server by the time that
		// screen's scroll view is shown, so it can be read as element 0.
		click(d, R.id.service_detail_order);
		Activity o = TestHost.next(d);
		TestHost.waitUntil(() -> shown(o, R.id.scrollView1));
		JSONObject order = TestHost.server.data.getJSONArray("serviceOrders").getJSONObject(0);
		// Five fields are joined into one string so that a single assertion reports any mismatch
		// among title with type, price, server, start time and the unpaid status.
		assertEquals("日常保洁(加强) 100.00 李阿姨 " + day + " 10:00 待支付", order.getString("order_title") + " " + order.getString("price") + " "
				+ order.getString("server") + " " + order.getString("preorder_time") + " " + order.getString("status"));
		// Chooses a pay method on the order screen and submits. The screen finishing is the sign
		// that the submission succeeded.
		click(o, R.id.relativeLayout5);
		click(o, R.id.button1);
		TestHost.waitUntil(() -> o.isFinishing());
		TestHost.returnTo(d, o);
		// After a success the detail starts OrderActivity and finishes itself, so the next
		// activity started from d is the order list.
		Activity orders = TestHost.next(d);
		assertEquals(OrderActivity.class, orders.getClass());
		TestHost.waitUntil(() -> TestHost.withText(orders, "日常保洁(加强)") != null);
		assertTrue(d.isFinishing());
	}

	/** S2: with no default name from the server the saved address's name stays; left before the service connects, the screen closes. */
	@Test
	public void serviceDetailKeepsSavedNameAndClosesBeforeConnecting() throws Exception {
		String openid = TestHost.signIn("1");
		// The server's address for this user has only a phone number, so it supplies no default
		// name. The name the field shows must then come from the address saved in preferences.
		TestHost.user(openid).getJSONArray("addresses").put(new JSONObject().put("tel", "13900000001"));
		// The saved address is comma-separated and its first field is the name; the assertion
		// below expects that field to stay in the name box.
		SharedPreferencesUtil.setDefaultAddressInfo(RuntimeEnvironment.getApplication(), "王先生,先生,阳光花园3栋101,13900000001");
		Intent intent = TestHost.intent(ServiceDetailActivity2.class).putExtra("id", "1");
		Activity d = TestHost.launch(ServiceDetailActivity2.class, intent);
		TestHost.waitUntil(() -> shown(d, R.id.linearLayout1));
		assertEquals("王先生", text(d, R.id.service_d_edit_name));
		// A second instance is created and destroyed at once, before its service can connect. The
		// test passes as long as this teardown throws nothing.
		Robolectric.buildActivity(ServiceDetailActivity2.class, intent).create().destroy();
	}

	/** S2: the screen's own checks, in order: logged out, contact, type, time. */
	@Test
	public void serviceDetailRefusesBookingWithoutLoginContactTypeOrTime() throws Exception {
		// Removing typelist from the service at index 1 leaves the detail opened with id 2 below
		// without type data, which triggers the type refusal.
		TestHost.server.data.getJSONArray("services").getJSONObject(1).remove("typelist");
		Activity d = TestHost.launch(ServiceDetailActivity2.class, TestHost.intent(ServiceDetailActivity2.class).putExtra("id", "1"));
		TestHost.waitUntil(() -> shown(d, R.id.linearLayout1));
		// The login check comes first, so a logged-out tap toasts and starts LoginActivity2
		// without looking at any field.
		click(d, R.id.service_detail_order);
		assertEquals("请先登录，再进行该操作", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity2.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());

		TestHost.signIn("1");
		// Now signed in but with the contact fields still empty, so the contact check refuses
		// next.
		click(d, R.id.service_detail_order);
		assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast());
		Activity d2 = TestHost.launch(ServiceDetailActivity2.class, TestHost.intent(ServiceDetailActivity2.class).putExtra("id", "2"));
		TestHost.waitUntil(() -> shown(d2, R.id.linearLayout1));
		// The contact is filled first so that d2 gets past the contact check and reaches the type
		// check.
		contact(d2);
		click(d2, R.id.service_detail_order);
		assertEquals("该服务类型数据有误，暂时无法下单", ShadowToast.getTextOfLatestToast());
		// Back on d, which has a type, and now with a contact; the only thing still missing is the
		// time.
		contact(d);
		click(d, R.id.service_detail_order);
		assertEquals("请选择预定时间", ShadowToast.getTextOfLatestToast());
		// The login intent was consumed earlier by getNextStartedActivity, so null here means the
		// later refusals started nothing. The empty serviceOrders shows that none of them booked.
		assertEquals(null, shadowOf(d).getNextStartedActivity());
		assertEquals(0, TestHost.server.data.getJSONArray("serviceOrders").length());
	}

	/** S5: coupon and candy lower the price, the wallet (shown, chosen as it suffices) pays the rest, the order waits for the shop. */
	@Test
	public void serviceOrderPaysByWalletWithCouponAndCandy() throws Exception {
		String openid = TestHost.signIn("1");
		JSONObject user = TestHost.server.data.getJSONArray("users").getJSONObject(0);
		// A wallet balance of 200.00 and 500 candy. The code exchange gives the user the coupon
		// that item 1 of the coupon dialog picks below.
		user.put("wallet", "200.00").put("score", 500);
		TestHost.server.call(openid, "/Capi/codeExchange", "code=WWJ10");
		Activity o = TestHost.launch(ServiceOrderActivity.class, booking());
		TestHost.waitUntil(() -> shown(o, R.id.scrollView1));
		assertTrue(shown(o, R.id.relativeLayout2));
		assertEquals("帐户余额200.0元", text(o, R.id.textView4_desc));
		click(o, R.id.layout_service_order_1);
		// Item 1 of the coupon dialog is the exchanged coupon, as the coupon text shown afterwards
		// confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestHost.idle();
		assertEquals("10元优惠券", text(o, R.id.service_order_coupon));
		// 100.00 less the 10 coupon gives 90.0. Using the 500 candy then takes 5.0 more, which
		// gives 85.0, a rate of 100 candy per yuan.
		assertEquals("￥90.0", text(o, R.id.service_order_final_price));
		o.findViewById(R.id.service_order_score_used).performClick();
		assertEquals("￥85.0", text(o, R.id.service_order_final_price));
		// No method is tapped, because the wallet is chosen already when its balance covers the
		// price; button1 submits with it.
		click(o, R.id.button1);
		TestHost.waitUntil(() -> o.isFinishing());
		assertEquals("你的订单已经提交成功！", ShadowToast.getTextOfLatestToast());
		// A result code of 1 tells the activity that started the order screen that the order went
		// through.
		assertEquals(1, shadowOf(o).getResultCode());
		JSONObject order = TestHost.server.data.getJSONArray("serviceOrders").getJSONObject(0);
		assertEquals("85.00 已支付 等待确认", order.getString("price") + " " + order.getString("pay_status") + " " + order.getString("status"));
		// 200.00 less 85.00 is 115.00; all the candy and the only coupon are spent.
		assertEquals("115.00 0 0", user.getString("wallet") + " " + user.getInt("score") + " " + user.getJSONArray("coupons").length());
	}

	/** S5: WeChat Pay and Alipay (stand-ins) answer unpaid and the order stays unpaid; a network failure closes the screen. */
	@Test
	public void serviceOrderOnlinePaymentsAnswerUnpaidAndNetworkFailureCloses() throws Exception {
		TestHost.signIn("1");
		Activity o = TestHost.launch(ServiceOrderActivity.class, booking());
		TestHost.waitUntil(() -> shown(o, R.id.scrollView1));
		// The first online method hands off to another activity. TestHost.next runs that activity,
		// and its unpaid answer shows as the failure toast.
		click(o, R.id.relativeLayout3);
		click(o, R.id.button1);
		TestHost.waitUntil(() -> shadowOf(o).peekNextStartedActivity() != null);
		TestHost.next(o);
		TestHost.waitUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		click(o, R.id.relativeLayout4);
		click(o, R.id.button1);
		// The second online method answers unpaid in place; the screen stays open so the user can
		// retry.
		TestHost.waitUntil(() -> "订单支付失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!o.isFinishing());
		JSONObject order = TestHost.server.data.getJSONArray("serviceOrders").getJSONObject(0);
		// The order records the last method chosen even though it remains unpaid.
		assertEquals("alipay 未支付 待支付", order.getString("pay_method") + " " + order.getString("pay_status") + " " + order.getString("status"));

		((WwjService) ReflectionHelpers.getField(o, "mService")).getDataWrapContext().setPort("1");
		// With the service's data context pointed at port 1, the next order screen's request
		// fails, and that screen closes with the network toast.
		Activity o2 = TestHost.launch(ServiceOrderActivity.class, booking());
		TestHost.waitUntil(() -> o2.isFinishing());
		assertEquals("网络不给力，请稍后再试", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * S6 (and S5's "去支付"): the service orders page by page, each with the actions its status allows; paying,
	 * cancelling, reminding and rating change the order on the server and the list shows the new status.
	 */
	@Test
	@Config(qualifiers = "h2400dp")
	public void serviceOrdersListPayCancelRemindAndRate() throws Exception {
		String openid = TestHost.signIn("1");
		// A wallet balance of 500.00 is enough to pay both wallet orders created below.
		TestHost.server.data.getJSONArray("users").getJSONObject(0).put("wallet", "500.00");
		// Orders are created oldest first: 7 unpaid, one paid and marked served, one paid, one on
		// delivery, and one unpaid. The list shows the newest first, so rows 0 to 3 are the last
		// unpaid, the delivery, the paid and the served order.
		for (int i = 0; i < 7; i++) {
			order(openid, null);
		}
		order(openid, "wallet").put("status", "服务完成"); // the merchant has served it
		String paid = order(openid, "wallet").getString("id");
		order(openid, "delivery");
		order(openid, null);
		Activity a = TestHost.launch(OrderActivity.class, TestHost.intent(OrderActivity.class).putExtra("type", "service"));
		// The tall-screen qualifier on this test lets at least four rows be laid out, which the
		// row checks below need before any row is read.
		TestHost.waitUntil(() -> serviceList(a) != null && serviceList(a).getChildCount() >= serviceList(a).getHeaderViewsCount() + 4);
		ListView list = serviceList(a);
		// The adapter's count includes the header and the footer, so both are subtracted; 10 of
		// the 11 orders form page 1.
		assertEquals(10, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		assertEquals("取消订单 去支付", action(list, 0, R.id.item_text_order_status) + " " + action(list, 0, R.id.item_text_order_op1));
		assertEquals("取消订单 等待确认", action(list, 1, R.id.item_text_order_status) + " " + action(list, 1, R.id.item_text_order_comment));
		assertEquals("催单 等待确认", action(list, 2, R.id.item_text_order_op1) + " " + action(list, 2, R.id.item_text_order_comment));
		assertEquals("评价", action(list, 3, R.id.item_text_order_status));

		TestHost.row(list, 0).findViewById(R.id.item_text_order_op1).performClick();
		Activity pay = TestHost.next(a);
		TestHost.waitUntil(() -> shown(pay, R.id.scrollView1));
		// relativeLayout6 picks the method that the server then records as shoppay, as the check
		// on element 10 shows.
		click(pay, R.id.relativeLayout6);
		click(pay, R.id.button1);
		TestHost.waitUntil(() -> pay.isFinishing());
		// Once the order is paid, its cancel action hides, so action returns "" for it and its
		// status reads as waiting for confirmation.
		TestHost.waitUntil(() -> "".equals(action(list, 0, R.id.item_text_order_status)));
		assertEquals("等待确认", action(list, 0, R.id.item_text_order_comment));

		TestHost.row(list, 1).findViewById(R.id.item_text_order_status).performClick();
		// The confirm button of the cancel dialog is the one with the id dialog_button_cancel.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_cancel).performClick();
		TestHost.waitUntil(() -> "预约取消".equals(action(list, 1, R.id.item_text_order_comment)));

		TestHost.row(list, 2).findViewById(R.id.item_text_order_op1).performClick();
		// Reminding counts up remind_count on the paid order, whose id was kept when it was
		// created.
		TestHost.waitUntil(() -> serviceOrder(paid).optInt("remind_count") == 1);

		TestHost.row(list, 3).findViewById(R.id.item_text_order_status).performClick();
		Dialog rate = ShadowDialog.getLatestDialog();
		rate.findViewById(R.id.dialog_text_comment_bad).performClick();
		((TextView) rate.findViewById(R.id.dialog_comment_content)).setText("来晚了");
		rate.findViewById(R.id.dialog_button_comment_confirm).performClick();
		TestHost.waitUntil(() -> "差评".equals(action(list, 3, R.id.item_text_order_comment)));
		// The served order was the eighth created, so its id is "8". No reviews were seeded here,
		// so the new review is element 0 of evaluations.
		assertEquals("评价完成 来晚了", serviceOrder("8").getString("status") + " " + TestHost.server.data.getJSONArray("evaluations").getJSONObject(0).getString("comment"));

		JSONArray orders = TestHost.server.data.getJSONArray("serviceOrders");
		// Element 10 is the newest order, paid in row 0, and element 9 is the delivery order
		// cancelled in row 1.
		assertEquals("shoppay 等待确认 预约取消", orders.getJSONObject(10).getString("pay_method") + " " + orders.getJSONObject(10).getString("status")
				+ " " + orders.getJSONObject(9).getString("status"));
		// a failed refresh, then two rests before the next page answers: the page comes once, after the list
		TestHost.failedPull(((Fragment) ReflectionHelpers.getField(a, "mFragment2")).getView().findViewById(R.id.order_listView));
		// Two scroll stops while the page request is still pending must add that page once. The
		// 11th order is the only one left, so the count goes from 10 to 11. The 300 ms run gives
		// any duplicate page time to land before the check.
		TestHost.scrollStops(list);
		TestHost.scrollStops(list);
		TestHost.waitUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() != 10);
		TestHost.run(300);
		assertEquals(11, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
	}

	/** A service order as the app books it (service 1, type 标准), paid with `method` unless null. */
	private static JSONObject order(String openid, String method) throws Exception {
		// type_id 11 is the type the app books as 标准. The server answers with the new order under
		// "order".
		String id = TestHost.server.call(openid, "/Capi/serviceOrder2", "id=1", "address=阳光花园3栋101", "serve_time_value=2030-01-02 10:00",
				"tel=13900000001", "name=王先生", "type_id=11").getJSONObject("order").getString("id");
		// serviceConfirm with a score of 0 pays the order by the given method and uses no candy; a
		// null method leaves the order unpaid.
		if (method != null) {
			TestHost.server.call(openid, "/Capi/serviceConfirm", "id=" + id, "pay_method=" + method, "score=0");
		}
		return serviceOrder(id);
	}

	/**
	 * The checked exception is wrapped so that this lookup can run inside the waitUntil lambdas,
	 * which cannot throw checked exceptions.
	 */
	private static JSONObject serviceOrder(String id) {
		try {
			return StubServer.find(TestHost.server.data.getJSONArray("serviceOrders"), id);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The list of OrderActivity's service tab (OrderFragment_ser), once shown. */
	private static ListView serviceList(Activity a) {
		// The fragment is read by reflection and is null until the tab creates it. The helper
		// therefore returns null until the list exists and is shown, which lets waitUntil poll on
		// it.
		Fragment f = ReflectionHelpers.getField(a, "mFragment2");
		View v = f == null || f.getView() == null ? null : f.getView().findViewById(R.id.order_listView);
		return v != null && v.isShown() ? TestHost.list(v) : null;
	}

	/** The text of a row's view when shown, else "". */
	private static String action(ListView list, int position, int id) {
		View v = TestHost.row(list, position).findViewById(id);
		// A hidden or removed action gives "", so the tests can check that an action has
		// disappeared as well as its text.
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
	}

	/**
	 * S3: the older detail shows the two latest reviews with "more", takes a time, a server, the contact and a remark,
	 * and books at the shown price with the time as shown and the remark.
	 */
	@Test
	public void olderServiceDetailBooksWithTimeServerAndRemark() throws Exception {
		String openid = TestHost.signIn("1");
		TestHost.server.call(openid, "/Capi/myAddressAdd", "name=王先生", "address=阳光花园3栋101", "tel=13900000001");
		// Three reviews of service 1, which is why the older detail's comment count shows 3.
		for (int i = 1; i <= 3; i++) {
			review("service", "1", "1", "好评", "评价" + i);
		}
		Activity d = TestHost.launch(ServiceDetailActivity.class, TestHost.intent(ServiceDetailActivity.class).putExtra("id", "1"));
		TestHost.waitUntil(() -> shown(d, R.id.linearLayout1));
		// The older screen's title adds 服务 to the service name, unlike the newer screen, which
		// shows only the name.
		assertEquals("日常保洁服务 ￥60.00 3 王先生", text(d, R.id.title) + " " + text(d, R.id.service_detail_price) + " "
				+ text(d, R.id.service_detail_comment_count) + " " + text(d, R.id.service_d_edit_name));
		assertNotNull(TestHost.withText(d.findViewById(R.id.service_detail_comment2), "评价2"));
		click(d, R.id.service_detail_comment_more);
		Intent more = shadowOf(d).getNextStartedActivity();
		// "more" passes the service id and the type "service", which CommentActivity uses to load
		// that service's reviews.
		assertEquals(CommentActivity.class.getName() + " 1 service", more.getComponent().getClassName() + " " + more.getStringExtra("id")
				+ " " + more.getStringExtra("type"));
		click(d, R.id.service_detail_order);
		// Only the time is missing here, because the contact was filled from the saved address.
		assertEquals("请选择预定时间", ShadowToast.getTextOfLatestToast());

		click(d, R.id.to_select_pretime);
		Activity t = TestHost.next(d);
		((NavTimeBar) t.findViewById(R.id.navtab)).getNavChildView(1).performClick();
		GridView slots = (GridView) t.findViewById(R.id.gridView_pretime);
		TestHost.run(100);
		slots.performItemClick(slots.getChildAt(1), 1, 1);
		click(t, R.id.button_pretime_confirm);
		TestHost.returnTo(d, t);
		// The older screen formats the day with slashes and stores the shown text, range included,
		// as preorder_time. The newer screen stores the dashed day with the start only.
		String time = new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() + 86400000L)) + " 10:00~12:00";
		assertEquals(time, text(d, R.id.service_detail_pretime));
		// Picks the third of the three servers.
		pickServer(d, 2);
		((TextView) d.findViewById(R.id.service_detail_remark)).setText("请带工具");
		click(d, R.id.service_detail_order);
		Activity o = TestHost.next(d);
		TestHost.waitUntil(() -> shown(o, R.id.scrollView1));
		JSONObject order = TestHost.server.data.getJSONArray("serviceOrders").getJSONObject(0);
		assertEquals("日常保洁 60.00 刘阿姨 " + time + " 请带工具", order.getString("order_title") + " " + order.getString("price") + " "
				+ order.getString("server") + " " + order.getString("preorder_time") + " " + order.getString("remark"));
	}

	/** S7: a service's reviews from the detail's "more", page by page until all are shown; none gives the no-review text. */
	@Test
	public void serviceReviewsPageWithMoreAndSayWhenNone() throws Exception {
		// 25 reviews give pages of 10, 10 and 5.
		for (int i = 1; i <= 25; i++) {
			review("service", "1", "1", "好评", "评价" + i);
		}
		Activity d = TestHost.launch(ServiceDetailActivity.class, TestHost.intent(ServiceDetailActivity.class).putExtra("id", "1"));
		TestHost.waitUntil(() -> shown(d, R.id.linearLayout1));
		click(d, R.id.service_detail_comment_more);
		Activity c = TestHost.next(d);
		ListView list = (ListView) c.findViewById(R.id.listView1);
		TestHost.waitUntil(() -> list.getAdapter() != null);
		assertEquals("日常保洁评价", text(c, R.id.title));
		// The newest review, 评价25, appears on page 1, so the list is ordered newest first.
		assertNotNull(TestHost.withText(list, "评价25"));
		assertEquals(11, list.getCount());
		// After each "more", the count is 20 or 25 rows, plus 1 for the footer while more reviews
		// remain. That gives 21, and then 25 once the footer is removed.
		for (int rows : new int[] {20, 25}) {
			TestHost.more(list).performClick();
			TestHost.waitUntil(() -> list.getAdapter().getCount() >= rows);
			TestHost.idle();
			assertEquals(rows + (rows < 25 ? 1 : 0), list.getCount());
		}

		// Service 2 has no reviews, so the screen shows its no-data layout instead of a list.
		Activity none = TestHost.launch(CommentActivity.class, TestHost.intent(CommentActivity.class).putExtra("title", "深度保洁").putExtra("id", "2")
				.putExtra("type", "service"));
		TestHost.waitUntil(() -> shown(none, R.id.layout_no_data));
		assertEquals("暂无用户评价", text(none, R.id.textView_no_data_desc));
	}

	/** The extras ServiceDetailActivity2 puts when booking service 1, type 加强, tomorrow 10:00, the first server. */
	private static Intent booking() {
		// Matches the time the booking test picks, so the order's preorder_time equals what the
		// detail would send. type_id 12 is the 加强 type, and an empty server_id means no server was
		// chosen.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
		return TestHost.intent(ServiceOrderActivity.class).putExtra("id", "1").putExtra("address", "阳光花园3栋101").putExtra("tel", "13900000001")
				.putExtra("name", "王先生").putExtra("type_id", "12").putExtra("pretime", day + " 10:00").putExtra("server_id", "");
	}

	/**
	 * Fills the three fields that the detail's contact check reads.
	 */
	private static void contact(Activity d) {
		((TextView) d.findViewById(R.id.service_d_edit_name)).setText("王先生");
		((TextView) d.findViewById(R.id.service_d_edit_tel)).setText("13900000001");
		((TextView) d.findViewById(R.id.service_d_edit_address)).setText("阳光花园3栋101");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A review as a rated order leaves it (set in the server's state: no merchant finishes orders here). */
	private static void review(String type, String shopId, String serviceId, String level, String comment) throws Exception {
		JSONArray all = TestHost.server.data.getJSONArray("evaluations");
		// The id is the length plus 1, so the ids run from 1 upward. The nickname reads the length
		// before put, so its numbers run one lower.
		all.put(new JSONObject().put("id", all.length() + 1).put("type", type).put("shop_id", shopId).put("service_id", serviceId)
				.put("nickname", "用户" + all.length()).put("evaluation", level).put("comment", comment)
				.put("create_time", "2024-05-01 10:00:00").put("head_pic_url", ""));
	}

	private static boolean shown(Activity a, int id) {
		// Returns false rather than throwing when the view is not in the layout yet, so it can be
		// polled.
		View v = a.findViewById(id);
		return v != null && v.isShown();
	}

	private static void click(Activity a, int id) {
		// performClick returns true only when a click listener handled the tap, so a view without
		// one fails here at once. idle then runs the main looper.
		assertTrue(a.findViewById(id).performClick());
		TestHost.idle();
	}

	/** S4: ServerActivity lists the service's three servers and hands the one at `row` back. */
	private static void pickServer(Activity d, int row) throws Exception {
		click(d, R.id.to_select_server);
		Activity sv = TestHost.next(d);
		ListView servers = (ListView) sv.findViewById(R.id.listView_server);
		// Waits until all three server rows are laid out, because the row to tap is read with
		// getChildAt.
		TestHost.waitUntil(() -> servers.getChildCount() == 3);
		servers.performItemClick(servers.getChildAt(row), row, row);
		// Hands the picker's result back to the detail screen.
		TestHost.returnTo(d, sv);
	}
}
