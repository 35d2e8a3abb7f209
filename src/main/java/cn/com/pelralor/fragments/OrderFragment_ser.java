/*
 * Shows the user's service orders as a paged, pull-to-refresh list filled from "/Capi/orderlist"
 * with "type=service", and lets each row cancel, pay, rate, remind or dial the server. Every fetch
 * goes through mDataWrap, and onDataOk and onFailed pass the reply to view. view either builds the
 * list, replaces its rows or appends to them, depending on first_page, then sets more and page for
 * the next scroll load. Each first-page reload (start, pull, broadcast, successful cancel or
 * rating) sets first_page right after obtain, and view reads it when the reply arrives. Row
 * actions run through the inner adapter, which has its own reply handler and reloads the list
 * after a change.
 */
package cn.com.pelralor.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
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
import cn.com.pelralor.R;
import cn.com.pelralor.ServiceOrderActivity;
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

public class OrderFragment_ser extends DataWrapFragment {
	private PullToRefreshListView mListView;
	private DataListAdapter mAdapter;
	// 是否有更多
	private boolean more = false;
	/**
	 * Next page number to request; view sets it to 2 after a first page and adds 1 after each
	 * following page.
	 */
	private int page = 1;
	/**
	 * True while the pending reply is a first page, so view replaces rows instead of appending
	 * them; view clears it after every reply it handles.
	 */
	private boolean first_page;
	/**
	 * Latest request only: each new fetch or row action replaces it, and onDestroy closes just
	 * this one.
	 */
	private DataWrap mDataWrap;
	private CallReceiver mCallReceiver;

	/**
	 * Set only by the OrderActivity constructor; the adapter's confirm, rating and loading dialogs
	 * all go through it.
	 */
	private OrderActivity mParentActivity;

	public OrderFragment_ser() {
		super();
	}

	@SuppressLint("ValidFragment")
	public OrderFragment_ser(OrderActivity activity) {
		super();
		this.mParentActivity = activity;
	}

