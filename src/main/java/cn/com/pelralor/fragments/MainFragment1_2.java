/*
 * Builds and refreshes a home-screen fragment from the "/Capi/index2" response. The screen has a
 * title with the community name, a sliding ad carousel with dot indicators, function shortcuts in
 * rows of four, two promo slots, a news list, hot products in rows of three, and a card for the
 * latest order. Loading starts in onLoading and is repeated by pull-to-refresh, the reload button
 * and the CallReceiver broadcast; onCached and onDataOk both feed view(), which rebuilds the
 * layout and queues images on one shared ImageCacheManager. Taps funnel through doClick, which
 * turns a link string into a dial intent, a web page, an in-app screen or a tab switch, while
 * order actions on the card go through executeTask. The receiver is registered in onCreate and the
 * image manager started in onLoading, and both are released in onDestroy.
 */
package cn.com.pelralor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.CommunityActivity;
import cn.com.pelralor.GroupBuyActivity;
import cn.com.pelralor.GroupBuyDetailActivity;
import cn.com.pelralor.JoinServerActivity;
import cn.com.pelralor.LoginActivity2;
import cn.com.pelralor.Main2DetailListActivity;
import cn.com.pelralor.MainActivity;
import cn.com.pelralor.R;
import cn.com.pelralor.RechargeActivity;
import cn.com.pelralor.ServiceDetailActivity;
import cn.com.pelralor.WebActivity;
import cn.com.pelralor.dialog.LoadingDialog;
import cn.com.pelralor.dialog.WwjDialog;
import cn.com.pelralor.ui.component.ColumnLayout;
import cn.com.pelralor.ui.component.IStateChange;
import cn.com.pelralor.ui.component.ScaleImageView;
import cn.com.pelralor.utils.SharedPreferencesUtil;
import cn.com.pelralor.utils.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.drameria.data.DataWrap;
import com.drameria.data.ILoadImageListener;
import com.drameria.data.ImageCache;
import com.drameria.data.ImageCacheManager;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;

/**
 * Implements IStateChange so the carousel can report its current page, which onStateChange mirrors
 * in the dot bar; loadImageEnded from ILoadImageListener is left empty.
 */
public class MainFragment1_2 extends DataWrapFragment implements ILoadImageListener,IStateChange{
	/**
	 * Becomes true once view() has rendered data; onFailed reads it to decide whether a failed
	 * first load replaces the screen with a reload button.
	 */
	private boolean showData;
	/**
	 * 0 for the initial or reload request, 1 for a pull-to-refresh; onFailed and OnMessageHandler
	 * read it to pick the failure behaviour and to end the refresh spinner.
	 */
	private int mTaskType = 0;
	/**
	 * Current request; executeTask replaces it with an order-action request, and onDestroy closes
	 * whichever one is held last.
	 */
	private DataWrap mDataWrap;
	private PullToRefreshScrollView mScrollView;
	/**
	 * Shared queue for the images of the carousel, shortcuts, promos, news and order icon; created
	 * and started in onLoading, stopped in onDestroy.
	 */
	private ImageCacheManager mImageCacheManager;
	private LinearLayout mBarView;
	/**
	 * Sub-node lists copied out of the response by view() so the create*Layout helpers can read
	 * them without the DataWrap.
	 */
	private TreeNodes mSlideListNodes;
	private TreeNodes mFuncListNodes;
	private TreeNodes mNewsListNodes;
	private TreeNodes mHotProListNodes;
	private LinearLayout mLinearLayout;
	/**
	 * Current carousel; view() stops it before rebuilding, and onResume and onStop play and stop
	 * it.
	 */
	private ColumnLayout mColumnLayout;
	/**
	 * Holds one dot ImageView per slide in slide order, so a dot's index equals the carousel page
	 * index passed to onStateChange.
	 */
	private LinearLayout mPointbar;
	private TreeNodes mMiddleListNodes;
	/**
	 * Counts MainCallReceiver broadcasts sent; after the first success or failure it is 1 and no
	 * further broadcast goes out.
	 */
	private int first = 0;
	private CallReceiver mCallReceiver;
	/**
	 * Kept so doClick can switch tabs through doView when a wwj link asks for the order list or
	 * the my page.
	 */
	private MainActivity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so each broadcast of this action reloads
		// the page while the fragment exists.
		mCallReceiver = new CallReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.CallReceiver");
		getActivity().registerReceiver(mCallReceiver, filter);
		
