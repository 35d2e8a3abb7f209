/*
 * Shows one product's detail page, lets the user choose a quantity, place an order and share the
 * product. Loading starts only after the bound WwjService connects, because every request needs
 * its data context. OnMessageHandler routes each DataWrap reply by its command path:
 * /Capi/tuanDetail builds the page through initView, and /Capi/getShare fills the share data. For
 * flash-sale products, a Timer posts one message per second to mHandler, which advances a local
 * copy of the server clock and moves from the start countdown to the end countdown. Order replies
 * from /Capi/orderPost3 go to doMessageHandler instead.
 */
package cn.com.pelralor;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.dialog.LoadingDialog;
import cn.com.pelralor.dialog.ShareDialog;
import cn.com.pelralor.service.WwjService;
import cn.com.pelralor.service.context.WwjDataWrapContext;
import cn.com.pelralor.ui.component.ImgScrollView;
import cn.com.pelralor.utils.SharedPreferencesUtil;
import cn.com.pelralor.utils.Utils;

import com.drameria.data.DataWrap;
import com.drameria.data.ILoadImageListener;
import com.drameria.data.ImageCache;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataServiceConnection;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TuandetailActivity extends FragmentActivity implements 
		DataServiceConnection.IConnectedListener,OnMessageHandlerListener {

	/**
	 * mID is the product id from the "id" intent extra and is sent with every request; pic_url is
	 * kept so shareto can locate the product image in the cache directory.
	 */
	private String mID,pic_url;
	private WwjService mService;
	/**
	 * Holds only the latest request: the detail, share and order requests each replace it, so
	 * onDestroy closes only the last one.
	 */
	private DataWrap mDataWrap;
	private DataServiceConnection mConnection;
	private LoadingDialog mLoadingDialog;
	private WwjDataWrapContext mDataWrapContext;
	/**
	 * Unit prices from the detail reply; a missing or malformed value leaves 0, and an origPrice
	 * of 0 hides the original-price line.
	 */
	private float price,origPrice;
	private TextView mTextView_tprice,mTextView_toriginal,mTextView_num;
	private ImageView mButton_minus,mButton_plus;
	private Button mButton_buy;
	/**
	 * Selected quantity; it starts at 1, can drop to 0 through the minus button, and has no upper
	 * bound.
	 */
	private int mNums=1;
	
	private TextView mTextView_hour,mTextView_min,mTextView_second;
	private TextView mTextView_miao_desc;
	/**
	 * Seconds, as the handler's arithmetic treats them; server_time advances one per tick, and
	 * big_time is the current countdown target, first start_time and later end_time.
	 */
	private long server_time,start_time,end_time,big_time;
	private Timer timer=new Timer();
	private TimerTask timerTask;
	/**
	 * Pads each clock part to two digits, so 7 prints as "07"; hours above 99 print in full.
	 */
	private DecimalFormat df=new DecimalFormat("00");
	/**
	 * Share payload cached after the first successful /Capi/getShare reply; while it is null, the
	 * share button fetches it first.
	 */
	private TreeNodes shareNodes;
	private Tencent mTencent;
	private IWXAPI mApi;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuandetail);
		mID=getIntent().getStringExtra("id");
		mConnection=new DataServiceConnection(this);
		Intent intent = new Intent(this, WwjService.class);
		// Binding delivers onServiceConnected, where loading begins; starting the service as well
		// keeps it running after this activity unbinds.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		startService(intent);
		
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		mTencent=Tencent.createInstance("YOUR_QQ_APP_ID", this);
		mApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		mApi.registerApp("YOUR_WX_APP_ID");
	}
	
	/**
	 * Also called by the reload button, so it relies on mDataWrapContext having been set by
	 * onServiceConnected.
	 */
	private void doObtain(){
		mDataWrap=new DataWrap(this, mDataWrapContext, mDataWrapContext,
				"/Capi/tuanDetail", "id=" + mID);
		mDataWrap.setOnMessageHandlerListener(this);
		mDataWrap.obtain();
	}
	
	@Override
	public void onServiceConnected(Service service) {
		// Every DataWrap and ImageCache created here uses this context, so nothing is requested
		// before this point.
		mService=(WwjService) service;
		mDataWrapContext=mService.getDataWrapContext();
		doObtain();
		
	}
	
	/**
	 * Runs once per successful detail load and finally swaps the loading layout for the content.
	 * The loading dialog is created here, so the share and buy actions, which show it, depend on
	 * this having run.
	 */
	private void initView(DataWrap data){
		mLoadingDialog=new LoadingDialog(this);
		TreeNodes dataNodes=data.getDataNodes();
		// A parse failure is only logged, so the page still renders, with a price of 0.
		try{
			price=Float.parseFloat(dataNodes.getTreeNode("response.product.price"));
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			origPrice=Float.parseFloat(dataNodes.getTreeNode("response.product.original_price"));
		}catch(Exception e){
			e.printStackTrace();
		}
		View view = findViewById(R.id.content);
		mTextView_num=(TextView) view.findViewById(R.id.tuandetail_buycount);
		mTextView_tprice=(TextView) view.findViewById(R.id.tuandetail_total_price);
		mTextView_toriginal=(TextView) view.findViewById(R.id.tuandetail_total_original);
		mButton_minus=(ImageView) view.findViewById(R.id.tuandetail_minus);
		mButton_plus=(ImageView) view.findViewById(R.id.tuandetail_plus);
		
		pic_url=dataNodes.getTreeNode("response.product.pic_url");
		final ImageView image_pic=(ImageView) view.findViewById(R.id.tuandetail_pic);
		final ImgScrollView scrollview=(ImgScrollView) findViewById(R.id.tuandetail_scrollView);
		scrollview.setImageView(image_pic);
		ImageCache imageCache=new ImageCache(mDataWrapContext, mDataWrapContext);
		imageCache.setComputeImage(true);
		imageCache.setUrl(pic_url);
		imageCache.setImageView(image_pic);
		// After the picture loads, the listener waits for the next layout pass so the ImageView
		// reports real dimensions to the scroll view.
		imageCache.setLoadImageListener(new ILoadImageListener() {
			
			@Override
			public void loadImageEnded(Object sender) {
				scrollview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					
					@Override
					@SuppressLint("NewApi")
					public void onGlobalLayout() {
						// Removes itself on the first call so the size is set only once; API 16
						// and later use the newer method name, and older releases use the
						// deprecated one.
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
						scrollview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						else
							scrollview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						scrollview.setSize(image_pic.getWidth(), image_pic.getHeight());	
					}
				});	
			}
		});
		imageCache.load();
		TextView text_name=(TextView) view.findViewById(R.id.tuandetail_title);
		text_name.setText(dataNodes.getTreeNode("response.product.name"));
		TextView text_price=(TextView) view.findViewById(R.id.tuandetail_price);
		text_price.setText("￥" + price);
		mButton_minus.setOnClickListener(mOnClickListener);
		view.findViewById(R.id.tuandetail_plus).setOnClickListener(mOnClickListener);
		
		String description=dataNodes.getTreeNode("response.product.description");
		// An absent or empty description hides the whole section rather than showing an empty
		// WebView.
		if(description==null||"".equals(description)){
			view.findViewById(R.id.tuandetail_desc_layout).setVisibility(View.GONE);
		}
		else{
			view.findViewById(R.id.tuandetail_desc_layout).setVisibility(View.VISIBLE);
			WebView webview=(WebView) findViewById(R.id.tuandetail_desc);
			webview.getSettings().setDefaultTextEncodingName("UTF-8");  
			webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			webview.getSettings().setLoadWithOverviewMode(true);
			webview.loadData(description, "text/html; charset=UTF-8",null); 
		}
		
		
		// The total starts at one unit's price, matching the initial quantity of 1.
		mTextView_tprice.setText("￥" + price);
		
		if(origPrice==0){
			mTextView_toriginal.setVisibility(View.GONE);
		}
		else{
			mTextView_toriginal.getPaint().setAntiAlias(true);//抗锯齿
			// setFlags replaces the paint's flags, so anti-aliasing is set again alongside
			// strike-through.
			mTextView_toriginal.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG |Paint.ANTI_ALIAS_FLAG); 
			mTextView_toriginal.setText("￥" + origPrice);
			mTextView_toriginal.setVisibility(View.VISIBLE);
		}
		
		mButton_buy=(Button) view.findViewById(R.id.tuandetail_buy);
		mButton_buy.setOnClickListener(mOnClickListener);
		String type=dataNodes.getTreeNode("response.product.type");
		// Only the flash-sale type label turns on the countdown views and timer.
		if("秒杀".equals(type)){
			mTextView_miao_desc=(TextView) view.findViewById(R.id.tuandetail_miao_desc);
			View view_miao_time=view.findViewById(R.id.tuandetail_miao_timer);
			mTextView_hour=(TextView) view_miao_time.findViewById(R.id.timer_hour);
			mTextView_min=(TextView) view_miao_time.findViewById(R.id.timer_min);
			mTextView_second=(TextView) view_miao_time.findViewById(R.id.timer_second);
			mTextView_hour.setBackgroundColor(0xff575757);
			mTextView_min.setBackgroundColor(0xff575757);
			mTextView_second.setBackgroundColor(0xff575757);
			// Parsing stops at the first failing field, leaving later times at 0, which the branch
			// below treats as an ended sale.
			try{
				server_time=Long.parseLong(dataNodes.getTreeNode("response.server_timestamp"));
				start_time=Long.parseLong(dataNodes.getTreeNode("response.product.start_time"));
				end_time=Long.parseLong(dataNodes.getTreeNode("response.product.end_time"));
			}catch(Exception e){}
			// The task runs on the Timer's thread, so it only posts message 1; all view changes
			// happen in mHandler.
			timerTask=new TimerTask() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(1);
				}
			};
			view.findViewById(R.id.tuandetail_miao_label).setVisibility(View.VISIBLE);
			mTextView_miao_desc.setVisibility(View.VISIBLE);
			view_miao_time.setVisibility(View.VISIBLE);
			// Missing data or a time past the end shows "ended", with buy disabled and the clock
			// hidden. Before the start, the clock counts to start_time with buy disabled; during
			// the sale it counts to end_time. For example, server 1000, start 1600 and end 5200
			// give a 600-second count to the start.
			if(server_time==0||start_time==0||end_time==0){
				mTextView_miao_desc.setText("已结束");
				mButton_buy.setEnabled(false);
				mButton_buy.setBackgroundColor(0xffc3c1c1);
				view_miao_time.setVisibility(View.INVISIBLE);
			}
			else if(server_time<start_time){
				big_time=start_time;
				mTextView_miao_desc.setText("距离开抢时间");
				mButton_buy.setEnabled(false);
				mButton_buy.setBackgroundColor(0xffc3c1c1);
				// The first tick comes after 10 ms and then every second; only one branch
				// schedules the task, so it is scheduled at most once.
				timer.schedule(timerTask, 10, 1000);
			}
			else if(server_time>=start_time&&server_time<end_time){
				big_time=end_time;
				mTextView_miao_desc.setText("距离结束时间");
				timer.schedule(timerTask, 10, 1000);
			}
			else{
				mTextView_miao_desc.setText("已结束");
				mButton_buy.setEnabled(false);
				mButton_buy.setBackgroundColor(0xffc3c1c1);
				view_miao_time.setVisibility(View.INVISIBLE);
			}
		}
		
		findViewById(R.id.tuandetail_share).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(shareNodes==null){
					mLoadingDialog.show();
					// Replaces mDataWrap, so this request becomes the one onDestroy closes.
					mDataWrap=new DataWrap(TuandetailActivity.this, mDataWrapContext, mDataWrapContext,
							"/Capi/getShare","source=tuan",
							"id=" + mID);
					mDataWrap.setOnMessageHandlerListener(TuandetailActivity.this);
					mDataWrap.obtain();
				}
				else{
					share();
				}
			}
		});
		findViewById(R.id.loadinglayout).setVisibility(View.GONE);
		findViewById(R.id.reload).setVisibility(View.GONE);
		view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Each dialog option carries its share type as its view tag, which is parsed to an integer and
	 * passed to shareto.
	 */
	private void share(){
		
		ShareDialog dialog=new ShareDialog(TuandetailActivity.this);
		dialog.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int type=Integer.parseInt(v.getTag().toString());
				shareto(type);
			}
		});
		dialog.show();
	}
	
	/**
	 * Types 1 and 2 send a request built by Utils.getReq through the IWXAPI client, differing only
	 * in the last argument; 3 shares to Qzone and 4 to QQ. Any other value does nothing.
	 */
	private void shareto(int type){
		String title=shareNodes.getTreeNode("title");
		String content=shareNodes.getTreeNode("description");
		String imageurl=shareNodes.getTreeNode("pic_url");
		String url=shareNodes.getTreeNode("link_url");
		if(type==1){
			// The path comes from the product picture URL loaded in initView, not from the share
			// payload's pic_url: the cache directory, plus that URL's hash code, plus ".che".
			String filePath=mDataWrapContext.getImageCacheFileDir() + pic_url.hashCode() + ".che";
			mApi.sendReq(Utils.getReq(TuandetailActivity.this, filePath, title, content, url, 1));
		}
		if(type==2){
			String filePath=mDataWrapContext.getImageCacheFileDir() + pic_url.hashCode() + ".che";
			mApi.sendReq(Utils.getReq(TuandetailActivity.this, filePath, title, content, url, 2));
		}else if(type==3){
			Bundle params = new Bundle();
			params.putInt("req_type", 1);
			params.putString("title", title);
			params.putString("summary", content);
			params.putString("appName", "微蜗居");
			params.putString("targetUrl", url.startsWith("http://")?url:"http://" + url);
			ArrayList<String> imageUrls = new ArrayList<String>();
			imageUrls.add(imageurl);
			// Qzone takes the image as a list, while the QQ share below passes a single string.
			params.putStringArrayList("imageUrl", imageUrls);
			mTencent.shareToQzone(this, params, new IUiListener() {
				
				@Override
				public void onError(UiError uierror) {
					// Only errors are shown; completion and cancellation are ignored.
					Toast.makeText(TuandetailActivity.this, 
							uierror.errorMessage, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onComplete(Object obj) {
				}
				
				@Override
				public void onCancel() {
				}
			});
		}
		else if(type==4){
			Bundle params = new Bundle();
			params.putString("title",title);
			params.putString("summary", content);
			params.putString("appName", "微蜗居");
			params.putInt("req_type",1);
			params.putString("targetUrl",url.startsWith("http://")?url:"http://" + url);
			params.putInt("cflag", 0);
			params.putString("imageUrl", imageurl);
			mTencent.shareToQQ(this, params, new IUiListener() {
				
				@Override
				public void onError(UiError uierror) {
					Toast.makeText(TuandetailActivity.this, 
							uierror.errorMessage, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onComplete(Object obj) {
				}
				
				@Override
				public void onCancel() {
				}
			});
		}
	}
	
	/**
	 * Shared by the minus, plus and buy buttons, which it tells apart by view id.
	 */
	private OnClickListener mOnClickListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.tuandetail_minus){
				mNums--;
				// Reaching 0 hides the minus button and the count and swaps the plus icon; the
				// plus branch restores them.
				if (mNums <=0) {
					mNums=0;
					mButton_minus.setVisibility(View.INVISIBLE);
					mTextView_num.setVisibility(View.INVISIBLE);
					mButton_plus.setImageResource(R.drawable.plus_n2);
				}
				mTextView_num.setText(String.valueOf(mNums));
				// Totals multiply the unit price's decimal string form rather than floats, so 2 ×
				// "9.9" yields 19.8.
				BigDecimal count=new BigDecimal(mNums);
				BigDecimal unitPrice=new BigDecimal(Float.toString(price));
				BigDecimal unitOrigPrice=new BigDecimal(Float.toString(origPrice));
				mTextView_tprice.setText("￥" + count.multiply(unitPrice).floatValue());
				// Updated even when the line is hidden because origPrice is 0.
				mTextView_toriginal.setText("￥" + count.multiply(unitOrigPrice).floatValue());
			}
			else if(v.getId()==R.id.tuandetail_plus){
				mNums++;
				mButton_minus.setVisibility(View.VISIBLE);
				mButton_plus.setImageResource(R.drawable.plus_n1);
				mTextView_num.setVisibility(View.VISIBLE);
				mTextView_num.setText(String.valueOf(mNums));
				BigDecimal count=new BigDecimal(mNums);
				BigDecimal unitPrice=new BigDecimal(Float.toString(price));
				BigDecimal unitOrigPrice=new BigDecimal(Float.toString(origPrice));
				mTextView_tprice.setText("￥" + count.multiply(unitPrice).floatValue());
				mTextView_toriginal.setText("￥" + count.multiply(unitOrigPrice).floatValue());
			}
			else if(v.getId()==R.id.tuandetail_buy){
				// Only the exact status "logout" counts as signed out; the tap then opens login
				// and places no order.
				if (SharedPreferencesUtil.getLoginStatus(getApplicationContext()).equals("logout")) { // 没有登陆先登陆
					Intent intent = new Intent(TuandetailActivity.this,
							LoginActivity2.class);
					startActivity(intent);
					Toast.makeText(TuandetailActivity.this,
							"亲，请先登录再下单哦",
							Toast.LENGTH_SHORT)
							.show();
				} else {
					if(mNums==0){
						Toast.makeText(TuandetailActivity.this, 
								"请选购商品", Toast.LENGTH_SHORT).show();
					}
					else{
						mLoadingDialog.show();
						// One product line as id and quantity, e.g. id 42 with quantity 3 gives
						// "prolist=42,3".
						String body="prolist=" + mID + "," + mNums;
						mDataWrap=new DataWrap(TuandetailActivity.this, mDataWrapContext, mDataWrapContext, 
								"/Capi/orderPost3", body);
						// Order replies bypass OnMessageHandler, which does not handle this
						// command.
						mDataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener() {
							
							@Override
							public void OnMessageHandler(Object sender, Message msg) {
								doMessageHandler(msg);
							}
						});
						mDataWrap.obtain();
					}
				}
			}
		}
	};
	
	/**
	 * Each message 1 is one second of countdown; the handler is built with the activity, so it
	 * runs on the main thread.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what==1) {
				// Example: 3725 seconds left shows 01:02:05, and server_time then moves one second
				// forward.
				long time =big_time-server_time;//距离目标时间的剩余秒数
				// At 0 the clock shows 00:00:00; the next tick finds a negative remainder and
				// changes phase.
				if (time>=0) {
					long hour = time / 3600;
					long min = (time / 60)%60;
					long second = time%60;
					mTextView_hour.setText(df.format(hour));
					mTextView_min.setText(df.format(min));
					mTextView_second.setText(df.format(second));
					server_time++;
				}else{
						// Past end_time, the sale is over and the timer stops for good. Otherwise
						// the start has been reached: the target becomes end_time, buy is enabled,
						// and message 1 is sent at once so the new countdown shows without a
						// one-second gap.
						if(server_time>end_time){
							mTextView_miao_desc.setText("已结束");
							mButton_buy.setEnabled(false);
							mButton_buy.setBackgroundColor(0xffc3c1c1);
							if(timer!=null)
								timer.cancel();
							// Set to null so onDestroy does not cancel it again.
							timer=null;
						}
						else{
							big_time=end_time;
							mTextView_miao_desc.setText("距离结束时间");
							mButton_buy.setEnabled(true);
							mButton_buy.setBackgroundColor(0xffff6633);
							mHandler.sendEmptyMessage(1);
						}
				}
			}
			return false;
		}
	});
	
	/**
	 * Handles only the order reply, where msg.what 1 means success: the order list opens with the
	 * reply data and a zero delivery price, then the broadcast is sent.
	 */
	private void doMessageHandler(Message msg){
		mLoadingDialog.dismiss();
		DataWrap dataWrap=(DataWrap) msg.obj;
		if(dataWrap.getCommandType().equals("/Capi/orderPost3")){
			if(msg.what==1){
				Intent intent=new Intent(TuandetailActivity.this,OrderListActivity.class);
				intent.putExtra("data", dataWrap.getDataNodes());
				intent.putExtra("shop_delivery_price",0.0f);
				startActivity(intent);
				sendBroadcast(new Intent("android.intent.action.CallProOrderReceiver"));
			}
			else{
				Toast.makeText(this, dataWrap.getError(), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Releases the SDK instance, closes the latest request, unbinds from the service and stops the
	 * countdown if it is still running.
	 */
	@Override
	protected void onDestroy() {
		if(mTencent!=null)
			mTencent.releaseResource();
		if (mDataWrap != null) {
			mDataWrap.closeTask();
		}
		unbindService(mConnection);
		if(timer!=null){
			timer.cancel();
		}
		super.onDestroy();
	}
	
	
	/**
	 * On a failed detail load, the reload view appears; its button restores the loading layout and
	 * requests again.
	 */
	@Override
	public void OnMessageHandler(Object sender, Message msg) {
		DataWrap datawrap=(DataWrap) msg.obj;
		if(datawrap.getCommandType().equals("/Capi/tuanDetail")){
			if(msg.what==1){
				initView(datawrap);
			}
			else{
				findViewById(R.id.loadinglayout).setVisibility(View.GONE);
				View v=findViewById(R.id.reload);
				v.setVisibility(View.VISIBLE);
				v.findViewById(R.id.btn_reload).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						findViewById(R.id.loadinglayout).setVisibility(View.VISIBLE);
						findViewById(R.id.reload).setVisibility(View.GONE);
						doObtain();
					}
				});
			}
		}
		else if(datawrap.getCommandType().equals("/Capi/getShare")){
			// The share button showed this dialog, so it is dismissed whatever the outcome.
			mLoadingDialog.dismiss();
			if(msg.what==1){
				TreeNode node=datawrap.getDataNodes().returnTreeNode("response.share");
				// Without a response.share node, nothing is cached and no dialog opens, so the
				// next tap fetches again.
				if(node!=null){
					shareNodes=node.getSubNodes();
					share();
				}
			}
			else{
				Toast.makeText(this, datawrap.getError(), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
