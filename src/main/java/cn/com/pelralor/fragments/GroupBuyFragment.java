/*
 * Fetches the group-buy list and shows it in a pull-to-refresh list, where each row has price,
 * struck-through original price, a picture and a button. One Handler issues the list request, both
 * for the first load and for every pull-down, and the response arrives in onDataOk. The first
 * response builds the layout and adapter. Later ones swap the adapter's tree and end the refresh.
 * Pull-up does nothing. A row's button opens the detail screen with that row's id and name.
 */
package cn.com.pelralor.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.pelralor.GroupBuyDetailActivity;
import cn.com.pelralor.R;
import cn.com.pelralor.adapter.TreeNodeAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.drameria.data.DataWrap;
import com.drameria.data.ImageCache;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;

public class GroupBuyFragment extends DataWrapFragment {

	private PullToRefreshListView mListView;
	private DataWrap mDataWrap;
	/**
	 * Every message it receives starts a fresh list request; onLoading and the pull-down listener
	 * both send to it.
	 */
	private Handler mHandler;
	private DataListAdapter mAdapter;

	@Override
	protected void onLoading(RelativeLayout aLayout) {
		View.inflate(aLayout.getContext(), R.layout.loadinglayout, aLayout);
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// A new request object replaces mDataWrap on each message.
				mDataWrap = createDataWrap("/AppApi/tuan_list");
				mDataWrap.obtain();
				return false;
			}
		});
		// A zero delay still posts through the message queue, so the request starts after
		// onLoading has returned.
		mHandler.sendEmptyMessageDelayed(0, 0);
	}

	@Override
	protected void onCached(RelativeLayout aLayout, DataWrap aData) {
		super.onCached(aLayout, aData);
	}

	@Override
	protected void onDataOk(RelativeLayout aLayout, DataWrap aData) {
		super.onDataOk(aLayout, aData);

		TreeNodes dataNodes = aData.getDataNodes();
		// Only the first response builds the list and adapter. Later responses give the adapter
		// the new list and end the refresh indicator.
		if (mListView == null) {
			aLayout.removeAllViews();
			View.inflate(getActivity(), R.layout.groupbylayout1, aLayout);
			mListView = (PullToRefreshListView) aLayout.findViewById(R.id.listView1);
			mAdapter = new DataListAdapter(getActivity(), dataNodes.returnTreeNode("response.list"), 1);
			mListView.setAdapter(mAdapter);
			mListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					// Re-requests the list; the spinner is stopped in onDataOk's else branch when
					// the new data arrives.
					mHandler.sendEmptyMessageDelayed(0, 0);
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

				}
			});
		} else {
			mAdapter.setTreeNode(dataNodes.returnTreeNode("response.list"));
			// The adapter is set again after its tree is swapped, so the list redraws from the new
			// data.
			mListView.setAdapter(mAdapter);
			mListView.onRefreshComplete();
		}
	}

	@Override
	protected void onFailed(RelativeLayout aLayout, String errorMessage, DataWrap aData) {
		super.onFailed(aLayout, errorMessage, aData);
	}

	/**
	 * Rows come from the children of response.list, and the adapter itself is the click listener
	 * for every row button.
	 */
	private class DataListAdapter extends TreeNodeAdapter implements OnClickListener {

		public DataListAdapter(Context aContext, TreeNode aTreeNode, int aStep) {
			super(aContext, aTreeNode, aStep);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row view is reused, and every field below is rewritten, so no value is
			// left over from the previous row.
			if (view == null) {
				view = View.inflate(getActivity(), R.layout.functionitem8, null);
			}
			TreeNode node = getItem(position);
			TextView textView1 = (TextView) view.findViewById(R.id.item_text_f8_1);
			textView1.setText("￥"+node.getSubNodes().getTreeNode("price"));
			
			TextView textView2 = (TextView) view.findViewById(R.id.item_text_f8_2);
			textView2.setText("￥"+node.getSubNodes().getTreeNode("original_price"));
			textView2.getPaint().setAntiAlias(true);
			textView2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			
			ImageView imageView = (ImageView) view.findViewById(R.id.item_image_f8_1);
			// A new ImageCache is made on every getView call, including for recycled rows.
			ImageCache imageCache = new ImageCache(mDataWrapContext, mDataWrapContext);
			imageCache.setUrl(node.getSubNodes().getTreeNode("pro_pic_url"));
			imageCache.setImageView(imageView);
			imageCache.load();
			Button btn = (Button) view.findViewById(R.id.item_button_f8_1);
			// The row's node travels in the button tag, so the one shared listener knows which
			// product was tapped.
			btn.setTag(node);
			btn.setOnClickListener(this);
			return view;
		}

		@Override
		public void onClick(View v) {
			// Reads id and name from the tagged node and passes them as "id" and "name" extras to
			// the detail screen.
			TreeNode node = (TreeNode) v.getTag();
			String id = node.getSubNodes().getTreeNode("id");
			String name = node.getSubNodes().getTreeNode("name");
			Intent intent = new Intent(getActivity(), GroupBuyDetailActivity.class);
			intent.putExtra("id", id);
			intent.putExtra("name", name);
			getActivity().startActivity(intent);
		}

	}

}
