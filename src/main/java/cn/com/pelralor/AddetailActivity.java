/*
 * Shows one ad's details and lets the user claim its candy reward after reading it, or share it.
 * onCreate binds WwjService; onServiceConnected takes its data context and requests
 * "/Capi/adDetail", and OnMessageHandler routes each finished request by command name to initView,
 * the claim result or the share dialog. initView fills the views, then either greys out the claim
 * button or arms it: the user may have to scroll to the bottom first, then a Timer fills the
 * progress bar over keeping_time seconds before the claim request can be sent. The share data is
 * fetched once, on the first tap, and kept in shareNodes.
 */
package cn.com.pelralor;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.dialog.LoadingDialog;
import cn.com.pelralor.dialog.ShareDialog;
import cn.com.pelralor.service.WwjService;
import cn.com.pelralor.service.context.WwjDataWrapContext;
import cn.com.pelralor.ui.component.ImgScrollView;
import cn.com.pelralor.ui.component.ImgScrollView.ScrollBottomListener;
import cn.com.pelralor.ui.component.ImgScrollView.ScrollFirstListener;
import cn.com.pelralor.utils.SharedPreferencesUtil;
import cn.com.pelralor.utils.Utils;

import com.drameria.data.DataWrap;
import com.drameria.data.ImageCache;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataServiceConnection;
import com.drameria.service.DataServiceConnection.IConnectedListener;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AddetailActivity extends FragmentActivity implements IConnectedListener,OnMessageHandlerListener{

	/**
	 * Ad id from the launching intent's "id" extra; it is sent as "id=" in the detail, share and
	 * claim requests.
	 */
	private String mID;
	private ProgressBar mProgressBar;
	/**
	 * The Timer is cancelled when the bar fills and again in onDestroy, and a cancelled Timer
	 * cannot schedule again.
	 */
	private TimerTask timerTask;
	private Timer timer = new Timer();
	/**
	 * keepingTime is the reading time in seconds from the server; progress counts timer ticks from
	 * 0 up to 101.
	 */
	private int keepingTime,progress=0;
	private Button mBtnGrant;
	private String pic_url;
	/**
	 * Stays null until a "/Capi/getShare" reply holds a response.share node, so later taps open
	 * the dialog with no new request.
	 */
	private TreeNodes shareNodes;
	private IWXAPI mApi;
	private Tencent mTencent;
	private DataServiceConnection mConnection;
	private WwjService mService;
	private WwjDataWrapContext mDataWrapContext;
	/**
	 * Each request replaces this field, so onDestroy closes only the most recent request.
	 */
	private DataWrap mDataWrap;
	private LoadingDialog mLoadingDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addetail);
		mID=getIntent().getStringExtra("id");
		// The connection calls back onServiceConnected, and no request can be sent before that
		// because mDataWrapContext comes from the service.
		mConnection=new DataServiceConnection(this);
		Intent aIntent=new Intent(this,WwjService.class);
		bindService(aIntent, mConnection, BIND_AUTO_CREATE);
		// The service is started as well as bound, so it can outlive this screen's unbind in
		// onDestroy.
		startService(aIntent);
		findViewById(R.id.addetail_back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mTencent=Tencent.createInstance("YOUR_QQ_APP_ID", this);
		mApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID",false);
		mApi.registerApp("YOUR_WECHAT_APP_ID");
	}

	@Override
	public void onServiceConnected(Service aService) {
		// The cast assumes that DataServiceConnection passes back the WwjService bound in
		// onCreate.
		mService=(WwjService) aService;
		mDataWrapContext=mService.getDataWrapContext();
		doObtain();
		
	}
	private void doObtain() {
		// Also used by the reload button, which builds a new request each time and replaces any
		// earlier one.
		mDataWrap=new DataWrap(this,mDataWrapContext, mDataWrapContext, "/Capi/adDetail", "id="+mID);
		mDataWrap.setOnMessageHandlerListener(this);
		mDataWrap.obtain();
	}
	/**
	 * Runs only after a successful detail reply; the loading dialog is made here because the share
	 * and claim handlers need it.
	 */
	private void initView(DataWrap aData) {
		mLoadingDialog=new LoadingDialog(this);
		TreeNodes aNodes=aData.getDataNodes();
		final ImgScrollView scrollview=(ImgScrollView) findViewById(R.id.addetail_scrollview);
		ImageView pic=(ImageView) findViewById(R.id.addetail_pic);
		ImageCache aImage=new ImageCache(mDataWrapContext, mDataWrapContext);
		aImage.setComputeImage(true);
		// Kept in a field because shareto builds the WeChat thumbnail path from this same URL.
		pic_url=aNodes.getTreeNode("response.ad.pic_url");
		aImage.setUrl(pic_url);
		aImage.setErrorImageResource(R.drawable.wwj5);
		aImage.setImageView(pic);
		aImage.load();
		TextView title=(TextView) findViewById(R.id.addetail_title);
		title.setText(aNodes.getTreeNode("response.ad.title"));
		TextView subtitle=(TextView) findViewById(R.id.addetail_subtitle);
		subtitle.setText(aNodes.getTreeNode("response.ad.subtitle"));
		TextView candy=(TextView) findViewById(R.id.addetail_candy);
		candy.setText(aNodes.getTreeNode("response.ad.candy"));
		TextView sumGrant=(TextView) findViewById(R.id.addetail_sum_grant);
		sumGrant.setText(aNodes.getTreeNode("response.ad.sum_grant")+"人已领取");
		TextView sumScan=(TextView) findViewById(R.id.addetail_sum_scan);
		sumScan.setText(aNodes.getTreeNode("response.ad.sum_scan")+"人浏览");
		WebView webview=(WebView) findViewById(R.id.addetail_detail);
		WebSettings settings = webview.getSettings();
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
		settings.setLoadWithOverviewMode(true);
		// With a base URL the HTML is taken as it is: loadData would read '#' and '%' as URL syntax.
		webview.loadDataWithBaseURL(null, aNodes.getTreeNode("response.ad.detail"), "text/html", "UTF-8", null);
		TextView contactname=(TextView) findViewById(R.id.addetail_contact_name);
		contactname.setText(aNodes.getTreeNode("response.ad.contact_name"));
		// Final so that the dial listener can capture it; a tap opens the dialer prefilled with
		// "tel:" and the number, and does not place the call.
		final String s_tel=aNodes.getTreeNode("response.ad.contact_tel");
		TextView contacttel=(TextView) findViewById(R.id.addetail_contact_tel);
		contacttel.setText(s_tel);
		findViewById(R.id.addetail_btn_tel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+s_tel));
				startActivity(intent);
			}
		});
		findViewById(R.id.addetail_share).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first tap fetches the share data; OnMessageHandler then fills shareNodes and
				// opens the dialog itself.
				if (shareNodes==null) {
					mLoadingDialog.show();
					mDataWrap=new DataWrap(AddetailActivity.this, mDataWrapContext, mDataWrapContext, "/Capi/getShare", "source=ad","id="+mID);
					mDataWrap.setOnMessageHandlerListener(AddetailActivity.this);
					mDataWrap.obtain();
				}else share();
			}
		});
		findViewById(R.id.addetail_history).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(AddetailActivity.this,AdHistoryActivity.class);
				startActivity(intent);
			}
		});
		mProgressBar=(ProgressBar) findViewById(R.id.addetail_progress);
		mBtnGrant=(Button) findViewById(R.id.addetail_grant);
		// Every other value of granted, null included, is treated as already claimed.
		if("未领取".equals(aNodes.getTreeNode("response.ad.granted"))){
			try {
				// A non-numeric keeping_time or a left_time that does not parse lands in the catch
				// below, which greys the button out just as an expired ad does.
				keepingTime=Integer.parseInt(aNodes.getTreeNode("response.ad.keeping_time"));
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
				// Both sides are in whole seconds; once the current time reaches left_time, the ad
				// can no longer be claimed.
				long time_end=sdf.parse(aNodes.getTreeNode("response.ad.left_time")).getTime()/1000;
				if(System.currentTimeMillis()/1000>=time_end){
					mBtnGrant.setBackgroundColor(Color.LTGRAY);
					mProgressBar.setVisibility(View.GONE);
				}else{
					// The one-second delay lets the layout be measured before the content and
					// scroll view heights are compared.
					scrollview.postDelayed(new Runnable() {
						@Override
						public void run() {
							// A screen left within the second has cancelled the timer: nothing starts.
							if (isDestroyed()) {
								return;
							}
							// If the content is taller than the visible area, the timer waits
							// until the user scrolls to the bottom; otherwise it starts at once.
							if (findViewById(R.id.addetail_content).getHeight()>scrollview.getHeight()) {
								mBtnGrant.setEnabled(true);
								scrollview.setScrollBottomListener(new ScrollBottomListener() {
									@Override
									public void scrollBottom() {
										// The listener is removed before startTimer so that
										// reaching the bottom again does not schedule a second
										// task.
										scrollview.setScrollBottomListener(null);
										startTimer();
									}
								});
								scrollview.setScrollFirstListener(new ScrollFirstListener() {
									@Override
									public void scrollFirst() {
										// The hint is shown on the first scroll only.
										scrollview.setScrollFirstListener(null);
										Toast.makeText(AddetailActivity.this, "亲，下拉到最后看完内容就能领取", Toast.LENGTH_LONG).show();
									}
								});
							}else startTimer();
						}
					}, 1000);
					
				}
			} catch (Exception e) {
				// 不能解析
				e.printStackTrace();
				mBtnGrant.setBackgroundColor(Color.LTGRAY);
				mProgressBar.setVisibility(View.GONE);
			}
			TextView textanim=(TextView) findViewById(R.id.addetail_text_anim);
			textanim.setText("+"+aNodes.getTreeNode("response.ad.candy"));
			mBtnGrant.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Logged-out users are sent to log in first; the login state is compared as
					// the string "logout".
					if (SharedPreferencesUtil.getLoginStatus(AddetailActivity.this).equals("logout")) {
						Intent intent = new Intent(AddetailActivity.this,LoginActivity2.class);
						startActivity(intent);
						Toast.makeText(AddetailActivity.this, "亲，请先登录微蜗居", Toast.LENGTH_SHORT).show();
					}else if ("0".equals(v.getTag().toString())) {
						Toast.makeText(AddetailActivity.this, "亲，下拉到最后看完内容就能领取", Toast.LENGTH_SHORT).show();
					}else {
						mLoadingDialog.show();
						mDataWrap=new DataWrap(AddetailActivity.this, mDataWrapContext, mDataWrapContext, "/Capi/adGrant", "id="+mID);
						mDataWrap.setOnMessageHandlerListener(AddetailActivity.this);
						mDataWrap.obtain();
					}
				}
			});
		}else{
			// An ad that is already claimed gets no click listener, so the button does nothing.
			mBtnGrant.setBackgroundColor(Color.LTGRAY);
			mBtnGrant.setText("已领取");
			mProgressBar.setVisibility(View.GONE);
		}
		// Shows the content only now, so the loading view stays up until every field is filled.
		findViewById(R.id.content).setVisibility(View.VISIBLE);
		findViewById(R.id.loadinglayout).setVisibility(View.GONE);
		findViewById(R.id.reload).setVisibility(View.GONE);
	}

	/**
	 * The button is disabled and tagged 1 while the bar fills; the Handler enables it again when
	 * progress passes 100.
	 */
	private void startTimer() {
		mBtnGrant.setBackgroundColor(Color.TRANSPARENT);
		mBtnGrant.setEnabled(false);
		mBtnGrant.setTag(1);
		// 100 progress steps of keepingTime*10 ms each span keepingTime seconds
		timerTask = new TimerTask() {
			public void run() {
				mHandler.sendEmptyMessage(1);
			}
		};
		// Timer.schedule rejects a period of zero or less, so a keeping_time of 0 ticks every 1 ms.
		// With keepingTime 5 each tick is 50 ms and the bar fills in about 5 seconds.
		timer.schedule(timerTask, 10,
				Math.max(1, keepingTime * 10));
	}

	/**
	 * The TimerTask runs on the Timer's thread, so it only posts a message, and this Handler,
	 * created on the main thread with the activity, updates the views.
	 */
	private Handler mHandler=new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			mProgressBar.setProgress(progress++);
			// setProgress gets 0 through 100, so 101 ticks pass before this cancels; with
			// keepingTime 5 that is about 101 × 50 ms, or 5.05 seconds.
			if (progress>100) {
				timer.cancel();
				mProgressBar.setVisibility(View.GONE);
				mBtnGrant.setEnabled(true);
				mBtnGrant.setBackgroundColor(Color.rgb(0xff, 0x66, 0x33));
			}
			// Returning false lets the Handler's own handleMessage run as well, which does nothing
			// by default.
			return false;
		}
	});
	private void share() {
		ShareDialog dialog=new ShareDialog(AddetailActivity.this);
		dialog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button in the dialog carries its share type in its tag: 1 and 2 go to
				// WeChat, 3 to Qzone and 4 to QQ.
				int type=Integer.parseInt(v.getTag().toString());
				shareto(type);
			}
		});
		dialog.show();
	}
	private void shareto(int aType) {
		String title=shareNodes.getTreeNode("title");
		String content=shareNodes.getTreeNode("description");
		String imageurl=shareNodes.getTreeNode("pic_url");
		String url=shareNodes.getTreeNode("link_url");
		if (aType==1) {
			// The thumbnail path is the cache directory plus the hash code of the detail picture
			// URL plus ".che"; the WeChat request gets the path, not the URL.
			String filePath=mDataWrapContext.getImageCacheFileDir() + pic_url.hashCode() + ".che";
			mApi.sendReq(Utils.getReq(this, filePath, title, content, url,1));
		}
		if (aType==2) {
			String filePath=mDataWrapContext.getImageCacheFileDir() + pic_url.hashCode() + ".che";
			mApi.sendReq(Utils.getReq(this, filePath, title, content, url,2));
		}else if (aType==3) {
			Bundle params = new Bundle();
			params.putInt("req_type", 1);
			params.putString("title", title);
			params.putString("summary", content);
			params.putString("appName", "微蜗居");
			params.putString("targetUrl",url.startsWith("http://")?url:"http://"+url);
			ArrayList<String> imageUrls=new ArrayList<String>();
			imageUrls.add(imageurl);
			params.putStringArrayList("imageUrl",imageUrls);
			mTencent.shareToQzone(this, params, new IUiListener() {
				
				@Override
				public void onError(UiError uiError) {
					Toast.makeText(AddetailActivity.this, uiError.errorMessage, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onComplete(Object response) {
					
				}

				@Override
				public void onCancel() {
					
				}
			});
		}else if (aType==4) {
			Bundle params = new Bundle();
			params.putString("title", title);
			params.putString("summary", content);
			params.putString("appName", "微蜗居");
			params.putInt("req_type", 1);
			params.putString("targetUrl",url.startsWith("http://")?url:"http://"+url);
			params.putInt("cflag", 0);
			params.putString("imageUrl",imageurl);
			mTencent.shareToQQ(this, params, new IUiListener() {
				@Override
				public void onError(UiError uiError) {
					Toast.makeText(AddetailActivity.this, uiError.errorMessage, Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onComplete(Object response) {
				}
				@Override
				public void onCancel() {
				}
			});
		}
	}
	@Override
	protected void onDestroy() {
		// Cancelling the timer here stops ticks from posting after the screen is gone; the posted
		// check in initView reads isDestroyed for the same reason.
		if (mTencent!=null)mTencent.releaseResource();
		if (mDataWrap!=null)mDataWrap.closeTask();
		if (timer!=null) timer.cancel();
		// Unbinding does not stop the service, since onCreate also started it.
		unbindService(mConnection);
		super.onDestroy();
	}
	@Override
	public void OnMessageHandler(Object sender, Message msg) {
		// Every request here registers this activity as listener, so msg.obj is always the
		// DataWrap that finished; its command name picks the branch.
		DataWrap aData=(DataWrap) msg.obj;
		if(aData.getCommandType().equals("/Capi/adDetail")){
			// A what of 1 is the success case; anything else shows the reload view, and its button
			// runs doObtain again.
			if (msg.what==1) {
				initView(aData);
			}else {
				findViewById(R.id.loadinglayout).setVisibility(View.GONE);
				View view = findViewById(R.id.reload);
				view.setVisibility(View.VISIBLE);
				view.findViewById(R.id.btn_reload).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						findViewById(R.id.loadinglayout).setVisibility(View.VISIBLE);
						findViewById(R.id.reload).setVisibility(View.GONE);
						doObtain();
					}
				});
			}
		}else if(aData.getCommandType().equals("/Capi/adGrant")){
			mLoadingDialog.dismiss();
			if (msg.what==1) {
				// Announces the claim with a broadcast whose action is
				// "android.intent.action.MyCallReceiver", and the button is locked as claimed.
				sendBroadcast(new Intent("android.intent.action.MyCallReceiver"));
				mBtnGrant.setEnabled(false);
				mBtnGrant.setBackgroundColor(Color.LTGRAY);
				mBtnGrant.setText("已领取");
				// The "+candy" label rises 50 pixels and fades from full to 0.1 opacity over 2000
				// ms; it is visible only while the animation runs.
				TranslateAnimation tAnimation=new TranslateAnimation(0, 0, 0, -50);
				AlphaAnimation aAnimation=new AlphaAnimation(1.0f, 0.1f);
				AnimationSet aSet=new AnimationSet(false);
				aSet.setDuration(2000);
				aSet.addAnimation(tAnimation);
				aSet.addAnimation(aAnimation);
				aSet.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						findViewById(R.id.addetail_text_anim).setVisibility(View.VISIBLE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						findViewById(R.id.addetail_text_anim).setVisibility(View.GONE);
						findViewById(R.id.addetail_text_anim).clearAnimation();
					}
				});
				findViewById(R.id.addetail_text_anim).startAnimation(aSet);
			}else {
			Toast.makeText(this, aData.getError(), Toast.LENGTH_SHORT).show();
			}
		}else if(aData.getCommandType().equals("/Capi/getShare")){
			mLoadingDialog.dismiss();
			if (msg.what==1) {
				// If there is no response.share node, nothing is stored and no dialog opens, so
				// the next tap asks again.
				TreeNode shareNode=aData.getDataNodes().returnTreeNode("response.share");
				if (shareNode!=null) {
					shareNodes=shareNode.getSubNodes();
					share();
				}
			}else {
				Toast.makeText(this, aData.getError(), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
