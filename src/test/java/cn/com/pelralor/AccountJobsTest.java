/*
 * Robolectric tests that drive the launch, sign-in, community and home-address screens against the
 * test host's stub server. Each test checks the screens started, the toasts, the saved preferences
 * and the records the server keeps in its data. Every test first runs the host's setup, then reads
 * the application as the Context for preferences and the openid. Private helpers wait for a list
 * to get its adapter, read a community's name from a TreeNode row and pick items from choice
 * dialogs. Tests share no fields; the server data and the preferences are the state each test
 * reads back.
 */
package cn.com.pelralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.com.pelralor.service.context.WwjDataWrapContext;
import cn.com.pelralor.utils.SharedPreferencesUtil;
import cn.com.pelralor.wxapi.WXEntryActivity;

/** Jobs A1–A8: launch, sign-in and community. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * The Robolectric application, set before each test and used as the Context for
	 * SharedPreferencesUtil and WwjDataWrapContext.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The host is set up before the application is read and before any screen is launched.
		TestHost.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * A1: a fresh install → the intro pages; signed in, no community saved after the first run → community choice;
	 * with one → home after 1.5 s.
	 */
	@Test
	public void launchRoutesByOpenidAndCommunity() throws Exception {
		// No signIn call comes first, so this splash sees a fresh install and, after 200 ms,
		// routes to the intro pages.
		Activity splash = TestHost.launch(SplashActivity.class);
		TestHost.run(200);
		assertEquals(LoginActivity.class, TestHost.next(splash).getClass());

		// Signed in with no community, and the first run marked done so the intro is skipped; the
		// next splash opens the community choice without waiting.
		TestHost.signIn(null);
		SharedPreferencesUtil.setVersionFirstRun(app, false);
		splash = TestHost.launch(SplashActivity.class);
		assertEquals(CommunityActivity.class, TestHost.next(splash).getClass());

		SharedPreferencesUtil.setCommunityName(app, "阳光花园");
		splash = TestHost.launch(SplashActivity.class);
		// With a community saved, nothing has started at 1000 ms; at 1600 ms, past the 1500 ms
		// delay, home has started and the splash is finishing.
		TestHost.run(1000);
		assertNull(shadowOf(splash).getNextStartedActivity());
		TestHost.run(600);
		Activity main = TestHost.next(splash);
		assertEquals(MainActivity.class, main.getClass());
		assertTrue(splash.isFinishing());
	}

	/** A1: a splash left before the service connects closes; one left within its 1500 ms opens no home after. */
	@Test
	public void splashLeftEarlyClosesAndOpensNothing() throws Exception {
		TestHost.signIn("1");
		// setup() runs create, start and resume, and the splash is left at once, before its route
		// fires.
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
		c.pause().stop().destroy();
		// 1600 ms covers the 1500 ms delay, so a route still pending would have started an
		// activity by now.
		TestHost.run(1600);
		assertNull(shadowOf(c.get()).getNextStartedActivity());
		// A splash destroyed straight after create, never started, must also close without an
		// error.
		Robolectric.buildActivity(SplashActivity.class).create().destroy();
	}

	/** A1: home keeps the start picture the server names and the next launch shows it; an empty name brings back the bundled one. */
	@Test
	public void splashShowsStartPictureKeptByHome() throws Exception {
		// Mounted storage lets home keep the picture under wwj/pic on external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestHost.bindService();
		TestHost.server.data.put("start_pic_url", "http://127.0.0.1:" + TestHost.PORT + "/pic/start.png");
		TestHost.signIn("1");
		File kept = new File(Environment.getExternalStorageDirectory(), "wwj/pic/start.png");
		// The wait below ends on an equal length, so the kept copy is complete before the splash
		// reads it.
		long size = new File("stubs/server/pic/start.png").length();
		TestHost.launch(MainActivity.class);
		TestHost.waitUntil(() -> kept.length() == size);
		// A drawable not created from a resource reports -1, so this splash shows the kept file
		// rather than R.drawable.start.
		assertEquals(-1, shadowOf(splashPicture(TestHost.launch(SplashActivity.class))).getCreatedFromResId());

		// An empty start picture name makes home delete the kept file, and the next splash falls
		// back to the bundled resource.
		TestHost.server.data.put("start_pic_url", "");
		TestHost.launch(MainActivity.class);
		TestHost.waitUntil(() -> !kept.exists());
		assertEquals(R.drawable.start, shadowOf(splashPicture(TestHost.launch(SplashActivity.class))).getCreatedFromResId());
	}

	/**
	 * Expects the splash's content to have an ImageView as its first child; any other view there
	 * fails the cast.
	 */
	private static android.graphics.drawable.Drawable splashPicture(Activity splash) {
		ViewGroup content = (ViewGroup) splash.findViewById(android.R.id.content);
		return ((ImageView) content.getChildAt(0)).getDrawable();
	}

	/** A2: one tap signs the device in; unbound → community choice, and once bound the same device goes home. */
	@Test
	public void deviceSignInRoutesByBoundCommunity() throws Exception {
		LoginActivity login = TestHost.launch(LoginActivity.class);
		// The tap signs this device in through the server, which creates a user with no community,
		// so the toast asks for one.
		login.findViewById(R.id.login_btn_logout).performClick();
		TestHost.waitUntil(login::isFinishing);
		assertEquals(CommunityActivity.class, TestHost.next(login).getClass());
		assertEquals("您还未绑定小区，请先绑定小区。", ShadowToast.getTextOfLatestToast());
		JSONObject user = TestHost.server.data.getJSONArray("users").getJSONObject(0);
		// The openid the app stores is the one the server gave the new user.
		assertEquals(user.getString("openid"), new WwjDataWrapContext(app).getOpenID());
		assertEquals("login", SharedPreferencesUtil.getLoginStatus(app));

		// Binding the server's user to community 2 makes the same device's next sign-in route home
		// with that community's name.
		user.put("community_id", "2");
		login = TestHost.launch(LoginActivity.class);
		login.findViewById(R.id.login_btn_logout).performClick();
		TestHost.waitUntil(login::isFinishing);
		Intent home = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("碧海湾", home.getStringExtra("title"));
		assertEquals("碧海湾", SharedPreferencesUtil.getCommunityName(app));
		// Still one user, so the second sign-in found the device's existing record instead of
		// adding one.
		assertEquals(1, TestHost.server.data.getJSONArray("users").length());
	}

	/**
	 * A3: the server checks the SMS code typed (a login with the phone number alone is refused); a wrong one is refused,
	 * the right one signs the phone in and closes the choice.
	 */
	@Test
	public void phoneSignInChecksSmsCode() throws Exception {
		Activity choice = TestHost.launch(LoginActivity2.class);
		choice.findViewById(R.id.button_login_tel).performClick();
		Activity tel = TestHost.next(choice);
		// The code button stays disabled until a phone number is typed.
		assertFalse(tel.findViewById(R.id.button_login_get_code).isEnabled());
		String code = requestCode(tel, "13800138000");
		// A login sent straight to the server with the number alone and no code is refused with
		// the same message the app toasts.
		assertEquals("验证码错误！请重新输入", assertThrows(Exception.class,
				() -> TestHost.server.call(null, "/Capi/login", "tel=13800138000")).getMessage());

		((EditText) tel.findViewById(R.id.edittext_code)).setText(code.equals("000000") ? "111111" : "000000");
		// The code typed just before is sure to differ from the one sent: "111111" if the real one
		// is "000000", otherwise "000000".
		tel.findViewById(R.id.button_login_confirm).performClick();
		TestHost.waitUntil(() -> "验证码错误！请重新输入".equals(ShadowToast.getTextOfLatestToast()));
		// A refused code creates no user.
		assertEquals(0, TestHost.server.data.getJSONArray("users").length());

		((EditText) tel.findViewById(R.id.edittext_code)).setText(code);
		tel.findViewById(R.id.button_login_confirm).performClick();
		TestHost.waitUntil(tel::isFinishing);
		// Result code 1 goes back to the choice screen, and returnTo delivers it so the choice
		// closes as well.
		assertEquals(1, shadowOf(tel).getResultCode());
		JSONObject user = TestHost.server.data.getJSONArray("users").getJSONObject(0);
		assertEquals("13800138000", user.getString("tel"));
		assertEquals(user.getString("openid"), new WwjDataWrapContext(app).getOpenID());
		TestHost.returnTo(choice, tel);
		assertTrue(choice.isFinishing());
	}

	/** A4: WeChat answers as a user who cancels: its entry screen closes and the choice stays open, nobody signed in. */
	@Test
	public void wechatSignInCancelledLeavesChoiceOpen() throws Exception {
		Activity choice = TestHost.launch(LoginActivity2.class);
		choice.findViewById(R.id.button_login_wx).performClick();
		Activity entry = TestHost.next(choice);
		assertEquals(WXEntryActivity.class, entry.getClass());
		// The WeChat entry closes by itself, the choice screen stays, and the empty openid shows
		// nobody is signed in.
		assertTrue(entry.isFinishing());
		assertFalse(choice.isFinishing());
		assertEquals("", new WwjDataWrapContext(app).getOpenID());
		assertEquals(0, TestHost.server.data.getJSONArray("users").length());
	}

	/**
	 * A5: log out from the My tab after confirming; logged out, the tab (H7) sends the head and the rows that need an
	 * account to sign-in and still opens the others; signing in again restores the logged-in tab.
	 */
	@Test
	public void logoutFromMyTab() throws Exception {
		TestHost.signIn("1");
		Activity main = TestHost.launch(MainActivity.class);
		// The My tab's logout row exists once its view is built; doView(3) then shows that tab.
		TestHost.waitUntil(() -> main.findViewById(R.id.my_logout) != null);
		((MainActivity) main).doView(3);
		TestHost.idle();
		main.findViewById(R.id.my_logout).performClick();
		// Logging out needs the confirmation dialog's "确定".
		TestHost.tap(ShadowDialog.getLatestDialog(), "确定");
		assertEquals("logout", SharedPreferencesUtil.getLoginStatus(app));
		assertEquals(View.GONE, main.findViewById(R.id.my_logout).getVisibility());
		// Logged out, the share row still opens its screen.
		TestHost.tap(main, "推荐有礼");
		assertEquals(ShareActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.layout_my_info1).performClick();
		assertEquals(LoginActivity2.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.l4a).performClick();
		// peek leaves the started intent in place, so TestHost.next can open this sign-in choice
		// below.
		assertEquals(LoginActivity2.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
		assertEquals("请先登录再使用该功能", ShadowToast.getTextOfLatestToast());

		// Signing in again by phone from this choice must bring the logout row back on the home
		// already open, with no relaunch.
		Activity choice = TestHost.next(main);
		choice.findViewById(R.id.button_login_tel).performClick();
		Activity tel = TestHost.next(choice);
		((EditText) tel.findViewById(R.id.edittext_code)).setText(requestCode(tel, "13900139000"));
		tel.findViewById(R.id.button_login_confirm).performClick();
		TestHost.waitUntil(() -> main.findViewById(R.id.my_logout).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.layout_my_info1).performClick();
		// Signed in, the head opens the address screen instead of the sign-in choice.
		assertEquals(SelectAddressActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Types the phone number (which enables the code button), asks for a code and returns the one the server sent. */
	private static String requestCode(Activity tel, String phone) throws Exception {
		((EditText) tel.findViewById(R.id.edittext_phonenumber)).setText(phone);
		// Typing the number is what enables the code button.
		assertTrue(tel.findViewById(R.id.button_login_get_code).isEnabled());
		tel.findViewById(R.id.button_login_get_code).performClick();
		// The progress dialog closes once the code request has finished.
		TestHost.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The server keeps each code sent in sms_codes, keyed by the phone number.
		return TestHost.server.data.getJSONObject("sms_codes").getString(phone);
	}

	/** A6: nearest community first, search by name and pinyin initials, bind it and go home. */
	@Test
	public void chooseAndBindCommunity() throws Exception {
		String openid = TestHost.signIn(null);
		// With a fix here, the list puts the nearest community first and the title names its city.
		TestHost.locate(22.5302, 113.9423);
		Activity community = TestHost.launch(CommunityActivity.class);
		ListView list = waitForList(community, R.id.listView_community);
		assertEquals("深圳", ((android.widget.TextView) community.findViewById(R.id.title)).getText().toString());
		assertEquals("碧海湾", name(list, 0));
		EditText search = (EditText) community.findViewById(R.id.editText_community_name);
		// "jx" matches 锦绣家园 through the initials of its pinyin key (jin_xiu_jia_yuan gives j x j
		// y).
		search.setText("jx");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("锦绣家园", name(list, 0));
		// Deleting the first character leaves "x", which still matches only 锦绣家园 in this list, so
		// matching is not tied to the first initial.
		search.getText().delete(0, 1);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("锦绣家园", name(list, 0));
		search.setText("qq");
		// A keyword with no match shows the empty view.
		assertEquals(View.VISIBLE, community.findViewById(R.id.community_no_data2).getVisibility());
		// The field is cleared first so the list refills before the name "碧海" filters it.
		search.setText("");
		search.setText("碧海");
		assertEquals(1, list.getAdapter().getCount());
		// Idling lays out the rows, so the clicked view at position 0 exists.
		TestHost.idle();
		list.performItemClick(list.getChildAt(0), 0, 0);
		TestHost.tap(ShadowDialog.getLatestDialog(), "确定");
		TestHost.waitUntil(community::isFinishing);
		Intent home = shadowOf(community).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("碧海湾", SharedPreferencesUtil.getCommunityName(app));
		// Binding writes community 2 to the server's record for this user.
		assertEquals("2", TestHost.user(openid).getString("community_id"));
	}

	/** A6: relocating binds the nearest community: from home the feed reloads; from the start (no home underneath) home opens. */
	@Test
	public void relocateBindsNearestCommunity() throws Exception {
		// Community 5 is the one whose home title is 幸福里; the fix placed next is nearest to 碧海湾.
		String openid = TestHost.signIn("5");
		Activity main = TestHost.launch(MainActivity.class);
		TestHost.waitUntil(() -> "幸福里".equals(title(main)));
		TestHost.locate(22.5302, 113.9423);
		main.findViewById(R.id.main1_title).performClick();
		Activity community = TestHost.next(main);
		waitForList(community, R.id.listView_community);
		community.findViewById(R.id.title_btn_location).performClick();
		TestHost.waitUntil(community::isFinishing);
		// Opened from home, relocating starts nothing; the home underneath reloads with the new
		// community's title.
		assertNull(shadowOf(community).getNextStartedActivity());
		TestHost.waitUntil(() -> "碧海湾".equals(title(main)));
		assertEquals("2", TestHost.user(openid).getString("community_id"));

		community = TestHost.launch(CommunityActivity.class);
		waitForList(community, R.id.listView_community);
		community.findViewById(R.id.title_btn_location).performClick();
		TestHost.waitUntil(community::isFinishing);
		// Launched on its own, with no home underneath, the same relocation starts MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(community).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Gives null until the home tab's view exists, so a waitUntil on it keeps polling.
	 */
	private static String title(Activity main) {
		android.widget.TextView t = (android.widget.TextView) main.findViewById(R.id.main1_title);
		return t == null ? null : t.getText().toString();
	}

	/** A6: a failed first community list offers the reload, which lists them. */
	@Test
	public void failedCommunityListReloads() throws Exception {
		TestHost.signIn(null);
		// Without cities the first list request fails; the value is kept to put back before the
		// reload.
		Object cities = TestHost.server.data.remove("cities");
		Activity community = TestHost.launch(CommunityActivity.class);
		TestHost.waitUntil(() -> TestHost.withText(community, "重新加载") != null);
		TestHost.server.data.put("cities", cities);
		TestHost.tap(community, "重新加载");
		// With no fix, the reloaded list starts with 阳光花园.
		assertEquals("阳光花园", name(waitForList(community, R.id.listView_community), 0));
	}

	/** A7: cities grouped by letter with the side bar; a city refills the community list. */
	@Test
	public void pickCityRefillsCommunities() throws Exception {
		TestHost.signIn(null);
		Activity community = TestHost.launch(CommunityActivity.class);
		ListView communities = waitForList(community, R.id.listView_community);
		// Tapping the city title opens the city list.
		community.findViewById(R.id.title).performClick();
		Activity city = TestHost.next(community);
		ListView cities = waitForList(city, R.id.listView_city);
		// From the first header on, each letter is followed by its cities: B 北京, G 广州, S 上海 深圳.
		assertEquals("B\n北京\nG\n广州\nS\n上海\n深圳", TestHost.texts(city).substring(TestHost.texts(city).indexOf("B\n")));
		View bar = city.findViewById(R.id.listView_city_sidrbar);
		// With 26 equal letter slots, a touch at 18.5/26 of the bar's height lands in the middle
		// of slot 18, the letter S, which selects row 4 (B, 北京, G, 广州, S).
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 18.5f / 26, 0));
		assertEquals(4, cities.getSelectedItemPosition());
		// Row 1 is 北京; choosing it closes the city list and refills the community list with 北京's
		// one community.
		cities.performItemClick(null, 1, 1);
		TestHost.waitUntil(city::isFinishing);
		TestHost.waitUntil(() -> communities.getAdapter().getCount() == 1);
		assertEquals("幸福里", name(communities, 0));
		assertEquals("北京", ((android.widget.TextView) community.findViewById(R.id.title)).getText().toString());
	}

	/** A8: the home-address form loads, picks community/building/unit/floor/room; the server checks the SMS code (its reply does not carry it) and saves. */
	@Test
	public void bindHomeAddressWithSmsCode() throws Exception {
		String openid = TestHost.signIn("1");
		Activity form = TestHost.launch(LocationActivity.class);
		TestHost.waitUntil(() -> form.findViewById(R.id.button2) != null);
		// The community, building, unit, floor and room are picked in order, each from the dialog
		// its field opens.
		pick(form, R.id.textView1, 0);
		pick(form, R.id.textView2, 0);
		pick(form, R.id.textView3, 0);
		pick(form, R.id.textView4, 2);
		pick(form, R.id.textView6, 1);
		((EditText) form.findViewById(R.id.textView8)).setText("13800138000");
		// The send-code reply must not contain the code itself, so the test reads it only from the
		// server's sms_codes.
		assertFalse(TestHost.server.call(openid, "/AppApi/sendVerifySMS", "tel=13800138000").toString()
				.contains(TestHost.server.data.getJSONObject("sms_codes").getString("13800138000")));
		form.findViewById(R.id.button1).performClick();
		TestHost.waitUntil(() -> "发送消息成功，验证码会以短信方式发到您的手机上。".equals(ShadowToast.getTextOfLatestToast()));
		String code = TestHost.server.data.getJSONObject("sms_codes").getString("13800138000");
		((EditText) form.findViewById(R.id.textView9)).setText("x" + code);
		form.findViewById(R.id.button2).performClick();
		TestHost.waitUntil(() -> "验证码不正确".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) form.findViewById(R.id.textView9)).setText(code);
		form.findViewById(R.id.button2).performClick();
		TestHost.waitUntil(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject home = TestHost.user(openid).getJSONObject("home");
		// Picks 0, 0, 0, 2 and 1 are saved on the server as community 1, building 1, unit 1, floor
		// 3 and room 02.
		assertEquals("1/1/1/3/02", home.getString("community_id") + "/" + home.getString("building_id") + "/"
				+ home.getString("unit_id") + "/" + home.getString("floor") + "/" + home.getString("room"));

		Activity again = TestHost.launch(LocationActivity.class);
		TestHost.waitUntil(() -> again.findViewById(R.id.button2) != null);
		String shown = TestHost.texts(again);
		// A fresh form loads the saved address and shows each part in its field.
		assertTrue(shown, shown.contains("阳光花园\n") && shown.contains("1栋") && shown.contains("3层") && shown.contains("02室"));
	}

	/** A2, A6, A7, A8: a rotation rebuilds the intro with its login page, and each one-page screen with one page that has its data. */
	@Test
	public void screensRebuiltAfterRotation() throws Exception {
		assertTrue(TestHost.texts(TestHost.rotated(TestHost.intent(LoginActivity.class), "立即体验")).contains("立即体验"));
		TestHost.signIn("1");
		// Each screen is paired with a text that shows only once its data has loaded.
		String[][] screens = { { CityActivity.class.getName(), "深圳" }, { CommunityActivity.class.getName(), "阳光花园" },
				{ LocationActivity.class.getName(), "获取验证码" } };
		for (String[] s : screens) {
			Activity a = TestHost.rotated(new Intent().setClassName(app, s[0]), s[1]);
			// Exactly one child in the frame means the rotation did not add a second page on top
			// of the restored one.
			assertEquals(s[0], 1, ((ViewGroup) a.findViewById(R.id.frame)).getChildCount());
		}
	}

	/** A6: the location button waits for the service; with no cached fix, the updates asked for stop when the screen closes. */
	@Test
	public void communityLocationBeforeBindAndAfterClose() throws Exception {
		TestHost.signIn(null);
		LocationManager lm = app.getSystemService(LocationManager.class);
		// The enabled network provider gives the screen somewhere to ask for updates, while no
		// cached fix is set.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		ActivityController<CommunityActivity> c = Robolectric.buildActivity(CommunityActivity.class).create();
		// Clicked after create but before start, the button has no service yet and must wait for
		// it.
		c.get().findViewById(R.id.title_btn_location).performClick();
		c.start().resume();
		TestHost.waitUntil(() -> shadowOf(lm).getLocationUpdateListeners().size() == 1);
		c.pause().stop().destroy();
		// Destroying the screen removes the listener it registered.
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
	}

	private static ListView waitForList(Activity a, int id) throws Exception {
		// Polls until the list exists and has an adapter, then idles so its rows are laid out
		// before a caller clicks them.
		TestHost.waitUntil(() -> a.findViewById(id) != null && ((ListView) a.findViewById(id)).getAdapter() != null);
		TestHost.idle();
		return (ListView) a.findViewById(id);
	}

	private static String name(ListView list, int i) {
		Object item = list.getAdapter().getItem(i);
		// Each row is a TreeNode whose sub-node community_name holds the shown name.
		return ((com.drameria.tree.TreeNode) item).getSubNodes().getTreeNode("community_name");
	}

	/** Taps the field, waits for its choice list and picks item `i`. */
	private static void pick(Activity a, int field, int i) throws Exception {
		// Keeping the previous dialog makes the wait below end only on the new AlertDialog this
		// tap opens.
		Dialog before = ShadowDialog.getLatestDialog();
		a.findViewById(field).performClick();
		TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
	}
}
