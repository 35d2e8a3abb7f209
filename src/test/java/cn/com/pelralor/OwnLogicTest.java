/*
 * Robolectric tests of the helpers the screens rely on. They cover the Utils functions for dates,
 * time slots, discounts, time windows, files and phone numbers, and the pinyin filter adapters
 * over TreeNode lists. They also check dialogs and custom layouts, which are measured and touched
 * directly, and fragments hosted in a bare FragmentActivity. Request signing, networking and reply
 * caching run through a WwjService's data context aimed at the TestHost stub server. Most tests
 * build their input in memory and call methods directly; the network tests use dataContext(), so
 * requests go to TestHost.PORT, and they sign in first where the request needs an openid.
 */
package cn.com.pelralor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drameria.data.DataWrap;
import com.drameria.net.NetInterface;
import com.drameria.service.context.DataWrapContext;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;
import com.drameria.utils.MD5Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import cn.com.pelralor.adapter.FilterAdapter;
import cn.com.pelralor.adapter.SpellFilterAdapter;
import cn.com.pelralor.adapter.SpellFilterGroupAdapter;
import cn.com.pelralor.dialog.WwjCommentDialog;
import cn.com.pelralor.dialog.WwjDialog;
import cn.com.pelralor.fragments.FastFragment_service;
import cn.com.pelralor.fragments.FastFragment_shop;
import cn.com.pelralor.service.WwjService;
import cn.com.pelralor.service.context.WwjDataWrapContext;
import cn.com.pelralor.ui.component.ColumnLayout;
import cn.com.pelralor.ui.component.NavTimeBar;
import cn.com.pelralor.ui.component.PointStackViewLayout;
import cn.com.pelralor.utils.Utils;

/** The app's own helpers that the jobs rest on: dates and time slots, prices, files, phone numbers, pinyin search, request signing, the old quick lists. */
@RunWith(RobolectricTestRunner.class)
public class OwnLogicTest {
	@Before
	public void setUp() throws Exception {
		// Each test starts from TestHost's shared setup; the slot test relies on the local clock
		// it sets.
		TestHost.setUp();
	}

