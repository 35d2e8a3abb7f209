package cn.com.pelralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drameria.tree.TreeNodes;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.com.pelralor.dialog.ProductDetailDialog;
import cn.com.pelralor.dialog.ShareDialog;
import cn.com.pelralor.ui.component.NavTabBar;
import cn.com.pelralor.wxapi.WXEntryActivity;

/** Jobs P7–P13: my orders, order detail, flash sales and group-buys, featured products, sharing. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
	private String mOpenid;

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		mOpenid = TestHost.signIn("1");
	}

	/** P7: the list shows an order waiting for the merchant; cancel it from its row. */
	@Test
	public void productOrderListCancelsAnOrder() throws Exception {
		JSONObject o = TestHost.order(mOpenid);
		Activity a = TestHost.launch(OrderActivity.class);
		TestHost.waitUntil(() -> TestHost.texts(a).contains("等待商家确认"));
		TestHost.withText(a, "取消订单").performClick();
		TestHost.tap(ShadowDialog.getLatestDialog(), "确定");
		TestHost.waitUntil(() -> TestHost.texts(a).contains("订单已取消"));
		assertEquals("订单已取消", o.getString("status"));
	}

	/** P7: each status offers its button: remind, then (merchant sends it) confirm receipt, rate, reorder. */
	@Test
	public void productOrderGoesFromReceiptToRatingToReorder() throws Exception {
		JSONObject o = TestHost.order(mOpenid);
		Activity a = TestHost.launch(OrderActivity.class);
		TestHost.waitUntil(() -> TestHost.texts(a).contains("催单"));
		TestHost.withText(a, "催单").performClick();
		TestHost.waitUntil(() -> "催单成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, o.getInt("remind_count"));

		o.put("status", "配送中");
		TestHost.pull(a.findViewById(R.id.order_listView));
		TestHost.waitUntil(() -> TestHost.texts(a).contains("确认收货"));
		TestHost.withText(a, "确认收货").performClick();
		TestHost.tap(ShadowDialog.getLatestDialog(), "确定");
		TestHost.waitUntil(() -> TestHost.texts(a).contains("评价"));
		assertEquals("交易完成", o.getString("status"));

		TestHost.withText(a, "评价").performClick();
		Dialog comment = ShadowDialog.getLatestDialog();
		comment.findViewById(R.id.dialog_text_comment_middle).performClick();
		((EditText) comment.findViewById(R.id.dialog_comment_content)).setText("送得慢");
		comment.findViewById(R.id.dialog_button_comment_confirm).performClick();
		TestHost.waitUntil(() -> TestHost.texts(a).contains("再来一单"));
		assertEquals("中评", o.getString("evaluation"));

		TestHost.withText(a, "再来一单").performClick();
		TestHost.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(OrderListActivity.class, TestHost.next(a).getClass());
		assertEquals(2, TestHost.server.data.getJSONArray("orders").length());
	}

	/**
	 * P7: scrolling to rest loads the next page of the first list once, though a refresh failed before and the list
	 * comes to rest twice before the page answers; a reload broadcast shows page 1 once.
	 */
	@Test
	public void productOrderListPagesAndReloadsWithoutDuplicates() throws Exception {
		for (int i = 0; i < 12; i++) {
			TestHost.order(mOpenid);
		}
		Activity a = TestHost.launch(OrderActivity.class);
		TestHost.waitUntil(() -> a.findViewById(R.id.order_listView) != null);
		ListView list = TestHost.list(a.findViewById(R.id.order_listView));
		assertEquals(10, list.getAdapter().getCount());
		TestHost.failedPull(a.findViewById(R.id.order_listView));
		TestHost.scrollStops(list);
		TestHost.scrollStops(list);
		TestHost.waitUntil(() -> list.getAdapter().getCount() != 10);
		TestHost.run(300);
		assertEquals(12, list.getAdapter().getCount());

		a.sendBroadcast(new Intent("android.intent.action.CallProOrderReceiver"));
		TestHost.waitUntil(() -> list.getAdapter().getCount() != 12);
		assertEquals(10, list.getAdapter().getCount());
	}

	/**
	 * P8: a row opens the order's sheet; 去支付 goes back to checkout; cancelling there cancels it, and when the reload
	 * after it finds no server, its loading dialog goes and 重新加载 shows the cancelled order.
	 */
	@Test
	public void orderDetailShowsSheetPaysAndCancels() throws Exception {
		JSONObject o = TestHost.order(mOpenid);
		Activity list = TestHost.launch(OrderActivity.class);
		TestHost.waitUntil(() -> TestHost.texts(list).contains("等待商家确认"));
		ListView rows = TestHost.list(list.findViewById(R.id.order_listView));
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Activity a = TestHost.next(list);
		TestHost.waitUntil(() -> TestHost.texts(a).contains("订单状态：等待商家确认"));
		String texts = TestHost.texts(a);
		assertTrue(texts, texts.contains("数量:5") && texts.contains("总价:￥12.50") && texts.contains("货到付款")
				&& texts.contains("店铺：邻里便利店") && texts.contains("1栋101"));

		TestHost.withText(a, "去支付").performClick();
		Activity pay = TestHost.next(a);
		assertEquals(OrderListActivity.class, pay.getClass());
		assertTrue(TestHost.texts(pay).contains("1栋101"));

		// the reload after the cancel finds no server: its loading dialog goes, and the retry shows the cancelled order
		TestHost.withText(a, "取消订单").performClick();
		synchronized (TestHost.server) {
			TestHost.tap(ShadowDialog.getLatestDialog(), "确定");
		}
		for (long end = System.currentTimeMillis() + 15000; !"订单已取消".equals(o.getString("status")) && System.currentTimeMillis() < end;) {
			Thread.sleep(5); // the cancel is done; its answer waits in the main looper
		}
		TestHost.online(false);
		TestHost.waitUntil(() -> TestHost.withText(a, "重新加载") != null);
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		TestHost.online(true);
		TestHost.tap(a, "重新加载");
		TestHost.waitUntil(() -> TestHost.texts(a).contains("订单状态：订单已取消"));
		assertEquals("订单已取消", o.getString("status"));
		assertNull(TestHost.withText(a, "去支付"));
	}

	/** P7: the list answering after the user left the screen (its state saved) shows when the user comes back. */
	@Test
	public void productOrderListAnswersAfterTheScreenWasLeft() throws Exception {
		TestHost.order(mOpenid);
		ActivityController<OrderActivity> c;
		synchronized (TestHost.server) {
			c = Robolectric.buildActivity(OrderActivity.class, TestHost.intent(OrderActivity.class)).setup();
			c.pause().saveInstanceState(new Bundle()).stop();
		}
		TestHost.waitUntil(() -> c.get().findViewById(R.id.order_container).getVisibility() == View.VISIBLE);
		c.restart().resume();
		TestHost.waitUntil(() -> TestHost.texts(c.get()).contains("等待商家确认"));
	}

	/** P9: flash sales in their three states with a live countdown (one second a second, also when the view is made again); the group-buy tab opens a detail. */
	@Test
	public void tuanListCountsDownFlashSalesAndOpensGroupBuys() throws Exception {
		Activity a = TestHost.launch(TuanlistActivity.class);
		TestHost.waitUntil(() -> TestHost.texts(a).contains("立即抢购"));
		String texts = TestHost.texts(a);
		assertTrue(texts, texts.contains("即将开抢") && texts.contains("已结束") && texts.contains("￥29.90"));
		TextView second = (TextView) a.findViewById(R.id.item_timer_second);
		String shown = second.getText().toString();
		TestHost.waitUntil(() -> !second.getText().toString().equals(shown));
		// the list's view made again still counts one second a second
		TestHost.reattach(a, R.id.container);
		TestHost.waitUntil(() -> a.findViewById(R.id.item_timer_second) != null);
		long left = left(a);
		Thread.sleep(3000);
		TestHost.idle();
		assertTrue(left - left(a) <= 4);

		((NavTabBar) a.findViewById(R.id.navtab)).getNavChildView(1).performClick();
		TestHost.waitUntil(() -> TestHost.texts(a).contains("￥60.00"));
		TestHost.withText(a, "立即团购").performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(TuandetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("5", detail.getStringExtra("id"));
	}

	/** Seconds left on the first flash sale's countdown. */
	private static long left(Activity a) {
		int[] ids = { R.id.item_timer_hour, R.id.item_timer_min, R.id.item_timer_second };
		long s = 0;
		for (int id : ids) {
			s = s * 60 + Long.parseLong(((TextView) a.findViewById(id)).getText().toString());
		}
		return s;
	}

	/** P9: a reply after the screen saved its state, and a recreate, each leave one list in the container. */
	@Test
	public void tuanListSurvivesStateSaveAndRecreate() throws Exception {
		ActivityController<TuanlistActivity> c = Robolectric.buildActivity(TuanlistActivity.class).create().start().resume();
		c.pause().saveInstanceState(new Bundle()).stop();
		TestHost.waitUntil(() -> c.get().findViewById(R.id.loadinglayout).getVisibility() == View.GONE);
		c.restart().resume().visible();
		TestHost.waitUntil(() -> TestHost.texts(c.get()).contains("立即抢购"));
		c.recreate();
		TestHost.waitUntil(() -> TestHost.texts(c.get()).contains("立即抢购"));
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.container)).getChildCount());
	}

	/** P10: a running flash sale counts down; quantity changes the total; buying opens checkout with the order. */
	@Test
	public void tuanDetailBuysTheChosenQuantity() throws Exception {
		Activity a = detail("3");
		String texts = TestHost.texts(a);
		assertTrue(texts, texts.contains("距离结束时间") && texts.contains("伊利纯牛奶 整箱秒杀"));
		// the picture stretched by a pull at the top springs back when the system cancels the touch, as on a let-go
		View scroll = a.findViewById(R.id.tuandetail_scrollView), pic = a.findViewById(R.id.tuandetail_pic);
		TestHost.run(500);
		int height = pic.getHeight();
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 100 }, { MotionEvent.ACTION_MOVE, 100 }, { MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_CANCEL, 300 } }) {
			scroll.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, e[0], 50, e[1], 0));
			if (e[0] == MotionEvent.ACTION_MOVE && e[1] == 300) {
				assertEquals(height + 120, pic.getLayoutParams().height);
			}
		}
		TestHost.run(400);
		assertEquals(height, pic.getLayoutParams().height);
		a.findViewById(R.id.tuandetail_plus).performClick();
		assertEquals("￥70.0", ((TextView) a.findViewById(R.id.tuandetail_total_price)).getText().toString());
		a.findViewById(R.id.tuandetail_buy).performClick();
		TestHost.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(OrderListActivity.class, TestHost.next(a).getClass());
		JSONObject line = TestHost.server.data.getJSONArray("orders").getJSONObject(0).getJSONArray("prolist").getJSONObject(0);
		assertEquals("3", line.getString("tuan_id"));
		assertEquals(2, line.getInt("num"));
	}

	/** P10: before the start buying is off; after the end too; with nothing chosen buying asks for goods. */
	@Test
	public void tuanDetailRefusesOutsideTheSaleAndWithoutGoods() throws Exception {
		Activity early = detail("2");
		assertTrue(TestHost.texts(early).contains("距离开抢时间"));
		assertTrue(!early.findViewById(R.id.tuandetail_buy).isEnabled());
		Activity over = detail("4");
		assertTrue(TestHost.texts(over).contains("已结束"));
		assertTrue(!over.findViewById(R.id.tuandetail_buy).isEnabled());

		Activity group = detail("5");
		group.findViewById(R.id.tuandetail_minus).performClick();
		group.findViewById(R.id.tuandetail_buy).performClick();
		assertEquals("请选购商品", ShadowToast.getTextOfLatestToast());
		assertEquals(0, TestHost.server.data.getJSONArray("orders").length());
	}

	/** P11: featured products page on when the list comes to rest; a row opens its detail. */
	@Test
	public void specialProductsPageAndOpenTheirDetail() throws Exception {
		Activity a = TestHost.launch(SpecialProductActivity.class);
		TestHost.waitUntil(() -> TestHost.texts(a).contains("可口可乐 12罐装"));
		ListView list = (ListView) a.findViewById(R.id.listview);
		assertEquals(10, list.getAdapter().getCount());
		TestHost.scrollStops(list);
		TestHost.waitUntil(() -> list.getAdapter().getCount() == 12);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("8", shadowOf(a).getNextStartedActivity().getStringExtra("id"));
	}

	/** P11: with no featured products the placeholder row shows and tapping it opens nothing. */
	@Test
	public void specialProductsPlaceholderRowOpensNothing() throws Exception {
		TestHost.server.data.put("tuan", new org.json.JSONArray());
		Activity a = TestHost.launch(SpecialProductActivity.class);
		TestHost.waitUntil(() -> TestHost.texts(a).contains("暂无特色产品"));
		ListView list = (ListView) a.findViewById(R.id.listview);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** P12: the old group-buy list refreshes to the server's list; its detail orders the chosen quantity. */
	@Test
	public void groupBuyListRefreshesAndOrders() throws Exception {
		Activity a = TestHost.launch(GroupBuyActivity.class);
		TestHost.waitUntil(() -> TestHost.texts(a).contains("￥60.00"));
		TestHost.server.data.getJSONArray("tuan").getJSONObject(4).put("price", "35.50");
		TestHost.pull(a.findViewById(R.id.listView1));
		TestHost.waitUntil(() -> TestHost.texts(a).contains("￥35.50"));

		TestHost.withText(a, "立即团购").performClick();
		Activity d = TestHost.next(a);
		TestHost.waitUntil(() -> TestHost.texts(d).contains("立即购买"));
		assertTrue(TestHost.texts(d).contains("红富士苹果 5kg 团购"));
		d.findViewById(R.id.imageView4).performClick();
		assertEquals("￥71.0", ((TextView) d.findViewById(R.id.textView11)).getText().toString());
		d.findViewById(R.id.button4).performClick();
		TestHost.waitUntil(() -> shadowOf(d).peekNextStartedActivity() != null);
		assertEquals(OrderListActivity.class, TestHost.next(d).getClass());
		JSONObject order = TestHost.server.data.getJSONArray("orders").getJSONObject(0);
		assertEquals("71.00", order.getString("total_price"));
	}

	/** P12: a rotation rebuilds the old group-buy list and detail with one page that has its data. */
	@Test
	public void groupBuyScreensRebuiltAfterRotation() throws Exception {
		Activity list = TestHost.rotated(TestHost.intent(GroupBuyActivity.class), "￥60.00");
		assertEquals(1, ((ViewGroup) list.findViewById(R.id.frame)).getChildCount());
		Activity detail = TestHost.rotated(TestHost.intent(GroupBuyDetailActivity.class).putExtra("id", "5"), "立即购买");
		assertEquals(1, ((ViewGroup) detail.findViewById(R.id.frame)).getChildCount());
	}

	/** P13: each product shares its own text; WeChat answers cancelled. */
	@Test
	public void productShareUsesEachProductsOwnText() throws Exception {
		Activity a = TestHost.launch(Main2DetailListActivity.class, TestHost.intent(Main2DetailListActivity.class).putExtra("id", "1"));
		TestHost.waitUntil(() -> TestHost.texts(a).contains("百事可乐 330ml"));
		ListView list = (ListView) a.findViewById(R.id.shopindex_listView2);
		for (int row = 0; row < 2; row++) {
			list.performItemClick(list.getChildAt(row), row, 0);
			TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProductDetailDialog);
			Dialog product = ShadowDialog.getLatestDialog();
			product.findViewById(R.id.prodetail_share).performClick();
			TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog);
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share_wenxin).performClick();
			assertTrue(TestHost.next(a).isFinishing());
			product.dismiss();
		}
		Object fragment = ((Object[]) ReflectionHelpers.getField(a, "mFragment"))[0];
		TreeNodes shared = ReflectionHelpers.getField(fragment, "shareNodes");
		assertEquals("百事可乐 330ml", shared.getTreeNode("title"));
	}

	/** P13: a group-buy shares through WeChat and QQ, an ad through QZone; each answers cancelled. */
	@Test
	public void groupBuyAndAdShareAnswerCancelled() throws Exception {
		Activity tuan = detail("5");
		tuan.findViewById(R.id.tuandetail_share).performClick();
		TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share_wenxin).performClick();
		assertTrue(TestHost.next(tuan).isFinishing());
		tuan.findViewById(R.id.tuandetail_share).performClick();
		TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share_qq).performClick();
		TestHost.idle();
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());

		Activity ad = TestHost.launch(AddetailActivity.class, TestHost.intent(AddetailActivity.class).putExtra("id", "1"));
		TestHost.waitUntil(() -> ad.findViewById(R.id.content).isShown());
		ad.findViewById(R.id.addetail_share).performClick();
		TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share_qzone).performClick();
		TestHost.idle();
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	/** P13: the invite screen shows my code and copies it to the clipboard. */
	@Test
	public void shareAppShowsAndCopiesInviteCode() throws Exception {
		String code = TestHost.server.data.getJSONArray("users").getJSONObject(0).getString("share_code");
		Activity a = TestHost.launch(ShareActivity.class);
		TestHost.waitUntil(() -> TestHost.texts(a).contains(code));
		a.findViewById(R.id.button_share_copy).performClick();
		assertEquals("已复制到剪切板", ShadowToast.getTextOfLatestToast());
		ClipboardManager clip = a.getSystemService(ClipboardManager.class);
		assertEquals(code, clip.getPrimaryClip().getItemAt(0).getText().toString());
		a.findViewById(R.id.textView_share_friends).performClick();
		Activity wx = TestHost.next(a);
		assertTrue(wx instanceof WXEntryActivity && wx.isFinishing());
	}

	private static Activity detail(String id) throws Exception {
		Activity a = TestHost.launch(TuandetailActivity.class, TestHost.intent(TuandetailActivity.class).putExtra("id", id));
		TestHost.waitUntil(() -> a.findViewById(R.id.content).isShown());
		return a;
	}

}
