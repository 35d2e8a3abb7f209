/*
 * Builds the home screen from one network response and refreshes it on pull-down or on a
 * broadcast. The first request waits for a location. onCreate sets up a one-shot location client,
 * onLoading starts it, and its callback calls loading with the fix (or without one). When the data
 * arrives, onCached and onDataOk call view, which rebuilds the whole layout: title, function grid,
 * news ticker, two modules, slide banner and the latest-order card. mHandler is shared state:
 * messages 100 and 101 run the module countdown, and 102 advances the ticker. Order buttons send
 * separate requests through executeTask, which also replaces mDataWrap.
 */
package cn.com.pelralor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cn.com.pelralor.AdHistoryActivity;
import cn.com.pelralor.AddetailActivity;
import cn.com.pelralor.AdlistActivity;
import cn.com.pelralor.CommunityActivity;
import cn.com.pelralor.JoinServerActivity;
import cn.com.pelralor.LoginActivity2;
import cn.com.pelralor.Main2DetailListActivity;
import cn.com.pelralor.MainActivity;
import cn.com.pelralor.R;
import cn.com.pelralor.RechargeActivity;
import cn.com.pelralor.SearchActivity;
import cn.com.pelralor.ServiceDetailActivity;
import cn.com.pelralor.ServiceDetailActivity2;
import cn.com.pelralor.ServiceShopActivity;
import cn.com.pelralor.SpecialProductActivity;
import cn.com.pelralor.TuandetailActivity;
import cn.com.pelralor.TuanlistActivity;
import cn.com.pelralor.WebActivity;
import cn.com.pelralor.dialog.AdDialog;
import cn.com.pelralor.dialog.LoadingDialog;
import cn.com.pelralor.dialog.WwjDialog;
import cn.com.pelralor.service.context.WwjDataWrapContext;
import cn.com.pelralor.ui.component.ColumnLayout;
import cn.com.pelralor.ui.component.IStateChange;
import cn.com.pelralor.ui.component.ScaleImageView;
import cn.com.pelralor.utils.SharedPreferencesUtil;
import cn.com.pelralor.utils.Utils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.drameria.data.DataWrap;
import com.drameria.data.ILoadImageListener;
import com.drameria.data.ImageCache;
import com.drameria.data.ImageCacheManager;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 主页使用的Fragment
 * 
 */
public class MainFragment1_4 extends DataWrapFragment implements IStateChange {

	/**
	 * Pull-to-refresh container found in each rebuilt layout. A pull runs loading(1, false, 0),
	 * and OnMessageHandler ends the spinner when mTaskType is 1.
	 */
	private PullToRefreshScrollView mScrollView;

	/**
	 * Content column (main1_layout1) of the current layout; module2 rows are appended to it. It is
	 * set to null before reloads, which makes startMiao do nothing until the next view call.
	 */
	private LinearLayout mLinearLayout;

	/**
	 * Request most recently started, by loading or by executeTask. It stays null until the first
	 * location answer, which onResume and onDestroy test.
	 */
	private DataWrap mDataWrap;

	/**
	 * 0 for first loads and reloads, 1 for pull-to-refresh; the failure handler and
	 * OnMessageHandler branch on it. executeTask leaves it unchanged.
	 */
	private int mTaskType = 0;

	/**
	 * Host activity, cast in onCreate; doClick calls its doView overloads to switch what it shows.
	 */
	private MainActivity mActivity;

	// 滑动图片分序栏,即小圆点
	private LinearLayout mPointbar;

	/**
	 * Slide banner of the current layout; null until a response has slides. It is stopped before
	 * each rebuild and in onStop, and played in onResume.
	 */
	private ColumnLayout mColumnLayout;

	/**
	 * Children of response.slidelist, one per banner slide.
	 */
	private TreeNodes mSlideListNodes;

	/**
	 * Children of response.funclist, laid out four per row by createFuncLayout.
	 */
	private TreeNodes mFuncListNodes;

	/**
	 * Kept as the node rather than its children so the ticker's click listener reads the item at
	 * the current index when tapped.
	 */
	private TreeNode mBroadcastNode;

	/**
	 * response.module1, with left, right_up and right_down parts; null hides the module.
	 */
	private TreeNode mModuleNode;

	/**
	 * response.module2: groups, each with a title and a list of products.
	 */
	private TreeNode mModule2Node;

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private CallReceiver mCallReceiver;

	/**
	 * Created in onLoading. Slide, function and last-order images are queued on it, and view calls
	 * reset once all of them are queued; module images call load directly instead.
	 */
	private ImageCacheManager mImageCacheManager;

	/**
	 * Ticker of the current layout; its titles come from broadcastTitle.
	 */
	private TextSwitcher mTextSwitcher;

	/**
	 * Fires timeTask after 5000 ms and then every 5000 ms. It is created only while null, so
	 * repeated renders do not stack timers.
	 */
	private Timer timer;

	/**
	 * Posts message 102 on the timer thread; the handler then changes the ticker on the thread
	 * that owns mHandler.
	 */
	private TimerTask timeTask;

	/**
	 * Index into broadcastTitle of the shown title. Message 102 advances it and wraps it to 0, and
	 * a tap opens the link at this index.
	 */
	private int broadcastIndex = 0;

	/**
	 * Ticker titles in list order, rebuilt by each createBroadcastLayout.
	 */
	private String[] broadcastTitle;

	/**
	 * Countdown hour field, refreshed once per second by message 100.
	 */
	private TextView mTextHour;

	private TextView mTextMin;

	private TextView mTextSecond;

	/**
	 * Remaining hours, minutes and seconds. startMiao sets them, and each message 100 shows them
	 * and then takes one second off, borrowing from minutes and hours.
	 */
	private int time_hour = 0;

	private int time_min = 0;

	private int time_second = 0;

	/**
	 * Start and end of the module1 offer, in seconds since the epoch. A 0 in either field means
	 * unknown, and startMiao then shows the "over" view.
	 */
	private long time_start = 0;

	private long time_end = 0;

	/**
	 * True once view has rendered data. A failed first load replaces the screen only while this is
	 * false, and CallReceiver clears it before reloading.
	 */
	private boolean showData;

	/**
	 * Makes MainCallReceiver go out once, on the first success or failure, whichever comes first.
	 */
	private int first = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before the receiver is registered and the location client is built, so both exist
		// before onLoading uses them.
		super.onCreate(savedInstanceState);
		mCallReceiver = new CallReceiver();
		IntentFilter filter = new IntentFilter();
		// Other screens send this action to force a full reload; CallReceiver handles it.
		filter.addAction("android.intent.action.CallReceiver");
		getActivity().registerReceiver(mCallReceiver, filter);

