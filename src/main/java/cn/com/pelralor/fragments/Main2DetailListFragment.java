/*
 * Runs a shop's ordering screen: a category menu beside a product list, a search dialog, a product
 * detail dialog, a cart popup and an order submission, all fed by server requests made through
 * DataWrap objects. The first shop index reply reaches view() through onDataOk. Every later
 * request sends its reply to doMessageHandler, which branches on the command path: category pages,
 * search, product detail, share data and order post. The cart is held in several parallel places
 * that each plus or minus handler updates together: mNums and mTotalPrice for the bottom bar,
 * mGoodsMap for the order body, mBuyData for the cart popup, ProInfo.sum for row counters, and a
 * "nums" child on each menu category for its badge. setID and setActivity are used by onLoading
 * and view(), so they are set before loading.
 */
package cn.com.pelralor.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.LoginActivity2;
import cn.com.pelralor.Main2DetailListActivity;
import cn.com.pelralor.OrderListActivity;
import cn.com.pelralor.R;
import cn.com.pelralor.adapter.TreeNodeAdapter;
import cn.com.pelralor.bean.CateInfo;
import cn.com.pelralor.bean.ProInfo;
import cn.com.pelralor.dialog.LoadingDialog;
import cn.com.pelralor.dialog.ProductDetailDialog;
import cn.com.pelralor.dialog.SearchDialog;
import cn.com.pelralor.dialog.ShareDialog;
import cn.com.pelralor.dialog.WwjDialog;
import cn.com.pelralor.utils.SharedPreferencesUtil;
import cn.com.pelralor.utils.Utils;

