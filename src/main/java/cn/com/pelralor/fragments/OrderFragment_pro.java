/*
 * Shows a paged list of product orders and lets the user act on each one. The first page comes as
 * a serialized TreeNode in the fragment arguments. Pull-to-refresh, the broadcast receiver and
 * successful order actions reload the list from the start, while a pause in scrolling after a full
 * page asks for the next page. Answers to list requests reach onDataOk or onFailed, which share
 * first_page, more and page to decide whether to replace or append rows and which page to ask for
 * next. DataListAdapter draws each order from its status text, tags its buttons with the order id
 * and an action code, and handles the answers to those actions itself.
 */
package cn.com.pelralor.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.OrderActivity;
import cn.com.pelralor.OrderDetailActivity;
import cn.com.pelralor.OrderListActivity;
import cn.com.pelralor.R;
import cn.com.pelralor.adapter.TreeNodeAdapter;
import cn.com.pelralor.dialog.WwjCommentDialog;
import cn.com.pelralor.dialog.WwjDialog;
import cn.com.pelralor.utils.SharedPreferencesUtil;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.drameria.data.DataWrap;
import com.drameria.data.ImageCache;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.tree.TreeNode;

public class OrderFragment_pro extends DataWrapFragment{
	/**
	 * Holds the rows on screen; onDataOk either swaps its tree or appends to it.
	 */
	private DataListAdapter mAdapter;
	private CallReceiver mCallReceiver;
	private PullToRefreshListView mListView;
	/**
	 * Always the most recent request. Each refresh, page fetch or order action overwrites it, so
	 * onDestroy can close only the latest one.
	 */
	private DataWrap mDataWrap;
	private OrderActivity mParentActivity;
	/**
	 * True only when the last list answer had at least 10 rows and no next-page request is
	 * pending.
	 */
	private boolean more = false;
	/**
	 * Number of the next page to request; 2 right after any first-page load.
	 */
	private int page = 1;
	/**
	 * Set true just before a reload from the start and cleared by onDataOk or onFailed, so it
	 * tells them whether to replace or append the rows.
	 */
	private boolean first_page;
	
	public OrderFragment_pro() {
	}
	
	@SuppressLint("ValidFragment")
	public OrderFragment_pro(OrderActivity container) {
		// mParentActivity is set only by this constructor, and the dialog actions in the adapter
		// call it.
		mParentActivity = container;
	}
	
	@SuppressLint("ValidFragment")
	public OrderFragment_pro(DataWrapFragment fragment) {
	}
	