		// The cast makes a host that is not a MainActivity fail here, at creation, rather than on
		// the first tab-switching tap.
		mActivity = (MainActivity)getActivity();

	}

	@Override
	protected void onLoading(RelativeLayout aLayout) {
		// Shows the loading layout until view() or onFailed replaces the content of aLayout.
		View.inflate(aLayout.getContext(), R.layout.loadinglayout, aLayout);
		
		mImageCacheManager = new ImageCacheManager();
		// Started before the first request so that view() can queue images as soon as cached or
		// fresh data arrives.
		mImageCacheManager.start();

		// Initial load, task type 0, asking for the cached copy first.
		loading(0,true);
	}

	/**
	 * Starts a request for the home data. taskType 0 marks the initial or reload load and 1 a
	 * pull-to-refresh. useCache goes to setUserCacheFirst, while caching of the reply stays
	 * enabled in every case.
	 */
	private void loading(int taskType,boolean useCache) {
		// Stored before obtain() so the callbacks for this request see the right task type.
		mTaskType = taskType;
		mDataWrap = this.createDataWrap("/Capi/index2");
		mDataWrap.setUserCacheFirst(useCache);
		mDataWrap.setEnableCache(true);
		mDataWrap.obtain();
	}
	
	/**
	 * Sends one order action, with params as the path followed by key=value pairs, e.g.
	 * ("/Capi/orderCancel", "id=57", "type=product"). A LoadingDialog stays up until the reply
	 * handler runs.
	 */
	private void executeTask(String... params){
		final LoadingDialog dialog = new LoadingDialog(this.getActivity());
		// Replaces mDataWrap, so onDestroy closes this request instead of the home request;
		// mTaskType is left as it was.
		mDataWrap = new DataWrap(this.getActivity(), mDataWrapContext,
				mDataWrapContext, params);
		mDataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener() {

			@Override
			public void OnMessageHandler(Object sender, Message msg) {
				// Dismissed on every reply, whatever its what value.
				dialog.dismiss();
				
				if(msg.what == 1){
					
					// On what == 1 the latest-order card is hidden; other values leave it as it
					// is.
					mLayout.findViewById(R.id.lastorder_layout).setVisibility(View.GONE);
					
				}
				
			}
		});

		mDataWrap.obtain();
		dialog.show();
		
		
	}

	/**
	 * Renders one response into aLayout: it inflates main1layout_2, sets the title, copies the
	 * five sub-lists into fields and fills the function, middle, news and hot-product sections. It
	 * then rebuilds the carousel with its dots and decides whether to show the latest-order card.
	 * Both onCached and onDataOk call it, and each pass starts from a fresh inflate.
	 */
	private void view(final RelativeLayout aLayout, DataWrap aData) {
		final boolean hasView = false;

		// 如果界面已经存在则不再反复加载
		if (!hasView) {
			// Clearing first drops the loading layout or the previous render, so the create*
			// helpers append into newly inflated, empty containers.
			aLayout.removeAllViews();
			View.inflate(aLayout.getContext(), R.layout.main1layout_2, aLayout);

		}

		TreeNodes dataNodes = aData.getDataNodes();
		TextView titleTv = (TextView) aLayout.findViewById(R.id.main1_title);
		String communityName = dataNodes.getTreeNode("response.community.name");
		titleTv.setText(communityName);

		// Persists the community name to SharedPreferences on every render.
		SharedPreferencesUtil.setCommunityName(getActivity(), communityName);

		if (!hasView) {
			// Tapping the title opens CommunityActivity with from=main, the same target onFailed
			// uses for a non-zero failure status.
			titleTv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							CommunityActivity.class);
					intent.putExtra("from", "main");
					startActivity(intent);
				}
			});
		}

		mScrollView =(PullToRefreshScrollView)aLayout.findViewById(R.id.scrollView1);
		// Uses the "index" key, the same key onDataOk passes to setRefreshTime.
		mScrollView.setInterfaceID("index");
		mScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>(){

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Pull-to-refresh bypasses the cache and marks task type 1, so OnMessageHandler
				// ends the spinner and a failure shows only a toast.
				loading(1,false);
			}
			
		});

		// 数据全局化
		mSlideListNodes = dataNodes
				.returnTreeNode("response.slidelist").getSubNodes();

		mFuncListNodes = dataNodes
				.returnTreeNode("response.funclist").getSubNodes();

		mMiddleListNodes = dataNodes
				.returnTreeNode("response.middlelist").getSubNodes();

		mNewsListNodes = dataNodes
				.returnTreeNode("response.newslist").getSubNodes();
		
		mHotProListNodes = dataNodes
				.returnTreeNode("response.hot_prolist").getSubNodes();

		// Container of the function, middle, news and hot sections; the create* helpers look up
		// their views inside it, so it must be set before they run.
		mLinearLayout = (LinearLayout) aLayout
				.findViewById(R.id.main1_layout1);

		createFuncLayout(hasView);
		createMiddleLayout(hasView);
		createNewsLayout(hasView);
		createHotProLayout(hasView);

		// 创建列轮广告
		if (mColumnLayout != null) {
			// The previous carousel is stopped before the new one is filled, so only the newly
			// built carousel is started by play() below.
			mColumnLayout.stop();
		}

		if (mSlideListNodes != null && mSlideListNodes.size() > 0) {
			aLayout.findViewById(R.id.xccc).setVisibility(View.VISIBLE);
			mColumnLayout = (ColumnLayout) aLayout
					.findViewById(R.id.vvv);
			mColumnLayout.setStateChange(this);
			ScaleImageView imageView = null;
			mPointbar = (LinearLayout) aLayout
					.findViewById(R.id.pointbar);
			
			mPointbar.removeAllViews();
			if(mSlideListNodes.size() == 0){
				mPointbar.setVisibility(View.GONE);
			}
			// Slide height bounds come from dimension resources and are applied to every slide
			// below.
			int adMaxH = (int) getActivity().getResources().getDimension(R.dimen.ad_maxheight);
			int adMinH = (int) getActivity().getResources().getDimension(R.dimen.ad_minheight);
			// For each slide: one ScaleImageView in the carousel and one dot in mPointbar, both at
			// index i.
			for (int i = 0; i < mSlideListNodes.size(); i++) {
				if (!hasView) {
					imageView = new ScaleImageView(getActivity());
					mColumnLayout.addView(imageView);

					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					imageView.setMaxHeight(adMaxH);
					imageView.setMinimumHeight(adMinH);
					
					// Placeholder drawable shown until the ImageCache loads slide_pic_url into the
					// view.
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.wwj1));
					  // Each slide is one screen width wide and fills the carousel height.
					  LinearLayout.LayoutParams p =  new LinearLayout.LayoutParams(mDataWrapContext.getScreenWidth(), LinearLayout.LayoutParams.MATCH_PARENT);
					  imageView.setLayoutParams(p);
					 
				}else{
					imageView = (ScaleImageView)mColumnLayout.getChildAt(i);
				}

				TreeNode node = mSlideListNodes.getTreeNode(i);

				String url = node.getSubNodes().getTreeNode("slide_pic_url");
				// Captured as final for the click listener; it goes to doClick with an empty
				// title.
				final String furl = node.getSubNodes().getTreeNode("slide_pic_link");

				ImageCache imageCache = new ImageCache(mDataWrapContext,
						mDataWrapContext);
				// The cache is tagged "0"; the function, middle, news and hot-product image views
				// carry tags "1" to "4".
				imageCache.setTag("0");
				imageCache.setComputeImage(false);
				imageCache.setUrl(url);
				imageCache.setImageView(imageView);

				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						doClick(furl, "");
					}

				});

				// Queued on the shared manager rather than loaded at once, unlike the hot-product
				// images.
				mImageCacheManager.addImageCache(imageCache);
				
				
				ImageView imageView1 = new ImageView(getActivity());
				imageView1.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView1.setImageDrawable(getResources().getDrawable(R.drawable.p));
				imageView1.setPadding(2, 2, 2, 2);
				
				LinearLayout.LayoutParams p1 =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				imageView1.setLayoutParams(p1);
				mPointbar.addView(imageView1);
				
				// The first dot starts selected to match the first page; onStateChange moves the
				// selection afterwards.
				if(i == 0){
					imageView1.setSelected(true);
				}
				
			}

			// Started once every slide and its dot exist, so each page index reported to
			// onStateChange has a dot.
			mColumnLayout.play();

		}else{
			// No slides: the whole carousel block is hidden.
			aLayout.findViewById(R.id.xccc).setVisibility(View.GONE);
		}
		
		// The latest-order card is considered only when response.lastorder.id is non-empty.
		String lastorderId = dataNodes
				.getTreeNode("response.lastorder.id");
		if(lastorderId != null && !"".equals(lastorderId)){
			// The saved record has the form no_status_millis and is written below when the card is
			// shown, e.g. "A100_配送中_<time in ms>"; splitting on "_" yields the three parts.
			String lastorder_info = SharedPreferencesUtil.getLastorder(getActivity());
			String newNo = dataNodes.getTreeNode("response.lastorder.no");
			String newStatus = dataNodes
					.getTreeNode("response.lastorder.status");
			boolean show = true;
			if(lastorder_info != null){
				String[] ss = lastorder_info.split("_");
				// Same order number and status as last time: the card stays hidden when
				// Utils.compareDate, given the saved timestamp, 0 and 24*60, returns non-zero;
				// otherwise it is shown and the record is rewritten.
				if(newNo.equals(ss[0]) && newStatus.equals(ss[1])){
					if(Utils.compareDate(Long.parseLong(ss[2]), 0, 24*60) != 0){
						show = false;
					}
				}
			}
			if(show){
				final View v_lastorder = aLayout.findViewById(R.id.lastorder_layout);
				// Clears any earlier listener on the card itself; only its close, action and
				// remind views get handlers.
				v_lastorder.setOnClickListener(null);
				
				v_lastorder.setVisibility(View.VISIBLE);
				// Rewritten each time the card is shown, so the stored timestamp is the last time
				// it was displayed.
				String info = newNo+"_"+newStatus+"_"+System.currentTimeMillis();
				SharedPreferencesUtil.setLastorder(getActivity(), info);
				TextView textView1 = (TextView) v_lastorder
						.findViewById(R.id.textView_lastorder_name);
				TextView textView2 = (TextView) v_lastorder
						.findViewById(R.id.lastorder_pre_reach_time);
				
				textView1.setText(dataNodes.getTreeNode("response.lastorder.order_title"));
				// Prefixes pre_reach_time with a label; the 交易完成 branch below replaces this text.
				textView2.setText("预计送达时间："+dataNodes.getTreeNode("response.lastorder.pre_reach_time"));
				
				// Closing only hides the card for this render; the saved record decides whether a
				// later render shows it.
				aLayout.findViewById(R.id.lastorder_close).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						v_lastorder.setVisibility(View.GONE);
					}
				});
	
				TextView status1 = (TextView) v_lastorder
						.findViewById(R.id.textView_order_status_1);
				TextView status2 = (TextView) v_lastorder
						.findViewById(R.id.textView_order_status_2);
				TextView status3 = (TextView) v_lastorder
						.findViewById(R.id.textView_order_status_3);
	
				ImageView propress1 = (ImageView) v_lastorder
						.findViewById(R.id.imageView_order_propress_1);
				ImageView propress2 = (ImageView) v_lastorder
						.findViewById(R.id.imageView_order_propress_2);
	
				String status = dataNodes.getTreeNode("response.lastorder.status");
				
				TextView textView6 = (TextView) v_lastorder
						.findViewById(R.id.lastorder_order_status);
				
				// The action button's tag is "<orderId>_<code>", set per status below. The handler
				// splits it on "_": code 0 confirms and cancels, 1 sends a reminder, 4 confirms
				// and finishes, and other codes such as 100 do nothing. Example: tag "57_4" gives
				// ss = ["57", "4"], so the confirm dialog opens and its OK sends /Capi/orderFinish
				// with id=57.
				textView6.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						String[] ss = view.getTag().toString().split("_");
						if("0".equals(ss[1])){
							final String id = ss[0];
							// Dialog width is 3.5/4 of the screen width, e.g. 1080 px gives 945
							// px.
							int w = (int)(mDataWrapContext.getScreenWidth() *3.5/4);
							WwjDialog dialog = new WwjDialog(getActivity(), R.style.MyDialog, w);
							
							dialog.show();
							// Text and buttons are set after show(); button 2 carries the action
							// and button 1 gets no listener here.
							dialog.setMessage("确定要取消订单？");
							dialog.setButton1Text("取消");
							dialog.setButton2Text("确定");
							dialog.setOnButton2Click(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									executeTask("/Capi/orderCancel","id="+id,"type=product");
								}
							});
						}else
						if("1".equals(ss[1])){
							
							executeTask("/Capi/orderRemind","id="+ss[0],"type=product");
							
						}else
						if("4".equals(ss[1])){
							
							final String id = ss[0];
							int w = (int)(mDataWrapContext.getScreenWidth() *3.5/4);
							WwjDialog dialog = new WwjDialog(getActivity(), R.style.MyDialog, w);
							
							dialog.show();
							dialog.setMessage("是否确认收货？");
							dialog.setButton1Text("取消");
							dialog.setButton2Text("确定");
							dialog.setOnButton2Click(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									executeTask("/Capi/orderFinish","id="+id,"type=product");
								}
							});
							
						}
					}
				});
				
				TextView textView8 = (TextView) v_lastorder
						.findViewById(R.id.lastorder_order_remind);
				
				// Four status groups choose the action button, the three step labels with their
				// icons, and the two progress lines; any other status leaves them as inflated.
				if(status.equals("待支付") || status.equals("等待商家确认")){
					
					// The cancel button appears only while pay_status is 未支付; any other pay_status
					// hides it.
					if("未支付".equals(dataNodes.getTreeNode("response.lastorder.pay_status"))){
						textView6.setText("取消订单");
						textView6.setTextColor(0xFF31BD80);
						textView6.setBackgroundResource(R.drawable.shape_st131bd80_c7_so00ffffff);
						textView6.setTag(lastorderId+"_0");
						textView6.setVisibility(View.VISIBLE);
					}else{
						textView6.setVisibility(View.GONE);
					}
					
					status1.setTextColor(0xFFFF6633);
					// Both sub-cases use the in-progress icon; only the first step's label
					// differs.
					if(status.equals("待支付")){
						status1.setText(status);
						status1.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_order_ing, 0, 0);
					}else{
						status1.setText("待确认");
						status1.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_order_ing, 0, 0);
					}
					
					status2.setTextColor(0xFF888888);
					status2.setText("待配送");
					status2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_order_unfinish, 0, 0);
	
					status3.setTextColor(0xFF888888);
					status3.setText("未完成");
					status3.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_order_unfinish, 0, 0);
	
					propress1.setBackgroundResource(R.drawable.line_order_unfinish);
					propress2.setBackgroundResource(R.drawable.line_order_unfinish);
	
				} else if(status.equals("商家已确认") || status.equals("配送中")){
					
					// Confirmed or in delivery: the button confirms receipt with code 4 and the
					// second step is highlighted.
					textView6.setText("确认收货");
					textView6.setTextColor(0xFF31BD80);
					textView6.setBackgroundResource(R.drawable.shape_st131bd80_c7_so00ffffff);
					textView6.setTag(lastorderId+"_4");
					textView6.setVisibility(View.VISIBLE);
					
					status1.setTextColor(0xFF31BD80);
					status1.setText("已下单");
					status1.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_order_finish, 0, 0);

					status2.setTextColor(0xFFFF6633);
					status2.setText("配送中");
					status2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_order_ing, 0, 0);

					status3.setTextColor(0xFF888888);
					status3.setText("完成");
					status3.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_order_unfinish, 0, 0);

					propress1.setBackgroundResource(R.drawable.line_order_finish);
					propress2.setBackgroundResource(R.drawable.line_order_unfinish);
	
				} else if(status.equals("交易完成")){
					
					textView6.setVisibility(View.GONE);
	
					// A completed order relabels the time line without the estimate prefix.
					textView2.setText("送达时间："+dataNodes.getTreeNode("response.lastorder.pre_reach_time"));
					
					status1.setTextColor(0xFF888888);
					status1.setText("已下单");
					status1.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_order_finish, 0, 0);
	
					status2.setTextColor(0xFF888888);
					status2.setText("已配送");
					status2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_order_finish, 0, 0);
	
					status3.setTextColor(0xFFFF6633);
					status3.setText("完成");
					status3.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_order_finish3, 0, 0);
	
					propress1.setBackgroundResource(R.drawable.line_order_finish);
					propress2.setBackgroundResource(R.drawable.line_order_finish);
	
				} else if(status.equals("订单已取消")){
					
					// A cancelled order shows a grey button tagged with code 100, which the click
					// handler ignores.
					textView6.setText("订单取消");
					textView6.setTextColor(0xFF888888);
					textView6.setBackgroundResource(R.drawable.shape_st1888888_c7_so00ffffff);
					textView6.setTag(lastorderId+"_100");
					textView6.setVisibility(View.VISIBLE);
					
					status1.setTextColor(0xFF31BD80);
					status1.setText("已下单");
					status1.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_order_finish, 0, 0);
	
					status2.setTextColor(0xFF888888);
					status2.setText("已取消");
					status2.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_order_unfinish, 0, 0);
	
					status3.setTextColor(0xFF888888);
					status3.setText("未完成");
					status3.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_order_unfinish, 0, 0);
	
					propress1.setBackgroundResource(R.drawable.line_order_finish);
					propress2.setBackgroundResource(R.drawable.line_order_unfinish);
	
				}
				
				// The remind button is hidden for a finished or cancelled order or any status
				// containing 评价; otherwise it shows unless the order is unpaid and pay_method is
				// not "delivery".
				if(status.equals("交易完成") || status.equals("订单已取消") || status.contains("评价")){
					textView8.setVisibility(View.GONE);	
				}else{
					
					if(!"delivery".equals(dataNodes.getTreeNode("response.lastorder.pay_method")) &&
							"未支付".equals(dataNodes.getTreeNode("response.lastorder.pay_status"))){
						textView8.setVisibility(View.GONE);
					}else{
						textView8.setVisibility(View.VISIBLE);
						textView8.setText("催单");
						textView8.setTag(lastorderId+"_1");
						// Reads the id back from the "<orderId>_1" tag and sends /Capi/orderRemind
						// for it.
						textView8.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								String[] ss = view.getTag().toString().split("_");
								executeTask("/Capi/orderRemind","id="+ss[0],"type=product");
							}
						});
					}
				}
			
				// The order picture is queued on the same manager as the rest of the page.
				ImageView imageView = (ImageView)v_lastorder.findViewById(R.id.imageView_lastorder_icon);
				ImageCache imageCache = new ImageCache(mDataWrapContext,
						mDataWrapContext);
				imageCache.setComputeImage(false);
				imageCache.setUrl(dataNodes
						.getTreeNode("response.lastorder.pic_url"));
				imageCache.setImageView(imageView);
	
				mImageCacheManager.addImageCache(imageCache);
			}
			
		}


		// Called after every image cache of this render has been added.
		mImageCacheManager.reset();

		// From here on, onFailed no longer swaps the page for a reload button.
		showData = true;
	}

	/**
	 * Lays out function shortcuts four per row in barlayout rows, each row followed by a 1 px
	 * divider. The row count is size/4 rounded up: 6 entries give 1 plus an extra row, so 2 rows.
	 * The second row reads indices 4 to 7, and slots whose getTreeNode result is null are set
	 * INVISIBLE. The first slot of each row always has an index below size, because i*4 < size for
	 * every row.
	 */
	private void createFuncLayout(boolean hasView) {
		// 功能
		mBarView = (LinearLayout) mLinearLayout.findViewById(R.id.main1_func_layout);

		if (mFuncListNodes != null && mFuncListNodes.size() > 0) {
			int extraRow = ((mFuncListNodes.size() % 4 == 0) ? 0 : 1);

			int row = (mFuncListNodes.size() / 4) + extraRow;

			for (int i = 0; i < row; i++) {

				View view = View.inflate(getActivity(), R.layout.barlayout, null);

				TreeNode node = mFuncListNodes.getTreeNode(i * 4);
				if (node != null) {
					View v = view.findViewById(R.id.item_layout_f_1);
					
					// The node rides on the view tag so the shared click handler reads func_link
					// and func_name from whichever slot was tapped.
					v.setTag(node);
					TextView textView = (TextView) v
							.findViewById(R.id.item_text_f_1);
					textView.setText(node.getSubNodes().getTreeNode("func_name"));

					ImageView imageView = (ImageView) v
							.findViewById(R.id.item_image_f_1);
					imageView.setTag("1");
					ImageCache imageCache = new ImageCache(mDataWrapContext,
							mDataWrapContext);
					imageCache.setComputeImage(false);
					imageCache.setUrl(node.getSubNodes().getTreeNode("func_pic_url"));
					imageCache.setImageView(imageView);

					mImageCacheManager.addImageCache(imageCache);
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View clickedView) {
							
							doClick((TreeNode) clickedView.getTag(), "func_link", "func_name");

						}

					});
				}

				node = mFuncListNodes.getTreeNode(i * 4 + 1);

				if (node != null) {
					View v = view.findViewById(R.id.item_layout_f_2);
					v.setTag(node);
					
					TextView textView = (TextView) v
							.findViewById(R.id.item_text_f_2);
					textView.setText(node.getSubNodes().getTreeNode("func_name"));

					ImageView imageView = (ImageView) v
							.findViewById(R.id.item_image_f_2);
					imageView.setTag("1");
					ImageCache imageCache = new ImageCache(mDataWrapContext,
							mDataWrapContext);
					imageCache.setComputeImage(false);
					imageCache.setUrl(node.getSubNodes().getTreeNode("func_pic_url"));
					imageCache.setImageView(imageView);

					mImageCacheManager.addImageCache(imageCache);
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View clickedView) {
							doClick((TreeNode) clickedView.getTag(), "func_link", "func_name");

						}

					});
					v.setVisibility(View.VISIBLE);
				} else {
					// A missing second entry hides slots 2 to 4; INVISIBLE keeps their space, so
					// the filled slot keeps its position in the row.
					view.findViewById(R.id.item_layout_f_2).setVisibility(
							View.INVISIBLE);
					view.findViewById(R.id.item_layout_f_3).setVisibility(
							View.INVISIBLE);
					view.findViewById(R.id.item_layout_f_4).setVisibility(
							View.INVISIBLE);
				}

				node = mFuncListNodes.getTreeNode(i * 4 + 2);
				if (node != null) {
					View v = view.findViewById(R.id.item_layout_f_3);
					v.setTag(node);
					
					TextView textView = (TextView) v
							.findViewById(R.id.item_text_f_3);
					textView.setText(node.getSubNodes().getTreeNode("func_name"));

					ImageView imageView = (ImageView) v
							.findViewById(R.id.item_image_f_3);
					imageView.setTag("1");
					ImageCache imageCache = new ImageCache(mDataWrapContext,
							mDataWrapContext);
					imageCache.setComputeImage(false);
					imageCache.setUrl(node.getSubNodes().getTreeNode("func_pic_url"));
					imageCache.setImageView(imageView);

					mImageCacheManager.addImageCache(imageCache);
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View clickedView) {
							doClick((TreeNode) clickedView.getTag(), "func_link", "func_name");

						}

					});
					v.setVisibility(View.VISIBLE);
				} else {
					// A missing third entry hides slots 3 and 4 the same way.
					view.findViewById(R.id.item_layout_f_3).setVisibility(
							View.INVISIBLE);
					view.findViewById(R.id.item_layout_f_4).setVisibility(
							View.INVISIBLE);
				}
				node = mFuncListNodes.getTreeNode(i * 4 + 3);
				if (node != null) {
					final View v = view.findViewById(R.id.item_layout_f_4);
					v.setTag(node);
					
					TextView textView = (TextView) v
							.findViewById(R.id.item_text_f_4);
					textView.setText(node.getSubNodes().getTreeNode("func_name"));

					ImageView imageView = (ImageView) v
							.findViewById(R.id.item_image_f_4);
					imageView.setTag("1");
					ImageCache imageCache = new ImageCache(mDataWrapContext,
							mDataWrapContext);
					imageCache.setComputeImage(false);
					imageCache.setUrl(node.getSubNodes().getTreeNode("func_pic_url"));
					imageCache.setImageView(imageView);

					mImageCacheManager.addImageCache(imageCache);
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View clickedView) {
							doClick((TreeNode) clickedView.getTag(), "func_link", "func_name");

						}

					});
					v.setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.item_layout_f_4).setVisibility(
							View.INVISIBLE);
				}

				mBarView.addView(view);

				// Full-width 1 px divider in 0xFFDCDCDC, added after every row including the last.
				View vl = new View(getActivity());

				vl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
				vl.setBackgroundColor(0xFFDCDCDC);

				mBarView.addView(vl);
			}

		}
	}

	/**
	 * Fills the two fixed promo slots from the first two middle-list entries; further entries are
	 * ignored and a missing second entry leaves slot 2 as inflated.
	 */
	private void createMiddleLayout(boolean hasView) {
		LinearLayout layout = (LinearLayout) mLinearLayout
				.findViewById(R.id.main1_middle_layout);

		if (mMiddleListNodes != null && mMiddleListNodes.size() > 0) {
			for (int i = 0; i < 2; i++) {

				TreeNode node = null;
				if (i < mMiddleListNodes.size()) {
					node = mMiddleListNodes.getTreeNode(i);
				}

				if (node != null) {

					View view = null;
					TextView textView = null;
					TextView textView2 = null;
					ImageView imageView = null;
					if (i == 0) {
						view = layout
								.findViewById(R.id.middlelayout_layout_1);
						textView = (TextView) view
								.findViewById(R.id.middlelayout_text_1_title);
						textView2 = (TextView) view
								.findViewById(R.id.middlelayout_text_1_desc);
						imageView = (ImageView) view
								.findViewById(R.id.middlelayout_image_1);
					} else {
						view = layout
								.findViewById(R.id.middlelayout_layout_2);
						textView = (TextView) view
								.findViewById(R.id.middlelayout_text_2_title);
						textView2 = (TextView) view
								.findViewById(R.id.middlelayout_text_2_desc);
						imageView = (ImageView) view
								.findViewById(R.id.middlelayout_image_2);
					}
					view.setTag(node);
					textView
							.setText(node.getSubNodes().getTreeNode("title"));
					textView2.setText(node.getSubNodes().getTreeNode(
							"description"));

					imageView.setTag("2");
					ImageCache imageCache = new ImageCache(mDataWrapContext,
							mDataWrapContext);
					imageCache.setComputeImage(false);
					imageCache.setUrl(node.getSubNodes().getTreeNode("logo_url"));
					imageCache.setImageView(imageView);

					mImageCacheManager.addImageCache(imageCache);
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Promo taps use link_url as the link and title as the page title.
							doClick((TreeNode) v.getTag(), "link_url", "title");
						}
					});
					view.setBackgroundResource(R.drawable.g2);
				}
			}
		}
	}

	/**
	 * Appends one functionitem_2 row per news entry. The row opens link_url, while its tags text
	 * opens tag_link with the tags text as the title. An empty or missing list hides the
	 * main1_tag1 view instead.
	 */
	private void createNewsLayout(boolean hasView) {
		// 快报
		LinearLayout layout = (LinearLayout) mLinearLayout
				.findViewById(R.id.main1_news_layout);

		if (mNewsListNodes != null && mNewsListNodes.size() > 0) {
			for (int i = 0; i < mNewsListNodes.size(); i++) {

				TreeNode node = mNewsListNodes.getTreeNode(i);

				View view = null;
				if (!hasView) {
					view = View.inflate(getActivity(),
							R.layout.functionitem_2, null);
					layout.addView(view);

				} else {
					view = layout.getChildAt(i);
				}

				view.setTag(node);
				TextView textView = (TextView) view
						.findViewById(R.id.item_text_f_2);
				TextView textView2 = (TextView) view
						.findViewById(R.id.item_text_f_2_tags);
				textView.setText(node.getSubNodes().getTreeNode("title"));
				textView2.setText(node.getSubNodes().getTreeNode("tags"));
				
				// The tags view gets the node too, because its own click reads tag_link rather
				// than the row's link.
				textView2.setTag(node);
				textView2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						doClick((TreeNode)v.getTag(), "tag_link", "tags");
					}
				});
				

				ImageView imageView = (ImageView) view
						.findViewById(R.id.item_image_f_2);
				imageView.setTag("3");
				ImageCache imageCache = new ImageCache(mDataWrapContext,
						mDataWrapContext);
				imageCache.setComputeImage(false);
				imageCache.setUrl(node.getSubNodes().getTreeNode("pic_url"));
				imageCache.setImageView(imageView);

				mImageCacheManager.addImageCache(imageCache);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						doClick((TreeNode) v.getTag(), "link_url", "title");
					}
				});

				view.setBackgroundResource(R.drawable.g2);
			}
		} else {
			mLinearLayout.findViewById(R.id.main1_tag1).setVisibility(View.GONE);
		}
	}
	

	
	/**
	 * Shows hot products three per row, with row as size/3 rounded up: 7 products give 2 + 1 = 3
	 * rows. In the last row pos 6 is filled and pos 7 and 8 are set INVISIBLE. An empty list hides
	 * both the main1_tag2 header and the grid.
	 */
	private void createHotProLayout(boolean hasView){
		if (mHotProListNodes != null && mHotProListNodes.size() > 0) {
			mLinearLayout.findViewById(R.id.main1_tag2).setVisibility(View.VISIBLE);
			mLinearLayout.findViewById(R.id.main1_hot_gridview).setVisibility(View.VISIBLE);
			LinearLayout layout = (LinearLayout) mLinearLayout.findViewById(R.id.main1_hot_gridview);
			
			int row = mHotProListNodes.size() /3;
			int residue = mHotProListNodes.size() % 3;
			
			if(residue != 0){
				row +=1;
			}
			
			int[] ids = {R.id.item_hot1,R.id.item_hot2,R.id.item_hot3};
			for(int i = 0;i < row;i++){
				View view = View.inflate(getActivity(), R.layout.component_hot_pro_item, null);
				for(int j = 0;j < 3;j++){
					
					int pos = i * 3 + j;
					
					if(mHotProListNodes.size() > pos){
						
					
						TreeNode node = mHotProListNodes.getTreeNode(pos);
						
						View child = view.findViewById(ids[j]);
						
						child.setBackgroundResource(R.drawable.g2);
						TextView textView1 = (TextView) child.findViewById(R.id.item_text_f3);
						TextView textView2 = (TextView) child.findViewById(R.id.price);
						TextView textView3 = (TextView) child.findViewById(R.id.original_price);
						
						TextView textView4 = (TextView) child.findViewById(R.id.sale_sum);
						
						
						textView1.setText(node.getSubNodes().getTreeNode("name"));
						
						String price = node.getSubNodes().getTreeNode("price");
						textView2.setText(price);
						
						String original_price = node.getSubNodes().getTreeNode("original_price");
						 
						 
						
						 // The discount badge starts hidden and is shown only when a discount
						 // string is computed below.
						 child.findViewById(R.id.item_layout_f_3_1).setVisibility(View.GONE);
						 
						// The original price is hidden when missing, equal to price, or zero
						// written as 0, 0.0 or 0.00; only a different non-zero value gets the
						// strike-through and discount.
						if(original_price == null || "".equals(original_price) || price.equals(original_price) || "0".equals(original_price) || "0.0".equals(original_price) || "0.00".equals(original_price)){
							textView3.setVisibility(View.GONE);
						}else{
							
							TextView textView5 = (TextView) child.findViewById(R.id.item_text_discount);
							
							// A failure inside Utils.getDiscount is caught and printed, leaving
							// the badge hidden while the original price is still shown.
							try {
								String discount = Utils.getDiscount(price, original_price);
								if(discount != null){
									child.findViewById(R.id.item_layout_f_3_1).setVisibility(View.VISIBLE);
									textView5.setText(discount);
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							textView3.setText("￥"+original_price);
							
							textView3.getPaint().setAntiAlias(true);// 抗锯齿
							// Both flags are passed together because setFlags replaces all of the
							// paint's flags.
							textView3.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
							
							textView3.setVisibility(View.VISIBLE);
						}
						
						String sum = node.getSubNodes().getTreeNode("sale_sum");
						// A missing or zero sales count hides the label with INVISIBLE, keeping
						// its space so cells in a row stay aligned.
						if(sum == null || "".equals(sum) || "0".equals(sum)){
							textView4.setVisibility(View.INVISIBLE);
						}else{
							textView4.setText("已售"+sum);
							textView4.setVisibility(View.VISIBLE);
						}

						
						ImageView imageView = (ImageView) child
								.findViewById(R.id.item_image_f3_1);
						imageView.setTag("4");
						ImageCache imageCache = new ImageCache(mDataWrapContext,
								mDataWrapContext);
						// Unlike the other sections, hot-product images load at once with
						// computeImage on, instead of going through mImageCacheManager.
						imageCache.setComputeImage(true);
						imageCache.setUrl(node.getSubNodes().getTreeNode("pic_url"));
						imageCache.setImageView(imageView);
						imageCache.load();

						child.setTag(node);
						child.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								doClick((TreeNode) v.getTag(), "link_url", "name");
							}
						});
						
						child.setVisibility(View.VISIBLE);
						
					}else{
						view.findViewById(ids[j]).setVisibility(View.INVISIBLE);
					}
				}
				layout.addView(view);
			}
		}else{
			mLinearLayout.findViewById(R.id.main1_tag2).setVisibility(View.GONE);
			mLinearLayout.findViewById(R.id.main1_hot_gridview).setVisibility(View.GONE);
		}
		
	}

	/**
	 * Renders cached data through the same view() path that onDataOk uses.
	 */
	@Override
	protected void onCached(RelativeLayout aLayout, DataWrap aData) {
		super.onCached(aLayout, aData);
		view(aLayout, aData);
	}

	@Override
	protected void onDataOk(RelativeLayout aLayout, DataWrap aData) {
		super.onDataOk(aLayout, aData);
		// Records the success time under "index", the interface ID given to the scroll view in
		// view().
		SharedPreferencesUtil.setRefreshTime(getActivity(),"index", System.currentTimeMillis());
		// The first completed request, success or failure, sends one
		// android.intent.action.MainCallReceiver broadcast; first then stays at 1.
		if (first == 0) {
			Intent intent = new Intent("android.intent.action.MainCallReceiver");
			getActivity().sendBroadcast(intent);
			first++;
		}
		view(aLayout, aData);
	}

	/**
	 * Failure variant carrying the DataWrap; it only sends the one-time broadcast, sharing the
	 * first counter with onDataOk.
	 */
	@Override
	protected void onFailed(RelativeLayout aLayout, String errorMessage,
			DataWrap aData) {
		super.onFailed(aLayout, errorMessage, aData);
		if (first == 0) {
			Intent intent = new Intent("android.intent.action.MainCallReceiver");
			getActivity().sendBroadcast(intent);
			first++;
		}
	}

	/**
	 * Failure variant carrying a status code. On a type-0 load before anything was rendered,
	 * status 0 swaps in a reload button and any other status opens CommunityActivity. Otherwise
	 * only a pull-to-refresh failure reports errorMessage in a toast.
	 */
	@Override
	protected void onFailed(RelativeLayout aLayout, String errorMessage,
			int status) {
		super.onFailed(aLayout, errorMessage, status);

		if (mTaskType == 0 && !showData) {

			if (status == 0) {
				aLayout.removeAllViews();
				View.inflate(aLayout.getContext(), R.layout.component_reload,
						aLayout);
				aLayout.findViewById(R.id.btn_reload).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								// Reload restores the loading layout and clears the stored layout
								// references before a cache-less type-0 load.
								mLayout.removeAllViews();
								View.inflate(getActivity(),
										R.layout.loadinglayout, mLayout);

								mLinearLayout = null;
								mBarView = null;

								loading(0,false);
							}
						});
			} else{
				Intent intent = new Intent(getActivity(),
						CommunityActivity.class);
				intent.putExtra("from", "main");
				startActivity(intent);
			}

		} else {
			//失败
			if(mTaskType == 1){
				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
			}
			
		}

	}

	@Override
	public void OnMessageHandler(Object sender, Message msg) {
		// After the base handling, any reply to a pull-to-refresh ends the refresh spinner.
		super.OnMessageHandler(sender, msg);
		if (mTaskType == 1) {
			mScrollView.onRefreshComplete();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the carousel when the fragment resumes; onStop pauses it.
		if (mColumnLayout != null) {
			mColumnLayout.play();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mColumnLayout != null) {
			mColumnLayout.stop();
		}
	}

	@Override
	public void onDestroy() {
		// Releases what onCreate and onLoading set up: the receiver, the current mDataWrap request
		// and the image manager.
		getActivity().unregisterReceiver(mCallReceiver);
		mDataWrap.closeTask();
		mImageCacheManager.stop();
		super.onDestroy();
	}

	@Override
	public void loadImageEnded(Object sender) {

	}
	
	/**
	 * Reload trigger: each broadcast of android.intent.action.CallReceiver inflates the loading
	 * layout into mLayout, clears the stored layout references and runs a cache-less type-0 load.
	 */
	public class CallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			View.inflate(getActivity(), R.layout.loadinglayout, mLayout);
			mLinearLayout = null;
			mBarView = null;
			loading(0,false);
		}
	}


	/**
	 * Called by the carousel with the page index; the dot at that index is selected and every
	 * other dot cleared, e.g. index 2 on five dots clears dots 0, 1, 3 and 4.
	 */
	@Override
	public void onStateChange(Object sender, int index) {
		for(int i = 0; i < mPointbar.getChildCount();i++){
			View v = mPointbar.getChildAt(i);
			v.setSelected(false);
			if(i == index){
				v.setSelected(true);
			}
		}
	}

	/**
	 * Looks up link and title under the given keys and trims them; a missing key stays null (no
	 * link: nothing opens).
	 */
	private void doClick(TreeNode node,String byValue1,String byValue2){
		
		String link = node.getSubNodes().getTreeNode(byValue1);
		String title = node.getSubNodes().getTreeNode(byValue2);
		
		doClick(link == null ? null : link.trim(), title == null ? null : title.trim());
		
	}
	
	/**
	 * Dispatches a link by prefix: tel: opens the dialer, http: opens WebActivity with url and
	 * title, and wwj: is parsed as an in-app command. A null link or any other prefix does
	 * nothing.
	 */
	private void doClick(String link,String title){
		if (link != null) {
			if (link.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL,
						Uri.parse(link));
				startActivity(intent);
			} else {
				if (link.startsWith("http:")) {
					Intent intent = new Intent(getActivity(), WebActivity.class);
					intent.putExtra("url", link);
					intent.putExtra("title", title);
					getActivity().startActivity(intent);
				}
					else 
						if(link.startsWith("wwj:")){
						String[] ss = link.substring(6).split("/");
						if(ss != null && ss.length >0){
							
						
							String cmd = "/"+ss[0];
							// Commands with at least three parts carry a key and value in ss[1]
							// and ss[2]; shorter ones are plain commands.
							if(ss.length >= 3){
								// The constant's endsWith(cmd) matches on the command segment, so
								// "/shopIndex" selects the shop list; ss[1] and ss[2] become an
								// intent extra, e.g. cat=5.
								if("/Capi/shopIndex".endsWith(cmd)){
									
									
									Intent intent = new Intent(getActivity(), Main2DetailListActivity.class);
									intent.putExtra(ss[1], ss[2]);
									
									// With five or more parts, a second key/value pair is read
									// from ss[3] and ss[4].
									if(ss.length >4){
										intent.putExtra(ss[3], ss[4]);
									}
									
									intent.putExtra("title","" );
									getActivity().startActivity(intent);
									
								}else
								if("/Capi/orderlist".endsWith(cmd)){
									if("product".equals(ss[2])){
										mActivity.doView(2);
									}
								}else
								if("/Capi/serviceDetail".endsWith(cmd)){
									Intent intent = new Intent(getActivity(), ServiceDetailActivity.class);
									// The value in ss[2] is passed as the service id; the key in
									// ss[1] is not read.
									intent.putExtra("id", ss[2]);
									startActivity(intent);
								}else
								if("/AppApi/tuan_detail".endsWith(cmd)){
									Intent intent = new Intent(getActivity(), GroupBuyDetailActivity.class);
									intent.putExtra("id", ss[2]);
									getActivity().startActivity(intent);
								}
								
							}else{
								
								if("/Capi/my".endsWith(cmd)){
									mActivity.doView(3);
								}else
								if("/AppApi/tuan_list".endsWith(cmd)){
									Intent intent = new Intent(getActivity(), GroupBuyActivity.class);
									getActivity().startActivity(intent);
								}else
								if("/Capi/getJoinServerContent".endsWith(cmd)){
									Intent intent = new Intent(getActivity(), JoinServerActivity.class);
									getActivity().startActivity(intent);
								}else
								if("/Capi/getRecharge".endsWith(cmd)){
									
									//充值
									if(SharedPreferencesUtil.getLoginStatus(getActivity()).equals("logout")){
										Intent intent = new Intent(getActivity(),LoginActivity2.class);
										startActivity(intent);
										Toast.makeText(getActivity(), "请先登录，再进行该操作", Toast.LENGTH_SHORT).show();
										
									}else{
										Intent intent = new Intent(getActivity(), RechargeActivity.class);
										startActivity(intent);
									}
									
								}
								
							}
							
						}
							
						}
					}

			}
	
	}
	
}