import com.drameria.data.DataWrap;
import com.drameria.data.ImageCache;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Main2DetailListFragment extends DataWrapFragment implements OnClickListener {

	/**
	 * Shop id, sent as id=, shop_id= or shopid= depending on the request.
	 */
	private String mID;
	/**
	 * Cast to Main2DetailListActivity in view() and used to inflate menu rows.
	 */
	private Activity mActivity;
	private ListView mMenuListView;
	/**
	 * Loaded products per category id. Later pages are appended to the same list object, so a list
	 * already handed to mAdapter grows in place.
	 */
	private HashMap<String, ArrayList<ProInfo>> mData = new HashMap<String, ArrayList<ProInfo>>();
	/**
	 * Paging state per category id: the next page to ask for, whether more pages may exist, and
	 * whether a page request is outstanding.
	 */
	private HashMap<String, CateInfo> mCateInfos = new HashMap<String, CateInfo>();
	private MenuDataListAdapter mMenuAdapter;
	private ListView mListView;
	private DataListAdapter mAdapter;
	private ProInfo mProInfo;
	private ProductDetailDialog mProductDetailDialog;
	private LoadingDialog mLoadingDialog;
	private DataWrap mDataWrap;
	/**
	 * Timestamp of the latest product detail request. A detail reply is shown only while the
	 * loading dialog still carries this id.
	 */
	private long requestId;
	private EditText mSearchEditText;
	private SearchDialog mSearchDialog;
	/**
	 * Search results. The search dialog grid and the main list (after the search button) both read
	 * this one list, and each search reply clears and refills it.
	 */
	private ArrayList<ProInfo> mSearchData = new ArrayList<ProInfo>();
	private DataGridAdapter mSearchAdapter;
	private RefreshCallReceiver mCallReceiver;
	private PopupWindow mBroadcastPop;
	private String broadcast;

	/**
	 * Cart rows for the popup, one per "productId:styleId" key. getBuyData removes a row when its
	 * sum reaches zero.
	 */
	private ArrayList<Buycart> mBuyData = new ArrayList<Buycart>();
	private PopupWindow mShoppingPop;
	private DataListAdapter2 mAdapter2;

	private TextView mHintTextView1;
	private TextView mHintTextView2;

	private TextView mHintTextView_Pop1;
	private TextView mHintTextView_Pop2;

	/**
	 * Delivery fee, free-delivery threshold and minimum order amount, parsed from the shop index
	 * reply in view().
	 */
	private float mShop_delivery_price;
	private float mShop_delivery_free_price;
	private float mShop_delivery_limit;
	/**
	 * Quantity per "productId:styleId" key, built by doSelect. onClick turns the entries with a
	 * positive count into the order body; entries decremented to zero stay in the map.
	 */
	private HashMap<String, Integer> mGoodsMap = new HashMap<String, Integer>();
	/**
	 * Total item count across the cart. The badge is visible only while it is positive.
	 */
	private int mNums;
	/**
	 * Running cart total, kept through BigDecimal arithmetic in doSelect.
	 */
	private float mTotalPrice;
	/**
	 * Delivery summary built in view(). The cart popup, search dialog and detail dialog show it
	 * again.
	 */
	private String info;
	/**
	 * Full-window overlay added to the window's decor view on first use. It hosts the dots that
	 * fly to the cart badge.
	 */
	private LinearLayout mAnimLayout;
	/**
	 * Picture url of the product last opened in the detail dialog. Its hashCode names the cached
	 * image file used for WeChat shares.
	 */
	private String pic_url;

	public void setID(String aValue) {
		this.mID = aValue;
	}

	public void setActivity(Activity aValue) {
		this.mActivity = aValue;
	}

	private Tencent mTencent;
	private IWXAPI mApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The receiver resets the whole cart when its action is broadcast. It is unregistered in
		// onDestroy.
		this.mCallReceiver = new RefreshCallReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.RefreshCallReceiver");
		this.getActivity().registerReceiver(this.mCallReceiver, filter);

		// One loading dialog serves the detail, order and share requests.
		this.mLoadingDialog = new LoadingDialog(this.getActivity());

		this.mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.getActivity());

		String APP_ID = "YOUR_WECHAT_APP_ID";

		this.mApi = WXAPIFactory.createWXAPI(this.getActivity(), APP_ID, false);
		// The WeChat API is registered with the same id it was created with.
		this.mApi.registerApp(APP_ID);
	}

	@Override
	protected void onLoading(RelativeLayout aLayout) {
		// The loading layout stays until view() or onFailed() replaces the content.
		View.inflate(aLayout.getContext(), R.layout.loadinglayout, aLayout);

		// createDataWrap binds the shop index request to this fragment. onDataOk below passes its
		// reply to view().
		this.mDataWrap = this.createDataWrap("/Capi/shopIndex", "id=" + this.mID);
		this.mDataWrap.obtain();
	}

	private void view(RelativeLayout aLayout, DataWrap aData) {

		// Hands the shop name to the hosting activity, so mActivity has to be a
		// Main2DetailListActivity.
		TreeNodes dataNodes = aData.getDataNodes();
		((Main2DetailListActivity) this.mActivity).callBack(dataNodes.getTreeNode("response.shop.name"));

		// May be null. It is swapped for an empty node further down, but only on the first build
		// of the layout.
		TreeNode cateList = dataNodes.returnTreeNode("response.catelist");

		// 商品列表
		TreeNode proList = dataNodes.returnTreeNode("response.prolist");
		// Every product in the index reply is filed under the cate_id of the first one. For
		// example, three products with cate_id 7 become mData["7"]. An empty prolist stores
		// nothing.
		if (proList != null) {
			ArrayList<ProInfo> proInfos = new ArrayList<ProInfo>();
			for (int i = 0; i < proList.getSubNodes().size(); i++) {
				TreeNode proNode = proList.getSubNodes().getTreeNode(i);
				ProInfo proInfo = new ProInfo();
				proInfo.id = proNode.getSubNodes().getTreeNode("id");
				proInfo.cate_id = proNode.getSubNodes().getTreeNode("cate_id");
				proInfo.name = proNode.getSubNodes().getTreeNode("name");
				proInfo.price = proNode.getSubNodes().getTreeNode("price");
				proInfo.original_price = proNode.getSubNodes().getTreeNode("original_price");
				proInfo.sale_sum = proNode.getSubNodes().getTreeNode("sale_sum");
				proInfo.pic_url = proNode.getSubNodes().getTreeNode("pic_url");
				proInfo.description = proNode.getSubNodes().getTreeNode("description");
				// A missing or non-numeric style leaves ProInfo's default. Style 1 marks a
				// multi-style product, whose plus button is hidden in the lists.
				try {
					proInfo.style = Integer.parseInt(proNode.getSubNodes().getTreeNode("style"));
				} catch (Exception ex) {
				}
				proInfos.add(proInfo);
			} // for
			if (proInfos.size() > 0) {
				mData.put(proInfos.get(0).cate_id, proInfos);
			}
		}

		// parseFloat throws if any of these three fields is absent or not numeric.
		this.mShop_delivery_price = Float.parseFloat(dataNodes.getTreeNode("response.shop.delivery_price"));
		this.mShop_delivery_free_price = Float.parseFloat(dataNodes.getTreeNode("response.shop.delivery_free_price"));
		this.mShop_delivery_limit = Float.parseFloat(dataNodes.getTreeNode("response.shop.delivery_limit"));

		// The layout, adapters and listeners are built once. A later call only refreshes the data
		// and delivery fields above.
		if (this.mMenuAdapter == null) {
			aLayout.removeAllViews();
			View.inflate(aLayout.getContext(), R.layout.main2detaillistlayout1, aLayout);

			final TextView text_broadcast = (TextView) aLayout.findViewById(R.id.shopindex_broadcast);
			broadcast = dataNodes.getTreeNode("response.shop.broadcast");
			text_broadcast.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showBroadcastLayout();
				}
			});
			// With no broadcast text the bar is hidden, so the popup cannot be opened.
			if (broadcast == null || "".equals(broadcast)) {
				text_broadcast.setVisibility(View.GONE);
			} else {
				text_broadcast.setVisibility(View.VISIBLE);
				text_broadcast.setText(broadcast);
			}

			mSearchEditText = (EditText) aLayout.findViewById(R.id.search_edittext);
			aLayout.findViewById(R.id.search_btn).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String text = mSearchEditText.getText().toString();
					// Sends the search and points the main list at mSearchData at once. The reply
					// fills that list and notifies mAdapter.
					if (mAdapter != null && text != null) {
						search(text);
						mAdapter.setData(mSearchData);
					}
				}
			});

			mMenuListView = (ListView) aLayout.findViewById(R.id.shopindex_listView1);

			TreeNode tnode = new TreeNode();
			TreeNode name2 = new TreeNode();
			tnode.setName("id");
			tnode.setValue("-1");
			name2.setName("name");
			name2.setValue("");

			// An empty node lets the adapter and the loops below run with zero categories.
			if (cateList == null) {
				cateList = new TreeNode();
			}
			this.mMenuAdapter = new MenuDataListAdapter(this.getActivity(), cateList, 1);
			this.mMenuListView.setAdapter(this.mMenuAdapter);

			// One CateInfo per category. Later lookups by category id (scroll, menu tap, page
			// reply) expect the id to be present here.
			for (int i = 0; i < cateList.getSubNodes().size(); i++) {
				CateInfo info = new CateInfo();
				info.id = cateList.getSubNodes().getTreeNode(i).getSubNodes().getTreeNode("id");
				info.name = cateList.getSubNodes().getTreeNode(i).getSubNodes().getTreeNode("name");
				mCateInfos.put(info.id, info);
			}

			this.mListView = (ListView) aLayout.findViewById(R.id.shopindex_listView2);
			// The first category is shown first. With no categories, cate_id stays null,
			// mData.get(null) is null, and the list starts empty.
			String cate_id = null;
			if (cateList.getSubNodes().size() > 0) {
				cate_id = cateList.getSubNodes().getTreeNode(0).getSubNodes().getTreeNode("id");
			}

			this.mAdapter = new DataListAdapter(this.getActivity(), this.mData.get(cate_id));
			this.mListView.setAdapter(this.mAdapter);

			this.mListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					mProInfo = (ProInfo) parent.getItemAtPosition(position);
					getProDetail();
				}
			});

			// Loads the next page of the selected category when scrolling stops, provided more may
			// exist and none is already in flight.
			this.mListView.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == SCROLL_STATE_IDLE) {
						// "" matches no category id, so getSelectTreeNode returns the row at the
						// current selection. "-1" is the search pseudo-category, which has no
						// pages.
						TreeNode tnode = mMenuAdapter.getSelectTreeNode("");
						String cate_id = tnode.getSubNodes().getTreeNode("id");
						if ("-1".equals(cate_id)) {
							return;
						}
						if (mCateInfos.get(cate_id).loading) {
							return;
						}
						if (mCateInfos.get(cate_id).more) {
							mCateInfos.get(cate_id).loading = true;
							getPro(cate_id, mCateInfos.get(cate_id).page);
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});

			// The index reply counts as one page served, so page advances. more is set when it
			// held at least 10 products: 10 products give more = true, 4 give more = false.
			if ((this.mData.get(cate_id) != null)) {
				mCateInfos.get(cate_id).page++;
				if (this.mData.get(cate_id).size() >= 10) {
					mCateInfos.get(cate_id).more = true;
				} else {
					mCateInfos.get(cate_id).more = false;
				}
			} else if (cate_id != null) {
				mCateInfos.get(cate_id).more = false;
			}

			View view_bottom = aLayout.findViewById(R.id.order_bottom_bar);
			TextView textView1 = (TextView) view_bottom.findViewById(R.id.order_bottom_info);
			// A fee of 0 gives a no-fee text with only the minimum. Otherwise the fee and the raw
			// minimum string from the reply are shown.
			if (mShop_delivery_price == 0) {
				info = "(免服务费|满￥" + mShop_delivery_limit + "起送)";
			} else {
				info = "(服务费" + mShop_delivery_price + "元|满￥" + dataNodes.getTreeNode("response.shop.delivery_limit") + "起送)";
			}
			textView1.setText(info);

			this.mHintTextView1 = (TextView) view_bottom.findViewById(R.id.order_bottom_num);
			mHintTextView2 = (TextView) view_bottom.findViewById(R.id.order_bottom_price);
			view_bottom.findViewById(R.id.order_selected).setOnClickListener(this);
			// The cart icon opens the popup anchored on the fragment's root layout.
			// showShoppingLayout ignores the tap while the cart is empty.
			view_bottom.findViewById(R.id.imageView_shopping).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showShoppingLayout(mLayout);
				}
			});

			// 传入了分类id时，直接显示相应分类商品
			String pass_cate_id = this.getActivity().getIntent().getStringExtra("cate_id");
			// Selects the category whose id matches the intent extra. That runs doMenuClick, which
			// shows its list and may fetch its next page.
			if ((pass_cate_id != null) || (!"".equals(pass_cate_id))) {
				for (int i = 0; i < cateList.getSubNodes().size(); i++) {
					if (cateList.getSubNodes().getTreeNode(i).getSubNodes().getTreeNode("id").equals(pass_cate_id)) {
						mMenuAdapter.toCate(cateList.getSubNodes().getTreeNode(i));
						mMenuListView.setSelection(mMenuAdapter.getSelection());
						break;
					}
				}
			}
		}
	}

	private void getProDetail() {
		// A new id is stamped before the dialog is shown, so doMessageHandler can tell this reply
		// from earlier ones.
		this.requestId = System.currentTimeMillis();
		this.mLoadingDialog.setRequestId(this.requestId);
		this.mLoadingDialog.show();
		// Replaces mDataWrap, so onDestroy closes only the most recent request.
		this.mDataWrap = new DataWrap(this.getActivity(), this.mDataWrapContext, this.mDataWrapContext, "/Capi/proDetail",
				"id=" + this.mProInfo.id);

		this.mDataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener() {
			@Override
			public void OnMessageHandler(Object sender, Message msg) {
				doMessageHandler(msg);
			}
		});
		this.mDataWrap.obtain();
	}

	private void showBroadcastLayout() {
		// The popup is built once and reused. Its text is copied from broadcast when it is built.
		if (this.mBroadcastPop == null) {
			View popView = View.inflate(this.getActivity(), R.layout.popupwindow_broadcast, null);
			this.mBroadcastPop = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			this.mBroadcastPop.setFocusable(true);
			this.mBroadcastPop.setOutsideTouchable(true);
			this.mBroadcastPop.setAnimationStyle(0);
			// A background drawable is set so the focusable popup also dismisses on outside
			// touches.
			this.mBroadcastPop.setBackgroundDrawable(new ColorDrawable());

			TextView text_b = (TextView) popView.findViewById(R.id.pop_text_broadcast);
			text_b.setText(broadcast);

			popView.findViewById(R.id.pop_btn_exit).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mBroadcastPop.dismiss();
				}
			});
		}
		this.mBroadcastPop.showAtLocation(this.mLayout, Gravity.BOTTOM, 0, 0);
		this.mBroadcastPop.update();
	}

	private void showShoppingLayout(View v) {
		// Does nothing while the cart is empty. The anchor is a parameter because the popup is
		// also opened over the search and detail dialogs.
		if (this.mNums > 0) {
			if (this.mShoppingPop == null) {
				View popView = View.inflate(this.getActivity(), R.layout.popupwindow_shopping_pro, null);
				final ListView popList = (ListView) popView.findViewById(R.id.pop_proList);
				// mAdapter2 exists only after this first build. The cart row handlers in
				// DataListAdapter2 rely on it and on the popup hint views set here.
				popList.setAdapter(mAdapter2 = new DataListAdapter2(this.getActivity()));

				View popView_bottom = popView.findViewById(R.id.pop_bottom_bar);
				TextView popText_info = (TextView) popView_bottom.findViewById(R.id.order_bottom_info);
				popText_info.setText(this.info);

				mHintTextView_Pop1 = (TextView) popView_bottom.findViewById(R.id.order_bottom_num);
				mHintTextView_Pop2 = (TextView) popView_bottom.findViewById(R.id.order_bottom_price);
				// The popup's bottom bar mirrors the main bar's count and total texts.
				mHintTextView_Pop1.setText(this.mHintTextView1.getText());
				mHintTextView_Pop2.setText(this.mHintTextView2.getText());
				mHintTextView_Pop1.setVisibility(View.VISIBLE);

				this.mShoppingPop = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				this.mShoppingPop.setFocusable(true);
				this.mShoppingPop.setOutsideTouchable(true);
				this.mShoppingPop.setAnimationStyle(0);
				this.mShoppingPop.setBackgroundDrawable(new ColorDrawable());

				popView.findViewById(R.id.pop1).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mShoppingPop.dismiss();
					}
				});

				popView_bottom.findViewById(R.id.imageView_shopping).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mShoppingPop.dismiss();
					}
				});

				popView_bottom.findViewById(R.id.order_selected).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mShoppingPop.dismiss();
						// After closing the popup, runs the same order path as the main bottom
						// bar.
						Main2DetailListFragment.this.onClick(v);
					}
				});

				popView.findViewById(R.id.pop_clear).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						clearShopping();
					}
				});
			} else {
				// On later openings only the rows and copied texts are refreshed.
				mAdapter2.notifyDataSetChanged();
				mHintTextView_Pop1.setText(this.mHintTextView1.getText());
				mHintTextView_Pop2.setText(this.mHintTextView2.getText());
				mHintTextView_Pop1.setVisibility(View.VISIBLE);
			}
			this.mShoppingPop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			this.mShoppingPop.update();
		}
	}

	private void clearShopping() {
		// The dialog width is 3.5/4 of the screen. For example, a 1080 px screen gives 945.
		int w = (int) (this.mDataWrapContext.getScreenWidth() * 3.5 / 4);
		WwjDialog dialog = new WwjDialog(this.getActivity(), R.style.MyDialog, w);
		dialog.show();
		dialog.setMessage("确定要清空购物车吗？");
		dialog.setButton1Text("取消");
		dialog.setButton2Text("确定");
		dialog.setOnButton2Click(new OnClickListener() {
			@Override
			public void onClick(View v) {

				for (int i = 0; i < mBuyData.size(); i++) {
					mBuyData.get(i).sum = 0;
				}

				// Clears every category badge by removing its "nums" value.
				for (int i = 0; i < mMenuAdapter.getCount(); i++) {
					mMenuAdapter.getItem(i).getSubNodes().setTreeNode("nums", null);
				}

				// The rows' own counts, in the category lists and the search results, go too.
				for (ArrayList<ProInfo> list : mData.values()) {
					for (int i = 0; i < list.size(); i++) {
						list.get(i).sum = 0;
					}
				}
				for (int i = 0; i < mSearchData.size(); i++) {
					mSearchData.get(i).sum = 0;
				}

				// Both cart stores are emptied. This differs from the receiver below, which
				// replaces mGoodsMap with a new map.
				mBuyData.clear();
				mGoodsMap.clear();

				mNums = 0;
				mTotalPrice = 0;
				mHintTextView1.setVisibility(View.INVISIBLE);
				mHintTextView1.setText("0");
				mHintTextView2.setText("￥0");

				mAdapter.notifyDataSetChanged();
				mMenuAdapter.notifyDataSetChanged();

				// The search and detail dialogs are updated only while they are on screen.
				if (mSearchDialog != null && mSearchDialog.isShowing()) {
					mSearchAdapter.notifyDataSetChanged();
					mSearchDialog.setInfo(mNums, mTotalPrice, null);
				}

				if ((mProductDetailDialog != null) && mProductDetailDialog.isShowing()) {
					mProductDetailDialog.setSaleStatus(mNums);
					mProductDetailDialog.setInfo(mNums, mTotalPrice, null);

				}

				// mShoppingPop is set here, since this button exists only inside that popup.
				mShoppingPop.dismiss();
			}
		});
	}

	@Override
	protected void onCached(RelativeLayout aLayout, DataWrap aData) {
		// Cached data gets the base class behaviour only and is not rendered through view().
		super.onCached(aLayout, aData);
	}

	@Override
	protected void onDataOk(RelativeLayout aLayout, DataWrap aData) {
		// view() builds the layout on the first successful reply and refreshes the shop fields on
		// later ones.
		super.onDataOk(aLayout, aData);
		this.view(aLayout, aData);
	}

	@Override
	protected void onFailed(RelativeLayout aLayout, String errorMessage, DataWrap aData) {
		super.onFailed(aLayout, errorMessage, aData);
		// Replaces the content with a reload button. The button repeats the steps of onLoading
		// with the same shop id.
		aLayout.removeAllViews();

		View.inflate(aLayout.getContext(), R.layout.component_reload, aLayout);
		aLayout.findViewById(R.id.btn_reload).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Main2DetailListFragment.this.mLayout.removeAllViews();
				View.inflate(Main2DetailListFragment.this.getActivity(), R.layout.loadinglayout, Main2DetailListFragment.this.mLayout);
				Main2DetailListFragment.this.mDataWrap = Main2DetailListFragment.this.createDataWrap("/Capi/shopIndex", "id=" + Main2DetailListFragment.this.mID);
				Main2DetailListFragment.this.mDataWrap.obtain();
			}
		});
	}

	@Override
	public void onDestroy() {
		// Releases the QQ SDK instance, closes the last started request and unregisters the
		// receiver before the base teardown.
		if (this.mTencent != null) {
			this.mTencent.releaseResource();
		}

		if (this.mDataWrap != null) this.mDataWrap.closeTask();
		this.getActivity().unregisterReceiver(this.mCallReceiver);

		super.onDestroy();
	}

	private void getPro(String cate_id, int page) {
		// The category id travels in the command data. The prolist branch of doMessageHandler
		// reads it back from there.
		this.mDataWrap = new DataWrap(this.getActivity(), this.mDataWrapContext, this.mDataWrapContext, "/Capi/prolist", "shop_id=" + this.mID,
				"cate_id=" + cate_id, "page=" + page);

		this.mDataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener() {
			@Override
			public void OnMessageHandler(Object sender, Message msg) {
				doMessageHandler(msg);
			}
		});
		this.mDataWrap.obtain();
	}

	private void doMenuClick(TreeNode tnode) {
		String id = tnode.getSubNodes().getTreeNode("id");
		// "-1" marks the search pseudo-category, which shows the search results instead of a
		// category list.
		if ("-1".equals(id)) {
			mAdapter.setData(mSearchData);
		} else {
			// When more pages remain, asks for the next one and meanwhile shows what is already
			// loaded; not while that page is asked already (a second tap, a scroll's load).
			if (mCateInfos.get(id).more && !mCateInfos.get(id).loading) {
				mCateInfos.get(id).loading = true;
				getPro(id, mCateInfos.get(id).page);
			}

			this.mAdapter.setData(this.mData.get(id));
		}
	}

	/**
	 * Searches the loaded category lists for a product id and returns null when none holds it,
	 * such as a search hit from a category never opened. The break ends only the inner loop, so a
	 * later list holding the same id replaces an earlier match.
	 */
	private ProInfo getProInfo(String id) {
		ProInfo proinfo = null;
		for (ArrayList<ProInfo> value : mData.values()) {
			for (int i = 0; i < value.size(); i++) {
				if (id.equals(value.get(i).id)) {
					proinfo = value.get(i);
					break;
				}
			}
		}
		return proinfo;
	}

	private void doSelect(String aID, int aType, String aPrice) {
		// Products without a chosen style are counted under the style key "default".
		doSelect(aID, aType, aPrice, "default");
	}

	private void doSelect(String aID, int aType, String aPrice, String style) {
		// aType 1 removes one unit; any other value adds one. Prices are added as decimals built
		// from Float.toString to avoid binary drift. For example, total 12.5 plus "3.3" gives
		// 15.8. A removal for a key not in the map changes only the count and total. A price that
		// is not a decimal number makes BigDecimal throw.
		String key = aID + ":" + style;
		if (aType == 1) {
			this.mNums--;
			BigDecimal b1 = new BigDecimal(aPrice);
			BigDecimal b2 = new BigDecimal(Float.toString(this.mTotalPrice));
			this.mTotalPrice = b2.subtract(b1).floatValue();
			if (this.mGoodsMap.containsKey(key)) {
				Integer v = this.mGoodsMap.get(key);
				v -= 1;
				this.mGoodsMap.put(key, v);
			}
		} else {
			this.mNums++;
			BigDecimal b1 = new BigDecimal(aPrice);
			BigDecimal b2 = new BigDecimal(Float.toString(this.mTotalPrice));
			this.mTotalPrice = b2.add(b1).floatValue();
			if (this.mGoodsMap.containsKey(key)) {
				Integer v = this.mGoodsMap.get(key);
				v += 1;
				this.mGoodsMap.put(key, v);
			} else {
				this.mGoodsMap.put(key, 1);
			}
		}

		// The count badge is visible only when the cart holds at least one item.
		this.mHintTextView1.setVisibility(this.mNums > 0 ? View.VISIBLE : View.INVISIBLE);
		this.mHintTextView1.setText("" + this.mNums);
		this.mHintTextView2.setText("￥" + this.mTotalPrice);
	}

	@Override
	public void onClick(View v) {
		// A logged-out user is sent to the login screen with a toast, and nothing is submitted.
		if (SharedPreferencesUtil.getLoginStatus(getActivity()).equals("logout")) {
			Intent intent = new Intent(getActivity(), LoginActivity2.class);
			this.startActivity(intent);
			Toast.makeText(this.getActivity(), "亲，请先登录再下单哦", Toast.LENGTH_SHORT).show();
			return;
		}
		// The minimum is checked before emptiness. With a minimum of 0 and an empty cart, the last
		// toast is shown instead.
		if (this.mTotalPrice < mShop_delivery_limit) {
			Toast.makeText(this.getActivity(), "亲，满" + mShop_delivery_limit + "元起送哦", Toast.LENGTH_SHORT).show();
			return;
		}
		if (this.mNums > 0) {
			// Builds "id,style,count" entries joined by ";". For example, {"12:default"=2,
			// "15:3"=1, "20:default"=0} gives "12,default,2;15,3,1". The order follows HashMap
			// iteration, and entries at zero are skipped.
			Iterator<String> iter = this.mGoodsMap.keySet().iterator();
			StringBuffer sb = new StringBuffer();
			while (iter.hasNext()) {
				String key = iter.next();
				String[] s = key.split(":");
				int n = this.mGoodsMap.get(key);
				if (n > 0) {
					sb.append(s[0]).append(",").append(s[1]).append(",").append(n).append(";");
				}
			}
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
			// This loading id differs from requestId, so a late product detail reply no longer
			// matches and is dropped.
			this.mLoadingDialog.setRequestId(System.currentTimeMillis());
			this.mLoadingDialog.show();
			this.mDataWrap = new DataWrap(this.getActivity(), this.mDataWrapContext, this.mDataWrapContext, "/Capi/orderPost3", "prolist=" + sb.toString());
			this.mDataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener() {
				@Override
				public void OnMessageHandler(Object sender, Message msg) {
					doMessageHandler(msg);
				}
			});
			this.mDataWrap.obtain();

			// The open search or detail dialog is closed so the order result is not hidden behind
			// it.
			if ((this.mSearchDialog != null) && (this.mSearchDialog.isShowing())) {
				this.mSearchDialog.dismiss();
			}

			if ((this.mProductDetailDialog != null) && (this.mProductDetailDialog.isShowing())) {
				this.mProductDetailDialog.dismiss();
			}

		} else {
			Toast.makeText(this.getActivity(), "亲，请选择您要购买的商品哦", Toast.LENGTH_SHORT).show();
		}

	}

	private void doMessageHandler(Message msg) {

		// Every reply carries its DataWrap. The branch is chosen by the command path it was
		// created with.
		DataWrap dataWrap = (DataWrap) msg.obj;
		if (dataWrap.getCommandType().equals("/Capi/orderPost3")) {
			if (msg.what == 1) {
				Intent intent = new Intent(this.getActivity(), OrderListActivity.class);
				intent.putExtra("data", dataWrap.getDataNodes());
				// The order screen gets delivery fee 0 when a free threshold exists and is
				// reached. For example, threshold 30 and total 35 give 0, while total 20 passes
				// the shop's fee.
				if ((this.mShop_delivery_free_price != 0) && (this.mTotalPrice >= this.mShop_delivery_free_price)) {
					intent.putExtra("shop_delivery_price", 0f);
				} else {
					intent.putExtra("shop_delivery_price", this.mShop_delivery_price);
				}

				this.getActivity().startActivity(intent);

				// Notifies other screens that an order was placed.
				this.getActivity().sendBroadcast(new Intent("android.intent.action.CallProOrderReceiver"));
			} else {
				Toast.makeText(this.getActivity(), dataWrap.getError(), Toast.LENGTH_SHORT).show();
			}
			this.mLoadingDialog.dismiss();
		} else if (dataWrap.getCommandType().equals("/Capi/prolist")) {
			// Recovers the category from the command data. "shop_id=5&cate_id=7&page=2" gives "7".
			String[] ss = dataWrap.getCommandData().split("&");
			String cate_id = null;
			for (int i = 0; i < ss.length; i++) {
				if (ss[i].startsWith("cate_id=")) {
					cate_id = ss[i].split("=")[1];
					break;
				}
			}
			if (msg.what == 1) {
				TreeNode tn = dataWrap.getDataNodes().returnTreeNode("response.prolist");
				if (tn != null) {
					ArrayList<ProInfo> proInfos = new ArrayList<ProInfo>();
					for (int i = 0; i < tn.getSubNodes().size(); i++) {
						TreeNode proNode = tn.getSubNodes().getTreeNode(i);
						ProInfo proInfo = new ProInfo();
						proInfo.id = proNode.getSubNodes().getTreeNode("id");
						proInfo.cate_id = proNode.getSubNodes().getTreeNode("cate_id");
						proInfo.name = proNode.getSubNodes().getTreeNode("name");
						proInfo.price = proNode.getSubNodes().getTreeNode("price");
						proInfo.original_price = proNode.getSubNodes().getTreeNode("original_price");
						proInfo.sale_sum = proNode.getSubNodes().getTreeNode("sale_sum");
						proInfo.pic_url = proNode.getSubNodes().getTreeNode("pic_url");
						proInfo.description = proNode.getSubNodes().getTreeNode("description");
						try {
							proInfo.style = Integer.parseInt(proNode.getSubNodes().getTreeNode("style"));
						} catch (Exception ex) {
						}
						proInfos.add(proInfo);
					} // for

					// New pages are appended to the category's list rather than replacing it.
					if (this.mData.containsKey(cate_id)) {
						this.mData.get(cate_id).addAll(proInfos);
					} else {
						this.mData.put(cate_id, proInfos);
					}

					// The visible list is refreshed only if that category is still the selected
					// one.
					TreeNode tnode = mMenuAdapter.getSelectTreeNode("");
					if (cate_id.equals(tnode.getSubNodes().getTreeNode("id"))) {
						this.mAdapter.setData(this.mData.get(cate_id));
					}

					// Uses the same paging rule as view(): the page advances, and a full page of
					// 10 or more keeps more set.
					mCateInfos.get(cate_id).page++;
					if (proInfos.size() >= 10) {
						mCateInfos.get(cate_id).more = true;
					} else {
						mCateInfos.get(cate_id).more = false;
					}
				} else {
					mCateInfos.get(cate_id).more = false;
				}
			} else {
				Toast.makeText(this.getActivity(), dataWrap.getError(), Toast.LENGTH_SHORT).show();
			}
			// loading is cleared after success and failure alike, so the next scroll or menu tap
			// can retry.
			mCateInfos.get(cate_id).loading = false;
		} else if (dataWrap.getCommandType().equals("/Capi/searchProduct")) {
			if (msg.what == 1) {
				TreeNode tn = dataWrap.getDataNodes().returnTreeNode("response.prolist");
				if (tn != null) {
					ArrayList<ProInfo> proInfos = new ArrayList<ProInfo>();
					for (int i = 0; i < tn.getSubNodes().size(); i++) {
						TreeNode proNode = tn.getSubNodes().getTreeNode(i);
						ProInfo proInfo = new ProInfo();
						proInfo.id = proNode.getSubNodes().getTreeNode("id");
						proInfo.cate_id = proNode.getSubNodes().getTreeNode("cate_id");
						proInfo.name = proNode.getSubNodes().getTreeNode("name");
						proInfo.price = proNode.getSubNodes().getTreeNode("price");
						proInfo.original_price = proNode.getSubNodes().getTreeNode("original_price");
						proInfo.sale_sum = proNode.getSubNodes().getTreeNode("sale_sum");
						proInfo.pic_url = proNode.getSubNodes().getTreeNode("pic_url");
						proInfo.description = proNode.getSubNodes().getTreeNode("description");
						try {
							proInfo.style = Integer.parseInt(proNode.getSubNodes().getTreeNode("style"));
						} catch (Exception ex) {
						}
						proInfos.add(proInfo);
					} // for

					// mSearchData is filled in place, so both adapters that read it see the new
					// results.
					mSearchData.clear();
					mSearchData.addAll(proInfos);
					mAdapter.notifyDataSetChanged();

					// the search dialog and its adapter exist only once it has been opened
					if (mSearchDialog != null) {
						mSearchAdapter.notifyDataSetChanged();

						if (proInfos.size() > 0) {
							mSearchDialog.hasData();
						} else {
							mSearchDialog.noData();
						}
					}
				}
			} else {
				Toast.makeText(this.getActivity(), "搜索失败，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		} else if (dataWrap.getCommandType().equals("/Capi/proDetail")) {
			// The reply is used only if the loading dialog still shows and still carries this
			// request's id. Otherwise it is ignored, and the dialog stays as another request left
			// it.
			if (this.mLoadingDialog.getRequestId() == this.requestId && this.mLoadingDialog.isShowing()) {
				if (msg.what == 1) {
				
					TreeNode dataNode = dataWrap.getDataNodes().returnTreeNode("response.pro");
					pic_url = dataNode.getSubNodes().getTreeNode("pic_url");
					// Share data is cleared so the next share fetches it for this product.
					shareNodes = null;
					// A new dialog is built for each reply, seeded with the product's own count,
					// the cart totals and the delivery summary.
					this.mProductDetailDialog = new ProductDetailDialog(this.getActivity(), dataNode, mProInfo.sum, this.mNums, this.mTotalPrice, info, this.mDataWrapContext);
					this.mProductDetailDialog.setChangeNumListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							String styleId = "default";
							String styleName = null;
							String stylePrice = null;
							int type = 0;

							ProInfo localProInfo = getProInfo(mProInfo.id);

							// Minus works only for single-style products and stops at zero.
							// Multi-style units are removed from the cart popup.
							if (v.getId() == R.id.prodetail_minus) {
								type = 0;
								if (mProInfo.style == 1) {
									Toast.makeText(getActivity(), "多规格商品要到购物车删除哦", Toast.LENGTH_SHORT).show();
									return;
								}

								if (mProInfo.sum == 0) {
									return;
								}
								mProInfo.sum--;

								doSelect(mProInfo.id, 1, mProInfo.price);

								if (mMenuAdapter.getSelection() >= 0) {
									TreeNode menuNode = mMenuAdapter.getSelectTreeNode(mProInfo.cate_id);
									String num = menuNode.getSubNodes().getTreeNode("nums");
									if (num == null) {
										num = "1";
										menuNode.getSubNodes().setTreeNode("nums", num);
									} else {
										int iNum = Integer.parseInt(num);
										iNum--;
										if (iNum > 0) {
											menuNode.getSubNodes().setTreeNode("nums", String.valueOf(iNum));
										} else {
											menuNode.getSubNodes().setTreeNode("nums", null);
										}
									}
								}
							} else if (v.getId() == R.id.prodetail_plus) {
								type = 1;
								mProInfo.sum++;


								// A chosen style arrives as the tag "styleId:price:name". For
								// example, "3:12.5:L" counts the key "id:3" at 12.5 and names the
								// cart row with a "-L" suffix.
								Object tag = v.getTag();
								if (tag != null) {
									String[] ss = tag.toString().split(":");
									styleId = ss[0];
									stylePrice = ss[1];
									styleName = ss[2];
									
									doSelect(mProInfo.id, 2, stylePrice, styleId);
								} else {
									doSelect(mProInfo.id, 2, mProInfo.price);
								}

								if (mMenuAdapter.getSelection() >= 0) {
									TreeNode menuNode = mMenuAdapter.getSelectTreeNode(mProInfo.cate_id);
									String num = menuNode.getSubNodes().getTreeNode("nums");
									if (num == null) {
										num = "1";
										menuNode.getSubNodes().setTreeNode("nums", num);
									} else {
										int iNum = Integer.parseInt(num);
										iNum++;
										menuNode.getSubNodes().setTreeNode("nums", String.valueOf(iNum));
									}
								}
								// Plays the dialog's add animation for plus only.
								mProductDetailDialog.runAnim();

							}

							mProductDetailDialog.setSaleStatus(mProInfo.sum);
							mProductDetailDialog.setInfo(mNums, mTotalPrice, null);

							mAdapter.notifyDataSetChanged();
							mMenuAdapter.notifyDataSetChanged();

							// While the search dialog is up, the matching product in the loaded
							// category lists gets the same change as mProInfo.
							if (mSearchDialog != null && mSearchDialog.isShowing()) {
								mSearchAdapter.notifyDataSetChanged();
								mSearchDialog.setInfo(mNums, mTotalPrice, null);

								if (localProInfo != null) {
									if (type == 0 && localProInfo.sum > 0) {
										localProInfo.sum--;
									} else if (type == 1) {
										localProInfo.sum++;
									}
								}
							}
							// The style id is part of the cart key, so each style of a product has
							// its own cart row and price.
							if (styleName == null) {
								getBuyData(mProInfo.id + ":" + styleId, mProInfo.cate_id, mProInfo.name, mProInfo.price, type);
							} else {
								getBuyData(mProInfo.id + ":" + styleId, mProInfo.cate_id, mProInfo.name + "-" + styleName, stylePrice, type);
							}
						}
					});
					// The dialog's buy button runs the same order path as the bottom bar.
					this.mProductDetailDialog.setBuyListener(Main2DetailListFragment.this);
					this.mProductDetailDialog.setShoppingListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							showShoppingLayout(mProductDetailDialog.getContentView());
						}
					});

					this.mProductDetailDialog.setShareListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Share data is fetched once per product dialog and kept in shareNodes;
							// later taps share right away.
							if (shareNodes == null) {
								mLoadingDialog.show();
								mDataWrap = new DataWrap(getActivity(), mDataWrapContext, mDataWrapContext, "/Capi/getShare", "source=pro", "id=" + mProInfo.id);
								mDataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener() {
									@Override
									public void OnMessageHandler(Object sender, Message msg) {
										doMessageHandler(msg);
									}
								});
								mDataWrap.obtain();
							} else {
								share();
							}
						}
					});

					this.mProductDetailDialog.show();
				} else {
					Toast.makeText(this.getActivity(), "网络不给力，请稍后重试", Toast.LENGTH_SHORT).show();
				}
				this.mLoadingDialog.dismiss();
			}
		} else if (dataWrap.getCommandType().equals("/Capi/getShare")) {
			// The share reply always closes the loading dialog. A reply with no share node shows
			// nothing.
			this.mLoadingDialog.dismiss();
			if (msg.what == 1) {
				TreeNode dataNodes = dataWrap.getDataNodes().returnTreeNode("response.share");
				if (dataNodes != null) {
					this.shareNodes = dataNodes.getSubNodes();
					share();
				}
			} else {
				Toast.makeText(this.getActivity(), dataWrap.getError(), Toast.LENGTH_SHORT).show();
			}
		}

	}

	public void toSearch() {
		// The dialog and its grid adapter are created on the first call. Later calls reset the
		// keyword and empty the previous results.
		if (this.mSearchDialog == null) {
			this.mSearchDialog = new SearchDialog(this.getActivity());
			this.mSearchDialog.show();

			this.mSearchDialog.setListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The search dialog passes its keyword in the clicked view's tag.
					search(v.getTag().toString());
				}
			});
			this.mSearchDialog.setBuyListener(this);
			this.mSearchDialog.setGridView(this.mSearchAdapter = new DataGridAdapter(this.getActivity()), new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mProInfo = (ProInfo) parent.getItemAtPosition(position);
					getProDetail();
				}
			});
			this.mSearchDialog.setShoppingListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showShoppingLayout(mSearchDialog.getContentView());
				}
			});
		} else {
			this.mSearchDialog.setKeyword();
			this.mSearchData.clear();
			this.mSearchAdapter.notifyDataSetChanged();
		}
		// The dialog's bar is set from the current cart every time it opens.
		this.mSearchDialog.setInfo(this.mNums, this.mTotalPrice, this.info);
		this.mSearchDialog.show();
	}

	public void search(String aValue) {
		// The keyword is appended to the command data as given. The reply fills mSearchData in
		// doMessageHandler.
		this.mDataWrap = new DataWrap(this.getActivity(), this.mDataWrapContext, this.mDataWrapContext, "/Capi/searchProduct", "shopid=" + mID, "keyword="
				+ aValue);
		this.mDataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener() {
			@Override
			public void OnMessageHandler(Object sender, Message msg) {
				doMessageHandler(msg);
			}
		});
		this.mDataWrap.obtain();
	}

	/**
	 * Matches cart rows by the "productId:styleId" key. type 0 takes one away and removes the row
	 * at zero; any other type adds one. A key not yet present gets a new row with sum 1.
	 */
	private void getBuyData(String id, String cate_id, String name, String price, int type) {
		boolean found = false;
		for (int i = 0; i < mBuyData.size(); i++) {
			if (id.equals(mBuyData.get(i).id)) {
				if (type == 0) {
					mBuyData.get(i).sum--;
					if (mBuyData.get(i).sum == 0) {
						mBuyData.remove(i);
					}
				} else {
					mBuyData.get(i).sum++;
				}
				found = true;
				break;
			}
		}

		if (!found) {
			Buycart buy = new Buycart();
			buy.id = id;
			buy.cate_id = cate_id;
			buy.name = name;
			buy.sum = 1;
			buy.price = price;
			this.mBuyData.add(buy);
		}
	}

	private void createAnimLayout() {
		if (mAnimLayout == null) {
			// The overlay goes on the window's decor view, so the dot can travel over the whole
			// screen, including outside this fragment.
			ViewGroup rootView = (ViewGroup) getActivity().getWindow().getDecorView();
			mAnimLayout = new LinearLayout(getActivity());
			mAnimLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			mAnimLayout.setId(Integer.MAX_VALUE);
			mAnimLayout.setBackgroundResource(android.R.color.transparent);
			rootView.addView(mAnimLayout);
		}
	}

	/**
	 * Positions the view through its margins inside the overlay LinearLayout and returns the same
	 * view.
	 */
	private View addViewToAnimLayout(final View view, int[] location) {
		int x = location[0];
		int y = location[1];
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = x;
		lp.topMargin = y;
		view.setLayoutParams(lp);
		return view;
	}

	private void setAnim(int[] start_location, View end_view) {
		createAnimLayout();
		View buyView = View.inflate(this.getActivity(), R.layout.component_shopping_point, null);
		mAnimLayout.addView(buyView);
		final View view = addViewToAnimLayout(buyView, start_location);
		int[] end_location = new int[2];
		end_view.getLocationInWindow(end_location);
		// Offsets run from the plus button to the badge in window coordinates. For example, start
		// (100,800) and end (600,1700) give dx 500 and dy 900.
		int endX = end_location[0] - start_location[0];

		int endY = end_location[1] - start_location[1];
		// Linear motion on X combined with accelerating motion on Y makes the 600 ms path curve
		// downward.
		TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0, 0);
		translateAnimationX.setInterpolator(new LinearInterpolator());
		translateAnimationX.setRepeatCount(0);
		translateAnimationX.setFillAfter(true);

		TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0, endY);
		translateAnimationY.setInterpolator(new AccelerateInterpolator());
		translateAnimationY.setRepeatCount(0);
		translateAnimationX.setFillAfter(true);

		AnimationSet set = new AnimationSet(false);
		set.setFillAfter(false);
		set.addAnimation(translateAnimationY);
		set.addAnimation(translateAnimationX);
		set.setDuration(600);
		view.startAnimation(set);
		set.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// At the end the dot is hidden and its animation cleared.
				view.setVisibility(View.GONE);
				view.clearAnimation();
			}
		});
	}

	/**
	 * Grid of search results inside the search dialog, reading mSearchData directly. Its plus and
	 * minus buttons update the same cart stores as the main list.
	 */
	private class DataGridAdapter extends BaseAdapter implements View.OnClickListener {
		private Context mContext;

		public DataGridAdapter(Context aContext) {
			this.mContext = aContext;
		}

		@Override
		public int getCount() {
			return Main2DetailListFragment.this.mSearchData == null ? 0 : Main2DetailListFragment.this.mSearchData.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return Main2DetailListFragment.this.mSearchData.get(position);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = View.inflate(this.mContext, R.layout.grid_item_search, null);

				// Click listeners are attached once per inflated view. The ProInfo tags are
				// refreshed on every bind, so recycled views act on their current row.
				view.findViewById(R.id.item_image_minus).setOnClickListener(this);
				view.findViewById(R.id.item_image_plus).setOnClickListener(this);

				TextView textView_original = (TextView) view.findViewById(R.id.item_text_original_price);

				textView_original.getPaint().setAntiAlias(true);
				// The original price is drawn struck through.
				textView_original.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			}

			ProInfo data = Main2DetailListFragment.this.mSearchData.get(position);
			view.setTag(data);

			ImageView imageView = (ImageView) view.findViewById(R.id.item_image);
			ImageCache imageCache = new ImageCache(Main2DetailListFragment.this.mDataWrapContext, Main2DetailListFragment.this.mDataWrapContext);
			imageCache.setComputeImage(true);
			imageCache.setErrorImageResource(R.drawable.wwj5);
			imageCache.setUrl(data.pic_url);
			imageCache.setImageView(imageView);
			imageCache.load();

			TextView textView = (TextView) view.findViewById(R.id.item_text);
			textView.setText(data.name);

			TextView textView2 = (TextView) view.findViewById(R.id.item_text_price);
			textView2.setText("￥" + data.price);

			TextView textView_original = (TextView) view.findViewById(R.id.item_text_original_price);
			// No original price is shown when it is missing, empty or "0".
			if ((data.original_price == null) || ("".equals(data.original_price)) || ("0".equals(data.original_price))) {
				textView_original.setText("");
			} else {
				textView_original.setText("￥" + data.original_price);
			}

			ImageView imageView1 = (ImageView) view.findViewById(R.id.item_image_minus);
			ImageView imageView2 = (ImageView) view.findViewById(R.id.item_image_plus);
			imageView1.setTag(data);
			imageView2.setTag(data);

			TextView textView4 = (TextView) view.findViewById(R.id.item_text_sum);
			textView4.setText("" + data.sum);
			// With a count of zero, the minus button and the counter are hidden.
			if (data.sum == 0) {
				imageView1.setVisibility(View.INVISIBLE);
				textView4.setVisibility(View.INVISIBLE);
			} else {
				imageView1.setVisibility(View.VISIBLE);
				textView4.setVisibility(View.VISIBLE);
			}

			// Multi-style products hide plus and show a style label, since their styles are picked
			// in the detail dialog.
			if (data.style == 1) {
				view.findViewById(R.id.item_image_plus).setVisibility(View.GONE);
				view.findViewById(R.id.item_text_style).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.item_image_plus).setVisibility(View.VISIBLE);
				view.findViewById(R.id.item_text_style).setVisibility(View.GONE);
			}

			return view;
		}

		@Override
		public void onClick(View v) {
			ProInfo proinfo = (ProInfo) v.getTag();
			String price = proinfo.price;
			String id = proinfo.id;
			String cate_id = proinfo.cate_id;
			// The same product may also be loaded in a category list as a separate object. That
			// copy's count is changed along with this one.
			ProInfo localProInfo = getProInfo(id);
			int value = proinfo.sum;
			int type = 0;

			if (v.getId() == R.id.item_image_minus) {
				type = 0;
				if (proinfo.style == 1) {
					Toast.makeText(getActivity(), "多规格商品要到购物车删除哦", Toast.LENGTH_SHORT).show();
					return;
				}

				if (value == 0) {
					return;
				}

				value--;
				if (localProInfo != null && localProInfo.sum > 0) {
					localProInfo.sum--;
				}

				doSelect(id, 1, price);

				if (mMenuAdapter.getSelection() >= 0) {
					TreeNode menuNode = mMenuAdapter.getSelectTreeNode(cate_id);
					String num = menuNode.getSubNodes().getTreeNode("nums");
					if (num == null) {
						num = "1";
						menuNode.getSubNodes().setTreeNode("nums", num);
					} else {
						int iNum = Integer.parseInt(num);
						iNum--;
						if (iNum > 0) {
							menuNode.getSubNodes().setTreeNode("nums", String.valueOf(iNum));
						} else {
							menuNode.getSubNodes().setTreeNode("nums", null);
						}
					}
				}
			} else if (v.getId() == R.id.item_image_plus) {
				type = 1;
				value++;
				if (localProInfo != null) {
					localProInfo.sum++;
				}
				doSelect(id, 2, price);
				if (mMenuAdapter.getSelection() >= 0) {
					TreeNode menuNode = mMenuAdapter.getSelectTreeNode(cate_id);
					String num = menuNode.getSubNodes().getTreeNode("nums");
					if (num == null) {
						num = "1";
						menuNode.getSubNodes().setTreeNode("nums", num);
					} else {
						int iNum = Integer.parseInt(num);
						iNum++;
						menuNode.getSubNodes().setTreeNode("nums", String.valueOf(iNum));
					}
				}

			}

			// The new count is written back to the search row, and every list and the dialog bar
			// are refreshed.
			proinfo.sum = value;
			mAdapter.notifyDataSetChanged();
			mMenuAdapter.notifyDataSetChanged();
			mSearchAdapter.notifyDataSetChanged();

			if ((mSearchDialog != null) && (mSearchDialog.isShowing())) {
				mSearchDialog.setInfo(mNums, mTotalPrice, null);
			}

			// Grid clicks always count under the "default" style.
			getBuyData(id + ":" + "default", cate_id, proinfo.name, price, type);
		}
	}

	/**
	 * Main product list. Its own mData holds whichever list is shown: a category list from the
	 * outer mData, or mSearchData.
	 */
	private class DataListAdapter extends BaseAdapter implements OnClickListener {
		private Context mContext;
		private ArrayList<ProInfo> mData;

		public DataListAdapter(Context aContext, ArrayList<ProInfo> aData) {
			super();
			this.mContext = aContext;
			this.mData = aData;
		}

		@Override
		public int getCount() {
			return this.mData == null ? 0 : this.mData.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return this.mData.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// The strike-through is applied once per inflated row; recycled rows keep it.
				view = View.inflate(this.mContext, R.layout.functionitem3, null);

				TextView textView_original = (TextView) view.findViewById(R.id.item_text_original_price);

				textView_original.getPaint().setAntiAlias(true);
				textView_original.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			}
			ProInfo data = this.mData.get(position);
			TextView textView = (TextView) view.findViewById(R.id.item_text);
			textView.setText(data.name);

			TextView textView2 = (TextView) view.findViewById(R.id.item_text_price);

			textView2.setText("￥" + data.price);

			TextView textView_original = (TextView) view.findViewById(R.id.item_text_original_price);
			if ((data.original_price == null) || ("".equals(data.original_price)) || ("0".equals(data.original_price))) {
				textView_original.setText("");
			} else {
				textView_original.setText("￥" + data.original_price);
			}
			ImageView imageView = (ImageView) view.findViewById(R.id.item_image);
			imageView.setTag(data);
			ImageCache imageCache = new ImageCache(Main2DetailListFragment.this.mDataWrapContext, Main2DetailListFragment.this.mDataWrapContext);
			imageCache.setComputeImage(true);
			imageCache.setErrorImageResource(R.drawable.wwj5);
			imageCache.setUrl(data.pic_url);
			imageCache.setImageView(imageView);
			imageCache.load();

			ImageView imageView1 = (ImageView) view.findViewById(R.id.item_image_minus);
			ImageView imageView2 = (ImageView) view.findViewById(R.id.item_image_plus);
			// The tags "1" and "2" tell minus from plus in onClick.
			imageView1.setTag("1");
			imageView2.setTag("2");
			imageView1.setOnClickListener(this);
			imageView2.setOnClickListener(this);

			TextView textView3 = (TextView) view.findViewById(R.id.item_text_sum);
			textView3.setText("" + data.sum);
			// The counter carries the row's ProInfo. onClick finds it through the clicked button's
			// parent.
			textView3.setTag(data);
			if (data.sum == 0) {
				imageView1.setVisibility(View.INVISIBLE);
				textView3.setVisibility(View.INVISIBLE);
			} else {
				imageView1.setVisibility(View.VISIBLE);
				textView3.setVisibility(View.VISIBLE);
			}
			if (data.style == 1) {
				view.findViewById(R.id.item_image_plus).setVisibility(View.GONE);
				view.findViewById(R.id.item_text_style2).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.item_image_plus).setVisibility(View.VISIBLE);
				view.findViewById(R.id.item_text_style2).setVisibility(View.GONE);
			}

			return view;
		}

		public void setData(ArrayList<ProInfo> aData) {
			this.mData = aData;
			this.notifyDataSetChanged();
		}

		@Override
		public void onClick(View v) {
			Object obj = v.getTag();
			// Only a ProInfo tag opens the product detail. The string tags go to the plus or minus
			// path.
			if (obj instanceof ProInfo) {
				mProInfo = (ProInfo) obj;
				getProDetail();
			} else {
				String tag = (String) v.getTag();
				ViewGroup vg = (ViewGroup) v.getParent();
				TextView textView = (TextView) vg.findViewById(R.id.item_text_sum);
				ProInfo proinfo = (ProInfo) textView.getTag();
				String price = proinfo.price;
				String id = proinfo.id;
				String cate_id = proinfo.cate_id;
				// The current count is read from the shown counter text rather than from
				// proinfo.sum.
				int value = Integer.parseInt(textView.getText().toString());
				int type = 0;
				if (tag.equals("1")) {
					type = 0;
					if (proinfo.style == 1) {
						Toast.makeText(getActivity(), "多规格商品要到购物车删除哦", Toast.LENGTH_SHORT).show();
						return;
					}

					if (value == 0) {
						return;
					}

					value--;

					doSelect(id, 1, price);
					if (mMenuAdapter.getSelection() >= 0) {
						TreeNode menuNode = mMenuAdapter.getSelectTreeNode(cate_id);
						String num = menuNode.getSubNodes().getTreeNode("nums");
						if (num == null) {
							num = "1";
							menuNode.getSubNodes().setTreeNode("nums", num);
						} else {
							int iNum = Integer.parseInt(num);
							iNum--;
							if (iNum > 0) {
								menuNode.getSubNodes().setTreeNode("nums", String.valueOf(iNum));
							} else {
								menuNode.getSubNodes().setTreeNode("nums", null);
							}
						}
					}
				} else if (tag.equals("2")) {
					type = 1;
					value++;

					doSelect(id, 2, price);

					if (mMenuAdapter.getSelection() >= 0) {
						TreeNode menuNode = mMenuAdapter.getSelectTreeNode(cate_id);
						String num = menuNode.getSubNodes().getTreeNode("nums");
						if (num == null) {
							num = "1";
							menuNode.getSubNodes().setTreeNode("nums", num);
						} else {
							int iNum = Integer.parseInt(num);
							iNum++;
							menuNode.getSubNodes().setTreeNode("nums", String.valueOf(iNum));
						}
					}
					// A plus click sends a dot from the button to the cart badge.
					int[] start_location = new int[2];
					v.getLocationInWindow(start_location);
					setAnim(start_location, mHintTextView1);
				}

				proinfo.sum = value;
				mAdapter.notifyDataSetChanged();
				mMenuAdapter.notifyDataSetChanged();
				// List clicks always count under the "default" style.
				getBuyData(id + ":" + "default", cate_id, proinfo.name, price, type);
			}
		}
	}

	/**
	 * Category menu. mSelectIndex starts at 0, so the first category is selected at startup.
	 */
	private class MenuDataListAdapter extends TreeNodeAdapter implements OnClickListener {
		private int mSelectIndex = 0;

		public MenuDataListAdapter(Context aContext, TreeNode aTreeNode, int aStep) {
			super(aContext, aTreeNode, aStep);
		}

		public int getSelection() {
			return this.mSelectIndex;
		}

		/**
		 * Returns null when the index is negative. Otherwise it first looks for the row whose id
		 * equals the argument and falls back to the selected row.
		 */
		public TreeNode getSelectTreeNode(String id) {
			if (mSelectIndex < 0) {
				return null;
			}

			for (int i = 0; i < this.getCount(); i++) {
				if (id.equals(this.getItem(i).getSubNodes().getTreeNode("id"))) {
					return this.getItem(i);
				}
			}
			return this.getItem(mSelectIndex);
		}

		/**
		 * Unlike getSelectTreeNode, returns null when no category has this id.
		 */
		public TreeNode getTreeNode(String id) {
			for (int i = 0; i < this.getCount(); i++) {
				if (id.equals(this.getItem(i).getSubNodes().getTreeNode("id"))) {
					return this.getItem(i);
				}
			}
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = View.inflate(Main2DetailListFragment.this.mActivity, R.layout.menuitem, null);
			}
			TreeNode treeNode = this.getItem(position);

			// A category's badge is hidden when its "nums" value is absent or "0". The selected
			// row's badge uses a different background.
			String num = treeNode.getSubNodes().getTreeNode("nums");
			if (num != null) {
				View r = view.findViewById(R.id.r);
				r.setVisibility("0".equals(num) ? View.GONE : View.VISIBLE);
				TextView t = (TextView) r.findViewById(R.id.textView_cate_pro_sum);
				t.setText(num);

				if (position == this.mSelectIndex) {
					t.setSelected(true);
					ImageView imageView = (ImageView) r.findViewById(R.id.imageView_pro_cate_bg);
					imageView.setImageResource(R.drawable.shape12);
				} else {
					t.setSelected(false);
					ImageView imageView = (ImageView) r.findViewById(R.id.imageView_pro_cate_bg);
					imageView.setImageResource(R.drawable.shape11);
				}
			} else {
				view.findViewById(R.id.r).setVisibility(View.GONE);
			}

			TextView textView = (TextView) view.findViewById(R.id.textView_pro_cate_name);
			textView.setText(treeNode.getSubNodes().getTreeNode("name"));

			if (position == this.mSelectIndex) {
				textView.setSelected(true);
			} else {
				textView.setSelected(false);
			}

			view.setTag(treeNode);

			// The row view carries its category node and routes clicks to toCate.
			view.setOnClickListener(this);
			return view;
		}

		@Override
		public void onClick(View v) {
			TreeNode tnode = (TreeNode) v.getTag();
			toCate(tnode);
		}

		/**
		 * Finds the row by object identity. If the node is not a child of this adapter's tree, the
		 * selection stays, yet doMenuClick still runs for that node.
		 */
		public void toCate(TreeNode tnode) {
			for (int i = 0; i < this.mTreeNode.getSubNodes().size(); i++) {

				if (this.mTreeNode.getSubNodes().getTreeNode(i) == tnode) {
					this.mSelectIndex = i;
					break;
				}
			}

			this.notifyDataSetChanged();
			doMenuClick(tnode);
		}

		/**
		 * Selects by position; the position has to be within the category list.
		 */
		public void toCate(int position) {
			this.mSelectIndex = position;
			this.notifyDataSetChanged();

			doMenuClick(this.mTreeNode.getSubNodes().getTreeNode(position));
		}
	}

	/**
	 * Cart popup rows over mBuyData. Each row's plus and minus work on the row's product and
	 * style.
	 */
	private class DataListAdapter2 extends BaseAdapter implements OnClickListener {
		private Context mContext;

		public DataListAdapter2(Context aContext) {
			super();
			this.mContext = aContext;
		}

		@Override
		public int getCount() {
			return mBuyData == null ? 0 : mBuyData.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return mBuyData.get(position);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = View.inflate(this.mContext, R.layout.list_item_shopping_pro, null);

				view.findViewById(R.id.item_image_minus).setOnClickListener(this);
				view.findViewById(R.id.item_image_plus).setOnClickListener(this);
			}

			Buycart data = mBuyData.get(position);
			TextView textView = (TextView) view.findViewById(R.id.item_text_name);
			textView.setText(data.name);

			TextView textView2 = (TextView) view.findViewById(R.id.item_text_price);
			textView2.setText("￥" + data.price);

			ImageView imageView1 = (ImageView) view.findViewById(R.id.item_image_minus);
			ImageView imageView2 = (ImageView) view.findViewById(R.id.item_image_plus);
			imageView1.setTag(data);
			imageView2.setTag(data);

			TextView textView3 = (TextView) view.findViewById(R.id.item_text_sum);
			textView3.setText("" + data.sum);
			return view;
		}

		@Override
		public void onClick(View v) {
			Buycart buy = (Buycart) v.getTag();
			String price = buy.price;
			String id = buy.id;
			String cate_id = buy.cate_id;
			// The cart id splits into product id and style id. For example, "12:3" gives product
			// 12 at style 3.
			String[] ss = id.split(":");
			ProInfo proinfo = getProInfo(ss[0]);
			int value = buy.sum;
			int type = 0;
			if (v.getId() == R.id.item_image_minus) {
				type = 0;
				if (value == 0) {
					return;
				}
				value--;
				if (proinfo != null && proinfo.sum > 0) {
					proinfo.sum--;
				}
				doSelect(ss[0], 1, price, ss[1]);

				if (mMenuAdapter.getSelection() >= 0) {
					// Looks the badge up by the row's own category, not the selected one, and
					// parses its current "nums" value.
					TreeNode menuNode = mMenuAdapter.getTreeNode(cate_id);
					String num = menuNode.getSubNodes().getTreeNode("nums");
					int iNum = Integer.parseInt(num);
					iNum--;
					if (iNum > 0) {
						menuNode.getSubNodes().setTreeNode("nums", String.valueOf(iNum));
					} else {
						menuNode.getSubNodes().setTreeNode("nums", null);
					}
				}
			} else if (v.getId() == R.id.item_image_plus) {
				type = 1;
				value++;
				if (proinfo != null) proinfo.sum++;
				doSelect(ss[0], 2, price, ss[1]);
				if (mMenuAdapter.getSelection() >= 0) {
					TreeNode menuNode = mMenuAdapter.getTreeNode(cate_id);
					String num = menuNode.getSubNodes().getTreeNode("nums");

					int iNum = Integer.parseInt(num);
					iNum++;
					menuNode.getSubNodes().setTreeNode("nums", String.valueOf(iNum));
				}
			}
			mAdapter.notifyDataSetChanged();
			mMenuAdapter.notifyDataSetChanged();
			getBuyData(buy.id, cate_id, buy.name, buy.price, type);
			mAdapter2.notifyDataSetChanged();
			mHintTextView_Pop1.setText(mHintTextView1.getText());
			mHintTextView_Pop2.setText(mHintTextView2.getText());

			// The popup closes itself once the last cart row is gone.
			if (mBuyData.size() == 0) {
				mShoppingPop.dismiss();
			}

			// While the search dialog is up, the first search result with this product id gets the
			// same change, without going below zero.
			if (mSearchDialog != null && mSearchDialog.isShowing()) {
				for (int i = 0; i < mSearchData.size(); i++) {
					if (ss[0].equals(mSearchData.get(i).id)) {
						if (v.getId() == R.id.item_image_minus) {
							if (mSearchData.get(i).sum > 0) {
								mSearchData.get(i).sum--;
							}
						} else {
							mSearchData.get(i).sum++;
						}
						break;
					}
				}
				mSearchDialog.setInfo(mNums, mTotalPrice, null);
				mSearchAdapter.notifyDataSetChanged();
			}

			// An open detail dialog gets the new cart count and total.
			if ((mProductDetailDialog != null) && mProductDetailDialog.isShowing()) {
				mProductDetailDialog.setSaleStatus(mNums);
				mProductDetailDialog.setInfo(mNums, mTotalPrice, null);
			}
		}
	}

	/**
	 * One cart line. id is "productId:styleId", and price is the unit price string, the style's
	 * price when a style was chosen.
	 */
	private class Buycart {
		public String id;
		public String cate_id;
		public String name;
		public int sum;
		public String price;
	}

	/**
	 * Registered in onCreate for the RefreshCallReceiver action and unregistered in onDestroy.
	 */
	public class RefreshCallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Resets every count when the broadcast arrives: category badges, product sums (search
			// results too), mGoodsMap, the cart rows and the bottom bar.
			TreeNodes nodes = mMenuAdapter.getTreeNode().getSubNodes();
			for (int i = 0; i < nodes.size(); i++) {
				nodes.getTreeNode(i).getSubNodes().setTreeNode("nums", null);
			}

			for (ArrayList<ProInfo> info : mData.values()) {
				for (int i = 0; i < info.size(); i++) {
					info.get(i).sum = 0;
				}
			}
			for (int i = 0; i < mSearchData.size(); i++) {
				mSearchData.get(i).sum = 0;
			}

			mGoodsMap = new HashMap<String, Integer>();
			mBuyData.clear();
			mMenuAdapter.notifyDataSetChanged();
			mAdapter.notifyDataSetChanged();
			mNums = 0;
			mTotalPrice = 0;
			mHintTextView1.setVisibility(View.INVISIBLE);
			mHintTextView1.setText("" + mNums);
			mHintTextView2.setText("￥" + mTotalPrice);
		}
	}

	private void share() {
		// Each share target button carries an integer tag naming the target. shareto receives it.
		ShareDialog dialog = new ShareDialog(this.getActivity());
		dialog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int type = Integer.parseInt(v.getTag().toString());
				shareto(type);
			}
		});
		dialog.show();
	}

	/**
	 * Share fields of the product in the detail dialog. They stay null until the /Capi/getShare
	 * reply is handled.
	 */
	private TreeNodes shareNodes;

	/**
	 * Types 1 and 2 go to WeChat with the cached product picture file. Type 3 shares to Qzone with
	 * an image list, and type 4 shares to QQ with one image url. Other values do nothing.
	 */
	private void shareto(int aType) {
		String title = shareNodes.getTreeNode("title");
		String content = shareNodes.getTreeNode("description");
		String imageurl = shareNodes.getTreeNode("pic_url");
		String url = shareNodes.getTreeNode("link_url");

		if (aType == 1) {
			String filePath = this.mDataWrapContext.getImageCacheFileDir() + this.pic_url.hashCode() + ".che";

			this.mApi.sendReq(Utils.getReq(this.getActivity(), filePath, title, content, url, 1));

		}
		if (aType == 2) {
			String filePath = this.mDataWrapContext.getImageCacheFileDir() + this.pic_url.hashCode() + ".che";
			this.mApi.sendReq(Utils.getReq(this.getActivity(), filePath, title, content, url, 2));

		} else if (aType == 3) {
			final Bundle params = new Bundle();
			params.putInt("req_type", 1);
			params.putString("title", title);
			params.putString("summary", content);
			params.putString("appName", "微蜗居");
			params.putString("targetUrl", url.startsWith("http://") ? url : "http://" + url);
			ArrayList<String> imageUrls = new ArrayList<String>();

			imageUrls.add(imageurl);
			params.putStringArrayList("imageUrl", imageUrls);

			mTencent.shareToQzone(this.getActivity(), params, new IUiListener() {
				@Override
				public void onCancel() {
				}

				@Override
				public void onError(UiError uierror) {
					// SDK errors are shown as a toast. Cancel and completion are ignored.
					Toast.makeText(getActivity(), uierror.errorMessage, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onComplete(Object obj) {
				}

			});
		} else if (aType == 4) {
			final Bundle params = new Bundle();
			params.putString("title", title);
			params.putString("summary", content);
			params.putString("appName", "微蜗居");
			params.putInt("req_type", 1);
			params.putString("targetUrl", url.startsWith("http://") ? url : "http://" + url);
			params.putInt("cflag", 0);
			params.putString("imageUrl", imageurl);
			mTencent.shareToQQ(this.getActivity(), params, new IUiListener() {
				@Override
				public void onCancel() {
				}

				@Override
				public void onError(UiError uierror) {
					Toast.makeText(getActivity(), uierror.errorMessage, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onComplete(Object obj) {
				}

			});
		}
	}
}
