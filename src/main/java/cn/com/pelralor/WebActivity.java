/*
 * Shows a page in a WebView once WwjService is bound. The page is either loaded from the "url"
 * extra with an "openid" header or rendered from the HTML in the "data" extra. Page script reaches
 * the activity through the "wwj" object to open shop or product screens and to start TaobaoPay or
 * WXPay payments. Each payment stores the page's callback name. The result comes back through
 * mHandler message 101 or the PayCallReceiver broadcast, and either path runs that JavaScript
 * function with a status code and text. File inputs open an image chooser, and onActivityResult
 * hands the chosen image to the stored WebView callback.
 */
package cn.com.pelralor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.pelralor.pay.Result;
import cn.com.pelralor.pay.TaobaoPay;
import cn.com.pelralor.pay.WXPay;
import cn.com.pelralor.service.WwjService;

import com.drameria.service.DataServiceConnection;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class WebActivity extends Activity implements DataServiceConnection.IConnectedListener {
	private DataServiceConnection mConnection;
	private WwjService mService;
	private String mUrl;
	private String mContent;
	private WebView mWebView;
	private ProgressBar progressbar;
	private View mSearchButton;
	private View mFilterButton;
	private FrameLayout mFrameLayout;
	/**
	 * Registered in onCreate and unregistered in onDestroy. It delivers WXPay results to the page.
	 */
	private CallReceiver mCallReceiver;
	private TaobaoPay mTaobaoPay;
	/**
	 * These are JavaScript function names supplied by the page. Each is kept until its result
	 * arrives, and a later payment call overwrites it.
	 */
	private String callbackAlipay;
	private String callbackWX;
	private WXPay mWXPay;
	private IWXAPI mApi;
	/**
	 * The two request codes tell onActivityResult which of the two upload callbacks a chooser
	 * result belongs to.
	 */
	private final static int REQUEST_IMAGE = 100;  
	private final static int REQUEST_IMAGE_F5 = 101;  
	/**
	 * A chooser sets only one of these. onActivityResult answers it and then clears it.
	 */
	private ValueCallback<Uri> mUploadMessage;  
	private ValueCallback<Uri[]> mUploadMessageForAndroid5; 
	/**
	 * Runs on the main thread, which is required here because it touches mWebView. Message 101
	 * must carry a String in obj, which Result parses.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@SuppressWarnings("unused")
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 101: {
				Result resultObj = new Result((String) msg.obj);
				String resultStatus = resultObj.resultStatus;
				// 判断resultStatus 为“9000”则代表支付成功
				String desc = "";
				int code = 1;
				// "9000" maps to code 0, "8000" maps to code 1, and any other status maps to code
				// 2. Each desc is already wrapped in single quotes so it forms a JavaScript string
				// literal.
				if (TextUtils.equals(resultStatus, "9000")) {
					desc = "'订单支付成功！'";
					code = 0;
				} else if (TextUtils.equals(resultStatus, "8000")) {
					desc = "'订单支付结果确认中！'";
					code = 1;
				} else {
					desc = "'订单支付失败！'";
					code = 2;
				}
				if (isCallbackName(callbackAlipay))
					mWebView.loadUrl(String.format("javascript:%s(%s,%s)",callbackAlipay,code,desc));
				break;
			}
			}

			// Returning false lets the Handler also run its own handleMessage.
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weblayout);
		mCallReceiver = new CallReceiver();
		this.registerReceiver(mCallReceiver,
				new IntentFilter("android.intent.action.PayCallReceiver"));
		String title = getIntent().getStringExtra("title");
		mUrl = getIntent().getStringExtra("url");
		mContent = getIntent().getStringExtra("data");
		TextView textView = (TextView) findViewById(R.id.title);
		textView.setText(title);
		mWebView = (WebView) findViewById(R.id.webview);
		progressbar = (ProgressBar) findViewById(R.id.myProgressBar);
		mSearchButton = findViewById(R.id.web_func_2);
		mFilterButton = findViewById(R.id.web_func_1);
		mFrameLayout = (FrameLayout) findViewById(R.id.frame);
		// The "title" extra must be present, because equals is called on it directly.
		if (title.equals("跳蚤市场")) {
			mSearchButton.setVisibility(View.VISIBLE);
			mFilterButton.setVisibility(View.VISIBLE);
		}
		mSearchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSearch();
			}
		});
		mFilterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFilterMenu();
			}
		});

		// WebView setup and the first load wait for onServiceConnected, because the openid header
		// comes from the service.
		mConnection = new DataServiceConnection(this);
		Intent intent = new Intent(this, WwjService.class);
		this.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		this.startService(intent);
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back steps through the WebView history first and finishes only when there is no
				// earlier page.
				if(mWebView.canGoBack())
					mWebView.goBack();
				else
					finish();
			}
		});
	}

	/**
	 * Overlays the search layout on mFrameLayout; tapping the overlay's root view removes it.
	 * Running a search reloads the market page with the typed text and the openid header, removes
	 * the overlay, and hides the keyboard.
	 */
	private void showSearch() {
		final View view = View.inflate(this, R.layout.searchlayout, null);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mFrameLayout.removeView(view);
			}
		});
		final EditText editText = (EditText) view
				.findViewById(R.id.editText_search_content);

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
		InputMethodManager.HIDE_IMPLICIT_ONLY);  
		Button button = (Button) view.findViewById(R.id.button_search);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("openid", mService.getDataWrapContext().getOpenID());
				mWebView.loadUrl(
						"http://www.market.example/Wap/flea_market?search="
								+ editText.getText().toString(), map);
				mFrameLayout.removeView(view);
				
				// peekDecorView returns null if the window decor has not been created yet, and in
				// that case the keyboard is left as it is.
				View decorView = getWindow().peekDecorView();
				   if (decorView != null) {
				    InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				       inputManager.hideSoftInputFromWindow(decorView.getWindowToken(),0);
				   }
			}
		});
		mFrameLayout.addView(view);
	}

	private void showFilterMenu() {
		// Index 0 reloads the plain market page, while indexes 1 and 2 add the type values "qg"
		// and "zl". Every load sends the openid header.
		String[] types = new String[] { "全部", "求购", "转让" };
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setItems(types, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int position) {
				if (position == 0) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("openid", mService.getDataWrapContext().getOpenID());
					mWebView.loadUrl(
							"http://www.market.example/Wap/flea_market", map);
				} else if (position == 1) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("openid", mService.getDataWrapContext().getOpenID());
					mWebView.loadUrl(
							"http://www.market.example/Wap/flea_market?type=qg",
							map);
				} else if (position == 2) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("openid", mService.getDataWrapContext().getOpenID());
					mWebView.loadUrl(
							"http://www.market.example/Wap/flea_market?type=zl",
							map);
				}
			}
		});
		b.show();
	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	@Override
	public void onServiceConnected(Service service) {
		mService = (WwjService) service;
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		// LOAD_NO_CACHE makes every load fetch from the network instead of a cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		mWebView.addJavascriptInterface(this, "wwj");
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A tel: link opens the dialer with the number filled in, without placing a call.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse(url));
					startActivity(intent);
				} else if (mUrl != null && TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(mUrl).getHost())) {
					view.loadUrl(url);// 使用当前WebView处理跳转
				} else {
					// 其他网站不在带 wwj 接口的WebView中打开，交给浏览器
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
					}
				}
				// Returning true in every branch means the WebView never navigates on its own;
				// same-host links go through view.loadUrl.
				return true;// true表示此事件在此处被处理
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load.
				handler.cancel();
			}
		});
		
		mWebView.setWebChromeClient(new WebChrome());  

		Map<String, String> map = new HashMap<String, String>();
		map.put("openid", mService.getDataWrapContext().getOpenID());
		// The openid header is sent only on this load, because links followed through view.loadUrl
		// in shouldOverrideUrlLoading carry no extra headers.
		if (mUrl != null)
			mWebView.loadUrl(mUrl, map);
		else {
			mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
			mWebView.loadData(mContent, "text/html; charset=UTF-8", null);
		}

		mWebView.requestFocus();
	}

	/**
	 * Called from page script on a WebView background thread. The ids are passed as decimal
	 * strings and the title is empty.
	 */
	@JavascriptInterface
	public void toShop(int shopid, int cateid) {
		Intent intent = new Intent(this, Main2DetailListActivity.class);
		intent.putExtra("id", "" + shopid);
		intent.putExtra("cate_id", "" + cateid);
		intent.putExtra("title", "");
		startActivity(intent);
	}

	@JavascriptInterface
	public void toProdetail(int id) {
		Intent intent = new Intent(this, TuandetailActivity.class);
		intent.putExtra("id", "" + id);
		startActivity(intent);
	}

	@JavascriptInterface
	public void payAlipay(String callback,String payInfo) {
		if(mTaobaoPay == null)
			mTaobaoPay = new TaobaoPay(this, mHandler);
		callbackAlipay = callback;
		mTaobaoPay.pay(payInfo);
	}

	@JavascriptInterface
	public void payWeixin(String callback,String payInfo) {
		// The API object is created and registered once, and later calls reuse mWXPay. onDestroy
		// unregisters it only if it was created.
		if(mApi == null){
			mApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
			mApi.registerApp("YOUR_WX_APP_ID");
			mWXPay = new WXPay(mApi);
		}
		callbackWX = callback;
		mWXPay.sendReq(payInfo);
	}

	@Override
	protected void onDestroy() {
		this.unbindService(mConnection);
		if (mApi != null)
			mApi.unregisterApp();
		unregisterReceiver(mCallReceiver);
		super.onDestroy();
	}

	/**
	 * The openFileChooser overloads serve older WebView versions that look them up by signature.
	 * onShowFileChooser serves Android 5 and later. Every path ends in startActivityForResult.
	 */
	public class WebChrome extends WebChromeClient {  
        @Override  
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {  
            this.openFileChooser(uploadMsg);  
        }  
  
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {  
            mUploadMessage = uploadMsg;  
  
            openChooser();  
        }  
  
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {  
            mUploadMessage = uploadMsg;  
  
            openChooser();  
        }  
  
        @Override  
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg, WebChromeClient.FileChooserParams fileChooserParams) {  
            openFileChooserImplForAndroid5(uploadMsg);  
            // Returning true promises that the callback will be answered, which onActivityResult
            // does.
            return true;  
        }  
  
        @Override  
        public void onProgressChanged(WebView view, int newProgress) {  
            // At 100 the bar is hidden; any lower value shows the bar if needed and updates it.
            if (newProgress == 100) {  
                progressbar.setVisibility(View.GONE);  
            } else {  
                if (progressbar.getVisibility() == View.GONE) {  
                	progressbar.setVisibility(View.VISIBLE);  
                }  
                progressbar.setProgress(newProgress);  
            }  
            super.onProgressChanged(view, newProgress);  
        }  
  
        private void openChooser() {  
            // KitKat and later use ACTION_OPEN_DOCUMENT, while older versions use
            // ACTION_GET_CONTENT. Both ask for openable images and use REQUEST_IMAGE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);    
                intent.addCategory(Intent.CATEGORY_OPENABLE);    
                intent.setType("image/*");    
                startActivityForResult(Intent.createChooser(intent, "Image Chooser"), REQUEST_IMAGE);    
            } else {  
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);    
                intent.addCategory(Intent.CATEGORY_OPENABLE);    
                intent.setType("image/*");    
                startActivityForResult(Intent.createChooser(intent, "Image Chooser"), REQUEST_IMAGE);    
            }  
        }  
  
        private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {  
            mUploadMessageForAndroid5 = uploadMsg;  
  
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);  
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);  
            contentSelectionIntent.setType("image/*");  
  
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);  
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);  
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");  
  
            startActivityForResult(chooserIntent, REQUEST_IMAGE_F5);  
        }  
    }  

	@SuppressLint("NewApi")
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {  
        if (requestCode == REQUEST_IMAGE) {  
            if (null == mUploadMessage) {  
                return;  
            }  
            // A cancel or an empty result answers the older callback with null and the newer one
            // with an empty array. Each callback is answered exactly once and then cleared, so the
            // page can open the chooser again.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();  
            if (result != null) {  
                mUploadMessage.onReceiveValue(result);  
            } else {  
                mUploadMessage.onReceiveValue(null);  
            }  
            mUploadMessage = null;  
        } else if (requestCode == REQUEST_IMAGE_F5) {  
            if (null == mUploadMessageForAndroid5) {  
                return;  
            }  
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();  
            if (result != null) {  
                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{result});  
            } else {  
                mUploadMessageForAndroid5.onReceiveValue(new Uri[]{});  
            }  
            mUploadMessageForAndroid5 = null;  
        }  
    }  
  
	private class CallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The code defaults to 1 when the extra is missing. Only 0, -1 and -2 get text; any
			// other value leaves desc empty.
			int type = intent.getIntExtra("code", 1);
			String desc = "";
			if (type == 0) {
				desc = "'订单支付成功！'";
			} else if (type == -1) {
				desc = "'订单支付失败！'";
			} else if (type == -2) {
				desc = "'取消订单支付'";
			}
			if (isCallbackName(callbackWX))
				mWebView.loadUrl(String.format("javascript:%s(%s,%s)", callbackWX,type,desc));
		}
	}

	/**
	 * Accepts only dotted identifier paths before a name is put into a javascript: URL. For
	 * example, "app.onPay" passes, while "a(1)", "1abc" and null fail.
	 */
	private static boolean isCallbackName(String name) {
		return name != null
				&& name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
	}
}
