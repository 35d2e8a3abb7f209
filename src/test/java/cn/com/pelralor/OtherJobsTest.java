package cn.com.pelralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs W6–W11: join as a provider, feedback, coupons, score market, web pages, crash log. */
@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {
	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
	}

	private static <T extends Activity> T start(Class<T> c) {
		return TestHost.launch(c, new Intent(RuntimeEnvironment.getApplication(), c));
	}

	private static void click(Activity a, String text) {
		TextView v = TestHost.withText(a.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		v.performClick();
		TestHost.idle();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** W6: the service types load, the filled form is sent and the application is stored. */
	@Test
	public void joinServerStoresApplication() throws Exception {
		String openid = TestHost.signIn("1");
		Activity a = start(JoinServerActivity.class);
		TestHost.waitUntil(() -> TestHost.texts(a).contains("搬家"));
		type(a, R.id.join_server_name, "张三");
		type(a, R.id.join_server_tel, "13800000000");
		click(a, "搬家");
		click(a, "兼职");
		click(a, "提交");
		TestHost.waitUntil(() -> TestHost.texts(a).contains("申请已提交，我们会尽快与您联系"));
		JSONArray apps = TestHost.server.data.getJSONArray("joinApplications");
		assertEquals(1, apps.length());
		JSONObject app = apps.getJSONObject(0);
		assertEquals(openid, app.getString("openid"));
		assertEquals("张三", app.getString("name"));
		assertEquals("2", app.getString("work_type"));
		assertEquals("[\"搬家\"]", app.getJSONArray("serve_content").toString());
	}

	/** W6: the code refuses a form without name, phone or a chosen type; a server refusal shows its message. */
	@Test
	public void joinServerRefusesIncompleteForm() throws Exception {
		TestHost.signIn("1");
		Activity a = start(JoinServerActivity.class);
		TestHost.waitUntil(() -> TestHost.texts(a).contains("搬家"));
		type(a, R.id.join_server_name, "张三");
		type(a, R.id.join_server_tel, "13800000000");
		click(a, "提交");
		assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast());
		click(a, "搬家");
		click(a, "搬家");
		ShadowToast.reset();
		click(a, "提交");
		assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast());
		click(a, "搬家");
		type(a, R.id.join_server_name, "");
		ShadowToast.reset();
		click(a, "提交");
		assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast());
		type(a, R.id.join_server_name, "张三");
		type(a, R.id.join_server_tel, "123");
		click(a, "提交");
		TestHost.waitUntil(() -> "请填写正确手机号".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, TestHost.server.data.getJSONArray("joinApplications").length());
	}

	/** W7: feedback is stored and the screen closes; empty content or contact is refused. */
	@Test
	public void feedbackIsStoredAndEmptyFieldsRefused() throws Exception {
		String openid = TestHost.signIn("1");
		Activity a = start(FeedbackActivity.class);
		click(a, "提交");
		assertEquals("请输入您的意见", ShadowToast.getTextOfLatestToast());
		type(a, R.id.editText_feedback_content, "送货太慢");
		click(a, "提交");
		assertEquals("请输入您的联系电话或邮件地址", ShadowToast.getTextOfLatestToast());
		assertEquals(0, TestHost.server.data.getJSONArray("feedback").length());
		type(a, R.id.editText_feedback_tel, "13800000000");
		click(a, "提交");
		TestHost.waitUntil(a::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		JSONObject f = TestHost.server.data.getJSONArray("feedback").getJSONObject(0);
		assertEquals(openid, f.getString("openid"));
		assertEquals("送货太慢", f.getString("content"));
		assertEquals("13800000000", f.getString("tel"));
	}

	/** W8: a valid code becomes the user's coupon, once; an empty code is refused. */
	@Test
	public void couponCodeRedeemsOnce() throws Exception {
		String openid = TestHost.signIn("1");
		Activity a = start(CouponActivity.class);
		TestHost.waitUntil(() -> TestHost.texts(a).contains("暂无优惠券"));
		click(a, "兑换");
		assertEquals("请输入兑换码", ShadowToast.getTextOfLatestToast());
		type(a, R.id.editText_coupon_code, "WWJ5");
		click(a, "兑换");
		TestHost.waitUntil(() -> TestHost.texts(a).contains("5元优惠券"));
		assertTrue(TestHost.texts(a).contains("￥5.00"));
		click(a, "兑换");
		TestHost.waitUntil(() -> "兑换码已被使用".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, TestHost.server.call(openid, "/Capi/myCoupon").getJSONArray("couponlist").length());
	}
}
