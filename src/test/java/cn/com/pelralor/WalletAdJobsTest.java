package cn.com.pelralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
				new Intent(RuntimeEnvironment.getApplication(), RechargeActivity.class).putExtra("wallet", "20.00"));
		TestHost.waitUntil(() -> text(recharge, "100元") != null);
		((View) text(recharge, "100元").getParent()).performClick();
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
		final Activity recharge = TestHost.launch(RechargeActivity.class, new Intent(RuntimeEnvironment.getApplication(), RechargeActivity.class));
		TestHost.waitUntil(() -> text(recharge, "50元") != null);
		assertNull(text(recharge, "微信支付"));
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
				new Intent(RuntimeEnvironment.getApplication(), SelectAddressActivity.class).putExtra("from", "my"));
		TestHost.waitUntil(() -> TestHost.texts(book).contains("碧海湾1栋"));
		book.findViewById(R.id.button_select_address_add).performClick();
		final Activity edit = TestHost.next(book);
		fill(edit, "张三", "阳光花园3栋201", "13800138000");
		edit.findViewById(R.id.button_edit_address_save).performClick();
		TestHost.waitUntil(edit::isFinishing);
		assertEquals(2, user().getJSONArray("addresses").length());
		shadowOf(book).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		TestHost.idle();
		ListView list = (ListView) book.findViewById(R.id.listView_address);
		View row = list.getChildAt(1);
		swipe(list, row);
		assertEquals(row.findViewById(R.id.holder).getWidth(), row.getScrollX());
		row.findViewById(R.id.holder).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_cancel).performClick();
		TestHost.waitUntil(() -> !TestHost.texts(book).contains("张三"));
		JSONArray left = user().getJSONArray("addresses");
		assertEquals(1, left.length());
		assertEquals("李四", left.getJSONObject(0).getString("name"));
	}

	/** W2: the form refuses an empty field and a bad phone number, and saves nothing. */
	@Test
	public void addressFormRefusesIncompleteOrBadPhone() throws Exception {
		Activity edit = TestHost.launch(EditAddressActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditAddressActivity.class));
		fill(edit, "张三", "", "13800138000");
		edit.findViewById(R.id.button_edit_address_save).performClick();
		assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast());
		fill(edit, "张三", "阳光花园3栋201", "1380013800");
		edit.findViewById(R.id.button_edit_address_save).performClick();
		assertEquals("请填写正确手机号", ShadowToast.getTextOfLatestToast());
		TestHost.run(200);
		assertEquals(0, user().getJSONArray("addresses").length());
		assertFalse(edit.isFinishing());
	}

	private static void fill(Activity edit, String name, String address, String tel) {
		((EditText) edit.findViewById(R.id.editText1)).setText(name);
		((EditText) edit.findViewById(R.id.editText2)).setText(address);
		((EditText) edit.findViewById(R.id.editText3)).setText(tel);
	}

	/** The signed-in user as the server holds it. */
	private JSONObject user() {
		JSONArray users = server.data.optJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (openid.equals(users.optJSONObject(i).optString("openid"))) {
				return users.optJSONObject(i);
			}
		}
		return null;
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

	private static TextView text(Activity a, String text) {
		return TestHost.withText(a.getWindow().getDecorView(), text);
	}
}