	/**
	 * Registers the receiver on the host activity here so it pairs with the unregister in
	 * onDestroy on that same activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mCallReceiver = new CallReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.CallProOrderReceiver");
		getActivity().registerReceiver(mCallReceiver, filter);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With a null root the third argument has no effect, and the view comes back unattached
		// for the fragment manager to add.
		final View outView = inflater.inflate(R.layout.fragment_order, null, true);

		mListView = (PullToRefreshListView) outView.findViewById(R.id.order_listView);
		mListView.setPullToRefreshOverScrollEnabled(false);
		// The same "orderPro" key is used for the refresh time stored in onDataOk.
		mListView.setInterfaceID("orderPro");

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Reloads from the start with no page parameter. first_page makes the answer
				// replace the rows and reset page to 2.
				mDataWrap = createDataWrap("/Capi/orderlist", "type=product");
				mDataWrap.obtain();
				
				first_page = true;
				
			}});
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fetches the next page only when the list has come to rest and the last page was
				// full. first_page stays false, so onDataOk appends the rows. more is off until that
				// page answers, so another rest does not ask for the same page again.
				if(scrollState == SCROLL_STATE_IDLE && more){
					more = false;
					// Built directly with this fragment as listener, so the answer comes back
					// through OnMessageHandler into onDataOk or onFailed. Example: after a host
					// list of 10 rows, this asks for page=2, and a successful answer moves page to
					// 3.
					mDataWrap = new DataWrap(getActivity(), mDataWrapContext, mDataWrapContext, "/Capi/orderlist","type=product", "page="+page);
					mDataWrap.setOnMessageHandlerListener(OrderFragment_pro.this);
					mDataWrap.obtain();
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
				// Null on the "no orders" placeholder row, since getItem returns null for it, so
				// tapping that row does nothing.
				Object item = parent.getItemAtPosition(position);
				if (null != item) {
					TreeNode node = (TreeNode) item;
					Intent intent = new Intent(getActivity(),
							OrderDetailActivity.class);
					// Passes the tapped order's id and no fields to the detail screen.
					intent.putExtra("orderid", node.getSubNodes().getTreeNode(
							"id"));
					intent.putExtra("no", node.getSubNodes().getTreeNode("no"));
					startActivity(intent);
				}
			}
		});

		//获得从主页面传來的TreeNode数据
		TreeNode data = (TreeNode) getArguments().getSerializable("data");
		// The host's list is page 1: a full one goes on with page 2 when scrolling stops.
		more = data != null && data.getSubNodes().size() >= 10;
		// Set even when more is false, so a later pull-to-refresh starts counting again from 2 in
		// onDataOk.
		page = 2;
		
		// A null data tree is allowed; the adapter then shows the placeholder row.
		mAdapter = new DataListAdapter(getActivity(), data, 1);
		mListView.setAdapter(mAdapter);

		return outView;
	}

	@Override
	protected void onLoading(RelativeLayout aLayout) {
		
	}

	@Override
	protected void onCached(RelativeLayout aLayout, DataWrap aData) {
		
	}

	
	@Override
	protected void onDataOk(RelativeLayout aLayout, DataWrap aData) {
		super.onDataOk(aLayout, aData);
		// Row list of the answer; may be null, which leaves more false and appends nothing.
		TreeNode node = aData.getDataNodes().returnTreeNode("response.product_orderlist");
		// Ten rows is treated as a full page. Example: 10 rows sets more true and allows another
		// fetch; 4 rows sets more false and stops paging.
		if (node != null && node.getSubNodes().size() >= 10) {
			more = true;
		} else {
			more = false;
		}
		// A first-page answer always leads to page 2. A following page moves on by one, e.g. 2 to
		// 3.
		if (first_page) {
			page = 2;
		} else {
			page++;
		}
		// When the host sent no data, the first answer becomes the tree whichever request it was.
		if (mAdapter.getTreeNode() == null) {
			mAdapter.setTreeNode(node);
		} else {
			// A reload replaces the rows outright, dropping any pages appended before.
			if (first_page) {
				mAdapter.setTreeNode(node);
			} else {
				// Appends each row of the new page to the existing tree. Example: 10 rows shown
				// plus a 4-row page gives 14.
				if (node != null) {
					//设为父级树的子级
					for (int i = 0; i < node.getSubNodes().size(); i++)
						mAdapter.getTreeNode().AddSubNode(
								node.getSubNodes().getTreeNode(i));
					// Needed because AddSubNode changes the tree in place without going through
					// the adapter's setter.
					mAdapter.notifyDataSetChanged();
				}
			}
		}
		// Cleared so the next answer, unless a new reload sets it again, counts as a following
		// page.
		first_page = false;
		//更新上次刷新时间
		SharedPreferencesUtil.setRefreshTime(this.getActivity(),"orderPro", System.currentTimeMillis());
	}

	@Override
	protected void onFailed(RelativeLayout aLayout, String aErrorMessage, DataWrap aData) {
		// The shown list stays. A failed next page is asked for again at the next rest; after a
		// failed first page the next response is a following page again.
		if (!first_page) {
			more = true;
		}
		first_page = false;
	}

	
	@Override
	public void OnMessageHandler(Object sender, Message msg) {
		// Runs after every list answer, success or failure, so the pull-to-refresh indicator
		// always stops.
		super.OnMessageHandler(sender, msg);
		mListView.onRefreshComplete();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	/*==============================================================
	 * 销毁调用
	 * ==============================================================*/
	@Override
	public void onDestroy() {
		if (mDataWrap != null) {
			// Closes only the request held last; earlier ones have already been overwritten.
			mDataWrap.closeTask();
		}
		// Must run while getActivity() still returns the activity the receiver was registered on
		// in onCreate.
		getActivity().unregisterReceiver(mCallReceiver);
		super.onDestroy();
	}
	
	
	/*
	 * ListView数据适配器
	 */
	private class DataListAdapter extends TreeNodeAdapter implements View.OnClickListener, OnMessageHandlerListener {

