/*
 * Shows a two-pane shop browser: a category menu beside a pull-to-refresh list that holds either
 * the shops of the chosen category or its subcategories. The category tree comes from a DataWrap
 * request, and onCached and onDataOk rebuild the layout from it through view(); onDataOk then asks
 * for page one of the first category. Shop pages are requested by getShop and handled in
 * doMessageHandler, which merges them into mData by category id and advances that category's
 * paging flags. The field cate marks the category whose list is shown and whose scroll or pull
 * starts the next request; a broadcast or the reload button clears the screen and fetches the tree
 * again.
 */
package cn.com.pelralor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.Main2DetailListActivity;
import cn.com.pelralor.R;
import cn.com.pelralor.SearchActivity;
import cn.com.pelralor.bean.CateInfo;
import cn.com.pelralor.bean.ShopInfo;
import cn.com.pelralor.utils.SharedPreferencesUtil;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.drameria.data.DataWrap;
import com.drameria.data.ImageCache;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.tree.TreeNode;

import java.util.ArrayList;
import java.util.HashMap;

public class MainFragment2_4 extends DataWrapFragment {

	/**
	 * Set to null while the reload button or CallReceiver rebuilds the screen, which is why
	 * doMessageHandler and setSelectedItem check it before use.
	 */
	private PullToRefreshListView mListView;
	private DataListAdapter mAdapter;
	private DataListAdapter2 mSubAdapter;
	private MenuDataListAdapter mMenuAdapter;
	private DataWrap mDataWrap;
	/**
	 * Shop lists keyed by category id, top-level or sub; a page-one reply replaces an entry and
	 * later pages append to it. Cleared each time view() rebuilds the category tree.
	 */
	private HashMap<String, ArrayList<ShopInfo>> mData = new HashMap<String, ArrayList<ShopInfo>>();
	/**
	 * Top-level categories in server order; index i here is row i of the menu adapter and the
	 * index doCateClick and getShop(int, int) take.
	 */
	private ArrayList<CateInfo> mCateInfos;
	private CallReceiver mCallReceiver;
	/**
	 * True once the category screen has been built from cached or fresh data; onFailed shows the
	 * reload screen only while it is false.
	 */
	private boolean showData;
	/**
	 * The category whose shops are listed and whose paging the scroll and pull listeners drive;
	 * view() resets it to the first category.
	 */
	private CateInfo cate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCallReceiver = new CallReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.CallReceiver");
		filter.addAction("android.intent.action.MainCallReceiver");
		// Unregistered in onDestroy; both actions lead to a new fetch of the category tree through
		// CallReceiver.
		getActivity().registerReceiver(mCallReceiver, filter);
	}

	@Override
	protected void onLoading(RelativeLayout aLayout) {
		View.inflate(aLayout.getContext(), R.layout.loadinglayout, aLayout);
	}

	/**
	 * Fetches the category tree into mDataWrap. usecache goes to setUserCacheFirst: the reload
	 * button and the plain CallReceiver action pass false, the MainCallReceiver action passes
	 * true.
	 */
	private void doObtain(boolean usecache) {
		mDataWrap = createDataWrap("/Capi/shopTypeListNew");
		mDataWrap.setUserCacheFirst(usecache);
		mDataWrap.setEnableCache(true);
		mDataWrap.obtain();
	}

	/**
	 * Takes an index into mCateInfos, so this form can only request top-level categories.
	 */
	private void getShop(int index, int page) {
		getShop(mCateInfos.get(index).id, page);
	}

	/**
	 * Each request gets its own listener that hands the reply to doMessageHandler, where the id
	 * and page are read back from the request itself rather than from cate.
	 */
	private void getShop(String id, int page) {
		mDataWrap = createDataWrap("/Capi/shopList", "id=" + id, "page=" + page);
		mDataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener() {

			@Override
			public void OnMessageHandler(Object sender, Message msg) {
				doMessageHandler(msg);
			}
		});
		mDataWrap.obtain();
	}

	/**
	 * Rebuilds the category model and the whole layout. A parent with a "two" node gets subCates
	 * and more=false, so it never pages itself; each child takes its count from "total". If the
	 * tree is missing or empty, mCateInfos and cate keep their previous values.
	 */
	private void view(RelativeLayout aLayout, DataWrap aData) {
		TreeNode typeNode = aData.getDataNodes().returnTreeNode("response.shoptypelist");
		mData.clear();
		if (typeNode != null && typeNode.getSubNodes().size() > 0) {
			mCateInfos = new ArrayList<CateInfo>();
			for (int i = 0; i < typeNode.getSubNodes().size(); i++) {
				TreeNode node = typeNode.getSubNodes().getTreeNode(i);
				CateInfo info = new CateInfo();
				info.id = node.getSubNodes().getTreeNode("id");
				info.name = node.getSubNodes().getTreeNode("name");
				TreeNode two = node.getSubNodes().returnTreeNode("two");
				if (two != null && two.getSubNodes().size() > 0) {
					info.more = false;
					info.subCates = new ArrayList<CateInfo>();
					for (int j = 0; j < two.getSubNodes().size(); j++) {
						TreeNode subNode = two.getSubNodes().getTreeNode(j);
						CateInfo sub = new CateInfo();
						sub.id = subNode.getSubNodes().getTreeNode("id");
						sub.name = subNode.getSubNodes().getTreeNode("name");
						sub.count = subNode.getSubNodes().getTreeNode("total");
						info.subCates.add(sub);
					}
				}
				mCateInfos.add(info);
			}
			// The first category becomes current, matching row 0, the default selection of the new
			// menu adapter below.
			cate = mCateInfos.get(0);
		}
		aLayout.removeAllViews();
		View.inflate(getActivity(), R.layout.main2layout_4, aLayout);
		aLayout.findViewById(R.id.fast_btn_search).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SearchActivity.class));
			}
		});
		ListView listType = (ListView) aLayout.findViewById(R.id.fast_shop_typelist);
		listType.setAdapter(mMenuAdapter = new MenuDataListAdapter());
		listType.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MenuDataListAdapter adapter = (MenuDataListAdapter) parent.getAdapter();
				// Tapping the row that is already selected does nothing.
				if (adapter.getSelectIndex() != position) {
					doCateClick(position);
				}
			}
		});
		mListView = (PullToRefreshListView) aLayout.findViewById(R.id.fast_shop_list);
		mListView.setPullToRefreshOverScrollEnabled(false);
		// The same id is the key under which doMessageHandler saves the refresh time.
		mListView.setInterfaceID("fase");
		mListView.setAdapter(mAdapter = new DataListAdapter());
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The next page is requested only once
				// scrolling stops. The loading flag keeps this to one request in flight per
				// category.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && cate != null && !cate.loading && cate.more) {
					cate.loading = true;
					getShop(cate.id, cate.page);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (cate == null) {
					// no category to refresh: the pull ends at once
					mListView.onRefreshComplete();
				} else if (!cate.refreshing) {
					cate.refreshing = true;
					// tmpPage 1 marks a refresh in flight; doMessageHandler compares it with the
					// loading flag to drop a page reply that overlaps the refresh.
					cate.tmpPage = 1;
					getShop(cate.id, 1);
				}
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				if (item instanceof ShopInfo) {
					ShopInfo info = (ShopInfo) item;
					// Only the two statuses that DataListAdapter draws with the working and
					// reserve badges open the shop's detail screen; any other status shows a
					// closed-shop toast.
					if ("营业中".equals(info.status) || "预订中".equals(info.status)) {
						Intent intent = new Intent(getActivity(), Main2DetailListActivity.class);
						intent.putExtra("id", info.id);
						intent.putExtra("title", info.name);
						getActivity().startActivity(intent);
					} else {
						Toast.makeText(getActivity(), "小店已打烊，明天再来哦", Toast.LENGTH_SHORT).show();
					}
				} else if (item instanceof CateInfo) {
					// A row of the subcategory list: the tapped subcategory becomes current, the
					// list switches back to shops with pull enabled, and whatever mData already
					// holds for it is shown at once while its next page loads.
					CateInfo info = (CateInfo) item;
					cate = info;
					if (info.more && !info.loading) {
						info.loading = true;
						getShop(info.id, info.page);
					}
					mListView.setAdapter(mAdapter);
					mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					mAdapter.setData(mData.get(info.id));
				}
			}
		});
	}

	/**
	 * Selects menu row i. A category without subcategories shows its stored shops and requests its
	 * next page if more remain; one with subcategories swaps in the subcategory list instead.
	 */
	private void doCateClick(int i) {
		mMenuAdapter.setSelectIndex(i);
		cate = mCateInfos.get(i);
		if (mCateInfos.get(i).subCates == null) {
			if (mCateInfos.get(i).more && !mCateInfos.get(i).loading) {
				mCateInfos.get(i).loading = true;
				getShop(i, mCateInfos.get(i).page);
			}
			mListView.setAdapter(mAdapter);
			mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			mAdapter.setData(mData.get(mCateInfos.get(i).id));
		} else {
			showSubcate(i);
		}
	}

	/**
	 * Pull-to-refresh is disabled while subcategories are listed and re-enabled by whichever path
	 * switches back to shops. DataListAdapter2 is created once and reused.
	 */
	private void showSubcate(int index) {
		if (mSubAdapter == null) {
			mSubAdapter = new DataListAdapter2();
		}
		mListView.setAdapter(mSubAdapter);
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mSubAdapter.setData(mCateInfos.get(index).subCates);
	}

	@Override
	protected void onCached(RelativeLayout aLayout, DataWrap aData) {
		super.onCached(aLayout, aData);
		view(aLayout, aData);
		showData = true;
	}

	@Override
	protected void onDataOk(RelativeLayout aLayout, DataWrap aData) {
		super.onDataOk(aLayout, aData);
		view(aLayout, aData);
		showData = true;
		// After fresh data the first category is shown: page one of its shops, requested with
		// refreshing set, or its subcategory list.
		if (cate != null) {
			if (cate.subCates == null) {
				cate.refreshing = true;
				getShop(0, 1);
			} else {
				showSubcate(0);
			}
		}
	}

	@Override
	protected void onFailed(RelativeLayout aLayout, String errorMessage, DataWrap aData) {
		super.onFailed(aLayout, errorMessage, aData);
		// The reload screen is shown only if nothing is displayed (yet, or since a reload cleared
		// it). Reloading bypasses the cache.
		if (!showData) {
			aLayout.removeAllViews();
			View.inflate(aLayout.getContext(), R.layout.component_reload, aLayout);
			aLayout.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mLayout.removeAllViews();
					View.inflate(getActivity(), R.layout.loadinglayout, mLayout);
					// Nulled so a shop reply arriving during the reload skips onRefreshComplete on
					// the discarded list.
					mListView = null;
					doObtain(false);
				}
			});
		}
	}

	/**
	 * Handles each shop-list reply. For command data such as id=7&page=3 it reads back category id
	 * 7 and page 3, looks 7 up among top-level categories and then among subcategories, and
	 * ignores a reply whose id is in neither.
	 */
	private void doMessageHandler(Message msg) {
		DataWrap dataWrap = (DataWrap) msg.obj;
		if (dataWrap.getCommandType().equals("/Capi/shopList")) {
			// recover the category id and page from the request parameters
			String[] ss = dataWrap.getCommandData().split("&");
			String cate_id = null;
			int page = 1;
			for (int i = 0; i < ss.length; i++) {
				if (ss[i].startsWith("id=")) {
					cate_id = ss[i].split("=")[1];
				}
				if (ss[i].startsWith("page=")) {
					page = Integer.parseInt(ss[i].split("=")[1]);
				}
			}
			int index = getRequestCateIndex(cate_id);
			CateInfo cateInfo = null;
			if (index != -1) {
				cateInfo = mCateInfos.get(index);
			} else {
				for (int i = 0; i < mCateInfos.size(); i++) {
					if (mCateInfos.get(i).subCates != null) {
						for (int j = 0; j < mCateInfos.get(i).subCates.size(); j++) {
							CateInfo childCate = mCateInfos.get(i).subCates.get(j);
							if (cate_id.equals(childCate.id)) {
								cateInfo = childCate;
								break;
							}
						}
					}
				}
			}
			if (cateInfo != null) {
				// When a refresh (tmpPage 1) and a page load (loading) are both pending, the first
				// reply to arrive is dropped and those two flags cleared, so the next reply takes
				// the normal path; refreshing stays set until then.
				if (cateInfo.loading && cateInfo.tmpPage == 1) {// 已经刷新后请求的上一次分页
					cateInfo.loading = false;
					cateInfo.tmpPage = 0;
				} else {
					// what 1 is the success case here; anything else shows the request's error and
					// keeps the stored shops.
					if (msg.what == 1) {
						TreeNode dataNode = dataWrap.getDataNodes().returnTreeNode("response.shoplist");
						if (dataNode != null && dataNode.getSubNodes().size() > 0) {
							ArrayList<ShopInfo> shopInfos = new ArrayList<ShopInfo>();
							for (int i = 0; i < dataNode.getSubNodes().size(); i++) {
								TreeNode node = dataNode.getSubNodes().getTreeNode(i);
								ShopInfo info = new ShopInfo();
								info.id = node.getSubNodes().getTreeNode("id");
								info.name = node.getSubNodes().getTreeNode("name");
								info.logo = node.getSubNodes().getTreeNode("pic_url");
								info.delivery_price = node.getSubNodes().getTreeNode("delivery_price");
								info.worktime = node.getSubNodes().getTreeNode("worktime");
								info.address = node.getSubNodes().getTreeNode("address");
								info.status = node.getSubNodes().getTreeNode("shop_status");
								// A missing or malformed rate or sale_sum leaves the field at
								// whatever value ShopInfo starts it with.
								try {
									info.rate = Float.parseFloat(node.getSubNodes().getTreeNode("rate"));
								} catch (Exception e) {
								}
								try {
									info.sale_num = Integer.parseInt(node.getSubNodes().getTreeNode("sale_sum"));
								} catch (Exception e) {
								}
								shopInfos.add(info);
							}
							// Page one replaces the stored list and sets the next page to 2; a
							// later page appends and increments, so after pages 1 and 2 the next
							// request asks for page 3.
							if (page == 1) {
								if (mData.containsKey(cate_id)) {
									mData.remove(cate_id);
								}
								mData.put(cate_id, shopInfos);
								cateInfo.page = 2;
							} else {
								if (mData.containsKey(cate_id)) {
									mData.get(cate_id).addAll(shopInfos);
								} else {
									mData.put(cate_id, shopInfos);
								}
								cateInfo.page++;
							}
							// A page of 10 or more shops means another may follow; a page of 7,
							// say, ends paging for this category.
							if (shopInfos.size() >= 10) {
								cateInfo.more = true;
							} else {
								cateInfo.more = false;
							}
							// The adapter keeps the same list object that mData holds, so shops
							// appended while another category is shown appear when that category
							// is selected again.
							if (cate.id.equals(cate_id)) {
								mAdapter.setData(mData.get(cate_id));
							}
						} else {
							// An empty page still advances the page counter and ends paging.
							if (page == 1) {
								cateInfo.page = 2;
							} else {
								cateInfo.page++;
							}
							cateInfo.more = false;
						}
					} else {
						Toast.makeText(getActivity(), dataWrap.getError(), Toast.LENGTH_SHORT).show();
					}
					// Success and failure alike clear all three flags, so the scroll and pull
					// listeners can request again.
					cateInfo.tmpPage = 0;
					cateInfo.loading = false;
					cateInfo.refreshing = false;
					// none while a reload rebuilds the screen
					if (mListView != null) {
						mListView.onRefreshComplete();
					}
					SharedPreferencesUtil.setRefreshTime(getActivity(), "fase", System.currentTimeMillis());
				}
			}
		}
	}

	/**
	 * Matches top-level categories only; -1 sends doMessageHandler on to search the subcategories.
	 */
	private int getRequestCateIndex(String id) {
		for (int i = 0; i < mCateInfos.size(); i++) {
			if (id.equals(mCateInfos.get(i).id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * This does nothing until the category list has loaded (nor while a reload rebuilds it), and
	 * only top-level ids are matched.
	 */
	public void setSelectedItem(String id) {
		if (mMenuAdapter == null || mCateInfos == null || mListView == null) {
			return;
		}
		for (int i = 0; i < mCateInfos.size(); i++) {
			if (id.equals(mCateInfos.get(i).id)) {
				doCateClick(i);
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		// none before the first broadcast or reload
		if (mDataWrap != null) {
			mDataWrap.closeTask();
		}
		getActivity().unregisterReceiver(mCallReceiver);
		super.onDestroy();
	}

	/**
	 * Shop rows; setData keeps the given list itself rather than a copy, and a null list shows as
	 * empty.
	 */
	private class DataListAdapter extends BaseAdapter {

		private ArrayList<ShopInfo> mShopData;

		public void setData(ArrayList<ShopInfo> aData) {
			mShopData = aData;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mShopData == null ? 0 : mShopData.size();
		}

		@Override
		public Object getItem(int position) {
			return mShopData == null ? null : mShopData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = View.inflate(getActivity(), R.layout.list_item_fast_shop, null);
			}
			ShopInfo info = mShopData.get(position);
			TextView textName = (TextView) view.findViewById(R.id.item_text_fshop_name);
			textName.setText(info.name);
			TextView textDelivery = (TextView) view.findViewById(R.id.item_text_delivery_price);
			textDelivery.setText("服务费：" + info.delivery_price + "元");
			TextView textSale = (TextView) view.findViewById(R.id.item_text_sale_sum);
			// A zero sale count hides the text and icon. INVISIBLE keeps the row layout's space.
			if (info.sale_num == 0) {
				textSale.setText("");
				view.findViewById(R.id.item_image_fshop_1).setVisibility(View.INVISIBLE);
			} else {
				textSale.setText("销量：" + info.sale_num);
				view.findViewById(R.id.item_image_fshop_1).setVisibility(View.VISIBLE);
			}
			TextView textAddress = (TextView) view.findViewById(R.id.item_text_address);
			textAddress.setText(info.address);
			RatingBar ratingBar = (RatingBar) view.findViewById(R.id.item_rating);
			ratingBar.setRating(info.rate);
			TextView textRate = (TextView) view.findViewById(R.id.item_text_rate);
			textRate.setText(info.rate + "分");
			ImageView imageWorking = (ImageView) view.findViewById(R.id.item_text_working);
			if ("营业中".equals(info.status)) {
				imageWorking.setImageResource(R.drawable.bg_working);
			} else if ("预订中".equals(info.status)) {
				imageWorking.setImageResource(R.drawable.bg_reserve);
			} else {
				imageWorking.setImageResource(R.drawable.bg_close_b);
			}
			ImageView imageView = (ImageView) view.findViewById(R.id.item_image_fshop_logo);
			ImageCache imageCache = new ImageCache(mDataWrapContext, mDataWrapContext);
			imageCache.setComputeImage(true);
			imageCache.setUrl(info.logo);
			imageCache.setErrorImageResource(R.drawable.wwj5);
			imageCache.setImageView(imageView);
			imageCache.load();
			return view;
		}
	}

	/**
	 * Subcategory rows, each showing a name and the server's total count as text.
	 */
	private class DataListAdapter2 extends BaseAdapter {

		private ArrayList<CateInfo> mSubCateData;

		public void setData(ArrayList<CateInfo> aData) {
			mSubCateData = aData;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mSubCateData == null ? 0 : mSubCateData.size();
		}

		@Override
		public Object getItem(int position) {
			return mSubCateData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = View.inflate(getActivity(), R.layout.list_item_fast_subcate, null);
			}
			CateInfo info = mSubCateData.get(position);
			TextView textName = (TextView) view.findViewById(R.id.item_text_catename);
			textName.setText(info.name);
			TextView textCount = (TextView) view.findViewById(R.id.item_text_count);
			textCount.setText(info.count);
			return view;
		}
	}

	/**
	 * Menu of top-level categories. It reads mCateInfos directly, so it follows whatever view()
	 * last built, and mSelectIndex starts at 0 to match cate.
	 */
	private class MenuDataListAdapter extends BaseAdapter {

		private int mSelectIndex = 0;

		public int getSelectIndex() {
			return mSelectIndex;
		}

		public void setSelectIndex(int index) {
			mSelectIndex = index;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mCateInfos == null ? 0 : mCateInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return mCateInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = View.inflate(getActivity(), R.layout.list_item_fast_type, null);
			}
			// The row layout's root must be a TextView for this cast to hold.
			TextView textview = (TextView) view;
			textview.setText(mCateInfos.get(position).name);
			// The selected row gets the highlight background and text colour; every other row gets
			// the plain ones, which recycled views need reset.
			if (position == mSelectIndex) {
				textview.setBackgroundResource(R.color.color3);
				textview.setTextColor(0xFFFF6633);
			} else {
				textview.setBackgroundResource(R.drawable.g5);
				textview.setTextColor(0xFF393939);
			}
			return view;
		}
	}

	public class CallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// As the reload button: the old lists go (their listeners use mListView), and a
			// failure shows the reload screen instead of loading for ever.
			mLayout.removeAllViews();
			View.inflate(getActivity(), R.layout.loadinglayout, mLayout);
			mListView = null;
			showData = false;
			// The MainCallReceiver action reads the cache first; the other action goes straight to
			// the network.
			if ("android.intent.action.MainCallReceiver".equals(intent.getAction())) {
				doObtain(true);
			} else {
				doObtain(false);
			}
		}
	}
}
