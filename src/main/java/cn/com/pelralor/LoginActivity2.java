/*
 * Offers a choice between WeChat login and phone login, and closes itself once either succeeds.
 * The WeChat button sends a SendAuth request through an IWXAPI registered in onCreate. A broadcast
 * with the action "android.intent.action.WXLoginReceiver" reaches CallReceiver, which closes the
 * screen 500 ms later through mHandler. The phone button starts LoginWithTelActivity for a result,
 * and result code 1 closes this screen. The protocol link opens WebActivity with a URL taken from
 * the resources.
 */
package cn.com.pelralor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class LoginActivity2 extends Activity {

	private IWXAPI mApi;
	private CallReceiver mCallReceiver;
	
	/**
	 * Any message finishes the activity; CallReceiver is what posts it.
	 */
	private Handler mHandler=new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			finish();
			return false;
		}
	});
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mApi = WXAPIFactory.createWXAPI(this,"YOUR_WX_APP_ID",false);
		mApi.registerApp("YOUR_WX_APP_ID");
		mCallReceiver=new CallReceiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction("android.intent.action.WXLoginReceiver");
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(mCallReceiver, filter);
		
		view();
	}
	
	private void view(){
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.button_login_wx).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Asks WeChat for authorization with the user-info scope and a fixed state value.
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "none";
				mApi.sendReq(req);
			}
		});
		
		findViewById(R.id.button_login_tel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(LoginActivity2.this, LoginWithTelActivity.class);
				// Request code 0 is the one onActivityResult checks.
				startActivityForResult(intent, 0);
			}
		});
		
		TextView text_protocol=(TextView) findViewById(R.id.button_login_protocol);
		// Underlines the text so that it reads as a link.
		text_protocol.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
		text_protocol.getPaint().setAntiAlias(true);
		text_protocol.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url=getResources().getString(R.string.link_protocol);
				Intent intent=new Intent(LoginActivity2.this, WebActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("title", "服务协议");
				startActivity(intent);
			}
		});
	}
	
	
	@Override
	protected void onDestroy() {
		mApi.unregisterApp();
		unregisterReceiver(mCallReceiver);
		super.onDestroy();
	}
	
	private class CallReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// The close is delayed by 500 ms instead of finishing right away.
			mHandler.sendEmptyMessageDelayed(0, 500);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode==0){
			// Result code 1 from the phone login screen closes this screen too; any other result
			// leaves it open.
			if(resultCode==1){
				finish();
			}
		}
	}
}