		public DataListAdapter(Context aContext, TreeNode aTreeNode, int aStep) {
			super(aContext, aTreeNode, aStep);
		}

		@Override
		public int getCount() {
			// Reports one row for a null or empty tree so the placeholder is shown instead of an
			// empty list.
			return mTreeNode != null && mTreeNode.getSubNodes().size() != 0 ? mTreeNode.getSubNodes().size() : 1;
		}

		@Override
		public TreeNode getItem(int position) {
			return mTreeNode != null && mTreeNode.getSubNodes().size() != 0 ? mTreeNode.getSubNodes().getTreeNode(position) : null;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		/**
		 * All rows share one type at a time: 0 for the placeholder, 1 for orders. With two view
		 * types declared, a recycled view always matches its layout.
		 */
		@Override
		public int getItemViewType(int position) {
			return mTreeNode != null && mTreeNode.getSubNodes().size() != 0 ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View outView = convertView;
			final int viewType = getItemViewType(position);
			if(viewType == 0){
				if(null == outView){
					outView = View.inflate(getActivity(), R.layout.component_no_data, null);
					// Removes the placeholder layout's own background.
					outView.setBackgroundResource(0);
				}
				final TextView textview = (TextView) outView.findViewById(R.id.textView_no_data_desc);
				textview.setText("暂无商品订单");
			} else {
			if (null == outView) {
				outView = View.inflate(getActivity(),
						R.layout.component_order_pro_item, null);
			}
			
			// Never null here, because type 1 means the tree has rows.
			TreeNode aTreeNode = getItem(position);
			

			// 订单生成时间
			TextView orderCreateTime = (TextView) outView
					.findViewById(R.id.item_text_order_create_time);
			orderCreateTime.setText("下单时间:"
					+ aTreeNode.getSubNodes().getTreeNode("create_time"));

			// 店铺名称
			TextView shopName = (TextView) outView.findViewById(R.id.item_text);
			shopName.setText(aTreeNode.getSubNodes().getTreeNode("shop_name"));

			// 购买商品
			TextView title = (TextView) outView
					.findViewById(R.id.item_text_order_title);
			title.setText("购买商品："
					+ aTreeNode.getSubNodes().getTreeNode("order_title"));

			// 订单费用
			TextView orderPrice = (TextView) outView
					.findViewById(R.id.item_text_order_price);
			orderPrice.setText("￥"
					+ aTreeNode.getSubNodes().getTreeNode("orderform_price"));

			// 送达时间
			TextView orderTime = (TextView) outView
					.findViewById(R.id.item_text_order_time);
			// Arrival time is always hidden for product orders.
			orderTime.setText("");
			orderTime.setVisibility(View.GONE);

			// 订单状态
			TextView textViewStatus = (TextView) outView
					.findViewById(R.id.item_text_order_status);
			// 订单进展情况
			TextView textViewStatus1 = (TextView) outView
					.findViewById(R.id.textView_order_status_1);
			TextView textViewStatus2 = (TextView) outView
					.findViewById(R.id.textView_order_status_2);
			TextView textViewStatus3 = (TextView) outView
					.findViewById(R.id.textView_order_status_3);
			ImageView imageViewPropress1 = (ImageView) outView
					.findViewById(R.id.imageView_order_propress_1);
			ImageView imageViewPropress2 = (ImageView) outView
					.findViewById(R.id.imageView_order_propress_2);

			TextView orderComment = (TextView) outView
					.findViewById(R.id.item_text_order_comment);
			// Hidden by default because views are recycled; each branch that uses it shows it
			// again.
			orderComment.setVisibility(View.GONE);
			// One listener serves every button; the tag set below decides the action.
			textViewStatus.setOnClickListener(this);
			// Every row must carry a status, since equals is called on it directly below.
			String status = aTreeNode.getSubNodes().getTreeNode("status");

			String id = aTreeNode.getSubNodes().getTreeNode("id");
			// The tag format is "<id>_<code>". The codes are 0 cancel, 1 remind, 2 evaluate, 3
			// reorder and 4 confirm receipt, and onClick splits the tag on "_". An id containing
			// "_" would shift the code.
			if (status.equals("待支付")||status.equals("等待商家确认")) {
				orderComment.setText(status);
				orderComment.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						0);
				orderComment.setVisibility(View.VISIBLE);

				// Cancelling is offered only while the order is unpaid; otherwise the button is
				// hidden.
				if ("未支付".equals(aTreeNode.getSubNodes().getTreeNode(
						"pay_status"))) {
					textViewStatus.setText("取消订单");
					textViewStatus.setTextColor(0xFF31BD80);
					textViewStatus
							.setBackgroundResource(R.drawable.shape_st131bd80_c7_so00ffffff);
					textViewStatus.setTag(id + "_0");
					textViewStatus.setVisibility(View.VISIBLE);
				} else {
					textViewStatus.setVisibility(View.GONE);
				}

				
				textViewStatus1.setTextColor(0xffff6633);
				if(status.equals("待支付"))
				{
					textViewStatus1.setText("待支付");
					textViewStatus1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_order_ing, 0, 0);
					
				}else
				{
					textViewStatus1.setText("待确认");
					textViewStatus1.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_order_ing, 0, 0);
				}
					
				textViewStatus2.setTextColor(0xFF888888);
				textViewStatus2.setText("待服务");
				textViewStatus2.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_order_unfinish, 0, 0);
				textViewStatus3.setTextColor(0xFF888888);
				textViewStatus3.setText("未完成");
				textViewStatus3.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_order_unfinish, 0, 0);
				imageViewPropress1
						.setBackgroundResource(R.drawable.line_order_unfinish);
				imageViewPropress2
						.setBackgroundResource(R.drawable.line_order_unfinish);

				
			}
			else if (status.equals("商家已确认") || status.equals("配送中")
					|| status.equals("服务中")) {
				textViewStatus.setText("确认收货");
				textViewStatus.setTextColor(0xFF31BD80);
				textViewStatus
						.setBackgroundResource(R.drawable.shape_st131bd80_c7_so00ffffff);
				textViewStatus.setTag(id + "_4");
				textViewStatus.setVisibility(View.VISIBLE);

				
				textViewStatus1.setTextColor(0xFF31BD80);
				textViewStatus1.setText("已下单");
				textViewStatus1.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_order_finish, 0, 0);
				textViewStatus2.setTextColor(0xffff6633);
				textViewStatus2.setText("服务中");
				textViewStatus2.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_order_ing, 0, 0);
				textViewStatus3.setTextColor(0xFF888888);
				textViewStatus3.setText("完成");
				textViewStatus3.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_order_unfinish, 0, 0);
				imageViewPropress1
						.setBackgroundResource(R.drawable.line_order_finish);
				imageViewPropress2
						.setBackgroundResource(R.drawable.line_order_unfinish);
			}else if (status.equals("交易完成")) {
				orderComment.setText(status);
				orderComment.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						0);
				orderComment.setVisibility(View.VISIBLE);

				String evaluation = aTreeNode.getSubNodes().getTreeNode(
						"evaluation");
				// Compares with the literal text "null", not a Java null, for an order with no
				// evaluation yet.
				if ("null".equals(evaluation)) {
					textViewStatus.setText("评价");
					textViewStatus.setTag(id + "_2");
					textViewStatus.setVisibility(View.VISIBLE);
				}else
				{
					textViewStatus.setText("再来一单");
					textViewStatus.setTag(id + "_3");
					textViewStatus.setVisibility(View.VISIBLE);
					if ("好评".equals(evaluation)) {
						orderComment.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.comment_goog2, 0, 0, 0);
					} else if ("中评".equals(evaluation)) {
						orderComment.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.comment_medium1, 0, 0, 0);
					} else if ("差评".equals(evaluation)) {
						orderComment.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.comment_bad1, 0, 0, 0);
					}
					orderComment.setText(evaluation);
					orderComment.setVisibility(View.VISIBLE);
				}
				
				
				// Colour and border are applied after either branch, so the evaluate and reorder
				// buttons look alike.
				textViewStatus.setTextColor(0xFFff6633);
				textViewStatus
						.setBackgroundResource(R.drawable.shape_st1ff6633_c7_so00ffffff);

				
				textViewStatus1.setTextColor(0xFF888888);
				textViewStatus1.setText("已下单");
				textViewStatus1.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_order_finish, 0, 0);
				textViewStatus2.setTextColor(0xFF888888);
				textViewStatus2.setText("已服务");
				textViewStatus2.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_order_finish, 0, 0);
				textViewStatus3.setTextColor(0xffff6633);
				textViewStatus3.setText("完成");
				textViewStatus3.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_order_finish3, 0, 0);
				imageViewPropress1
						.setBackgroundResource(R.drawable.line_order_finish);
				imageViewPropress2
						.setBackgroundResource(R.drawable.line_order_finish);
			} else if (status.equals("订单已取消")) {
				orderComment.setText(status);
				orderComment.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						0);
				orderComment.setVisibility(View.VISIBLE);

				textViewStatus.setVisibility(View.GONE);

				textViewStatus1.setTextColor(0xFF31BD80);
				textViewStatus1.setText("已下单");
				textViewStatus1.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_order_finish, 0, 0);
				textViewStatus2.setTextColor(0xFF888888);
				textViewStatus2.setText("已取消");
				textViewStatus2.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_order_unfinish, 0, 0);
				textViewStatus3.setTextColor(0xFF888888);
				textViewStatus3.setText("未完成");
				textViewStatus3.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_order_unfinish, 0, 0);
				imageViewPropress1
						.setBackgroundResource(R.drawable.line_order_finish);
				imageViewPropress2
						.setBackgroundResource(R.drawable.line_order_unfinish);
			}else if (status.equals("已退款")) {
				textViewStatus.setVisibility(View.GONE);

				textViewStatus1.setTextColor(0xFF888888);
				textViewStatus1.setText("已下单");
				textViewStatus1.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_order_unfinish, 0, 0);
				textViewStatus2.setTextColor(0xFF888888);
				textViewStatus2.setText("已取消");
				textViewStatus2.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_order_unfinish, 0, 0);
				textViewStatus3.setTextColor(0xFF888888);
				textViewStatus3.setText("未完成");
				textViewStatus3.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_order_unfinish, 0, 0);
				imageViewPropress1
						.setBackgroundResource(R.drawable.line_order_unfinish);
				imageViewPropress2
						.setBackgroundResource(R.drawable.line_order_unfinish);

				orderComment.setText("已退款");
				orderComment.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						0);
				orderComment.setVisibility(View.VISIBLE);
			} else {
				// 其他状态：全部显示为未完成
				textViewStatus.setVisibility(View.GONE);

				textViewStatus1.setTextColor(0xFF888888);
				textViewStatus1.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_order_unfinish, 0, 0);
				textViewStatus2.setTextColor(0xFF888888);
				textViewStatus2.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_order_unfinish, 0, 0);
				textViewStatus3.setTextColor(0xFF888888);
				textViewStatus3.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.ic_order_unfinish, 0, 0);
				imageViewPropress1
						.setBackgroundResource(R.drawable.line_order_unfinish);
				imageViewPropress2
						.setBackgroundResource(R.drawable.line_order_unfinish);
			}

			TextView textViewRemind = (TextView) outView
					.findViewById(R.id.item_text_order_remind);
			// The remind button is hidden for finished, cancelled or refunded orders, for any
			// status containing 评价, and for unpaid orders not paid on delivery. It is shown
			// otherwise. Example: pay_method "delivery" with 未支付 still shows it.
			if (status.equals("交易完成") || status.equals("订单已取消") || status.contains("评价")||status.equals("已退款")) {
				textViewRemind.setVisibility(View.GONE);
			} else if (!"delivery".equals(aTreeNode.getSubNodes().getTreeNode(
					"pay_method"))
					&& "未支付".equals(aTreeNode.getSubNodes().getTreeNode(
							"pay_status"))) {
				textViewRemind.setVisibility(View.GONE);
			}
			 else {
					textViewRemind.setVisibility(View.VISIBLE);
					textViewRemind.setText("催单");
					textViewRemind.setTag(id + "_1");
					// The listener and the "_1" tag are set only when the button is visible.
					textViewRemind.setOnClickListener(this);
				}

			ImageView imageView = (ImageView) outView
					.findViewById(R.id.item_image);

			// A new loader per getView call, bound to this row's ImageView and the row's pic_url.
			ImageCache imageItem = new ImageCache(mDataWrapContext, mDataWrapContext);
			imageItem.setComputeImage(true);
			imageItem
					.setUrl(aTreeNode.getSubNodes().getTreeNode("pic_url"));
			imageItem.setImageView(imageView);
			imageItem.load();
		}
			return outView;
		}

		@Override
		public void onClick(View v) {
			// Expects the "<id>_<code>" tag written in getView; tag[1] selects the action.
			String[] tag = v.getTag().toString().split("_");
			if ("0".equals(tag[1])) {
				final String id = tag[0];
				
				// Dialog width is 3.5/4 of the screen, e.g. 1080 px gives 945.
				int w = (int) (mDataWrapContext.getScreenWidth() * 3.5 / 4D);
				WwjDialog dialog = new WwjDialog(getActivity(), R.style.MyDialog, w);
				dialog.show();
				dialog.setMessage("确定要取消订单？");
				dialog.setButton1Text("取消");
				dialog.setButton2Text("确定");
				// The request is sent only from the confirm button; the other button adds no
				// listener here.
				dialog.setOnButton2Click(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						executeTask("/Capi/orderCancel", "id=" + id, "type=product");
					}
				});
			} else if ("1".equals(tag[1])) {
				executeTask("/Capi/orderRemind", "id=" + tag[0],
						"type=product");
			} else if ("2".equals(tag[1])) {
				final String id = tag[0];
				
				// Uses mParentActivity, so this path needs the fragment to be built with its
				// activity.
				mParentActivity.showCDialog(new WwjCommentDialog.OnConfirmListener(){

					@Override
					public void onConfirm(int level, String content) {
						// A level of -1 means no rating was chosen. The user gets a toast and
						// nothing is sent.
						if(level==-1)
							Toast.makeText(mContext, "请选择评价等级",
									Toast.LENGTH_SHORT).show();
						else
							executeTask("/Capi/orderEvaluate", "id=" + id,
									"type=product", "evaluation=" + level, "comment="
											+ content);
					}
				});
			} else if ("3".equals(tag[1])) {
				executeTask("/Capi/orderReorder",
						"id=" + tag[0], "type=product");
			} else if ("4".equals(tag[1])) {
				final String id = tag[0];
				int w = (int) (mDataWrapContext.getScreenWidth() * 3.5 / 4D);
				WwjDialog dialog = new WwjDialog(getActivity(), R.style.MyDialog, w);
				dialog.show();
				dialog.setMessage("是否确认收货？");
				dialog.setButton1Text("取消");
				dialog.setButton2Text("确定");
				dialog.setOnButton2Click(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						executeTask("/Capi/orderFinish", "id=" + id, "type=product");
					}
				});
			}
		}
		/**
		 * Replaces mDataWrap and registers the adapter, not the fragment, as listener. Action
		 * answers therefore reach the adapter's OnMessageHandler and never touch onDataOk or the
		 * paging state. The loading dialog shown here is dismissed in that handler.
		 */
		private void executeTask(String... params) {
			mDataWrap = new DataWrap(mContext, mDataWrapContext,
					mDataWrapContext, params);
			mDataWrap.setOnMessageHandlerListener(this);
			mDataWrap.obtain();
			mParentActivity.showLDialog();
		}
		@Override
		public void OnMessageHandler(Object sender, Message msg) {
			// Dismissed first so every answer, success or failure, closes the loading dialog.
			mParentActivity.dismissLDialog();
			DataWrap data = (DataWrap) msg.obj;

			data.getDataNodes();

			// Dispatches on the request path; msg.what == 1 is treated as success. Successful
			// cancel, evaluate, reorder and finish reload the list from the start with first_page
			// set, while remind leaves the list as is.
			if (data.getCommandType().equals("/Capi/orderCancel")) {
				if (msg.what == 1) {
					Toast.makeText(mContext, "取消订单成功",
							Toast.LENGTH_SHORT).show();
					mDataWrap = createDataWrap("/Capi/orderlist", "type=product");
					mDataWrap.obtain();
					
					first_page = true;

				} else {
					// On failure the list and dialogs stay as they are, so the user can tap the
					// button again.
					Toast.makeText(mContext, "取消订单失败，请重试",
							Toast.LENGTH_SHORT).show();
				}
			} else if (data.getCommandType().equals("/Capi/orderRemind")) {
				if (msg.what == 1) {
					Toast.makeText(mContext, "催单成功", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(mContext, "催单失败，请重试",
							Toast.LENGTH_SHORT).show();
				}
			} else if (data.getCommandType().equals("/Capi/orderEvaluate")) {
				if (msg.what == 1) {
					mParentActivity.dismissCDialog();
					mDataWrap = createDataWrap("/Capi/orderlist", "type=product");
					mDataWrap.obtain();
					
					first_page = true;
					
				} else {
					Toast.makeText(mContext, "评论失败，请重试",
							Toast.LENGTH_SHORT).show();
				}
			} else if (data.getCommandType().equals("/Capi/orderReorder")) {
				if (msg.what == 1) {
					Intent intent = new Intent(getActivity(), OrderListActivity.class);
					// Hands the reorder answer's data to the next screen with a delivery price of
					// 0.
					intent.putExtra("data", data.getDataNodes());
					intent.putExtra("shop_delivery_price", 0);
					getActivity().startActivity(intent);
					
					mDataWrap = createDataWrap("/Capi/orderlist", "type=product");
					mDataWrap.obtain();
					
					first_page = true;
				} else {
					// Reorder and finish failures show the server's error text; the other actions
					// show a fixed message.
					Toast.makeText(mContext, data.getError(),
							Toast.LENGTH_SHORT).show();
				}
			} else if (data.getCommandType().equals("/Capi/orderFinish")) {
				if (msg.what == 1) {
					mParentActivity.dismissCDialog();
					mDataWrap = createDataWrap("/Capi/orderlist", "type=product");
					mDataWrap.obtain();
					
					first_page = true;
				} else {
					Toast.makeText(mContext, data.getError(),
							Toast.LENGTH_SHORT).show();
				}
			}
		}

	}
	
	/**
	 * Any broadcast with the registered action reloads the list from the start, in the same way as
	 * pull-to-refresh.
	 */
	private class CallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			mDataWrap = createDataWrap("/Capi/orderlist","type=product");
			mDataWrap.obtain();
			first_page = true;
		}

	}

}
