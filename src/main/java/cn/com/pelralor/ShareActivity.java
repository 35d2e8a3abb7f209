/*
 * Shows a share code and a share reward fetched from the bound WwjService, and lets the user share
 * content to WeChat, Qzone or QQ, or copy the code to the clipboard. onCreate binds and starts the
 * service and sets up the Tencent and WeChat SDK handles. onServiceConnected then issues the
 * "/Capi/shareContent" request. Its result comes back to OnMessageHandler, where initView fills
 * the screen and only then attaches the share listeners, so shareto never runs before mShareData
 * is set. onDestroy releases the SDK, closes the request, unbinds and unregisters from WeChat.
 */
package cn.com.pelralor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.service.WwjService;
import cn.com.pelralor.utils.Utils;

import com.drameria.data.DataWrap;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataServiceConnection;
import com.drameria.service.context.DataWrapContext;
import com.drameria.tree.TreeNodes;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

/**
 * 分享
 * 
 */
public class ShareActivity extends Activity implements View.OnClickListener,
		DataServiceConnection.IConnectedListener, OnMessageHandlerListener {
	/**
	 * Tencent SDK handle used for Qzone and QQ shares; released in onDestroy.
	 */
	private Tencent mTencent;
	/**
	 * WeChat API handle, registered in onCreate and unregistered in onDestroy.
	 */
	private IWXAPI mApi;
	/**
	 * Share code from the last successful response; the copy button puts it on the clipboard.
	 */
	private String mShareCode;
	private DataServiceConnection mConnection;
	private WwjService mService;
	private DataWrapContext mDataWrapContext;
	private DataWrap mDataWrap;
	/**
	 * Whole response tree; shareto reads the title, description, picture and link from it on every
	 * click.
	 */
	private TreeNodes mShareData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		mConnection = new DataServiceConnection(this);
		Intent intent = new Intent(this, WwjService.class);
		// Setup continues in onServiceConnected once the binding completes; startService also
		// keeps the service running apart from this binding.
		bindService(intent, mConnection, BIND_AUTO_CREATE);
		startService(intent);
		mTencent = Tencent.createInstance("YOUR_TENCENT_APP_ID", this);
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		mApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		// 将该app注册到微信
		mApi.registerApp("YOUR_WX_APP_ID");

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * The share buttons are wired here rather than in onCreate, so none of them can act before the
	 * response data exists.
	 */
	private void initView(TreeNodes nodes) {
		this.mShareData = nodes;
		String code = nodes.getTreeNode("response.data.share_code");
		mShareCode = code;
		TextView code_view = (TextView) findViewById(R.id.share_code);
		code_view.setText(code);
		TextView get_view = (TextView) findViewById(R.id.share_get_price);
		String price = nodes.getTreeNode("response.total_share_sum");
		// A share sum that arrives as the literal text "null" is shown as 0.
		if ("null".equals(price)) {
			price = "0";
		}
		get_view.setText(price);
		TextView info = (TextView) findViewById(R.id.textView_share_info);
		// The code is placed into the share_info template and its first occurrence is located so
		// only that range is colored; e.g. code "AB12" found at index 5 colors characters 5 to 8
		// (end 9 is exclusive).
		String str = String.format(getResources().getString(R.string.share_info), code);
		int index = str.indexOf(code);
		SpannableStringBuilder style = new SpannableStringBuilder(str);
		style.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.color12)), index, index + code.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);// 设置指定位置文字的颜色
		info.setText(style);
		// The colored text is built but the view is hidden.
		info.setVisibility(View.GONE);

		findViewById(R.id.textView_share_wx).setOnClickListener(this);
		findViewById(R.id.textView_share_friends).setOnClickListener(this);
		findViewById(R.id.textView_share_qzone).setOnClickListener(this);
		findViewById(R.id.textView_share_qq).setOnClickListener(this);
		findViewById(R.id.button_share_copy).setOnClickListener(this);
		// Swaps the loading indicator for the content once data is in place.
		findViewById(R.id.loadinglayout).setVisibility(View.GONE);
		findViewById(R.id.share_main_layout).setVisibility(View.VISIBLE);
	}

	@Override
	public void onServiceConnected(Service service) {
		// The cast holds because this activity binds to WwjService.
		mService = (WwjService) service;
		mDataWrapContext = mService.getDataWrapContext();
		mDataWrap = new DataWrap(this, mDataWrapContext, mDataWrapContext,
				"/Capi/shareContent");
		mDataWrap.setOnMessageHandlerListener(this);
		// The request runs asynchronously; its result is delivered to OnMessageHandler.
		mDataWrap.obtain();
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.textView_share_wx) {
			shareto(1);
		} else if(view.getId() == R.id.textView_share_friends){
			shareto(2);
		}else if(view.getId() == R.id.textView_share_qzone){
			shareto(3);
		}else if(view.getId() == R.id.textView_share_qq){
			shareto(4);
		}else if(view.getId() == R.id.button_share_copy){
			// API level 11 and below use the android.text clipboard class, newer levels the
			// android.content one; both receive the same plain text.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager copy = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				copy.setText(mShareCode);
			} else {
				android.content.ClipboardManager copy = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				copy.setText(mShareCode);
			}
			Toast.makeText(this, "已复制到剪切板", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 分享
	 * @param type
	 */
	private void shareto(int type){
		// Types 1 and 2 send a WeChat request built by Utils.getReq with the type as its last
		// argument; types 3 and 4 build Tencent parameter bundles from the same four fields.
		final String title = mShareData.getTreeNode("response.data.title");
		String content = mShareData.getTreeNode("response.data.desc");
		String imageurl = mShareData.getTreeNode("response.data.pic_url");
		String url = mShareData.getTreeNode("response.data.link_url");
		if(type == 1){
			mApi.sendReq(Utils.getReq(this, null, title, content, url, 1));
		}
		if(type == 2){
			mApi.sendReq(Utils.getReq(this, null, title, content, url, 2));
		}else if(type == 3){
			final Bundle params = new Bundle();
			params.putInt("req_type", 1);
			params.putString("title", title);
			params.putString("summary", content);
			params.putString("appName", "微蜗居");
			params.putString("targetUrl", url.startsWith("http://") ? url : "http://" + url);
			ArrayList<String> list = new ArrayList<String>();
			// Qzone takes its image URLs as a list, whereas the QQ share below takes a single
			// string.
			list.add(imageurl);
			params.putStringArrayList("imageUrl", list);
			// Only errors are shown to the user, as a toast; completion and cancel are ignored.
			mTencent.shareToQzone(this, params, new IUiListener() {
				
				@Override
				public void onError(UiError uierror) {
					Toast.makeText(ShareActivity.this, uierror.errorMessage, Toast.LENGTH_SHORT).show();		
				}
				
				@Override
				public void onComplete(Object obj) {		
				}
				
				@Override
				public void onCancel() {		
				}
			});
		}else if(type == 4){
			final Bundle params = new Bundle();
			params.putString("title", title);
			params.putString("summary", content);
			params.putString("appName", "微蜗居");
			params.putInt("req_type", 1);
			if (!url.startsWith("http://")) {
				url = "http://" + url;
			}
			params.putString("targetUrl", url);
			params.putInt("cflag", 0);
			params.putString("imageUrl", imageurl);
			mTencent.shareToQQ(this, params, new IUiListener() {
				
				@Override
				public void onError(UiError uierror) {
					Toast.makeText(ShareActivity.this, uierror.errorMessage, Toast.LENGTH_SHORT).show();					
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
	
	

	@Override
	public void OnMessageHandler(Object sender, Message msg) {
		// Only the shareContent command is handled: what == 1 fills the screen, anything else
		// shows the error and closes the activity.
		DataWrap dataWrap = (DataWrap) msg.obj;
		if (dataWrap.getCommandType().equals("/Capi/shareContent")) {
			if (msg.what == 1) {
				initView(dataWrap.getDataNodes());
			} else {
				Toast.makeText(this, dataWrap.getError(), Toast.LENGTH_SHORT)
						.show();
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the SDK and closes any pending request before unbinding, then unregisters from
		// WeChat.
		if (mTencent != null) {
			mTencent.releaseResource();
		}
		if(mDataWrap != null){
			mDataWrap.closeTask();
		}
		unbindService(mConnection);
		mApi.unregisterApp();
		super.onDestroy();
	}
}
