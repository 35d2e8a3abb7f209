package cn.com.pelralor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import cn.com.pelralor.service.WwjService;
import cn.com.pelralor.service.context.WwjDataWrapContext;
import cn.com.pelralor.utils.SharedPreferencesUtil;
import stub.server.StubServer;

/** Plays Android's part for the tests and the start: the stub server, the bound service, started activities. */
public final class TestHost {
	public static StubServer server;
	private static Runnable sStop;
	private static WwjService sService;
	/** The stub server's port: the app's setting, unless -Dstub.port names another (parallel builds). */
	static final int PORT = Integer.getInteger("stub.port", StubServer.PORT);

	/**
	 * Starts the stub server once (reseeding it for each test) and binds WwjService as the host would. The local
	 * clock (app and server share the JVM's zone) reads 12:00 for the test, so "today", "tomorrow" and the slots
	 * whose end has passed are the same whenever the suite runs.
	 */
	public static StubServer setUp() throws Exception {
		TimeZone.setDefault(new SimpleTimeZone((int) (720 - System.currentTimeMillis() / 60000 % 1440) * 60000, "NOON"));
		// Each Robolectric sandbox (one per graphics mode) loads its own TestHost: the one that comes in takes the port over.
		Object running = System.getProperties().get(StubServer.class.getName());
		if (server == null || running != sStop) {
			if (running != null) {
				((Runnable) running).run();
			}
			server = new StubServer().start(PORT);
			sStop = server::stop;
			System.getProperties().put(StubServer.class.getName(), sStop);
		} else {
			server.reset();
		}
		bindService();
		return server;
	}