	/**
	 * Today shifted by plus days, as yyyy-MM-dd on the current clock; for example, plus = 1 gives
	 * tomorrow's date.
	 */
	private static String day(int plus) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, plus);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime());
	}

	@Test
	public void dayTabsComeNearestFirstLabelledAsTheTimeBarReadsThem() {
		// The keys are shuffled, and the 10-day key is placed where a plain string comparison of
		// the middle items would not already order it.
		ArrayList<String> keys = new ArrayList<String>(Arrays.asList(day(2), day(0), day(10), day(1)));
		// Despite the name, the assertion expects ascending order: the nearest day comes first.
		ArrayList<String> sorted = Utils.sortListDesc(keys);
		assertEquals(Arrays.asList(day(0), day(1), day(2), day(10)), sorted);
		// A null list gives back null instead of throwing.
		assertNull(Utils.sortListDesc(null));

		String[] labels = Utils.formatDate(sorted.toArray(new String[0]));
		NavTimeBar bar = new NavTimeBar(RuntimeEnvironment.getApplication());
		for (int i = 0; i < labels.length; i++) {
			// Each label becomes a tab at its index, so getNavChildView(i) reads them back in
			// sorted order.
			bar.addNavChildText(labels[i], i);
		}
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, 2);
		// DAY_OF_WEEK counts from 1 for Sunday, and the string starts with 日: Sunday gives
		// substring(0, 1) = "日", Wednesday (4) gives "三".
		String week2 = "日一二三四五六".substring(c.get(Calendar.DAY_OF_WEEK) - 1, c.get(Calendar.DAY_OF_WEEK));
		String[] shown = new String[4];
		for (int i = 0; i < 4; i++) {
			View tab = bar.getNavChildView(i);
			shown[i] = ((TextView) tab.findViewById(R.id.item_text)).getText() + " " + ((TextView) tab.findViewById(R.id.item_text_1)).getText();
		}
		assertEquals("今天 " + day(0).substring(5, 7) + "月" + day(0).substring(8) + "日", shown[0]);
		// The date part of tomorrow's tab is not checked, only its label.
		assertTrue(shown[1].startsWith("明天 "));
		assertEquals("周" + week2 + " " + day(2).substring(5, 7) + "月" + day(2).substring(8) + "日", shown[2]);
		// the pickers turn the label's date back into "yyyy/MM/dd" (or "yyyy-MM-dd") by dropping 年月日
		assertEquals(day(10), labels[3].split(" ")[0].replace("年", "-").replace("月", "-").replace("日", ""));
	}

	@Test
	public void slotsWhoseEndHasPassedTodayAreOver() {
		// the local clock reads 12:00 (TestHost): a slot is over once its last time has passed
		boolean[] over = Utils.setOverTimes(new String[] {"9:30~11:58", "11:00~13:00", "全天", null});
		// At 12:00, "9:30~11:58" ended two minutes ago, so it is over; "11:00~13:00" ends later,
		// so it is not. "全天" and null are never over.
		assertArrayEquals(new boolean[] {true, false, false, false}, over);
	}

	@Test
	public void discountIsPriceOverOriginalInTenths() {
		// 8.50 / 10.00 = 0.85, shown in tenths as 8.5.
		assertEquals("8.5折", Utils.getDiscount("8.50", "10.00"));
		// 29.90 / 49.90 ≈ 0.599 → 5.99 tenths, rounded to one place as 6.0, and shown without the
		// ".0".
		assertEquals("6折", Utils.getDiscount("29.90", "49.90"));
		// Spaces around the price are ignored: 1 / 100 = 0.1 tenths.
		assertEquals("0.1折", Utils.getDiscount(" 1 ", "100"));
		// An equal price, an original of zero and a ratio that rounds to 0 (0.01 / 100 = 0.001
		// tenths) all give null.
		assertNull(Utils.getDiscount("10", "10"));
		assertNull(Utils.getDiscount("5", "0"));
		assertNull(Utils.getDiscount("0.01", "100"));
	}

	@Test
	public void compareDateIsOneWithinTheMinuteWindowSinceTheSavedTime() {
		long now = System.currentTimeMillis();
		// The test reads the arguments as the saved time plus a window from 0 to 1440 minutes
		// after it: 1 inside the window, 0 outside.
		assertEquals(1, Utils.compareDate(now, 0, 24 * 60));
		assertEquals(1, Utils.compareDate(now - (24 * 60 - 1) * 60000L, 0, 24 * 60));
		// One second past the full 1440 minutes falls outside the window.
		assertEquals(0, Utils.compareDate(now - 24 * 60 * 60000L - 1000, 0, 24 * 60));
		// Saved 5 minutes ago, so a window that opens only at 10 minutes has not started yet.
		assertEquals(0, Utils.compareDate(now - 5 * 60000L, 10, 20));
	}

	@Test
	public void filesAreAppendedReadAndCleared() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "wwj");
		String path = new File(dir, "log/ad.txt").getPath();
		// Reading a missing file gives null, not an empty string.
		assertNull(Utils.readFileByString(path));
		Utils.writeFileByString("甲,", path);
		// A second write appends to the first instead of replacing it.
		Utils.writeFileByString("乙,", path);
		assertEquals("甲,乙,", Utils.readFileByString(path));
		Utils.deleteFile(dir.getPath());
		// deleteFile empties the directory but keeps the directory itself.
		assertTrue(dir.isDirectory());
		assertEquals(0, dir.list().length);
		assertNull(Utils.readFileByString(path));
	}

	@Test
	public void onlyElevenDigitMobileNumbersAreValid() {
		// Valid numbers are 11 digits starting with 1 and a second digit the rule allows, such as
		// 3 or 9.
		for (String ok : new String[] {"13800001111", "19912345678"}) {
			assertTrue(ok, Utils.isPhoneNumberValid(ok));
		}
		// Refused: null, 10 digits, 12 digits, a second digit of 2, and a letter.
		for (String bad : new String[] {null, "1380000111", "138000011112", "12800001111", "1380000111a"}) {
			assertFalse(bad, Utils.isPhoneNumberValid(bad));
		}
	}

	@Test
	public void communitySearchMatchesPinyinInitialsAndFullPinyin() throws Exception {
		TreeNode list = new TreeNode();
		for (String name : new String[] {"阳光花园", "碧海湾", "翠竹苑", "锦绣家园"}) {
			TreeNode n = new TreeNode();
			n.getSubNodes().setTreeNode("community_name", name);
			list.AddSubNode(n);
		}
		// getView is stubbed, because only filtering is tested.
		SpellFilterAdapter adapter = new SpellFilterAdapter(RuntimeEnvironment.getApplication(), list, "community_name", "id") {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return null;
			}
		};
		// "ygh" matches the initials of 阳光花; the full pinyin "yangguang" matches the same name by
		// prefix.
		assertEquals(Arrays.asList("阳光花园"), typed(adapter, "ygh"));
		assertEquals(Arrays.asList("阳光花园"), typed(adapter, "yangguang"));
		assertEquals(Arrays.asList("翠竹苑"), typed(adapter, "cz"));
		// the first search began on a fresh filter; the same one after a cleared search
		assertEquals(Arrays.asList("阳光花园"), typed(adapter, "ygh"));
		assertEquals(Arrays.asList("碧海湾"), typed(adapter, "bihai"));
		assertEquals(Arrays.asList("锦绣家园"), typed(adapter, "jxjy"));
		// An empty search restores all four names.
		assertEquals(4, typed(adapter, "").size());
	}

	/** A search that loses its first letter, a node without a name and a group without children leave the filters working. */
	@Test
	public void filtersBearADeletedFirstLetterNamelessNodesAndChildlessGroups() {
		Context app = RuntimeEnvironment.getApplication();
		TreeNode list = new TreeNode();
		for (String name : new String[] {"阳光花园", "碧海湾"}) {
			list.AddSubNode(named("name", name));
		}
		FilterAdapter flat = new FilterAdapter(app, list);
		flat.filter("b", 0);
		flat.filter("bh", 1);
		// The second argument is the index of the edited character; "h" at 0 is what remains after
		// deleting the first letter of "bh".
		flat.filter("h", 0);
		assertEquals(2, flat.getCount());
		flat.filter("", 0);
		flat.filter("g", 0);
		flat.filter("gu", 1);
		// After "gu" loses its g, the remaining "u" matches neither name.
		flat.filter("u", 0);
		assertEquals(0, flat.getCount());

		TreeNode groups = new TreeNode();
		// Three groups: one with a named and a nameless child, one with no list at all (null), and
		// one with a single child.
		for (String[] names : new String[][] {{"翠竹苑", ""}, null, {"锦绣家园"}}) {
			TreeNode group = new TreeNode();
			for (int i = 0; names != null && i < names.length; i++) {
				// The children are added under the group's "list" entry, which the adapter reads
				// through its "list" argument.
				group.getSubNodes().setTreeNode("list", "").AddSubNode(named("name", names[i]));
			}
			groups.AddSubNode(group);
		}
		SpellFilterGroupAdapter byGroup = new SpellFilterGroupAdapter(app, groups, "list", "name", "id") {
			@Override
			public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
				return null;
			}

			@Override
			public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
				return null;
			}
		};
		// A group without a "list" entry counts 0 children instead of failing.
		assertEquals(0, byGroup.getChildrenCount(1));
		assertEquals("锦绣家园", byGroup.getChild(2, 0).getSubNodes().getTreeNode("name"));
		byGroup.filter("c", 0);
		// "c" keeps only 翠竹苑 in group 0; the child with an empty name is dropped, and group 2
		// loses its only child.
		assertEquals(1, byGroup.getChildrenCount(0));
		assertEquals(0, byGroup.getChildrenCount(2));
		byGroup.filter("", 0);
		// Clearing the search brings back both children of group 0, the nameless one included.
		assertEquals(2, byGroup.getChildrenCount(0));
	}

	private static TreeNode named(String tag, String name) {
		TreeNode n = new TreeNode();
		n.getSubNodes().setTreeNode(tag, name);
		return n;
	}

	/** The message and comment dialogs made without a width wrap their content instead of taking none. */
	@Test
	public void dialogsMadeWithoutAWidthWrapTheirContent() {
		// A bare Activity is enough to host the dialogs.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		WwjDialog message = new WwjDialog(a);
		message.show();
		// The window's width is WRAP_CONTENT rather than 0.
		assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, message.getWindow().getAttributes().width);
		WwjCommentDialog comment = new WwjCommentDialog(a);
		comment.show();
		assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, comment.getWindow().getAttributes().width);
	}

	/** A slide strip of two columns: columns with margins fill it, the auto-advance wraps to the first; fewer slides than columns, or none, advance and tap safely. */
	@Test
	public void slideColumnsFillTheStripAndWrapToTheFirst() {
		Context app = RuntimeEnvironment.getApplication();
		ColumnLayout strip = new ColumnLayout(app);
		// The strip gets a parent before it is measured.
		new FrameLayout(app).addView(strip);
		strip.setColsNum(2);
		for (int i = 0; i < 3; i++) {
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(100, 50);
			p.leftMargin = p.rightMargin = 10;
			strip.addView(new View(app), p);
		}
		strip.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		strip.layout(0, 0, 400, 100);
		// 400 px over 2 columns gives 200 per column; minus 10 + 10 margins, each child measures
		// 180.
		assertEquals(180, strip.getChildAt(0).getMeasuredWidth());
		strip.showNextCol();
		// One advance scrolls by a whole column width, 200.
		assertEquals(200, scrolledTo(strip));
		strip.showNextCol();
		// The next advance wraps back to 0 instead of moving on to the third child at 400.
		assertEquals(0, scrolledTo(strip));

		strip.setColsNum(4);
		strip.showNextCol();
		// With 4 columns but only 3 children, everything fits on one page, so advancing stays at
		// 0.
		assertEquals(0, scrolledTo(strip));
		List<View> tapped = new ArrayList<View>();
		strip.setOnSingleTapUp(tapped::add);
		long t = android.os.SystemClock.uptimeMillis();
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 80, 0));
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 80, 0));
		// The tap is dispatched, but the listener is never called.
		assertTrue(tapped.isEmpty());
		strip.removeAllViews();
		// With no children, advancing still runs without throwing.
		strip.showNextCol();
	}

	/** Where the strip's scroll comes to rest. */
	private static int scrolledTo(ColumnLayout strip) {
		// Runs three seconds of the main looper's posted work in fake time, so the auto-scroll can
		// finish; computeScroll then applies its last position.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		strip.computeScroll();
		return strip.getScrollX();
	}

	/** A touch is handed down to a nested view at the nested group's own offset. */
	@Test
	public void touchTunnelsIntoNestedGroupsAtTheirOffset() {
		Context app = RuntimeEnvironment.getApplication();
		PointStackViewLayout stack = new PointStackViewLayout(app);
		FrameLayout group = new FrameLayout(app);
		View inner = new View(app);
		stack.addView(group);
		group.addView(inner);
		// The group spans x 100–200, so the touch at (120, 10) lands at (20, 10) inside it, which
		// is within inner's 0–50 square.
		group.layout(100, 0, 200, 100);
		inner.layout(0, 0, 50, 50);
		List<View> reached = new ArrayList<View>();
		// The listener records each view and returns false, so the tunnel goes on into the nested
		// view.
		stack.setOnTunnel((v, x, y) -> reached.add(v) && false);
		stack.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120, 10, 0));
		assertEquals(Arrays.asList(group, inner), reached);
	}

	/** Types `text` letter by letter into the filter as the search box's TextWatcher passes it, after clearing it. */
	private static List<String> typed(SpellFilterAdapter adapter, String text) {
		// The filter is cleared first, then each prefix is passed with the index of its newest
		// character: "ygh" gives ("y", 0), ("yg", 1), ("ygh", 2).
		adapter.filter("", 0);
		for (int i = 1; i <= text.length(); i++) {
			adapter.filter(text.substring(0, i), i - 1);
		}
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			out.add(adapter.getItem(i).getSubNodes().getTreeNode("community_name"));
		}
		return out;
	}

	/** The old quick lists (MainFragment2_2's shops and services) open with no types; a service row reused for one with an original price shows it. */
	@Test
	public void quickListsOpenWithoutTypesAndReusedRowShowsOriginalPrice() throws Exception {
		TreeNodes d = new TreeNodes();
		// The types list is empty, and only the second service has an original_price.
		d.JSON2Nodes("{\"types\":[],\"shops\":[{\"id\":\"1\",\"name\":\"便利店\",\"worktime\":\"00:00--23:59\"}],"
				+ "\"services\":[{\"id\":\"1\",\"name\":\"保洁\",\"price\":\"50\"},{\"id\":\"2\",\"name\":\"洗衣\",\"price\":\"40\",\"original_price\":\"80\"}]}");
		DataWrapContext c = Robolectric.setupService(WwjService.class).getDataWrapContext();
		FastFragment_shop shop = new FastFragment_shop();
		shop.setDataWrapContext(c);
		shop.setArguments(quick(d, "shops"));
		FastFragment_service service = new FastFragment_service();
		service.setDataWrapContext(c);
		service.setArguments(quick(d, "services"));
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Both fragments are added to the same content frame, and executePendingTransactions
		// creates their views before the checks.
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, shop).add(android.R.id.content, service).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		// The shop list has its one row even though the types list is empty.
		assertEquals(1, ((ListView) shop.getView().findViewById(R.id.fast_shop_list)).getAdapter().getCount());
		GridView grid = (GridView) service.getView().findViewById(R.id.fast_service_gridview);
		View row = grid.getAdapter().getView(0, null, grid);
		// A fresh row for the service without an original price hides that field.
		assertEquals(View.GONE, row.findViewById(R.id.item_text_original_price).getVisibility());
		grid.getAdapter().getView(1, row, grid);
		// The same row reused for the service with an original price turns the field visible, so
		// visibility is set on every bind.
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_text_original_price).getVisibility());
	}

	private static Bundle quick(TreeNodes d, String list) {
		Bundle b = new Bundle();
		// Both lists go in as Serializable TreeNodes under the keys the fragments read.
		b.putSerializable("data_type", d.returnTreeNode("response.types"));
		b.putSerializable("data", d.returnTreeNode("response." + list));
		return b;
	}

	/** The /Capi body: its items sorted, the openid among them, then sign = UPPER(MD5(the items + "key=...")). */
	@Test
	public void capiRequestItemsAreSortedAndSigned() throws Exception {
		String openid = TestHost.signIn("1");
		String body = Robolectric.setupService(WwjService.class).getDataWrapContext().buildCommand("/Capi/search", "keyword=可乐").Request;
		// Everything before the last "sign=" is the signed text, each item ending in "&".
		String signed = body.substring(0, body.lastIndexOf("sign="));
		String[] items = signed.split("&");
		String[] sortedItems = items.clone();
		Arrays.sort(sortedItems);
		// Comparing against a sorted copy proves the items were already in sorted order.
		assertArrayEquals(sortedItems, items);
		assertTrue(signed.contains("openid=" + openid + "&"));
		// Locale.ENGLISH keeps the upper-casing of the hex digest independent of the device
		// locale.
		assertEquals(MD5Utils.MD5(signed + "key=API_SIGN_KEY_PLACEHOLDER").toUpperCase(Locale.ENGLISH), body.substring(body.lastIndexOf("sign=") + 5));
	}

	/** The data context of a WwjService as a screen binds it, on the stub server. */
	private static WwjDataWrapContext dataContext() {
		WwjDataWrapContext context = Robolectric.setupService(WwjService.class).getDataWrapContext();
		// Requests from this context go to the stub server's port.
		context.setPort(String.valueOf(TestHost.PORT));
		return context;
	}

	/** An https address, given or redirected to, is asked for over https on its own port (where nothing listens here). */
	@Test
	public void httpsAddressesAreAskedForOverHttps() throws Exception {
		// The first address is https to begin with; the second is an http path on the stub server
		// that redirects to the first.
		for (String address : new String[] {"https://127.0.0.1/pic/ad.png", "http://127.0.0.1:" + TestHost.PORT + "/moved/pic/ad.png"}) {
			NetInterface get = new NetInterface(dataContext(), address, "", "get");
			try {
				// Nothing listens on the https port, so the request fails, and only the address
				// that was tried matters.
				get.getData();
			} catch (Exception refused) {
			}
			// Either way, the client ends up on the https address.
			assertEquals(address, "https://127.0.0.1/pic/ad.png", get.mInvoke.getClient().getURL().toString());
		}
	}

	/** A reply keeps every header it came with, and an empty body reads as no bytes. */
	@Test
	public void aReplyKeepsItsHeadersAndOnlyTheBytesSent() throws Exception {
		NetInterface get = new NetInterface(dataContext(), "http://127.0.0.1:" + TestHost.PORT + "/empty", "", "get");
		// An empty body gives a zero-length array, not null.
		assertEquals(0, get.getData().length);
		// The header names come back lower-cased, and all three headers the server sent are kept.
		assertEquals(new HashSet<String>(Arrays.asList("date", "content-type", "transfer-encoding")), get.getResponseHttpHead().keySet());
	}

	/** A fresh reply written over a longer cached one leaves just itself in the cache file. */
	@Test
	public void aReplyReplacesTheWholeCacheFile() throws Exception {
		// External storage is marked as mounted so the reply can be cached.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestHost.signIn("1");
		WwjDataWrapContext context = dataContext();
		DataWrap my = new DataWrap(RuntimeEnvironment.getApplication(), context, context, "/Capi/my");
		my.setEnableCache(true);
		File cache = new File(my.getCacheFileName());
		byte[] longer = new byte[8192];
		Arrays.fill(longer, (byte) '#');
		// The file is filled with 8192 '#' bytes, more than the reply, so any leftover tail would
		// show.
		Files.write(cache.toPath(), longer);
		my.run();
		// "0" is the status this reply must reach for its data to have been written to the cache.
		assertEquals("0", my.getStatus());
		// The file holds exactly the reply's bytes, with none of the earlier '#' bytes left
		// behind.
		assertArrayEquals(my.getResponseData(), Files.readAllBytes(cache.toPath()));
	}
}