	@SuppressLint("ValidFragment")
	public OrderFragment_ser(DataWrapFragment fragment) {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver lets another screen force a reload by broadcasting the action below; it
		// stays registered until onDestroy.
		mCallReceiver = new CallReceiver();
		// 创建intentFilter
		IntentFilter filter = new IntentFilter();
		// 指定BroadcastReceiver监听的Action
		filter.addAction("android.intent.action.CallSerOrderReceiver");
		// 注册BroadcastReceiver
		this.getActivity().registerReceiver(mCallReceiver, filter);

	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void onLoading(RelativeLayout aLayout) {
		View.inflate(this.getActivity(), R.layout.loadinglayout, aLayout);
		// The first request carries no page argument, and view treats its reply as page 1.
		mDataWrap = createDataWrap("/Capi/orderlist", "type=service");
		mDataWrap.obtain();
		// 第一页
		first_page = true;
	}

	/**
	 * The first reply inflates the list layout in place of the loading layout and wires refresh,
	 * scroll loading and the adapter; later replies reuse that list.
	 */
	private void view(RelativeLayout aLayout, DataWrap aData) {
		TreeNode tn = aData.getDataNodes().returnTreeNode(
				"response.service_orderlist");
		if (mListView == null) {
			aLayout.removeAllViews();
			View.inflate(this.getActivity(), R.layout.fragment_order, aLayout);
			mListView = (PullToRefreshListView) aLayout
					.findViewById(R.id.order_listView);
			mListView.setPullToRefreshOverScrollEnabled(false);
			mListView.setInterfaceID("orderSer");
			mListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

						@Override
						public void onRefresh(
								PullToRefreshBase<ListView> refreshView) {
							mDataWrap = createDataWrap("/Capi/orderlist",
									"type=service");
							mDataWrap.obtain();
							// 第一页
							first_page = true;
						}
					});
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					// The next page is loaded only when scrolling comes to rest and the last reply
					// had at least 10 orders, not at each scroll step.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						if (more) {
							// off until this page answers, so another rest does not ask for it again
							more = false;
							// This request passes the page number and sets this fragment as its
							// listener directly; first_page stays false, so view appends the
							// reply.
							mDataWrap = new DataWrap(getActivity(),
									mDataWrapContext, mDataWrapContext,
									"/Capi/orderlist", "type=service", "page="
											+ page);
							mDataWrap.setOnMessageHandlerListener(OrderFragment_ser.this);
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
					parent.getItemAtPosition(position);
				}
			});
			mAdapter = new DataListAdapter(this.getActivity(), tn, 1);
			mListView.setAdapter(mAdapter);
		} else {
			// A first-page reply replaces the adapter's tree, so a pull or reload drops the rows
			// appended from earlier pages.
			if (first_page) {
				mAdapter.setTreeNode(tn);
			} else {
				if (tn != null) {
					// Appending copies each order node into the tree the adapter already holds,
					// then one notify redraws the list.
					for (int i = 0; i < tn.getSubNodes().size(); i++) {
						mAdapter.getTreeNode().AddSubNode(
								tn.getSubNodes().getTreeNode(i));
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		}
		// 判断是否有下一页
		if (tn != null && tn.getSubNodes().size() >= 10) {
			// A page of 10 or more orders is taken to mean another page may exist; for example, 10
			// orders set more, while 4 clear it and scrolling stops asking.
			more = true;
		} else {
			more = false;
		}
		// Example: the first reply sets page to 2, so the next rest asks for "page=2"; if that
		// returns 10 orders, page becomes 3, and so on.
		if (first_page) {
			page = 2;
		} else {
			page++;
		}
		first_page = false;
	}

	/**
	 * Cached replies are ignored, so rows appear only from onDataOk or onFailed.
	 */
	@Override
	protected void onCached(RelativeLayout aLayout, DataWrap aData) {
	}

	@Override
	protected void onDataOk(RelativeLayout aLayout, DataWrap aData) {
		super.onDataOk(aLayout, aData);
		view(aLayout, aData);
		// The time of each good reply is stored under "orderSer", the same key given to the list
		// by setInterfaceID.
		SharedPreferencesUtil.setRefreshTime(getActivity(), "orderSer", System.currentTimeMillis());
	}

	@Override
	protected void onFailed(RelativeLayout aLayout, String errorMessage,
			DataWrap aData) {
		super.onFailed(aLayout, errorMessage, aData);
		// On failure the list is built only if it does not exist yet, so the first failure still
		// replaces the loading layout. A later failure leaves the orders already shown: a failed
		// next page is asked for again at the next rest, and after a failed first page the next
		// response is a following page again.
		if (mListView == null) {
			view(aLayout, aData);
		} else {
			if (!first_page) {
				more = true;
			}
			first_page = false;
		}
	}

	@Override
	public void OnMessageHandler(Object sender, Message msg) {
		super.OnMessageHandler(sender, msg);
		// Ends the pull-to-refresh spinner after each reply the base class handles, whichever
		// request caused it.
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

	@Override
	public void onDestroy() {
		if (mDataWrap != null) {
			mDataWrap.closeTask();
		}
		// Pairs with the register call in onCreate on the same host activity.
		getActivity().unregisterReceiver(mCallReceiver);
		super.onDestroy();
	}

	/**
	 * Adapter for the order list; it also handles clicks on row buttons and the replies to their
	 * requests, telling those apart by command path.
	 */
	private class DataListAdapter extends TreeNodeAdapter implements
			View.OnClickListener, OnMessageHandlerListener {
		public DataListAdapter(Context aContext, TreeNode aTreeNode, int aStep) {
			super(aContext, aTreeNode, aStep);
		}

		@Override
		public int getCount() {
			// An empty or missing list still reports one row so the no-data view can show; for
			// example, zero orders gives a count of 1 and getItem returns null.
			return mTreeNode != null && mTreeNode.getSubNodes().size() != 0 ? mTreeNode
					.getSubNodes().size() : 1;
		}

		@Override
		public TreeNode getItem(int position) {
			return mTreeNode != null && mTreeNode.getSubNodes().size() != 0 ? mTreeNode
					.getSubNodes().getTreeNode(position) : null;
		}

		@Override
		public int getViewTypeCount() {
			// Two row types, placeholder 0 and order 1, so the list reuses each view only for a
			// row with the same layout.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return mTreeNode != null && mTreeNode.getSubNodes().size() != 0 ? 1
					: 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			int type = getItemViewType(position);
			// Type 0 is the placeholder row; a recycled placeholder keeps its layout and only has
			// its text set again.
			if (type == 0) {
				if (view == null) {
					view = View.inflate(getActivity(),
							R.layout.component_no_data, null);
					view.setBackgroundResource(0);
				}
				TextView textview = (TextView) view
						.findViewById(R.id.textView_no_data_desc);
				textview.setText("暂无服务订单");
			} else {
				if (view == null) {
					view = View.inflate(getActivity(),
							R.layout.component_order_ser_item, null);
				}
				TreeNode order = getItem(position);
				// orderId starts every click tag below; onClick splits the tag on "_" and reads
				// the action from the second part, so for example "17_2" means rate and "17_pay"
				// means pay.
				String orderId = order.getSubNodes().getTreeNode("id");

				TextView textView = (TextView) view
						.findViewById(R.id.item_text_order_create_time);
				textView.setText("下单时间:"+order.getSubNodes().getTreeNode("create_time"));

				textView = (TextView) view.findViewById(R.id.item_text);
				textView.setText(order.getSubNodes().getTreeNode("order_title"));

				textView = (TextView) view
						.findViewById(R.id.item_text_order_price);
				textView.setText("￥" + order.getSubNodes().getTreeNode("price"));
				
				textView = (TextView) view
						.findViewById(R.id.item_text_order_tel);
				String serverTel = order.getSubNodes().getTreeNode("server_tel");
				textView.setText(serverTel);
				textView.setTag(orderId + "_tel_" + serverTel);
				textView.setOnClickListener(this);

				textView = (TextView) view
						.findViewById(R.id.item_text_order_pre_time);
				textView.setText(order.getSubNodes().getTreeNode("preorder_time"));
				
				
				textView = (TextView) view.findViewById(R.id.item_text_order_server);
				textView.setText(order.getSubNodes().getTreeNode("server"));
				

				textView = (TextView) view
						.findViewById(R.id.item_text_order_status);
				final TextView comment = (TextView) view
						.findViewById(R.id.item_text_order_comment);
				// Views are recycled, so the comment label and second button are hidden first and
				// shown again only by the status branches that need them.
				comment.setVisibility(View.GONE);
				textView.setOnClickListener(this);
				String status = order.getSubNodes().getTreeNode("status");
				TextView btn = (TextView) view.findViewById(R.id.item_text_order_op1);
				btn.setVisibility(View.GONE);
				// Status decides the row's buttons. Waiting for payment offers cancel and pay.
				// Waiting for confirmation offers cancel for cash on delivery, or a reminder once
				// paid. Waiting for service offers a reminder, and finished service offers rating
				// until the order is rated.
				if (status.equals("待支付")) {
					textView.setText("取消订单");
					textView.setTextColor(0xff31bd80);
					textView.setBackgroundResource(R.drawable.shape_st131bd80_c7_so00ffffff);
					textView.setTag(orderId + "_" + 0);
					textView.setVisibility(View.VISIBLE);
					
					btn.setText("去支付");
					btn.setTag(orderId+"_pay");
					btn.setOnClickListener(this);
					btn.setVisibility(View.VISIBLE);
				} else if (status.equals("预约取消")) {
					textView.setVisibility(View.GONE);
					comment.setText("预约取消");
					comment.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					comment.setVisibility(View.VISIBLE);
				}else if(status.equals("等待确认")){
					if("货到付款".equals(order.getSubNodes().getTreeNode("pay_method"))){
						textView.setText("取消订单");
						textView.setTextColor(0xff31bd80);
						textView.setBackgroundResource(R.drawable.shape_st131bd80_c7_so00ffffff);
						textView.setTag(orderId + "_" + 0);
						textView.setVisibility(View.VISIBLE);
					}else if("已支付".equals(order.getSubNodes().getTreeNode("pay_status"))){
						textView.setVisibility(View.GONE);
						
						btn.setText("催单");
						btn.setTag(orderId+"_3");
						btn.setOnClickListener(this);
						btn.setVisibility(View.VISIBLE);
					}else{
						textView.setVisibility(View.GONE);
					}
					
					comment.setText("等待确认");
					comment.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					comment.setVisibility(View.VISIBLE);
				} else if(status.equals("等待服务")){
					textView.setText("等待服务");
					textView.setTextColor(0xff227eb2);
					textView.setBackgroundResource(R.drawable.shape_st1227eb2_c7_so00ffffff);
					textView.setTag(orderId + "_" + 1);
					textView.setVisibility(View.VISIBLE);
					
					
					btn.setText("催单");
					btn.setTag(orderId+"_3");
					btn.setOnClickListener(this);
					btn.setVisibility(View.VISIBLE);
					
				}else if (status.equals("服务完成")) {
					String evaluation = order.getSubNodes().getTreeNode(
							"evaluation");
					// The evaluation field holds the string "null" when the order has not been
					// rated, and only then is the rating button shown.
					if ("null".equals(evaluation)) {
						textView.setText("评价");
						textView.setTag(orderId + "_" + 2);
						textView.setVisibility(View.VISIBLE);

						comment.setText("服务完成");
						comment.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								0, 0);
						comment.setVisibility(View.VISIBLE);
					} else {
						textView.setVisibility(View.GONE);
						if ("好评".equals(evaluation)) {
							comment.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.comment_goog2, 0, 0, 0);
						} else if ("中评".equals(evaluation)) {
							comment.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.comment_medium1, 0, 0, 0);
						} else if ("差评".equals(evaluation)) {
							comment.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.comment_bad1, 0, 0, 0);
						}
						comment.setText(evaluation);
						comment.setVisibility(View.VISIBLE);
					}
					textView.setTextColor(0xffff6633);
					textView.setBackgroundResource(R.drawable.shape_st1ff6633_c7_so00ffffff);
				} else if(status.equals("评价完成")){
					textView.setVisibility(View.GONE);
					String evaluation = order.getSubNodes().getTreeNode("evaluation");
					if ("好评".equals(evaluation)) {
						comment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment_goog2, 0, 0, 0);
					} else if ("中评".equals(evaluation)) {
						comment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment_medium1, 0, 0, 0);
					} else if ("差评".equals(evaluation)) {
						comment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment_bad1, 0, 0, 0);
					}
					comment.setText(evaluation);
					comment.setVisibility(View.VISIBLE);
				}else {
					textView.setVisibility(View.GONE);
					comment.setVisibility(View.GONE);
				}

				textView = (TextView) view.findViewById(R.id.item_text_pay_status);
				textView.setText(order.getSubNodes().getTreeNode("pay_status"));
				
				ImageView imageView = (ImageView) view.findViewById(R.id.item_image);
				// A new image loader is made for every bound row and pointed at that row's picture
				// url.
				ImageCache ic = new ImageCache(mDataWrapContext, mDataWrapContext);
				ic.setComputeImage(true);
				ic.setUrl(order.getSubNodes().getTreeNode("pic_url"));
				ic.setImageView(imageView);
				ic.load();
			}
			return view;
		}

		@Override
		public void onClick(View v) {
			// Tag parts: [0] is the order id; [1] is the action ("0" cancel, "1" none, "2" rate,
			// "3" remind, "pay", "tel"); [2] is the phone number for "tel".
			String[] split = v.getTag().toString().split("_");
			if ("0".equals(split[1])) {
				final String id = split[0];
				// The dialog width is 3.5/4 of the screen width; for example, 1080 px gives 945.
				int width = (int) (mDataWrapContext.getScreenWidth() * 3.5 / 4);
				WwjDialog dialog = new WwjDialog(getActivity(),R.style.MyDialog,width);
				dialog.show();
				dialog.setMessage("确定要取消订单？");
			    dialog.setButton1Text("取消");
				dialog.setButton2Text("确定");
				dialog.setOnButton2Click(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						executeTask("/Capi/orderCancel","id=" + id, "type=service");
					}
				});
			} else if ("1".equals(split[1])) {

			} else if ("2".equals(split[1])) {
				final String id = split[0];
				mParentActivity.showCDialog(new WwjCommentDialog.OnConfirmListener() {
					@Override
					public void onConfirm(int level, String comment) {
						// A level of -1 means no rating level was picked, so the user is asked to
						// choose one and nothing is sent.
						if (level == -1) {
							Toast.makeText(mContext, "请选择评价等级", Toast.LENGTH_SHORT)
									.show();
						} else {
							executeTask("/Capi/orderEvaluate","id="+id,"type=service","evaluation="+level,"comment="+comment);
						}
					}
				});
			} else if ("tel".equals(split[1])) {
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + split[2]));
				startActivity(intent);
			} else if ("pay".equals(split[1])) {
				Intent intent = new Intent(getActivity(),
						ServiceOrderActivity.class);
				intent.putExtra("order_id", split[0]);
				intent.putExtra("from", "toPay");
				startActivity(intent);
			}else if("3".equals(split[1])){
				executeTask("/Capi/orderRemind","id=" + split[0], "type=service");
			}
		}

		@Override
		public void OnMessageHandler(Object sender, Message msg) {
			// The loading dialog shown by executeTask is closed first, on success or failure
			// alike.
			mParentActivity.dismissLDialog();
			DataWrap dataWrap = (DataWrap)msg.obj;
			if(dataWrap.getCommandType().equals("/Capi/orderCancel")){
				// A msg.what of 1 is treated as success; after a cancel, the list reloads from
				// page 1 to show the new status.
				if (msg.what == 1) {
					Toast.makeText(mContext, "取消订单成功",
							Toast.LENGTH_SHORT).show();
					mDataWrap = createDataWrap("/Capi/orderlist","type=service");
					mDataWrap.obtain();
					// 第一页
					first_page = true;
				} else {
					Toast.makeText(mContext, "取消订单失败，请重试",
							Toast.LENGTH_SHORT).show();
				}
			}else if(dataWrap.getCommandType().equals("/Capi/orderEvaluate")){
				// On a successful rating the rating dialog closes and the list reloads from page
				// 1; on failure the dialog stays open for another try.
				if(msg.what==1){
					mParentActivity.dismissCDialog();
					mDataWrap = createDataWrap("/Capi/orderlist",
							"type=service");
					// 开始获取数据
					mDataWrap.obtain();
					// 第一页
					first_page = true;
				}else{
					Toast.makeText(mContext, "评论失败，请重试",
							Toast.LENGTH_SHORT).show();
				}
			}else if(dataWrap.getCommandType().equals("/Capi/orderRemind")){
				if(msg.what==1){
					
				}else{
					Toast.makeText(mContext, dataWrap.getError(),Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * args are the command path followed by its parameters; the adapter, not the fragment,
		 * gets the reply, and the loading dialog stays up until OnMessageHandler runs.
		 */
		private void executeTask(String... args) {
			mDataWrap = new DataWrap(mContext, mDataWrapContext,
					mDataWrapContext, args);
			mDataWrap.setOnMessageHandlerListener(DataListAdapter.this);
			mDataWrap.obtain();
			mParentActivity.showLDialog();
		}
	}

	// 接收广播，刷新订单列表。

	private class CallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast with the registered action reloads the list from page 1, just as a
			// pull to refresh does.
			mDataWrap = createDataWrap("/Capi/orderlist", "type=service");
			mDataWrap.obtain();
			// 第一页
			first_page = true;
		}

	}

}