	/** The host's part: bindService gets the one WwjService. */
	public static void bindService() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<WwjService> service = Robolectric.buildService(WwjService.class);
		// Robolectric's default networks have no type names, which a phone's always have.
		ConnectivityManager cm = service.get().getSystemService(ConnectivityManager.class);
		for (NetworkInfo ni : cm.getAllNetworkInfo()) {
			ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, WwjService.class),
				new ComponentName(app, WwjService.class), service.create().get().onBind(null));
		sService = service.get();
		online(true);
	}

	/** The app's server address: the stub server (true), or a closed port where every request fails (false). */
	public static void online(boolean on) {
		sService.getDataWrapContext().setPort(on ? String.valueOf(PORT) : "1");
	}

	/** A pull on the pull-to-refresh view `v` while the server can't be reached: the refresh fails and ends. */
	public static void failedPull(View v) throws InterruptedException {
		online(false);
		pull(v);
		if (!(Boolean) ReflectionHelpers.getField(v, "mRefreshing")) {
			throw new AssertionError("the pull did not refresh");
		}
		waitUntil(() -> !(Boolean) ReflectionHelpers.getField(v, "mRefreshing"));
		online(true);
	}

	/**
	 * A user as the device login (A2) leaves one: signed in on the server by this phone's imei, bound to
	 * community `communityId` (none when null), with the openid, login status and community name saved as the app saves
	 * them. Returns the openid.
	 */
	public static String signIn(String communityId) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String openid = server.call(null, "/Capi/login", "imei=null").getString("openid");
		new WwjDataWrapContext(app).setOpenID(openid);
		SharedPreferencesUtil.setLoginStatus(app, "login");
		if (communityId != null) {
			server.call(openid, "/Capi/setCommunity", "id=" + communityId, "openid=" + openid);
			SharedPreferencesUtil.setCommunityName(app, StubServer.find(server.data.getJSONArray("communities"), communityId).getString("community_name"));
		}
		return openid;
	}

	/** The server's record of the user with this openid. */
	public static JSONObject user(String openid) throws Exception {
		JSONArray users = server.data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("openid").equals(openid)) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	/** A product order of the user's (5 of shop 1's first product) paid on delivery, as checkout leaves one: 等待商家确认. */
	public static JSONObject order(String openid) throws Exception {
		String id = server.call(openid, "/Capi/orderPost3", "prolist=1,default,5").getString("order_id");
		server.call(openid, "/Capi/setPayInfo", "id=" + id, "pay_method=delivery", "name=张三", "tel=13800000000", "address=1栋101");
		return StubServer.find(server.data.getJSONArray("orders"), id);
	}

	/** The phone's location manager gives this fix (network and GPS, network enabled). */
	public static void locate(double lat, double lng) {
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			Location l = new Location(provider);
			l.setLatitude(lat);
			l.setLongitude(lng);
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).setLastKnownLocation(provider, l);
		}
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	public static Intent intent(Class<?> c) {
		return new Intent(RuntimeEnvironment.getApplication(), c);
	}

	public static <T extends Activity> T launch(Class<T> c) {
		return launch(c, intent(c));
	}

	public static <T extends Activity> T launch(Class<T> c, Intent intent) {
		T a = Robolectric.buildActivity(c, intent).setup().get();
		idle();
		return a;
	}

	/**
	 * Starts the screen of `intent`, waits until it shows `text`, recreates it as a rotation does and waits until the new
	 * instance shows `text` again; returns the new instance.
	 */
	@SuppressWarnings("unchecked")
	public static Activity rotated(Intent intent, String text) throws Exception {
		ActivityController<Activity> c = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		waitUntil(() -> texts(c.get()).contains(text));
		c.recreate();
		waitUntil(() -> texts(c.get()).contains(text));
		idle();
		return c.get();
	}

	/** Starts the activity that `from` started last, as Android would, or returns null when it started none. */
	@SuppressWarnings("unchecked")
	public static Activity next(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		if (i == null) {
			return null;
		}
		return launch((Class<Activity>) Class.forName(i.getComponent().getClassName()), i);
	}

	/** Runs the main looper, with its clock, until cond holds; fails after 15 s. */
	public static void waitUntil(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/** Lets `ms` of the app's time pass, the main looper running. */
	public static void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list a view is: itself, or a pull-to-refresh list's own ListView; null when there is none. */
	public static ListView list(View v) {
		return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
	}

	/** The shown row view of the list's item at `position` (headers not counted). */
	public static View row(ListView list, int position) {
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/** A reviews list's "查看更多的评价" footer, its last row. */
	public static View more(ListView list) {
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		if (!"查看更多的评价".equals(((TextView) footer).getText().toString())) {
			throw new AssertionError("no 查看更多的评价 footer");
		}
		return footer;
	}

	/** The list's own scroll listener hears that a scroll came to rest (where the screens load their next page). */
	public static void scrollStops(AbsListView list) {
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
		l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** A finger drags on the view from one height to another and lets go (down past a refresh header: a refresh). */
	public static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 10; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, v.getWidth() / 2f, fromY + (toY - fromY) * Math.min(i, 9) / 9, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** A finger pulls the view down 650 px and lets go: on a pull-to-refresh view at its top, a refresh. */
	public static void pull(View v) {
		drag(v, 250, 900);
	}

	/** The fragment in the container gets a new view while it stays (as a detach and attach, or a back stack, do); returns it. */
	public static Fragment reattach(Activity a, int container) {
		FragmentManager fm = ((FragmentActivity) a).getSupportFragmentManager();
		Fragment f = fm.findFragmentById(container);
		fm.beginTransaction().detach(f).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(f).commit();
		fm.executePendingTransactions();
		idle();
		return f;
	}

	/** Hands the result `child` set back to `caller`, as Android does when the child finishes. */
	public static void returnTo(Activity caller, Activity child) {
		if (!child.isFinishing()) {
			throw new AssertionError(child.getClass().getSimpleName() + " did not finish");
		}
		shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** Taps the shown view with this text in the window, or its nearest clickable parent. */
	public static void tap(Activity a, String text) {
		tap(a.getWindow().getDecorView(), text);
	}

	public static void tap(Dialog d, String text) {
		tap(d.getWindow().getDecorView(), text);
	}

	public static void tap(View root, String text) {
		View v = withText(root, text);
		if (v == null) {
			throw new AssertionError("no shown view reads " + text);
		}
		while (!v.isClickable() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
		idle();
	}

	/** The texts of the shown TextViews (buttons and edits too) of the activity's window. */
	public static String texts(Activity a) {
		List<String> out = new ArrayList<String>();
		collect(a.getWindow().getDecorView(), out);
		return String.join("\n", out);
	}

	private static void collect(View v, List<String> out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** The first shown view of the activity's window whose text is `text`, or null. */
	public static TextView withText(Activity a, String text) {
		return withText(a.getWindow().getDecorView(), text);
	}

	/** The first shown view whose text is `text`, or null. */
	public static TextView withText(View v, String text) {
		if (!v.isShown()) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = withText(((ViewGroup) v).getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Draws the activity's window into a PNG (needs GraphicsMode NATIVE). */
	public static void screenshot(Activity a, File file) throws Exception {
		View root = a.getWindow().getDecorView();
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
