/*
 * Displays items that can be exchanged for 蜜糖 score, shows the user's current score, and sends
 * exchange requests. onLoading shows a loading layout and fetches "/Capi/scoreMarket". onDataOk
 * swaps in the list built from response.prolist and the score from response.my_score. Each row
 * button carries its item id as a tag, and onClick posts "/Capi/scoreExchange" with the adapter as
 * the result listener. The adapter turns the result into a message for mHandler, which shows a
 * toast and, on success, fetches the market list again so the list and score are refreshed.
 */
package cn.com.pelralor.fragments;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.R;
import cn.com.pelralor.adapter.TreeNodeAdapter;

import com.drameria.data.DataWrap;
import com.drameria.data.ImageCache;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;

/**
 * <p>
 * Title:ExchangeFragment
 * </p>
 * <p>
 * Description:蜜糖兑换列表
 * </p>
 */
public class ExchangeFragment extends DataWrapFragment {
	private DataListAdapter mAdapter;
	private ListView mListView;
	private DataWrap mDataWrap;
	/**
	 * Created in onCreate. The adapter posts exchange results here, so the toasts and the reload
	 * run on the looper of the thread that created this Handler.
	 */
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 在主线程中处理兑换结果
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				doMessageHandler(msg);
				// Returning false also lets the Handler run its own handleMessage, which does
				// nothing because Handler is not subclassed here.
				return false;
			}
		});
	}

	/**
	 * what 0 means the exchange succeeded; what 1 means it failed, with the error text in obj. Any
	 * other code is ignored.
	 */
	private void doMessageHandler(Message message) {
		if (message.what == 0) {
			Toast.makeText(getActivity(), "兑换成功", Toast.LENGTH_SHORT).show();
			// Replaces mDataWrap with a fresh request for the market list, so the shown items and
			// score reflect the exchange.
			mDataWrap = createDataWrap("/Capi/scoreMarket");
			mDataWrap.obtain();
		} else if (message.what == 1) {
			String errorMsg = (String) message.obj;
			Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 控件正在加载数据
	 */
	@Override
	protected void onLoading(RelativeLayout aLayout) {
		View.inflate(aLayout.getContext(), R.layout.loadinglayout, aLayout);
		// 开始加载数据
		mDataWrap = createDataWrap("/Capi/scoreMarket");
		mDataWrap.obtain();
	}

	/**
	 * 填充缓存数据
	 */
	@Override
	protected void onCached(RelativeLayout aLayout, DataWrap aData) {
		super.onCached(aLayout, aData);
	}

	/**
	 * 填充后台加载的数据
	 */
	@Override
	protected void onDataOk(RelativeLayout aLayout, DataWrap aData) {
		super.onDataOk(aLayout, aData);
		TreeNodes dataNodes = aData.getDataNodes();
		// Removes the loading view added in onLoading before the list layout is inflated into the
		// same container; otherwise both would be stacked.
		aLayout.removeAllViews();
		View.inflate(getActivity(), R.layout.exchangelayout1, aLayout);
		mListView = (ListView) aLayout
				.findViewById(R.id.exchangelayout_listView);
		mAdapter = new DataListAdapter(getActivity(),
				dataNodes.returnTreeNode("response.prolist"), 1);
		mListView.setAdapter(mAdapter);
		TextView textView1 = (TextView) aLayout
				.findViewById(R.id.exchangelayout_text_score);
		textView1.setText(dataNodes.getTreeNode("response.my_score"));
	}

	/**
	 * 数据加载失败
	 */
	@Override
	protected void onFailed(RelativeLayout aLayout, String errorMessage,
			DataWrap aData) {
		super.onFailed(aLayout, errorMessage, aData);
	}

	/**
	 * 数据列表适配器
	 */
	private class DataListAdapter extends TreeNodeAdapter implements
			View.OnClickListener, OnMessageHandlerListener {
		public DataListAdapter(Context aContext, TreeNode aTreeNode, int aStep) {
			super(aContext, aTreeNode, aStep);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = View.inflate(getActivity(), R.layout.functionitem5, null);
			}
			// 绑定对象，与设置监听器
			TreeNode node = this.getItem(position);
			// The id is stored as the button's tag below, which is how onClick learns which item
			// to exchange.
			String id = node.getSubNodes().getTreeNode("id");
			TextView textView1 = (TextView) view
					.findViewById(R.id.item_text_f5_1);
			textView1.setText(node.getSubNodes().getTreeNode("score") + "蜜糖");

			TextView textView2 = (TextView) view
					.findViewById(R.id.item_text_f5_2);
			textView2.setText("￥" + node.getSubNodes().getTreeNode("price"));
			textView2.getPaint().setAntiAlias(true);
			// setFlags replaces the whole flag set, so anti-aliasing is named again next to the
			// strike-through that marks the price.
			textView2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

			ImageView imageView1 = (ImageView) view
					.findViewById(R.id.item_image_f5_1);
			// A new ImageCache is made for every bound row, and it loads pic_url into that row's
			// image.
			ImageCache imageCache = new ImageCache(mDataWrapContext,
					mDataWrapContext);
			imageCache.setUrl(node.getSubNodes().getTreeNode("pic_url"));
			imageCache.setImageView(imageView1);
			imageCache.load();

			Button button = (Button) view
					.findViewById(R.id.item_button_f5_1);
			button.setOnClickListener(this);
			button.setTag(id);
			return view;
		}

		@Override
		public void onClick(View v) {
			String tag = (String) v.getTag();
			DataWrap dataWrap = new DataWrap(getActivity(), mDataWrapContext,
					mDataWrapContext, "/Capi/scoreExchange", "id="+tag);
			dataWrap.setOnMessageHandlerListener(this);
			dataWrap.obtain();
		}

		@Override
		public void OnMessageHandler(Object sender, Message msg) {
			if (msg.what == 1) {
				mHandler.sendEmptyMessage(0);
			} else {
				DataWrap data = (DataWrap) msg.obj;
				String errorMsg = data.getDataNodes().getTreeNode("response.errmsg");
				Message message = new Message();
				message.what = 1;
				message.obj = errorMsg;
				mHandler.sendMessage(message);
			}
		}

	}
}
