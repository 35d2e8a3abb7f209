/*
 * Loads a list of service categories into a side menu and shows a paged, pull-to-refresh list of
 * shops for the selected category. A broadcast or the reload button starts doObtain, which fetches
 * the category list. onCached or onDataOk then passes it to view, which rebuilds the layout, and
 * onDataOk also asks for page 1 of the first category. Each shop request from getService is
 * answered in doMessageHandler. It stores the shops in mData under the category id and updates
 * that category's paging flags in its CateInfo (page, more, loading, refreshing, tmpPage). Then it
 * hands the list to the adapter if that category is still selected.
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

import cn.com.pelralor.R;
import cn.com.pelralor.SearchActivity;
import cn.com.pelralor.ServiceShopActivity;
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

public class MainFragment3_5 extends DataWrapFragment {
	/**
	 * Holds the latest request only: each doObtain or getService call replaces it, so onDestroy
	 * closes just the most recent one.
	 */
	private DataWrap mDataWrap;
	private PullToRefreshListView mListView;
	private DataListAdapter mAdapter;
	private MenuDataListAdapter mMenuAdapter;
	/**
	 * Shop lists keyed by category id, filled by doMessageHandler and cleared whenever view
	 * rebuilds the category list.
	 */
	private HashMap<String, ArrayList<ShopInfo>> mData = new HashMap<String, ArrayList<ShopInfo>>();
	private ArrayList<CateInfo> mCateInfos;
	/**
	 * True once the category list has been shown from cache or network; a broadcast resets it, and
	 * onFailed uses it to decide whether to replace the layout.
	 */
	private boolean showData;
	/**
	 * Index into mCateInfos of the selected category; view resets it to 0 on each rebuild,
	 * matching the new menu adapter's initial selection.
	 */
	private int curCateIndex;
	private CallReceiver mCallReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		mCallReceiver = new CallReceiver();
		// 实例化过滤器并设置要过滤的广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.CallReceiver");
		intentFilter.addAction("android.intent.action.MainCallReceiver");
		// 注册广播
		this.getActivity().registerReceiver(mCallReceiver, intentFilter);
	}

	@Override
	protected void onLoading(RelativeLayout aLayout) {
		View.inflate(aLayout.getContext(), R.layout.loadinglayout, aLayout);
	}

	/**
	 * The broadcast passes true for the MainCallReceiver action and false otherwise, and the
	 * reload button always passes false.
	 */
	private void doObtain(boolean usecache) {
		mDataWrap = createDataWrap("/Capi/serviceshopTypelist");
		mDataWrap.setUserCacheFirst(usecache);
		mDataWrap.setEnableCache(true);
		mDataWrap.obtain();
	}

	/**
	 * The id and page go out as "id=" and "page=" parameters, and doMessageHandler parses them
	 * back from the command data to know which category and page a reply belongs to, so the two
	 * must stay in step.
	 */
	private void getService(int index, int page) {
		mDataWrap = createDataWrap("/Capi/serviceshoplist", "id="
				+ mCateInfos.get(index).id, "page=" + page);
		mDataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener() {
			@Override
			public void OnMessageHandler(Object sender, Message msg) {
				doMessageHandler(msg);
			}
		});
		mDataWrap.obtain();
	}

	/**
	 * If the reply has no list, mCateInfos keeps its previous value (possibly null), and the null
	 * checks in the scroll, refresh and selection code cover that case.
	 */
	private void view(RelativeLayout aLayout, final DataWrap aData) {
		TreeNode typeNode = aData.getDataNodes()
				.returnTreeNode("response.list");
		curCateIndex = 0;
		mData.clear();
		if (typeNode != null && typeNode.getSubNodes().size() > 0) {
			mCateInfos = new ArrayList<CateInfo>();
			for (int i = 0; i < typeNode.getSubNodes().size(); i++) {
				TreeNode node = typeNode.getSubNodes().getTreeNode(i);
				CateInfo info = new CateInfo();
				info.id = node.getSubNodes().getTreeNode("id");
				info.name = node.getSubNodes().getTreeNode("name");
				mCateInfos.add(info);
			}
		}

		// Clears the loading or reload layout before inflating the real screen so they do not
		// stack.
		aLayout.removeAllViews();
		View.inflate(this.getActivity(), R.layout.main3layout_4, aLayout);
		aLayout.findViewById(R.id.fast_btn_search).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MainFragment3_5.this.startActivity(new Intent(
								MainFragment3_5.this.getActivity(),
								SearchActivity.class));
					}
				});
		ListView listType = (ListView) aLayout
				.findViewById(R.id.fast_service_typelist);
		listType.setAdapter(mMenuAdapter = new MenuDataListAdapter());
		listType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MenuDataListAdapter adapter = (MenuDataListAdapter) parent
						.getAdapter();
				// Tapping the category that is already selected does nothing, so it starts no
				// duplicate load.
				if (adapter.getSelectIndex() != position) {
					doCateClick(position);
				}
			}
		});

		mListView = (PullToRefreshListView) aLayout
				.findViewById(R.id.fast_service_list);
		mListView.setPullToRefreshOverScrollEnabled(false);
		// Uses the same "service" key that doMessageHandler passes to setRefreshTime.
		mListView.setInterfaceID("service");
		mListView.setAdapter(mAdapter = new DataListAdapter());
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// When scrolling stops, the next page is requested unless a load is already
					// running or the last page was reached. The loading flag keeps repeated idle
					// events from sending duplicate requests.
					// With no categories yet (mCateInfos null) there is nothing to page.
					if (mCateInfos != null && !mCateInfos.get(curCateIndex).loading
							&& mCateInfos.get(curCateIndex).more) {
						mCateInfos.get(curCateIndex).loading = true;
						getService(curCateIndex,
								mCateInfos.get(curCateIndex).page);
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// With no categories yet there is no list to refresh: the pull ends at once.
						if (mCateInfos == null) {
							mListView.onRefreshComplete();
						} else if (!mCateInfos.get(curCateIndex).refreshing) {
							mCateInfos.get(curCateIndex).refreshing = true;

							// tmpPage 1 marks a refresh. If a page load for this category is still
							// running, doMessageHandler drops whichever of the two replies arrives
							// first and clears both flags, so only the later reply is applied.
							mCateInfos.get(curCateIndex).tmpPage = 1;
							getService(curCateIndex, 1);
						}
					}
				});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object obj = parent.getItemAtPosition(position);
				if (obj != null && obj instanceof ShopInfo) {
					ShopInfo info = (ShopInfo) obj;
					Intent intent = new Intent(MainFragment3_5.this
							.getActivity(), ServiceShopActivity.class);
					intent.putExtra("id", info.id);
					intent.putExtra("title", info.name);
					MainFragment3_5.this.getActivity().startActivity(intent);
				}
			}
		});
	}

	/**
	 * Selects category i and asks for its next page only if more pages remain and none is loading.
	 * It then shows whatever is already stored, and a category never loaded gives null, which the
	 * adapter shows as zero rows rather than the no-data row.
	 */
	private void doCateClick(int i) {
		curCateIndex = i;
		mMenuAdapter.setSelectIndex(i);
		if (mCateInfos.get(i).more && !mCateInfos.get(i).loading) {
			mCateInfos.get(i).loading = true;
			getService(i, mCateInfos.get(i).page);
		}
		mAdapter.setData(mData.get(mCateInfos.get(i).id));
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
		// After a fresh category list, page 1 of the first category is requested; refreshing is
		// cleared because this load is not a pull.
		if (mCateInfos != null && mCateInfos.size() > 0) {
			mCateInfos.get(0).refreshing = false;
			getService(0, 1);
		}
	}

	@Override
	protected void onFailed(RelativeLayout aLayout, String errorMessage,
			DataWrap aData) {
		super.onFailed(aLayout, errorMessage, aData);
		// The reload screen replaces the layout only if nothing has been shown since the type list
		// was last asked for. Cached content already on screen stays visible after a failure.
		if (!showData) {
			aLayout.removeAllViews();
			View.inflate(aLayout.getContext(), R.layout.component_reload,
					aLayout);
			aLayout.findViewById(R.id.btn_reload).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							mLayout.removeAllViews();
							View.inflate(MainFragment3_5.this.getActivity(),
									R.layout.loadinglayout, mLayout);
							// The old list view is gone once the layout is replaced, and
							// doMessageHandler skips onRefreshComplete while this is null.
							mListView=null;
							doObtain(false);
						}
					});
		}
	}

	/**
	 * Recovers the category and page from the request's "&"-separated command data: "id=5&page=2"
	 * gives cate_id "5" and page 2, and page stays 1 if no page parameter is found.
	 */
	private void doMessageHandler(Message msg) {
		DataWrap dataWrap = (DataWrap) msg.obj;
		if (dataWrap.getCommandType().equals("/Capi/serviceshoplist")) {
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
			// An id not in the current list maps to index 0, so such a reply updates the first
			// category's flags.
			int index = getRequestCateIndex(cate_id);
			// A pending load combined with tmpPage 1 means a refresh overlapped it; this reply is
			// discarded, and the next one for the category is applied normally.
			if (mCateInfos.get(index).loading
					&& mCateInfos.get(index).tmpPage == 1) {
				mCateInfos.get(index).loading = false;
				mCateInfos.get(index).tmpPage = 0;
				return;
			}
			// what 1 is the success case; anything else only shows the error text and leaves page
			// and more as they were, so the next idle scroll asks for the same page again.
			if (msg.what == 1) {
				// id,name,score,address,sale_sum,pic_url
				TreeNode dataNode = dataWrap.getDataNodes().returnTreeNode(
						"response.list");
				if (dataNode != null && dataNode.getSubNodes().size() > 0) {
					ArrayList<ShopInfo> shopInfos = new ArrayList<ShopInfo>();
					for (int i = 0; i < dataNode.getSubNodes().size(); i++) {
						TreeNode node = dataNode.getSubNodes().getTreeNode(i);
						ShopInfo info = new ShopInfo();
						info.id = node.getSubNodes().getTreeNode("id");
						info.name = node.getSubNodes().getTreeNode("name");
						info.logo = node.getSubNodes().getTreeNode("pic_url");
						info.address = node.getSubNodes().getTreeNode("address");
						// A missing or non-numeric score or sale count leaves the field at its
						// default, and a sale count of 0 hides the sales row in getView.
						try {
							info.rate = Float.parseFloat(node.getSubNodes()
									.getTreeNode("score"));
						} catch (Exception e) {
						}
						try {
							info.sale_num = Integer.parseInt(node.getSubNodes()
									.getTreeNode("sale_sum"));
						} catch (Exception e) {
						}

						shopInfos.add(info);
					}
					// Page 1 replaces the stored list and sets the next page to 2; later pages
					// append and increment. Example: page 2 returning 10 shops appends them, sets
					// page to 3 and keeps more true.
					if (page == 1) {
						if (mData.containsKey(cate_id)) {
							mData.remove(cate_id);
						}
						mData.put(cate_id, shopInfos);
						mCateInfos.get(index).page = 2;
					} else {
						if (mData.containsKey(cate_id)) {
							mData.get(cate_id).addAll(shopInfos);
						} else {
							mData.put(cate_id, shopInfos);
						}
						mCateInfos.get(index).page++;
					}
					// A page of at least 10 rows is taken to mean another may follow; fewer ends
					// paging for this category.
					if (shopInfos.size() >= 10) {
						mCateInfos.get(index).more = true;
					} else {
						mCateInfos.get(index).more = false;
					}
				} else {
					// An empty reply still stores an empty list so the adapter shows the no-data
					// row instead of nothing.
					if (!mData.containsKey(cate_id)) {
						mData.put(cate_id, new ArrayList<ShopInfo>());
					}
					if (page == 1) {
						mCateInfos.get(index).page = 2;
					} else {
						mCateInfos.get(index).page++;
					}
					mCateInfos.get(index).more = false;
				}
				// Replies for a category the user has since left are stored but not shown.
				if (mCateInfos.get(curCateIndex).id.equals(cate_id)) {
					mAdapter.setData(mData.get(cate_id));
				}
			} else {
				Toast.makeText(MainFragment3_5.this.getActivity(),
						dataWrap.getError(), Toast.LENGTH_SHORT).show();
			}

			// Cleared on success and on failure alike, so a failed request never blocks later
			// scroll or refresh loads.
			mCateInfos.get(index).tmpPage = 0;
			mCateInfos.get(index).loading = false;
			mCateInfos.get(index).refreshing = false;
			// null while a broadcast's reload has dropped the list
			if (mListView != null) {
				mListView.onRefreshComplete();
			}
			SharedPreferencesUtil.setRefreshTime(getActivity(),
					"service", System.currentTimeMillis());
		}
	}

	private int getRequestCateIndex(String id) {
		for (int i = 0; i < mCateInfos.size(); i++) {
			if (id.equals(mCateInfos.get(i).id)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Rows: null data gives 0 rows, an empty list gives one no-data row of type 0, otherwise one
	 * type 1 row per shop. getItem returns null for the no-data row, so the item click listener
	 * ignores it.
	 */
	private class DataListAdapter extends BaseAdapter {

		private ArrayList<ShopInfo> mShopData;

		public void setData(ArrayList<ShopInfo> aData) {
			mShopData = aData;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mShopData == null ? 0
					: (mShopData.size() == 0 ? 1 : mShopData.size());
		}

		@Override
		public Object getItem(int position) {
			return (mShopData == null || mShopData.size() == 0) ? null
					: mShopData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Only reached when the data is non-null, since getCount returns 0 for null.
			return mShopData.size() == 0 ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);
			View localView;
			if (viewType == 0) {
				localView = convertView;
				if (localView == null) {
					localView = View.inflate(getActivity(),
							R.layout.component_no_data2, null);
				}
				TextView textView = (TextView) localView
						.findViewById(R.id.textView_no_data_desc);
				textView.setText("暂无相关店铺");
			} else {
				localView = convertView;
				if (localView == null) {
					localView = View.inflate(getActivity(),
							R.layout.list_item_service_shop, null);
				}
				// id,name,score,address,sale_sum,pic_url
				ShopInfo info = mShopData.get(position);

				TextView textName = (TextView) localView
						.findViewById(R.id.item_text_sshop_name);
				textName.setText(info.name);

				TextView textSale = (TextView) localView
						.findViewById(R.id.item_text_sale_sum);
				if (info.sale_num == 0) {
					textSale.setText("");
					localView.findViewById(R.id.item_text_sshop_layout3)
							.setVisibility(View.GONE);
				} else {
					textSale.setText("销量：" + info.sale_num);
					localView.findViewById(R.id.item_text_sshop_layout3)
							.setVisibility(View.VISIBLE);
				}
				TextView textAddress = (TextView) localView
						.findViewById(R.id.item_text_address);
				textAddress.setText(info.address);

				RatingBar ratingBar = (RatingBar) localView
						.findViewById(R.id.item_rating);
				ratingBar.setRating(info.rate);

				TextView textRate = (TextView) localView
						.findViewById(R.id.item_text_rate);
				textRate.setText(info.rate + "分");

				ImageView imageView = (ImageView) localView
						.findViewById(R.id.item_image_sshop_logo);

				// A new ImageCache is built on every bind; the fallback drawable is shown if the
				// logo cannot be loaded.
				ImageCache imageCache = new ImageCache(mDataWrapContext,
						mDataWrapContext);
				imageCache.setComputeImage(true);
				imageCache.setUrl(info.logo);
				imageCache.setErrorImageResource(R.drawable.wwj5);
				imageCache.setImageView(imageView);
				imageCache.load();
			}
			return localView;
		}
	}

	private class MenuDataListAdapter extends BaseAdapter {

		/**
		 * Starts at 0, and view creates a new adapter on each rebuild, so the first category is
		 * selected after every reload.
		 */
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
		public View getView(int position, View convertView, ViewGroup parent) {
			View localView = convertView;
			if (localView == null) {
				localView = View.inflate(getActivity(),
						R.layout.list_item_fast_type, null);
			}
			TextView textview = (TextView) localView;
			textview.setText(mCateInfos.get(position).name);
			// The selected category gets the highlight background and orange text; all others get
			// the plain style.
			if (position == mSelectIndex) {
				textview.setBackgroundResource(R.color.color3);
				textview.setTextColor(0xffff6633);
			} else {
				textview.setBackgroundResource(R.drawable.g5);
				textview.setTextColor(0xff393939);
			}
			return localView;
		}
	}

	/**
	 * Selects a category by id from outside. It is ignored before view has built the menu or when
	 * the id is unknown, and unlike a menu tap it runs doCateClick even for the current category.
	 */
	public void setSelectedItem(String id) {
		if (mMenuAdapter == null || mCateInfos == null) {
			return;
		}
		for (int i = 0; i < mCateInfos.size(); i++) {
			if (id.equals(mCateInfos.get(i).id)) {
				doCateClick(i);
				return;
			}
		}
	}

	@Override
	public void onDestroy() {
		// null while no request has started (the type list waits for a broadcast)
		if (mDataWrap != null) {
			mDataWrap.closeTask();
		}
		this.getActivity().unregisterReceiver(mCallReceiver);
		super.onDestroy();
	}

	public class CallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			View.inflate(
					MainFragment3_5.this.getActivity(),
					R.layout.loadinglayout,
					mLayout);
			// The list view is about to be replaced by the reload, so it is dropped here.
			mListView=null;
			// the shown list is dropped: a failed reload shows the reload screen in its place
			showData = false;
			// MainCallReceiver lets cached data be used first; any other registered action forces
			// a network load.
			if ("android.intent.action.MainCallReceiver".equals(intent
					.getAction())) {
				doObtain(true);
			} else {
				doObtain(false);
			}
		}
	}
}