		// The host must be a MainActivity, because the cast throws ClassCastException otherwise.
		mActivity = (MainActivity) getActivity();
		// Only builds and configures the location client; it is started later, in onLoading.
		initLocation();
	}

	@Override
	protected void onLoading(RelativeLayout aLayout) {
		// Shows the loading layout until the first response replaces it.
		View.inflate(aLayout.getContext(), R.layout.loadinglayout, aLayout);
		// Must exist before any view call, because view queues images on it.
		mImageCacheManager = new ImageCacheManager();
		mImageCacheManager.start();

		// The location client is created in onCreate and started here (again in onResume when the
		// screen was left before it answered). Its callback triggers the first data load.
		mLocationClient.start();
	}

	/**
	 * Last fix as text, sent with every index request. These stay null until a GPS or network fix
	 * arrives, so the first request without one sends "lat=null".
	 */
	private String lat;

	private String lng;

	/**
	 * 异步获取数据的方法
	 * @param status 0 手动定位 ，1定位
	 */
	private void loading(int taskType, boolean useCacheFirst, int status) {

		// Saved first, so the failure handler and OnMessageHandler can tell a refresh from a first
		// load.
		this.mTaskType = taskType;

		// Requests /Capi/index2 with the last known coordinates and the status flag, replacing any
		// earlier request object.
		mDataWrap = this.createDataWrap("/Capi/index2", "lat=" + lat, "lng=" + lng,
				"status=" + status);
		// True only on the location path; refreshes and reloads pass false.
		mDataWrap.setUserCacheFirst(useCacheFirst);
		mDataWrap.setEnableCache(true);

		// Starts the request; the result comes back through the callbacks further down.
		mDataWrap.obtain();

	}

	/**
	 * Sends one order action (cancel, remind or finish) while a LoadingDialog blocks the screen.
	 * The params are the path and then name=value pairs.
	 */
	private void executeTask(String... params) {
		final LoadingDialog dialog = new LoadingDialog(getActivity());
		// Built directly rather than through createDataWrap, and stored in mDataWrap, so onDestroy
		// afterwards closes this task rather than the page load.
		mDataWrap = new DataWrap(getActivity(), mDataWrapContext,
				mDataWrapContext, params);
		mDataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener() {

			@Override
			public void OnMessageHandler(Object sender, Message msg) {
				// Dismissed on any message, whatever the result.
				dialog.dismiss();
				// A message with what equal to 1 hides the latest-order card.
				if (msg.what == 1) {
					mLayout.findViewById(R.id.lastorder_layout).setVisibility(
							View.GONE);
				}
			}
		});
		mDataWrap.obtain();
		// Shown after obtain has been called; the listener above dismisses it.
		dialog.show();
	}

	/**
	 * Rebuilds the whole page from a response. onCached and onDataOk both call it, so one load can
	 * render twice, and every render starts from a freshly inflated layout.
	 */
	private void view(final RelativeLayout aLayout, DataWrap aData) {
		// Never set to true, so every hasView check below takes the branch that creates views.
		boolean hasView = false;

		// Old children go first, so every findViewById below returns a view of the new layout.
		aLayout.removeAllViews();
		View.inflate(aLayout.getContext(), R.layout.main1layout_4, aLayout);

		final TreeNodes dataNodes = aData.getDataNodes();

		TextView titleTv = (TextView) aLayout.findViewById(R.id.main1_title);
		// Shown as the title and also saved to preferences.
		String communityName = dataNodes.getTreeNode("response.community.name");
		titleTv.setText(communityName);
		SharedPreferencesUtil.setCommunityName(getActivity(), communityName);

		if (!hasView) {
			// Tapping the community name opens CommunityActivity, marked as coming from "main".
			titleTv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							CommunityActivity.class);
					intent.putExtra("from", "main");
					startActivity(intent);
				}
			});

			View.OnClickListener onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							SearchActivity.class);
					startActivity(intent);
				}
			};

			aLayout.findViewById(R.id.main1_search).setOnClickListener(
					onClickListener);
		}

		mScrollView = (PullToRefreshScrollView) aLayout
				.findViewById(R.id.scrollView1);
		// The interface id "index" is the same key onDataOk uses to store the refresh time.
		mScrollView.setPullToRefreshOverScrollEnabled(false);
		mScrollView.setInterfaceID("index");

		// A pull runs a fresh request (no cache first) with status 0, as task type 1.
		mScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Reuses the lat and lng fields as they stand.
						loading(1, false, 0);
					}
				});

		// These keys are read at every render; the create methods below read the fields, so the
		// fields must be set before those calls.
		mSlideListNodes = dataNodes.returnTreeNode("response.slidelist")
				.getSubNodes();
		mFuncListNodes = dataNodes.returnTreeNode("response.funclist")
				.getSubNodes();
		mBroadcastNode = dataNodes.returnTreeNode("response.broadcastlist");
		mModuleNode = dataNodes.returnTreeNode("response.module1");
		mModule2Node = dataNodes.returnTreeNode("response.module2");

		// Must be set before the create methods, which look up their views inside it.
		mLinearLayout = (LinearLayout) aLayout.findViewById(R.id.main1_layout1);

		// 创建 功能栏
		this.createFuncLayout(hasView);

		this.createBroadcastLayout();

		// Also resets time_start and time_end before parsing them again.
		this.createModuleLayout();

		// Appends group headers and product rows after the existing children of mLinearLayout.
		this.createModule2Layout();

		// 创建广告
		if (mColumnLayout != null)
			mColumnLayout.stop();
		// With at least one slide, shows the banner container and builds one picture and one dot
		// per slide; otherwise the container is hidden.
		if (mSlideListNodes != null && mSlideListNodes.size() > 0) {

			aLayout.findViewById(R.id.xccc).setVisibility(View.VISIBLE);

			// Lets onStateChange move the selected dot when the banner changes page.
			mColumnLayout = (ColumnLayout) aLayout.findViewById(R.id.vvv);
			mColumnLayout.setStateChange(this);

			mPointbar = (LinearLayout) aLayout.findViewById(R.id.pointbar);
			// Clears any dots before adding exactly one per slide.
			mPointbar.removeAllViews();

			for (int i = 0; i < mSlideListNodes.size(); i++) {

				final ScaleImageView imageView;
				if (!hasView) {
					// New picture per slide, as wide as the screen, showing a placeholder until
					// its image arrives.
					imageView = new ScaleImageView(getActivity());
					mColumnLayout.addView(imageView);

					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					imageView.setImageResource(R.drawable.wwj1);
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
							this.mDataWrapContext.getScreenWidth(),
							LinearLayout.LayoutParams.MATCH_PARENT);
					imageView.setLayoutParams(p);
				} else {
					imageView = (ScaleImageView) mColumnLayout.getChildAt(i);
				}
				// Each slide reads slide_pic_url for the picture and slide_pic_link for the click
				// target.
				final TreeNode node = mSlideListNodes.getTreeNode(i);
				String url = node.getSubNodes().getTreeNode("slide_pic_url");
				final String furl = node.getSubNodes().getTreeNode(
						"slide_pic_link");

				ImageCache imageCache = new ImageCache(mDataWrapContext,
						mDataWrapContext);
				imageCache.setTag("0");
				imageCache.setComputeImage(false);
				imageCache.setUrl(url);
				imageCache.setImageView(imageView);

				// A slide tap passes an empty title, so a web page opened from a slide gets no
				// title.
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						doClick(furl, "");
					}
				});

				mImageCacheManager.addImageCache(imageCache);
				// Dot for this slide; only the first starts selected, matching the page the banner
				// shows first.
				final ImageView imageView1 = new ImageView(getActivity());
				imageView1.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView1.setImageResource(R.drawable.p);
				imageView1.setPadding(2, 2, 2, 2);
				LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				imageView1.setLayoutParams(p1);
				mPointbar.addView(imageView1);
				if (i == 0) {
					imageView1.setSelected(true);
				}
			}

			// Starts the banner after all slides and dots exist.
			mColumnLayout.play();
		} else {
			aLayout.findViewById(R.id.xccc).setVisibility(View.GONE);
		}

		// The card below appears only when the response has a non-empty lastorder id.
		final String lastorderId = dataNodes
				.getTreeNode("response.lastorder.id");

		// 添加最新未完成订单
		if (lastorderId != null && !"".equals(lastorderId)) {

			// Saved as "number_status_millis" by the branch below; split("_") expects those three
			// parts.
			String lastorder_info = SharedPreferencesUtil
					.getLastorder(getActivity());
			boolean show = true;
			String newNo = dataNodes.getTreeNode("response.lastorder.no");
			String newStatus = dataNodes
					.getTreeNode("response.lastorder.status");
			// Hides the card when the number and status match the saved ones and
			// Utils.compareDate, given the saved time, 0 and 1440 (24*60), returns non-zero.
			if (lastorder_info != null) {
				String[] ss = lastorder_info.split("_");
				if (newNo.equals(ss[0])
						&& newStatus.equals(ss[1])
						&& Utils.compareDate(Long.parseLong(ss[2]),
								0L, 24 * 60L) != 0) {
					show = false;
				}
			}

			// Records the current number, status and time, which the check above compares on the
			// next render.
			if (show) {
				final View v_lastorder = aLayout
						.findViewById(R.id.lastorder_layout);
				// The card itself gets no click action; only its buttons act.
				v_lastorder.setOnClickListener(null);
				v_lastorder.setVisibility(View.VISIBLE);

				String info = newNo + "_" + newStatus + "_"
						+ System.currentTimeMillis();
				SharedPreferencesUtil.setLastorder(getActivity(), info);

				TextView textView1 = (TextView) v_lastorder
						.findViewById(R.id.textView_lastorder_name);
				TextView textView2 = (TextView) v_lastorder
						.findViewById(R.id.lastorder_pre_reach_time);
				textView1.setText(dataNodes
						.getTreeNode("response.lastorder.order_title"));
				textView2
						.setText("预计送达时间："
								+ dataNodes
										.getTreeNode("response.lastorder.pre_reach_time"));
				// Close hides the card for this render only; the saved record is already written.
				aLayout.findViewById(R.id.lastorder_close).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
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

				// Status text decides the three-step progress row and the action button. The
				// button's tag is "id_code", and the code picks the action when it is tapped.
				String status = dataNodes
						.getTreeNode("response.lastorder.status");
				TextView textView6 = (TextView) v_lastorder
						.findViewById(R.id.lastorder_order_status);
				// Splits the tag. Code 0 asks and then cancels, code 1 sends a reminder, code 4
				// asks and then confirms receipt, and any other code, such as 100, does nothing.
				// For example, tag "58_4" gives id "58" and calls /Capi/orderFinish.
				textView6.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						String[] ss = view.getTag().toString().split("_");
						if ("0".equals(ss[1])) {
							final String id = ss[0];
							// Dialog width is 3.5/4 of the screen; for example, 1080 px gives
							// (int)(3.5*1080/4) = 945.
							int w = (int) (3.5 * mDataWrapContext
									.getScreenWidth() / 4);
							WwjDialog dialog = new WwjDialog(getActivity(),
									R.style.MyDialog, w);
							dialog.show();
							dialog.setMessage("确定要取消订单？");
							dialog.setButton1Text("取消");
							dialog.setButton2Text("确定");
							// Only the second button ("确定") gets an action here.
							dialog.setOnButton2Click(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									executeTask("/Capi/orderCancel",
											"id=" + id, "type=product");

								}
							});
						} else if ("1".equals(ss[1])) {
							// 催单
							executeTask("/Capi/orderRemind", "id=" + ss[0],
									"type=product");
						} else if ("4".equals(ss[1])) {
							final String id = ss[0];
							int w = (int) (3.5 * mDataWrapContext
									.getScreenWidth() / 4);
							WwjDialog dialog = new WwjDialog(getActivity(),
									R.style.MyDialog, w);
							dialog.show();
							dialog.setMessage("是否确认收货？");
							dialog.setButton1Text("取消");
							dialog.setButton2Text("确定");
							dialog.setOnButton2Click(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									executeTask("/Capi/orderFinish", "id="
											+ id, "type=product");

								}
							});
						}

					}
				});

				TextView textView8 = (TextView) v_lastorder
						.findViewById(R.id.lastorder_order_remind);

				// Awaiting payment or merchant confirmation. The cancel button (code 0) shows only
				// when pay_status is "未支付", and only step one is highlighted.
				if (status.equals("待支付") || status.equals("等待商家确认")) {
					if ("未支付"
							.equals(dataNodes
									.getTreeNode("response.lastorder.pay_status"))) {
						textView6.setText("取消订单");

						textView6.setTextColor(Color.parseColor("#31bd80"));
						textView6
								.setBackgroundResource(R.drawable.shape_st131bd80_c7_so00ffffff);
						textView6.setTag(lastorderId + "_0");
						textView6.setVisibility(View.VISIBLE);

					} else {
						textView6.setVisibility(View.GONE);
					}
					status1.setTextColor(Color.parseColor("#ff6633"));
					// "待支付" is shown as is; the other matched status is shown as "待确认".
					if (status.equals("待支付")) {
						status1.setText(status);
						status1.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.ic_order_ing, 0, 0);
					} else {
						status1.setText("待确认");
						status1.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.ic_order_ing, 0, 0);
					}

					status2.setTextColor(Color.parseColor("#888888"));
					status2.setText("待服务");
					status2.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.ic_order_unfinish, 0, 0);
					status3.setTextColor(Color.parseColor("#888888"));
					status3.setText("未完成");
					status3.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.ic_order_unfinish, 0, 0);
					propress1.setBackgroundResource(R.drawable.line_order_unfinish);
					propress2.setBackgroundResource(R.drawable.line_order_unfinish);

				} else if (status.equals("订单已取消")) {
					textView6.setText("订单取消");
					textView6.setTextColor(Color.parseColor("#888888"));
					textView6
							.setBackgroundResource(R.drawable.shape_st1888888_c7_so00ffffff);
					textView6.setTag(lastorderId + "_100");
					textView6.setVisibility(View.VISIBLE);

					status1.setTextColor(Color.parseColor("#31bd80"));
					status1.setText("已下单");
					status1.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.ic_order_finish, 0, 0);
					status2.setTextColor(Color.parseColor("#888888"));
					status2.setText("已取消");
					status2.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.ic_order_unfinish, 0, 0);
					status3.setTextColor(Color.parseColor("#888888"));
					status3.setText("未完成");
					status3.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.ic_order_unfinish, 0, 0);
					propress1.setBackgroundResource(R.drawable.line_order_finish);
					propress2.setBackgroundResource(R.drawable.line_order_unfinish);

				} else if (status.equals("商家已确认") || status.equals("配送中")
						|| status.equals("服务中")) {
					textView6.setText("确认收货");
					textView6.setTextColor(Color.parseColor("#31bd80"));
					textView6
							.setBackgroundResource(R.drawable.shape_st131bd80_c7_so00ffffff);
					textView6.setTag(lastorderId + "_4");
					textView6.setVisibility(View.VISIBLE);

					status1.setTextColor(Color.parseColor("#31bd80"));
					status1.setText("已下单");
					status1.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.ic_order_finish, 0, 0);
					status2.setTextColor(Color.parseColor("#ff6633"));
					status2.setText("服务中");
					status2.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.ic_order_ing, 0, 0);
					status3.setTextColor(Color.parseColor("#888888"));
					status3.setText("完成");
					status3.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.ic_order_unfinish, 0, 0);
					propress1.setBackgroundResource(R.drawable.line_order_finish);
					propress2.setBackgroundResource(R.drawable.line_order_unfinish);

				} else if (status.equals("交易完成")) {
					textView6.setVisibility(View.GONE);
					textView2
							.setText("送达时间："
									+ dataNodes
											.getTreeNode("response.lastorder.pre_reach_time"));
					status1.setTextColor(Color.parseColor("#888888"));
					status1.setText("已下单");
					status1.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.ic_order_finish, 0, 0);
					status2.setTextColor(Color.parseColor("#888888"));
					status2.setText("已服务");
					status2.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.ic_order_finish, 0, 0);
					status3.setTextColor(Color.parseColor("#FF6633"));
					status3.setText("完成");
					status3.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.ic_order_finish3, 0, 0);
					propress1.setBackgroundResource(R.drawable.line_order_finish);
					propress2.setBackgroundResource(R.drawable.line_order_finish);

				} else if (status.equals("已退款")) {
					textView6.setVisibility(View.GONE);
					status1.setTextColor(Color.parseColor("#888888"));
					status1.setText("已下单");
					status1.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.ic_order_unfinish, 0, 0);
					status2.setTextColor(Color.parseColor("#888888"));
					status2.setText("已取消");
					status2.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.ic_order_unfinish, 0, 0);
					status3.setTextColor(Color.parseColor("#888888"));
					status3.setText("未完成");
					status3.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.ic_order_unfinish, 0, 0);

					propress1.setBackgroundResource(R.drawable.line_order_unfinish);
					propress2.setBackgroundResource(R.drawable.line_order_unfinish);
				}

				// 添加催单按钮
				if ((status.equals("交易完成") || status.equals("订单已取消")
						|| status.contains("评价") || status.equals("已退款"))
						|| (!"delivery".equals(dataNodes
								.getTreeNode("response.lastorder.pay_method")) && "未支付"
								.equals(dataNodes
										.getTreeNode("response.lastorder.pay_status")))) {
					textView8.setVisibility(View.GONE);
				} else {
					textView8.setVisibility(View.VISIBLE);
					textView8.setText("催单");
					textView8.setTag(lastorderId + "_1");
					textView8
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									// Reads the id from the tag, so the listener needs no captured
									// variable.
									String[] ss = view.getTag().toString()
											.split("_");
									executeTask("/Capi/orderRemind", "id="
											+ ss[0], "type=product");

								}
							});
				}

				// The order picture is queued like the slide pictures, before the reset below.
				ImageView imageView = (ImageView) v_lastorder
						.findViewById(R.id.imageView_lastorder_icon);
				ImageCache imageCache = new ImageCache(mDataWrapContext,
						mDataWrapContext);
				imageCache.setComputeImage(false);
				imageCache.setUrl(dataNodes
						.getTreeNode("response.lastorder.pic_url"));
				imageCache.setImageView(imageView);
				mImageCacheManager.addImageCache(imageCache);

			}
		}

		// Called after every image of this render is queued.
		mImageCacheManager.reset();
		// From here on, a failed first load keeps the rendered page instead of showing the reload
		// screen.
		showData = true;
	}

	// 创建功能栏
	private void createFuncLayout(boolean hasView) {
		// Lays the function entries out four per row in barlayout rows, each row followed by a 1
		// px divider.
		LinearLayout barView = (LinearLayout) mLinearLayout
				.findViewById(R.id.main1_func_layout);
		if (mFuncListNodes != null && mFuncListNodes.size() > 0) {
			// Row count is size divided by 4, rounded up; for example, 10 entries give 2 + 1 = 3
			// rows, the last holding entries 8 and 9.
			int extraRow = mFuncListNodes.size() % 4 == 0 ? 0 : 1;
			final int row = mFuncListNodes.size() / 4 + extraRow;
			for (int i = 0; i < row; i++) {

				View view = View.inflate(getActivity(), R.layout.barlayout,
						null);

				// The first slot of each row always has an entry, since i*4 < size for every row
				// counted above.
				TreeNode node = mFuncListNodes.getTreeNode(i * 4);
				if (node != null) {
					View v = view.findViewById(R.id.item_layout_f_1);
					// The node is stored as the tag, and the listener reads it back on click.
					v.setTag(node);
					TextView textView = (TextView) v
							.findViewById(R.id.item_text_f_1);
					textView.setText(node.getSubNodes().getTreeNode(
							"func_name"));
					ImageView imageView = (ImageView) v
							.findViewById(R.id.item_image_f_1);
					imageView.setTag("1");
					ImageCache imageCache = new ImageCache(mDataWrapContext,
							mDataWrapContext);
					imageCache.setComputeImage(false);
					imageCache.setUrl(node.getSubNodes().getTreeNode(
							"func_pic_url"));
					imageCache.setImageView(imageView);
					mImageCacheManager.addImageCache(imageCache);
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View clickedView) {
							doClick((TreeNode) clickedView.getTag(), "func_link",
									"func_name");
						}
					});
				}
				node = mFuncListNodes.getTreeNode(i * 4 + 1);
				if (node != null) {
					View v = view.findViewById(R.id.item_layout_f_2);
					v.setTag(node);
					TextView textView = (TextView) v
							.findViewById(R.id.item_text_f_2);
					textView.setText(node.getSubNodes().getTreeNode(
							"func_name"));
					ImageView imageView = (ImageView) v
							.findViewById(R.id.item_image_f_2);
					imageView.setTag("1");
					ImageCache imageCache = new ImageCache(mDataWrapContext,
							mDataWrapContext);
					imageCache.setComputeImage(false);
					imageCache.setUrl(node.getSubNodes().getTreeNode(
							"func_pic_url"));
					imageCache.setImageView(imageView);
					mImageCacheManager.addImageCache(imageCache);
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View clickedView) {
							doClick((TreeNode) clickedView.getTag(), "func_link",
									"func_name");
						}
					});
					v.setVisibility(View.VISIBLE);

				} else {
					// An empty second slot hides slots two to four together; later slots are
					// checked again anyway.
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
					textView.setText(node.getSubNodes().getTreeNode(
							"func_name"));
					ImageView imageView = (ImageView) v
							.findViewById(R.id.item_image_f_3);
					imageView.setTag("1");
					ImageCache imageCache = new ImageCache(mDataWrapContext,
							mDataWrapContext);
					imageCache.setComputeImage(false);
					imageCache.setUrl(node.getSubNodes().getTreeNode(
							"func_pic_url"));
					imageCache.setImageView(imageView);
					mImageCacheManager.addImageCache(imageCache);
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View clickedView) {
							doClick((TreeNode) clickedView.getTag(), "func_link",
									"func_name");
						}
					});
					v.setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.item_layout_f_3).setVisibility(
							View.INVISIBLE);
					view.findViewById(R.id.item_layout_f_4).setVisibility(
							View.INVISIBLE);
				}
				node = mFuncListNodes.getTreeNode(i * 4 + 3);
				if (node != null) {
					View v = view.findViewById(R.id.item_layout_f_4);
					v.setTag(node);
					TextView textView = (TextView) v
							.findViewById(R.id.item_text_f_4);
					textView.setText(node.getSubNodes().getTreeNode(
							"func_name"));
					ImageView imageView = (ImageView) v
							.findViewById(R.id.item_image_f_4);
					imageView.setTag("1");
					ImageCache imageCache = new ImageCache(mDataWrapContext,
							mDataWrapContext);
					imageCache.setComputeImage(false);
					imageCache.setUrl(node.getSubNodes().getTreeNode(
							"func_pic_url"));
					imageCache.setImageView(imageView);
					mImageCacheManager.addImageCache(imageCache);
					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View clickedView) {
							doClick((TreeNode) clickedView.getTag(), "func_link",
									"func_name");
						}
					});
					v.setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.item_layout_f_4).setVisibility(
							View.INVISIBLE);
				}

				barView.addView(view);
				// Divider added after every row, the last one included.
				View vl = new View(getActivity());
				vl.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 1));
				vl.setBackgroundColor(0xffdcdcdc);
				barView.addView(vl);
			}
		}
	}

	// 创建通知栏
	private void createBroadcastLayout() {
		// The ticker shows only when broadcastlist has children; otherwise its layout is hidden
		// and the timer is cancelled.
		if (mBroadcastNode != null && mBroadcastNode.getSubNodes().size() > 0) {
			TreeNodes nodes = mBroadcastNode.getSubNodes();
			LinearLayout layout = (LinearLayout) mLinearLayout
					.findViewById(R.id.main1_news_layout);
			mTextSwitcher = (TextSwitcher) layout
					.findViewById(R.id.main1_news_broadcast);

			// Each title view is inflated from component_adv_textview.
			mTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

				@Override
				public View makeView() {

					return View.inflate(getActivity(),
							R.layout.component_adv_textview, null);
				}
			});

			// Opens the link_url of the item at broadcastIndex when tapped.
			mTextSwitcher.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					doClick(mBroadcastNode.getSubNodes().getTreeNode(
							broadcastIndex), "link_url", "title");
				}
			});

			// Titles are copied once per render; message 102 only indexes into this array.
			broadcastTitle = new String[nodes.size()];

			for (int i = 0; i < nodes.size(); i++) {
				broadcastTitle[i] = nodes.getTreeNode(i).getSubNodes()
						.getTreeNode("title");
			}
			// Set before the animations are attached, so the first title appears without sliding.
			// The index goes back with it, so a tap opens the shown title's link.
			mTextSwitcher.setText(broadcastTitle[0]);
			broadcastIndex = 0;
			mTextSwitcher.setInAnimation(AnimationUtils.loadAnimation(
					getActivity(), R.anim.slide_in_from_bottom));
			mTextSwitcher.setOutAnimation(AnimationUtils.loadAnimation(
					getActivity(), R.anim.slide_out_to_top));
			// Rotation needs two or more titles; a single title stays fixed, with no timer.
			if (nodes.size() > 1) {
				// An existing task and timer are kept, so a re-render continues the same 5 s
				// schedule from index 0.
				if (timeTask == null) {
					timeTask = new TimerTask() {

						@Override
						public void run() {
							mHandler.sendEmptyMessage(102);
						}
					};
				}
				if (timer == null) {
					timer = new Timer();
					timer.schedule(timeTask, 5000, 5000);
				}
			} else {
				cancelBroadcastTimer();
			}
			layout.setVisibility(View.VISIBLE);
		} else {
			cancelBroadcastTimer();
			mLinearLayout.findViewById(R.id.main1_news_layout).setVisibility(
					View.GONE);
		}
	}

	/**
	 * 创建模块1
	 */
	private void createModuleLayout() {
		// Reset first, so a missing or unparseable time leaves 0 and shows the "over" view.
		time_start = 0;
		time_end = 0;
		if (mModuleNode != null) {
			TreeNodes nodes = mModuleNode.getSubNodes();
			RelativeLayout layout = (RelativeLayout) mLinearLayout
					.findViewById(R.id.main1_module);

			// Left block: picture, click target and, unless its type is "团购", a countdown.
			TreeNodes nodes_left = nodes.returnTreeNode("left").getSubNodes();
			if (nodes_left != null) {
				View view_left = layout.findViewById(R.id.module_left);
				View view_timer = view_left
						.findViewById(R.id.module_left_timer);
				mTextHour = (TextView) view_timer.findViewById(R.id.timer_hour);
				mTextMin = (TextView) view_timer.findViewById(R.id.timer_min);
				mTextSecond = (TextView) view_timer
						.findViewById(R.id.timer_second);
				// Type "团购" shows neither the countdown nor the "over" view.
				if ("团购".equals(nodes_left.getTreeNode("type"))) {
					view_timer.setVisibility(View.GONE);
					layout.findViewById(R.id.module_left_over).setVisibility(
							View.GONE);

				} else {
					// Times use the pattern "yyyy-MM-dd HH:mm:ss" and are stored in seconds. If
					// either fails to parse, its field stays 0.
					try {
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
						Date ds = format.parse(nodes_left
								.getTreeNode("start_time"));
						Date de = format.parse(nodes_left
								.getTreeNode("end_time"));
						time_start = ds.getTime() / 1000;
						time_end = de.getTime() / 1000;
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Any pending tick is removed before startMiao posts a new one, so only one
					// countdown chain runs.
					mHandler.removeMessages(100);
					startMiao();
				}

				ImageView image = (ImageView) view_left
						.findViewById(R.id.module_left_pic);
				ImageCache imageCachec = new ImageCache(mDataWrapContext,
						mDataWrapContext);
				// Module images load at once rather than through the cache manager.
				imageCachec.setComputeImage(true);
				imageCachec.setUrl(nodes_left.getTreeNode("pic_url"));
				imageCachec.setImageView(image);
				imageCachec.load();

				// The left block opens link_url, titled by name.
				view_left.setTag(nodes_left);
				view_left.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						TreeNodes nodes = (TreeNodes) v.getTag();
						doClick(nodes.getTreeNode("link_url"),
								nodes.getTreeNode("name"));
					}
				});
			}
			// Upper-right block: a title picture and a content picture; a tap opens link_url
			// titled by title.
			TreeNodes nodes_rightup = nodes.returnTreeNode("right_up")
					.getSubNodes();
			if (nodes_rightup != null) {
				View view_up = layout.findViewById(R.id.module_right_up);
				ImageView image_upp = (ImageView) view_up
						.findViewById(R.id.module_right_up_pic);
				ImageCache imageCachep = new ImageCache(mDataWrapContext,
						mDataWrapContext);
				imageCachep.setComputeImage(true);
				imageCachep.setUrl(nodes_rightup.getTreeNode("title_pic_url"));
				imageCachep.setImageView(image_upp);
				imageCachep.load();

				ImageView image_upc = (ImageView) view_up
						.findViewById(R.id.module_right_up_content);
				ImageCache imageCachec = new ImageCache(mDataWrapContext,
						mDataWrapContext);
				imageCachec.setComputeImage(true);
				imageCachec
						.setUrl(nodes_rightup.getTreeNode("content_pic_url"));
				imageCachec.setImageView(image_upc);
				imageCachec.load();

				view_up.setTag(nodes_rightup);
				view_up.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						TreeNodes nodes = (TreeNodes) v.getTag();
						doClick(nodes.getTreeNode("link_url"),
								nodes.getTreeNode("title"));
					}
				});
			}

			// Lower-right block: fills at most two entries, each with a title, an optional
			// description and a picture.
			TreeNodes nodes_rightdown = nodes.returnTreeNode("right_down")
					.getSubNodes();
			if (nodes_rightdown != null && nodes_rightdown.size() > 0) {
				TreeNode node1 = nodes_rightdown.getTreeNode(0);
				View view1 = layout.findViewById(R.id.module_right_down1);
				TextView text_down1_title = (TextView) view1
						.findViewById(R.id.module_right_down1_title);
				TextView text_down1_desc = (TextView) view1
						.findViewById(R.id.module_right_down1_desc);
				text_down1_title
						.setText(node1.getSubNodes().getTreeNode("title"));
				String desc1 = node1.getSubNodes().getTreeNode("description");
				// An empty or missing description hides its line.
				if (desc1 == null || "".equals(desc1)) {
					text_down1_desc.setVisibility(View.GONE);
				} else {
					text_down1_desc.setText(desc1);
					text_down1_desc.setVisibility(View.VISIBLE);
				}
				ImageView image_down1_pic = (ImageView) view1
						.findViewById(R.id.module_right_down1_pic);
				ImageCache imageCache1 = new ImageCache(mDataWrapContext,
						mDataWrapContext);
				imageCache1.setComputeImage(true);
				// The picture URL is logo_url and pic_url joined together.
				imageCache1.setUrl(node1.getSubNodes().getTreeNode("logo_url")
						+ node1.getSubNodes().getTreeNode("pic_url"));
				imageCache1.setImageView(image_down1_pic);
				imageCache1.load();

				view1.setTag(node1);
				view1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						doClick((TreeNode) v.getTag(), "link_url", "title");
					}
				});

				// The second entry is filled only when a second item exists.
				if (nodes_rightdown.size() > 1) {

					TreeNode node2 = nodes_rightdown.getTreeNode(1);
					View view2 = layout.findViewById(R.id.module_right_down2);
					TextView text_down2_title = (TextView) view2
							.findViewById(R.id.module_right_down2_title);
					TextView text_down2_desc = (TextView) view2
							.findViewById(R.id.module_right_down2_desc);
					text_down2_title.setText(node2.getSubNodes().getTreeNode(
							"title"));
					String desc2 = node2.getSubNodes().getTreeNode(
							"description");
					if (desc2 == null || "".equals(desc2)) {
						text_down2_desc.setVisibility(View.GONE);
					} else {
						text_down2_desc.setText(desc2);
						text_down2_desc.setVisibility(View.VISIBLE);
					}

					ImageView image_down2_pic = (ImageView) view2
							.findViewById(R.id.module_right_down2_pic);
					ImageCache imageCache2 = new ImageCache(mDataWrapContext,
							mDataWrapContext);
					imageCache2.setComputeImage(true);
					imageCache2.setUrl(node2.getSubNodes().getTreeNode(
							"logo_url")
							+ node2.getSubNodes().getTreeNode("pic_url"));
					imageCache2.setImageView(image_down2_pic);
					imageCache2.load();

					view2.setTag(node2);
					view2.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							doClick((TreeNode) v.getTag(), "link_url", "title");

						}
					});
				}
			}
			layout.setVisibility(View.VISIBLE);
		} else {
			mLinearLayout.findViewById(R.id.main1_module).setVisibility(
					View.GONE);
		}
	}

	// 创建模块2
	private void createModule2Layout() {

		// Each group with a non-empty list adds a header, with 6 dp side margins, followed by its
		// product rows.
		if (mModule2Node != null && mModule2Node.getSubNodes().size() > 0) {

			TreeNodes nodes = mModule2Node.getSubNodes();

			// 6 dp in pixels; for example, density 3 gives 18.
			int margin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 6, getResources()
							.getDisplayMetrics());

			for (int i = 0; i < nodes.size(); i++) {

				String title = nodes.getTreeNode(i).getSubNodes()
						.getTreeNode("title");
				TreeNode nodeList = nodes.getTreeNode(i).getSubNodes()
						.returnTreeNode("list");

				if (nodeList != null && nodeList.getSubNodes().size() > 0) {
					View viewTag = View.inflate(getActivity(), R.layout.tag_2,
							null);
					TextView text_tag = (TextView) viewTag
							.findViewById(R.id.tag2_text);
					text_tag.setText(title);
					text_tag.setTextColor(getResources().getColor(R.color.color12));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.leftMargin = margin;
					lp.rightMargin = margin;
					mLinearLayout.addView(viewTag, lp);

					createModule2Item(nodeList.getSubNodes());
				}
			}
		}
	}

	/**
	 * Appends rows of three product cells for one group to mLinearLayout.
	 */
	private void createModule2Item(TreeNodes nodes) {

		final int size = 3;

		// Row count rounds up; for example, 7 items give 2 + 1 = 3 rows, positions 7 and 8 empty.
		int row = nodes.size() / size;
		int residue = nodes.size() % size;
		if (residue != 0) {
			row = row + 1;
		}

		int[] ids = new int[] { R.id.item_hot1, R.id.item_hot2, R.id.item_hot3 };

		for (int i = 0; i < row; i++) {

			View view = View.inflate(getActivity(),
					R.layout.component_main_special_item, null);

			for (int j = 0; j < size; j++) {
				int pos = i * size + j;
				if (nodes.size() > pos) {
					final TreeNode node = nodes.getTreeNode(pos);
					View child = view.findViewById(ids[j]);
					child.setBackgroundResource(R.drawable.g2);

					TextView textView1 = (TextView) child
							.findViewById(R.id.item_text_f3);
					TextView textView2 = (TextView) child
							.findViewById(R.id.price);
					TextView textView3 = (TextView) child
							.findViewById(R.id.original_price);
					TextView textView4 = (TextView) child
							.findViewById(R.id.sale_sum);
					textView1.setText(node.getSubNodes()
							.getTreeNode("name"));

					String price = node.getSubNodes().getTreeNode("price");

					textView2.setText(price);
					String original_price = node.getSubNodes().getTreeNode(
							"original_price");
					// The item_layout_f_3_1 part is always hidden in these cells.
					child.findViewById(R.id.item_layout_f_3_1).setVisibility(
							View.GONE);

					// The original price is hidden when missing, equal to the price, or one of the
					// zero forms "￥0", "￥0.0" and "￥0.00"; otherwise it is struck through.
					if (original_price == null
							|| "".equals(original_price)
							|| price.equals(original_price)
							|| "￥0".equals(original_price)
							|| "￥0.0".equals(original_price)
							|| "￥0.00".equals(original_price)) {
						textView3.setVisibility(View.GONE);
					} else {
						textView3.setText(original_price);
						textView3.getPaint().setAntiAlias(true);
						// setFlags replaces all paint flags with strike-through plus anti-alias.
						textView3.getPaint().setFlags(
								Paint.STRIKE_THRU_TEXT_FLAG
										| Paint.ANTI_ALIAS_FLAG);
						textView3.setVisibility(View.VISIBLE);
					}
					// INVISIBLE keeps the sales field's space in the cell.
					textView4.setVisibility(View.INVISIBLE);

					ImageView imageView = (ImageView) child
							.findViewById(R.id.item_image_f3_1);

					ImageCache imageCache = new ImageCache(mDataWrapContext,
							mDataWrapContext);
					imageCache.setComputeImage(true);
					imageCache.setUrl(node.getSubNodes().getTreeNode(
							"pic_url"));
					imageCache.setImageView(imageView);
					imageCache.load();

					child.setTag(node);
					child.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							doClick((TreeNode) v
										.getTag(), "link_url", "name");
						}
					});

					// The first column hides its item_line.
					if (j == 0) {
						child.findViewById(R.id.item_line).setVisibility(
								View.INVISIBLE);
					}
					child.setVisibility(View.VISIBLE);
				} else {
					// Empty slots stay in the row but are invisible, keeping the three-column
					// widths.
					view.findViewById(ids[j]).setVisibility(View.INVISIBLE);
				}
			}
			mLinearLayout.addView(view);

		}

	}

	/**
	 * Pops up AdDialog with the adlist entries, minus any already tapped. Tapped entries are kept
	 * as comma-separated names in /wwj/ads on external storage.
	 */
	private void createAd(TreeNode aNode) {
		if (aNode != null && aNode.getSubNodes().size() > 0) {

			// 读文件 过滤掉
			String filepath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/wwj/ads";
			String adReaded = Utils.readFileByString(filepath);
			if (adReaded != null) {
				// For each stored name, the first entry whose generated name matches is removed.
				// The loop breaks after Del, since the list has just changed.
				String[] ss = adReaded.split(",");
				for (int j = 0; j < ss.length; j++) {
					for (int i = 0; i < aNode.getSubNodes().size(); i++) {
						TreeNode node = aNode.getSubNodes().getTreeNode(i);
						String p_url = node.getSubNodes().getTreeNode(
								"pic_url");
						// The name comes from the picture URL and the user's open id, so the same
						// ad gets one name per user.
						String filename = Utils.createFilename(p_url,
								((WwjDataWrapContext) mDataWrapContext)
										.getOpenID());
						if (filename.equals(ss[j])) {
							aNode.getSubNodes().Del(node);
							break;
						}
					}
				}
			}

			// The dialog appears only if entries remain after filtering.
			if (aNode != null && aNode.getSubNodes().size() > 0) {
				final AdDialog dialog = new AdDialog(getActivity(),
						aNode.getSubNodes(), mDataWrapContext);

				// A tap opens the ad's link_url with an empty title, then records the ad's name in
				// the file if it is not already listed.
				dialog.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						TreeNode node = (TreeNode) v.getTag();
						String p_url = node.getSubNodes().getTreeNode(
								"pic_url");
						String l_url = node.getSubNodes().getTreeNode(
								"link_url");
						doClick(l_url, "");

						String filepath = Environment
								.getExternalStorageDirectory()
								.getAbsolutePath() + "/wwj/ads";
						String adReaded = Utils.readFileByString(filepath);
						String filename = Utils
								.createFilename(
										p_url,
										((WwjDataWrapContext) mDataWrapContext)
												.getOpenID());
						boolean exist = false;
						if (adReaded != null) {
							String[] ss = adReaded.split(",");
							for (int j = 0; j < ss.length; j++) {
								if (filename.equals(ss[j])) {
									exist = true;
									break;
								}
							}
						}
						if (!exist) {
							// Writes the name followed by a comma, matching the split(",") used
							// when reading.
							Utils.writeFileByString(filename + ",", filepath);
						}
					}
				});

				// Only the first entry's picture is fetched here; the dialog is shown from its
				// load-end callback, not before.
				TreeNode node = aNode.getSubNodes().getTreeNode(0);
				String p_url = node.getSubNodes().getTreeNode("pic_url");

				ImageCache imageCache = new ImageCache(mDataWrapContext,
						mDataWrapContext);
				imageCache.setComputeImage(true);
				imageCache.setUrl(p_url);
				imageCache
						.setLoadImageListener(new ILoadImageListener() {

							@Override
							public void loadImageEnded(Object sender) {
								dialog.show();
							}
						});
				imageCache.load();
			}
				
		}
	}

	/**
	 * Sets the countdown from the clock: time to the start before the offer, time to the end
	 * during it, and the "over" view after it or when a time is unknown.
	 */
	private void startMiao() {
		// Null after a reload has cleared it, in which case nothing is done.
		if (mLinearLayout != null) {
			RelativeLayout layout = (RelativeLayout) mLinearLayout
					.findViewById(R.id.main1_module);
			View view_left = layout.findViewById(R.id.module_left);
			View view_timer = view_left.findViewById(R.id.module_left_timer);
			long time_cur = System.currentTimeMillis() / 1000;
			if (time_cur != 0 && time_start != 0 && time_end != 0) {
				// Example: 3725 s left gives 3725/3600 = 1 h, 3725/60%60 = 2 min, 3725%60 = 5 s.
				if (time_cur < time_start) {
					long t = time_start - time_cur;
					time_hour = (int) t / 3600;
					time_min = (int) t / 60 % 60;
					time_second = (int) t % 60;
					// Starts the one-per-second chain of message 100 at once.
					mHandler.sendEmptyMessage(100);
					view_timer.setVisibility(View.VISIBLE);
					layout.findViewById(R.id.module_left_over).setVisibility(
							View.GONE);
				} else if (time_cur >= time_start && time_cur < time_end) {
					long t = time_end - time_cur;
					time_hour = (int) t / 3600;
					time_min = (int) t / 60 % 60;
					time_second = (int) t % 60;
					mHandler.sendEmptyMessage(100);
					view_timer.setVisibility(View.VISIBLE);
					layout.findViewById(R.id.module_left_over).setVisibility(
							View.GONE);
				} else {
					view_timer.setVisibility(View.GONE);
					layout.findViewById(R.id.module_left_over).setVisibility(
							View.VISIBLE);
				}
			} else {
				view_timer.setVisibility(View.GONE);
				layout.findViewById(R.id.module_left_over).setVisibility(
						View.VISIBLE);
			}
		}
	}

	/**
	 * Pads to two digits, so 5 is shown as "05".
	 */
	private DecimalFormat df = new DecimalFormat("00");

	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Shows the current values and then takes one second off. A step from 1:00:00 shows
			// 01:00:00 and then sets hours 0, minutes 59, seconds 59. At 00:00:00 it posts 101
			// instead of another 100.
			if (msg.what == 100) {
				mTextHour.setText(df.format(time_hour));
				mTextMin.setText(df.format(time_min));
				mTextSecond.setText(df.format(time_second));
				time_second--;
				if (time_second < 0) {
					time_second = 59;
					if (time_min > 0) {
						time_min--;
						mHandler.sendEmptyMessageDelayed(100, 1000);
					} else {
						if (time_hour > 0) {
							time_hour--;
							time_min = 59;
							mHandler.sendEmptyMessageDelayed(100, 1000);
						} else {
							mHandler.sendEmptyMessageDelayed(101, 1000);
						}

					}
				} else {
					mHandler.sendEmptyMessageDelayed(100, 1000);
				}
			} else if (msg.what == 101) {
				View moduleView = mLinearLayout.findViewById(R.id.main1_module);
				moduleView.findViewById(R.id.module_left_timer).setVisibility(
						View.GONE);
				moduleView.findViewById(R.id.module_left_over).setVisibility(
						View.VISIBLE);
			} else if (msg.what == 102) {
				broadcastIndex++;
				if (broadcastIndex >= broadcastTitle.length) {
					broadcastIndex = 0;
				}
				mTextSwitcher.setText(broadcastTitle[broadcastIndex]);
			}
			// Returning false lets the Handler's own handleMessage run too, which is not
			// overridden here.
			return false;
		}
	});


	@Override
	protected void onCached(RelativeLayout aLayout, DataWrap aData) {
		super.onCached(aLayout, aData);

		// A cached copy renders the page too; ads are not shown for it.
		view(aLayout, aData);

	}

	@Override
	protected void onDataOk(RelativeLayout aLayout, DataWrap aData) {
		super.onDataOk(aLayout, aData);

		// Refresh time saved under "index", the id given to the scroll view.
		SharedPreferencesUtil.setRefreshTime(getActivity(), "index",
				System.currentTimeMillis());

		// Only the first result, success or failure, sends MainCallReceiver.
		if (first == 0) {
			Intent intent = new Intent("android.intent.action.MainCallReceiver");
			getActivity().sendBroadcast(intent);
			first++;
		}

		view(aLayout, aData);

		// Ads are built only from network data, after the page.
		createAd(aData.getDataNodes().returnTreeNode("response.adlist"));
	}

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

	@Override
	protected void onFailed(final RelativeLayout aLayout, String errorMessage,
			int status) {
		super.onFailed(aLayout, errorMessage, status);

		// Only a first load (type 0) that has rendered nothing replaces the screen. Status 0 shows
		// a reload button; any other status opens CommunityActivity.
		if (mTaskType == 0 && !showData) {
			if (status == 0) {
				aLayout.removeAllViews();
				View.inflate(aLayout.getContext(),
						R.layout.component_reload, aLayout);
				aLayout.findViewById(R.id.btn_reload).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								// Shows the loading layout again and clears mLinearLayout before
								// retrying, without cache, with status 1 and the lat and lng
								// fields as they stand.
								mLayout.removeAllViews();
								View.inflate(getActivity(),
										R.layout.loadinglayout, mLayout);
								mLinearLayout = null;
								loading(0, false, 1);
							}
						});
			}else{
				Intent intent = new Intent(getActivity(),
						CommunityActivity.class);
				intent.putExtra("from", "main");
				startActivity(intent);
			}
		} else if (mTaskType == 1) {
			Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void OnMessageHandler(Object sender, Message msg) {
		super.OnMessageHandler(sender, msg);

		// Ends the pull-to-refresh spinner after a refresh request's message.
		if (mTaskType == 1) {
			mScrollView.onRefreshComplete();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Resumes the banner that onStop paused.
		if (mColumnLayout != null)
			mColumnLayout.play();

		// onStop removed the ticks, so the countdown is worked out again from the clock rather
		// than resumed.
		mHandler.removeMessages(100);
		startMiao();

		// Left (onStop) before the first fix came: ask again, as the first load waits for it.
		if (mLocationClient == null && mDataWrap == null) {
			// Builds a new client, since stopLoc set the old one to null.
			initLocation();
			mLocationClient.start();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mColumnLayout != null)
			mColumnLayout.stop();

		// Also ends a location request still waiting for a fix, which onResume then starts again.
		stopLoc();

		// Halts the countdown; onResume recomputes it.
		mHandler.removeMessages(100);
	}

	/**
	 * Stops the ticker. Both fields are set to null, so createBroadcastLayout builds a new task
	 * and timer.
	 */
	private void cancelBroadcastTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// a TimerTask cannot be scheduled again once its timer was cancelled
		timeTask = null;
	}

	@Override
	public void onDestroy() {

		// Matches the registration in onCreate.
		getActivity().unregisterReceiver(mCallReceiver);

		// none before the first location answer
		if (mDataWrap != null) {
			// Closes whichever request was started last, page load or order action.
			mDataWrap.closeTask();
		}

		// Created in onLoading.
		mImageCacheManager.stop();

		cancelBroadcastTimer();
		super.onDestroy();
	}

	@Override
	public void onStateChange(Object sender, int index) {
		// Selects only the dot at the banner's new index and clears the rest.
		for (int i = 0; i < mPointbar.getChildCount(); i++) {
			View v = mPointbar.getChildAt(i);

			v.setSelected(false);

			if (i == index) {
				v.setSelected(true);
			}
		}
	}

	/**
	 * Reads the link and title from the node's children under the given keys.
	 */
	private void doClick(TreeNode node, String byValue1, String byValue2) {

		String link = node.getSubNodes().getTreeNode(byValue1);
		String title = node.getSubNodes().getTreeNode(byValue2);
		// A missing key stays null (no link: nothing opens); present values are trimmed.
		doClick(link == null ? null : link.trim(), title == null ? null : title.trim());
	}

	/**
	 * Routes a link. "tel:" opens the dialer, "http:" opens WebActivity, and "wwj:" opens an
	 * in-app screen; other links, and a null link, open nothing.
	 */
	private void doClick(String link, String title) {

		if (link != null) {

			if (link.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL,
						Uri.parse(link));
				startActivity(intent);
			} else if (link.startsWith("http:")) {
				Intent intent = new Intent(getActivity(), WebActivity.class);
				intent.putExtra("url", link);
				intent.putExtra("title", title);
				getActivity().startActivity(intent);
			} else if (link.startsWith("wwj:")) {

				String[] ss = link.substring(6).split("/");

				if (ss != null && ss.length > 0) {

					// Each route is matched by whether its known path ends with cmd, so
					// "/serviceDetail" matches "/Capi/serviceDetail" but not
					// "/Capi/serviceDetail2".
					String cmd = "/" + ss[0];

					// Fewer than three parts means a route with no parameters; three or more carry
					// a name and a value from ss[1] and ss[2].
					if (ss.length < 3) {
						if ("/Capi/my".endsWith(cmd)) {
							// 我
							mActivity.doView(3);
						} else if ("/AppApi/tuan_list".endsWith(cmd)) {
							// 团购
							Intent intent = new Intent(getActivity(),
									TuanlistActivity.class);
							getActivity().startActivity(intent);
						} else if ("/Capi/getJoinServerContent".endsWith(cmd)) {
							// 加入服务商
							Intent intent = new Intent(getActivity(),
									JoinServerActivity.class);
							getActivity().startActivity(intent);
						}else if ("/Capi/getRecharge".endsWith(cmd)) {
							// 积分充值
							if(SharedPreferencesUtil.getLoginStatus(getActivity()).equals(
									"logout")){
								Intent intent = new Intent(getActivity(),
										LoginActivity2.class);
								startActivity(intent);
								Toast.makeText(getActivity(), "请先登录，再进行该操作",
										Toast.LENGTH_SHORT).show();
							}else{
							Intent intent = new Intent(getActivity(),
									RechargeActivity.class);
							startActivity(intent);
							}
						} else if ("/Capi/tuanList".endsWith(cmd)) {
							// 团购列表
							Intent intent = new Intent(getActivity(),
									TuanlistActivity.class);
							getActivity().startActivity(intent);
						} else if ("/Capi/adCateList".endsWith(cmd)) {
							// 广告积分专区
							Intent intent = new Intent(getActivity(),
									AdlistActivity.class);
							startActivity(intent);
						} else if ("/Capi/adCandyHistory".endsWith(cmd)) {
							// 广告积分详细
							Intent intent = new Intent(getActivity(),
									AdHistoryActivity.class);
							startActivity(intent);
						}else if ("/Capi/specialProduct".endsWith(cmd)){
							
							Intent intent = new Intent(getActivity(),
									SpecialProductActivity.class);
							startActivity(intent);
						}
					} else {
						if ("/Capi/shopIndex".endsWith(cmd)
								|| "/Capi/shopDetail".endsWith(cmd)) {
							// Passes ss[1] as an extra name with ss[2] as its value, plus ss[3]
							// and ss[4] when five or more parts exist.
							Intent intent = new Intent(getActivity(),
									Main2DetailListActivity.class);
							intent.putExtra(ss[1], ss[2]);
							if (ss.length > 4) {
								intent.putExtra(ss[3], ss[4]);
							}
							intent.putExtra("title", "");
							getActivity().startActivity(intent);
						} else if ("/Capi/orderlist".endsWith(cmd)) {
							// Only a "product" list switches the host view; other values do
							// nothing.
							if ("product".equals(ss[2])) {
								mActivity.doView(2);// 订单列表
							}
						} else if ("/Capi/serviceDetail".endsWith(cmd)) {
							Intent intent = new Intent(getActivity(),
									ServiceDetailActivity.class);
							intent.putExtra("id", ss[2]);
							startActivity(intent);
						} else if ("/Capi/serviceDetail2".endsWith(cmd)) {
							Intent intent = new Intent(getActivity(),
									ServiceDetailActivity2.class);
							intent.putExtra("id", ss[2]);
							startActivity(intent);
						} else if ("/serviceshop".endsWith(cmd)) {
							Intent intent = new Intent(getActivity(),
									ServiceShopActivity.class);
							intent.putExtra("id", ss[2]);
							intent.putExtra("title", title);
							getActivity().startActivity(intent);
						} else if ("/AppApi/tuan_detail".endsWith(cmd)) {
							Intent intent = new Intent(getActivity(),
									TuandetailActivity.class);
							intent.putExtra("id", ss[2]);
							getActivity().startActivity(intent);
						} else if ("/Capi/tuanDetail".endsWith(cmd)) {
							Intent intent = new Intent(getActivity(),
									TuandetailActivity.class);
							intent.putExtra("id", ss[2]);
							getActivity().startActivity(intent);
						} else if ("/Capi/fast".endsWith(cmd)) {
							// Needs exactly five parts; ss[2] chooses the product or service view,
							// and ss[4] is passed to it.
							if (ss.length == 5) {
								if ("product".equals(ss[2])) {
									mActivity.doView(1, ss[4]);
								} else if ("service".equals(ss[2])) {
									mActivity.doView(2, ss[4]);
								}
							}
						} else if ("/Capi/adDetail".endsWith(cmd)) {
							Intent intent = new Intent(getActivity(),
									AddetailActivity.class);
							intent.putExtra("id", ss[2]);
							getActivity().startActivity(intent);
						}

					}
				}
			}
		}

	}

	/**
	 * Non-null only between initLocation and stopLoc; onResume tests it, together with mDataWrap,
	 * to start a new request.
	 */
	private LocationClient mLocationClient = null;

	/**
	 * One-shot handler: a GPS or network fix stores the coordinates and loads with status 1; any
	 * other result loads with status 0 and the old lat and lng. Either way the client is then
	 * stopped.
	 */
	private BDLocationListener mLocationListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {

			if (location.getLocType() == BDLocation.TypeGpsLocation
					|| location.getLocType() == BDLocation.TypeNetWorkLocation) {

				((WwjDataWrapContext) mDataWrapContext).setLatitude(""
						+ location.getLatitude());

				((WwjDataWrapContext) mDataWrapContext).setLongitude(""
						+ location.getLongitude());
				// The fields are read back from the context, so they hold the context's text form
				// of the fix.
				lat = ((WwjDataWrapContext) mDataWrapContext).getLatitude();
				lng = ((WwjDataWrapContext) mDataWrapContext).getLongitude();

				// Cache first is allowed on this path, so a stored copy can appear while the
				// network answers.
				loading(0, true, 1);
			} else {
				loading(0, true, 0);
			}
			stopLoc();
		}
	};

	/**
	 * High-accuracy mode with GPS on, returning bd09ll coordinates. The listener is registered
	 * before start is called elsewhere.
	 */
	private void initLocation() {
		mLocationClient = new LocationClient(getActivity());
		mLocationClient.registerLocationListener(mLocationListener);

		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		option.setOpenGps(true);
		mLocationClient.setLocOption(option);
	}

	/**
	 * Unregister, stop, then null, so no second callback can start another load and onResume can
	 * tell the client is gone.
	 */
	private void stopLoc() {
		if (mLocationClient != null) {
			mLocationClient.unRegisterLocationListener(mLocationListener);
			mLocationClient.stop();
			mLocationClient = null;
		}
	}

	/**
	 * Reloads the page with the "status" extra (0 when absent) and the coordinates the context
	 * holds now.
	 */
	public class CallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Adds the loading layout to mLayout without removing its current children.
			View.inflate(getActivity(), R.layout.loadinglayout, mLayout);

			// Clears the column and showData, so the countdown stops updating and a failed reload
			// shows the reload screen.
			mLinearLayout = null;
			showData = false;

			int status = intent.getIntExtra("status", 0);

			lat = ((WwjDataWrapContext) mDataWrapContext).getLatitude();
			lng = ((WwjDataWrapContext) mDataWrapContext).getLongitude();

			// A fresh request without cache, as task type 0.
			loading(0, false, status);
		}

	}
}
