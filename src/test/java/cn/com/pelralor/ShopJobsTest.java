package cn.com.pelralor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Jobs P1–P6: shop page, product detail, cart, search in a shop, checkout, preorder time. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {
	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
	}

	/** P1: the shop page shows its categories and pages products by 10, then the reviews and info tabs. */
	@Test
	public void shopPageListsCategoriesPagesProductsAndShowsReviewsAndInfo() throws Exception {
		TestHost.signIn("1");
		JSONArray evaluations = TestHost.server.data.getJSONArray("evaluations");
		for (int i = 1; i <= 25; i++) {
			evaluations.put(new JSONObject().put("id", i).put("type", "shop").put("shop_id", "1").put("nickname", "邻居" + i)
					.put("comment", "评价" + i).put("evaluation", "好评").put("create_time", "2026-01-01 10:00:00"));
		}
		Activity a = shop("1", null);
		assertTrue(TestHost.texts(a).contains("零食饮料"));
		ListView products = (ListView) a.findViewById(R.id.shopindex_listView2);
		assertEquals(10, products.getAdapter().getCount());
		// the user stops scrolling: the next page of the category
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(products, "mOnScrollListener");
		l.onScrollStateChanged(products, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestHost.waitUntil(() -> products.getAdapter().getCount() == 13);

		a.findViewById(R.id.tab2).performClick();
		TestHost.waitUntil(() -> a.findViewById(R.id.listView1) != null && ((ListView) a.findViewById(R.id.listView1)).getCount() > 0);
		ListView reviews = (ListView) a.findViewById(R.id.listView1);
		assertTrue(TestHost.texts(a).contains("评价25"));
		assertEquals(11, reviews.getCount());
		// the "more" footer: the list shows each further page
		more(reviews).performClick();
		TestHost.waitUntil(() -> reviews.getCount() == 21);
		more(reviews).performClick();
		TestHost.waitUntil(() -> reviews.getCount() == 25);
		assertEquals(0, reviews.getFooterViewsCount());

		a.findViewById(R.id.tab3).performClick();
		TestHost.waitUntil(() -> TestHost.texts(a).contains("营业时间  08:00-22:00"));
		assertTrue(TestHost.texts(a).contains("阳光花园南门商铺1号"));
	}

	/** P1: a link's cate_id opens its category; a shop without categories still shows its page. */
	@Test
	public void shopPageOpensLinkedCategoryAndShowsShopWithoutCategories() throws Exception {
		TestHost.signIn("1");
		Activity a = shop("1", "3");
		ListView products = (ListView) a.findViewById(R.id.shopindex_listView2);
		TestHost.waitUntil(() -> products.getAdapter().getCount() == 3);
		assertTrue(TestHost.texts(a).contains("清风抽纸"));

		JSONArray cates = TestHost.server.data.getJSONArray("shopCates");
		cates.remove(cates.length() - 1);
		Activity empty = shop("17", null);
		assertEquals("好邻居超市", ((TextView) empty.findViewById(R.id.title)).getText().toString());
		assertEquals(0, ((ListView) empty.findViewById(R.id.shopindex_listView2)).getAdapter().getCount());
		assertEquals("(服务费2.0元|满￥10.00起送)", ((TextView) empty.findViewById(R.id.order_bottom_info)).getText().toString());
	}

	/** The reviews list's "查看更多的评价" footer. */
	private static View more(ListView list) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		View footer = adapter.getView(adapter.getCount() - 1, null, list);
		assertEquals("查看更多的评价", ((TextView) footer).getText().toString());
		return footer;
	}

	private static Activity shop(String id, String cateId) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Main2DetailListActivity.class).putExtra("id", id);
		if (cateId != null) {
			i.putExtra("cate_id", cateId);
		}
		Activity a = TestHost.launch(Main2DetailListActivity.class, i);
		TestHost.waitUntil(() -> a.findViewById(R.id.shopindex_listView2) != null);
		return a;
	}
}
