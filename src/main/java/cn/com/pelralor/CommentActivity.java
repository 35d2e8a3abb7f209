/*
 * Lists the evaluations for one item, whose id, type and title arrive as intent extras. Once
 * WwjService connects, page 1 is requested. Success lays out the list through view; failure shows
 * a toast and closes the activity. When the total is larger than the rows received, a footer calls
 * loadMore, which fetches the next page with its own listener and appends its rows. The footer is
 * removed once every row is present, and the loading flag keeps a second page request from
 * starting while one is running.
 */
package cn.com.pelralor;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.adapter.TreeNodeAdapter;
import cn.com.pelralor.service.WwjService;

import com.drameria.data.DataWrap;
import com.drameria.data.ILoadImageListener;
import com.drameria.data.ImageCache;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataServiceConnection;
import com.drameria.service.context.DataWrapContext;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;
import com.drameria.utils.DPI;

public class CommentActivity extends Activity implements DataServiceConnection.IConnectedListener,
		OnMessageHandlerListener {
	private DataListAdapter mAdapter;
	private ListView mListView;
	private TextView mMoreView;

	private DataWrap mDataWrap;// 连接对象
	private DataWrapContext mDataWrapContext;
	private DataServiceConnection mConnection;
	private WwjService mService;

	/**
	 * Last page received. loadMore asks for the page after it and moves forward only on success.
	 * For example, if page 2 fails, the index stays 1 and the next tap asks for page 2 again.
	 */
	private int mCurrentIndex = 1;// 当前已加载到的页数
	private int mTotalCount;// 总评论数
	private boolean loading;// 是否正加载更多
	private String mID;
	private String mType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);

		mID = getIntent().getStringExtra("id");
		mType = getIntent().getStringExtra("type");

		mConnection = new DataServiceConnection(this);
		// 绑定连接服务
		final Intent intent = new Intent(this, WwjService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		startService(intent);

		// 返回按钮事件
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView textview = (TextView) findViewById(R.id.title);
		textview.setText(getIntent().getStringExtra("title") + "评价");
	}

	private void view(DataWrap aData) {
		TreeNodes node = aData.getDataNodes();
		// The total comes from response.total_list. Integer.parseInt throws on a missing or
		// non-numeric value.
		mTotalCount = Integer
				.parseInt(node.getTreeNode("response.total_list"));

		TreeNode orderList = node.returnTreeNode("response.orderlist");
		// An absent orderlist becomes an empty node, so the size check and the adapter still work.
		if (orderList == null) {
			orderList = new TreeNode();
		}

		if (mTotalCount > 0) {
			mListView = (ListView) findViewById(R.id.listView1);

			// 查看更多的评价
			if (mTotalCount > orderList.getSubNodes().size()) {
				// 加载更多
				mMoreView = new TextView(this);
				mMoreView.setGravity(Gravity.CENTER);
				int dip10 = DPI.dip2px(this, 10.0f);
				mMoreView.setPadding(0, dip10, 0, dip10);
				mMoreView.setTextColor(getResources().getColor(R.color.color12));
				mMoreView.setText("查看更多的评价");
				mMoreView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadMore();
					}
				});
				mListView.addFooterView(mMoreView);
			}

			mAdapter = new DataListAdapter(this, orderList, 1);
			mListView.setAdapter(mAdapter);
		} else {
			View layoutNoData = findViewById(R.id.layout_no_data);
			layoutNoData.setVisibility(View.VISIBLE);
			((TextView) layoutNoData.findViewById(R.id.textView_no_data_desc))
					.setText("暂无用户评价");
		}
		findViewById(R.id.loadinglayout).setVisibility(View.GONE);
	}

	private void loadMore() {
		// While a page is loading, further taps are ignored.
		if (!loading) {
			loading = true;
			mDataWrap = createDataWrap(mCurrentIndex + 1);
			mDataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener() {
				@Override
				public void OnMessageHandler(Object sender, Message msg) {
					DataWrap aData = (DataWrap) msg.obj;
					if (msg.what == 1) {
						mAdapter.addData(aData.getDataNodes().returnTreeNode("response.orderlist"));
						mAdapter.notifyDataSetChanged();
						mCurrentIndex++;
						// Once the adapter's count reaches the total, no page is left, so the
						// footer is removed.
						if (mTotalCount <= mAdapter.getCount()) {
							// 所有的记录加载完毕
							mListView.removeFooterView(mMoreView);
						}
					} else {
						Toast.makeText(CommentActivity.this, "查看更多评论失败",
								Toast.LENGTH_SHORT).show();
					}
					// The flag is cleared on success and on failure, so a failed page can be tried
					// again.
					loading = false;
				}
			});
			mDataWrap.obtain();
		}
	}

	@Override
	protected void onDestroy() {
		// mDataWrap holds the latest request, whether the first page or a later one.
		if (mDataWrap != null) {
			mDataWrap.closeTask();
		}

		// 解除绑定
		unbindService(mConnection);
		super.onDestroy();
	}

	@Override
	public void onServiceConnected(Service aService) {
		mService = (WwjService) aService;
		mDataWrapContext = mService.getDataWrapContext();

		// The first page is handled by this activity's own OnMessageHandler, unlike later pages,
		// which loadMore handles with its own listener.
		mDataWrap = createDataWrap(mCurrentIndex);
		mDataWrap.setOnMessageHandlerListener(this);
		mDataWrap.obtain();
	}

	private DataWrap createDataWrap(int aCurrentIndex) {
		return new DataWrap(this, mDataWrapContext, mDataWrapContext,
				"/Capi/getOrderEvaluation", "id=" + mID, "type=" + mType,
				"page=" + aCurrentIndex);
	}

	@Override
	public void OnMessageHandler(Object sender, Message msg) {
		DataWrap dataWrap = (DataWrap) msg.obj;
		if (msg.what == 1) {
			view(dataWrap);
			// Sets the counter back to the page just shown, so the next loadMore asks for page 2.
			mCurrentIndex = 1;
		} else {
			Toast.makeText(this, "打开评论失败，请重试", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * 用来给listview填充
	 * 
	 */
	private class DataListAdapter extends TreeNodeAdapter implements
			ILoadImageListener {

		public DataListAdapter(Context aContext, TreeNode aTreeNode, int aStep) {
			super(aContext, aTreeNode, aStep);
		}

		/**
		 * Fills a row with nickname, comment, time and evaluation. 好评 gets its own colour and
		 * icon, 中评 gets another, and any other value, null included, gets the third style.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = View.inflate(mContext, R.layout.component_comment_item,
						null);
			}

			TreeNode treeNode = getItem(position);

			TextView textView1 = (TextView) v.findViewById(R.id.item_text);
			textView1.setText(treeNode.getSubNodes().getTreeNode(
					"nickname"));

			TextView textView2 = (TextView) v.findViewById(R.id.item_text_content);
			textView2.setText(treeNode.getSubNodes().getTreeNode(
					"comment"));

			TextView textView3 = (TextView) v
					.findViewById(R.id.item_text_create_time);
			textView3.setText(treeNode.getSubNodes().getTreeNode(
					"create_time"));

			TextView textView4 = (TextView) v.findViewById(R.id.item_text_comment_level);
			textView4.setVisibility(View.VISIBLE);
			String evaluation = treeNode.getSubNodes().getTreeNode("evaluation");
			textView4.setText(evaluation);
			if ("好评".equals(evaluation)) {
				textView4.setTextColor(getResources().getColor(R.color.color12));
				textView4.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.comment_goog2, 0, 0, 0);
			} else if ("中评".equals(evaluation)) {
				textView4.setTextColor(getResources().getColor(R.color.color13));
				textView4.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.comment_medium1, 0, 0, 0);
			} else { // 差评
				textView4.setTextColor(getResources().getColor(R.color.color13));
				textView4.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.comment_bad1, 0, 0, 0);
			}

			ImageView image = (ImageView) v.findViewById(R.id.item_image);

			// A new loader is made on every getView call, recycled rows included, and it loads the
			// head picture into that row's ImageView.
			ImageCache imageCache = new ImageCache(mDataWrapContext,
					mDataWrapContext);
			imageCache.setComputeImage(false);// 这里不需要缩小按固定大小显示
			imageCache.setUrl(treeNode.getSubNodes().getTreeNode(
					"head_pic_url"));
			imageCache.setImageView(image);
			imageCache.load();

			return v;
		}

		@Override
		public void loadImageEnded(Object sender) {
			
		}
		
		/**
		 * Appends each subnode of a later page to the adapter's tree in order. A null page adds
		 * nothing.
		 */
		public void addData(TreeNode aNode){
			if (aNode != null) {
				for (int i = 0; i < aNode.getSubNodes().size(); i++) {
					mTreeNode.AddSubNode(aNode.getSubNodes().getTreeNode(i));
				}
			}
		}
	}
}
