/*
 * Lists special products from "/Capi/specialProduct" in a paged ListView. After WwjService binds,
 * doObtain fetches the first page, and OnMessageHandler passes a success to initView. initView
 * replaces mData and, on its first run, sets up the list with its scroll and click listeners. When
 * scrolling stops and more pages may exist, a page + 1 request is routed to doMessageHandler,
 * which appends its rows and advances page. mData, page, more and loading are shared by these
 * paths, and getData resets more from each page's size.
 */
package cn.com.pelralor;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.bean.ProInfo;
import cn.com.pelralor.service.WwjService;
import cn.com.pelralor.service.context.WwjDataWrapContext;

import com.drameria.data.DataWrap;
import com.drameria.data.ImageCache;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataServiceConnection;
import com.drameria.tree.TreeNode;

import java.util.ArrayList;

/**
 * 微蜗居特色商品
 */
public class SpecialProductActivity extends FragmentActivity implements
		DataServiceConnection.IConnectedListener, OnMessageHandlerListener {
	private DataServiceConnection mConnection;
	private DataWrap mDataWrap;
	private WwjService mService;
	private WwjDataWrapContext mDataWrapContext;

	/**
	 * Backing list for the adapter: replaced by first-page results, appended to by later pages.
	 */
	private ArrayList<ProInfo> mData = new ArrayList<ProInfo>();
	/**
	 * True when the last parsed page held at least 10 items, meaning another page may exist.
	 */
	private boolean more = true;
	/**
	 * Last page number loaded; the next request asks for page + 1.
	 */
	private int page = 1;
	/**
	 * Set while a next-page request is in flight so no second one starts; cleared by
	 * doMessageHandler or by a first-page reload.
	 */
	private boolean loading;
	private ListView mListView;
	private DataListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_special_product);
		mConnection = new DataServiceConnection(this);
		Intent intent = new Intent(this, WwjService.class);
		bindService(intent, mConnection, BIND_AUTO_CREATE);
		startService(intent);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onServiceConnected(Service service) {
		mService = (WwjService) service;
		mDataWrapContext = mService.getDataWrapContext();
		doObtain();
	}

	/**
	 * Each call creates a new DataWrap and replaces mDataWrap, so onDestroy closes only the latest
	 * request.
	 */
	private void doObtain() {
		mDataWrap = new DataWrap(this, mDataWrapContext, mDataWrapContext,
				"/Capi/specialProduct");
		mDataWrap.setOnMessageHandlerListener(this);
		mDataWrap.obtain();
	}

	/**
	 * Handles first-page results. The first call builds the list, its listeners and the visible
	 * state; later calls, after a reload, reset page to 1, clear loading and refresh the adapter.
	 */
	private void initView(DataWrap data) {
		mData.clear();
		mData.addAll(getData(data));

		if (mListView == null) {
			mListView = (ListView) findViewById(R.id.listview);
			mListView.setAdapter(mAdapter = new DataListAdapter());
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					// The next page loads only when scrolling comes to rest, not at a scroll
					// position; e.g. after page 1 with more true it requests "page=2".
					if (scrollState == SCROLL_STATE_IDLE) {// 滚动停止时
						if (!loading && more) {
							loading = true;
							mDataWrap = new DataWrap(
									SpecialProductActivity.this,
									mDataWrapContext, mDataWrapContext,
									"/Capi/specialProduct", "page="
											+ (page + 1));
							// A separate listener routes these results to doMessageHandler, which
							// appends, rather than to OnMessageHandler, which replaces.
							mDataWrap
									.setOnMessageHandlerListener(new OnMessageHandlerListener() {

										@Override
										public void OnMessageHandler(
												Object sender, Message message) {
											doMessageHandler(message);
										}
									});
							mDataWrap.obtain();
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

				}
			});
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The placeholder row yields null here, so tapping it does nothing.
					Object obj = parent.getItemAtPosition(position);
					if (obj instanceof ProInfo) {
						Intent intent = new Intent(
								SpecialProductActivity.this,
								TuandetailActivity.class);
						intent.putExtra("id", mData.get(position).id);
						startActivity(intent);
					}
				}
			});
			mListView.setVisibility(View.VISIBLE);
			findViewById(R.id.loadinglayout).setVisibility(View.GONE);
			findViewById(R.id.reload).setVisibility(View.GONE);
		} else {
			page = 1;
			loading = false;
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Parses the children of response.prolist into ProInfo objects; a missing or empty list gives
	 * an empty result. As a side effect it sets more, e.g. 10 items gives true and 7 gives false.
	 */
	private ArrayList<ProInfo> getData(DataWrap data) {
		TreeNode list = data.getDataNodes().returnTreeNode(
				"response.prolist");
		ArrayList<ProInfo> tmpList = new ArrayList<ProInfo>();
		if (list != null && list.getSubNodes().size() > 0) {
			for (int i = 0; i < list.getSubNodes().size(); i++) {
				TreeNode node = list.getSubNodes().getTreeNode(i);
				ProInfo info = new ProInfo();
				info.id = node.getSubNodes().getTreeNode("id");
				info.name = node.getSubNodes().getTreeNode("name");
				info.address = node.getSubNodes().getTreeNode("address");
				info.price = node.getSubNodes().getTreeNode("price");
				info.pic_url = node.getSubNodes().getTreeNode("pic_url");
				info.sale_sum = node.getSubNodes().getTreeNode("sale_sum");
				tmpList.add(info);
			}
		}
		if (tmpList.size() >= 10) {
			more = true;
		} else {
			more = false;
		}
		return tmpList;
	}

	@Override
	protected void onDestroy() {
		if (mDataWrap != null) {
			mDataWrap.closeTask();
		}
		unbindService(mConnection);
		super.onDestroy();
	}

	@Override
	public void OnMessageHandler(Object sender, Message msg) {
		// A failed first-page load swaps the loading view for a reload panel, whose button shows
		// loading again and retries doObtain.
		DataWrap datawrap = (DataWrap) msg.obj;
		if (datawrap.getCommandType().equals("/Capi/specialProduct")) {
			if (msg.what == 1) {
				initView(datawrap);
			} else {
				findViewById(R.id.loadinglayout).setVisibility(View.GONE);
				View v = findViewById(R.id.reload);
				v.setVisibility(View.VISIBLE);
				v.findViewById(R.id.btn_reload).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								findViewById(R.id.loadinglayout).setVisibility(
										View.VISIBLE);
								findViewById(R.id.reload).setVisibility(
										View.GONE);
								doObtain();
							}
						});
			}
		}
	}

	/**
	 * Rows are appended only while loading is true, so a page arriving after initView cleared
	 * loading is dropped. page advances only on success, a failure shows a toast, and loading is
	 * cleared in both cases.
	 */
	private void doMessageHandler(Message msg) {
		DataWrap dataWrap = (DataWrap) msg.obj;
		if (dataWrap.getCommandType().equals("/Capi/specialProduct")) {
			if (msg.what == 1) {
				if (loading) {
					mData.addAll(getData(dataWrap));
					page++;
					mAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, dataWrap.getError(), Toast.LENGTH_SHORT)
						.show();
			}
			loading = false;
		}
	}

	/**
	 * Shows one "no data" placeholder row when mData is empty, otherwise one row per product; the
	 * two view types keep recycled views of each layout apart.
	 */
	private class DataListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// An empty list still reports one row, which is the placeholder.
			return (mData != null && mData.size() != 0) ? mData.size() : 1;
		}

		@Override
		public Object getItem(int position) {
			// The placeholder row has no item.
			return mData.size() != 0 ? mData.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return (mData != null && mData.size() != 0) ? 1 : 0;
		}

		@Override
		public int getViewTypeCount() {

			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			if (type == 0) {
				if (convertView == null) {
					convertView = View.inflate(SpecialProductActivity.this,
							R.layout.component_no_data2, null);
					// Resource 0 removes the placeholder's background.
					convertView.setBackgroundResource(0);
				}
				((TextView) convertView
						.findViewById(R.id.textView_no_data_desc))
						.setText("暂无特色产品");
			} else {
				if (convertView == null) {
					convertView = View.inflate(SpecialProductActivity.this,
							R.layout.list_item_special_product, null);
				}
				ProInfo info = mData.get(position);
				TextView textName = (TextView) convertView
						.findViewById(R.id.item_text_name);
				textName.setText(info.name);

				TextView textAddress = (TextView) convertView
						.findViewById(R.id.item_text_address);
				textAddress.setText(info.address);

				TextView textPrice = (TextView) convertView
						.findViewById(R.id.item_text_price);
				textPrice.setText("￥" + info.price);

				TextView textSum = (TextView) convertView
						.findViewById(R.id.item_text_sale_sum);
				textSum.setText("销量：" + info.sale_sum);

				ImageView imageView = (ImageView) convertView
						.findViewById(R.id.item_image_logo);
				// Each bound row creates its own ImageCache to load pic_url into the image,
				// falling back to wwj1 on error.
				ImageCache imageCache = new ImageCache(mDataWrapContext,
						mDataWrapContext);
				imageCache.setComputeImage(true);
				imageCache.setUrl(info.pic_url);
				imageCache.setErrorImageResource(R.drawable.wwj1);
				imageCache.setImageView(imageView);
				imageCache.load();
			}
			return convertView;
		}

	}
}
