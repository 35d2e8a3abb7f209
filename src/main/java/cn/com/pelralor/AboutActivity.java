/*
 * Shows the app version, a service-agreement link, a dial-out customer phone number and an upgrade
 * button, all backed by the bound WwjService. onCreate binds and starts the service, and the
 * controls that need it are wired only in onServiceConnected. An upgrade reply arrives in
 * OnMessageHandler, which forwards a message to mHandler. The handler then either toasts that the
 * app is current or hands the returned file path to DownloadManager.
 */
package cn.com.pelralor;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.service.WwjService;

import com.drameria.data.DataWrap;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataServiceConnection;
import com.drameria.tree.TreeNodes;

import java.io.File;

public class AboutActivity extends Activity implements DataServiceConnection.IConnectedListener, OnMessageHandlerListener{

	private WwjService mService;
	private DataServiceConnection mConnection;

	private Handler mHandler;
	private TextView mTextView;
	/**
	 * Default shown until onServiceConnected replaces it with the customer_service_phone string
	 * resource.
	 */
	private String mTel = "4000000000";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		

		// Created in onCreate, so it runs on the main thread's looper; OnMessageHandler posts here
		// so the toasts and the download start happen on that thread.
		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// what 1 means no newer version (or a failed check); what 0 carries the download
				// URL in obj.
				if(msg.what == 1)
				{
					Toast.makeText(AboutActivity.this, "已经是最新版本", Toast.LENGTH_SHORT).show();
				}
				else if(msg.what == 0)
				{
					String url  = (String)msg.obj;
					downloadGradePack(url);
					Toast.makeText(AboutActivity.this, "正在下载升级包", Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		});
		
		mConnection = new DataServiceConnection(this);
		Intent intent = new Intent(this, WwjService.class);
		bindService(intent, mConnection,BIND_AUTO_CREATE);
		// Starting as well as binding keeps the service alive after onDestroy unbinds it.
		startService(intent);
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mTextView = (TextView) findViewById(R.id.textView1x);
		findViewById(R.id.textView_about_protocol).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url = AboutActivity.this.getResources().getString(R.string.link_protocol);
				Intent intent = new Intent(AboutActivity.this, WebActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("title", "服务协议");
				startActivity(intent);
			}
		});
	}

	@Override
	public void onServiceConnected(Service service) {
		mService = (WwjService) service;
		
		mTextView.setText(" v"+mService.getDataWrapContext().getVersion());
		
		// Wired here rather than in onCreate because the click needs mService, which is null until
		// the binding completes.
		findViewById(R.id.textView_about_upgrade).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mService.doUpgrade(AboutActivity.this);
			}
		});
		

		mTel = this.getResources().getString(R.string.customer_service_phone);
		TextView textview = (TextView) findViewById(R.id.textView_about_help);
		textview.setText("客服电话："+mTel);
		textview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+mTel));  
			    startActivity(intent);
			}
		});

	}

	@Override
	protected void onDestroy() {
		unbindService(mConnection);
		super.onDestroy();
	}

	@Override
	public void OnMessageHandler(Object sender, Message msg) {

		// Only a successful reply (what 1) whose response.newversion is exactly "Y" leads to a
		// download; every other outcome, including an error reply, reports "already latest".
		if(msg.what == 1)
		{
			DataWrap data = (DataWrap) msg.obj;
			TreeNodes dataNodes = data.getDataNodes();

			if(dataNodes.getTreeNode("response.newversion").equals("Y"))
			{
				String url = dataNodes.getTreeNode("response.filepath");
				Message message = new Message();
				message.what = 0;
				message.obj = url;
				mHandler.sendMessage(message);
			}
			else
				 mHandler.sendEmptyMessage(1);
		}
		else
			 mHandler.sendEmptyMessage(1);
	}
	
	private long downloadGradePack(String url)
	{
		
        // Creates the public Downloads folder if it is absent, but only when external storage is
        // mounted; the request is enqueued either way.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+Environment.DIRECTORY_DOWNLOADS;
            File file = new File(path);
            if(!file.exists()){
                file.mkdir();
            }
        }
        
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Wi-Fi or mobile data are allowed but roaming is not; the millisecond timestamp gives
        // each download its own file name, so repeated upgrades do not collide.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false)
                .setTitle(getResources().getString(R.string.app_name))
                .setDescription("升级包")
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "update_" + System.currentTimeMillis() + ".apk");
        DownloadManager downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
        return downloadManager.enqueue(request);
	}
	
}
