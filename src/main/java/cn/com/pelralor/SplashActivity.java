/*
 * Shows a splash image and routes to the next screen once WwjService binds. onServiceConnected
 * blanks the name, tel and address in the service's data context and loads the first file of the
 * start-picture directory, or the bundled start image. It then opens LoginActivity when no open ID
 * is stored. It opens CommunityActivity when no community name is saved and the first-run flag is
 * false. Otherwise it posts message 1, which opens MainActivity after 1500 ms.
 */
package cn.com.pelralor;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TableLayout;

import cn.com.pelralor.service.WwjService;
import cn.com.pelralor.utils.SharedPreferencesUtil;

import com.baidu.mobstat.StatService;
import com.drameria.service.DataServiceConnection;
import com.drameria.utils.KitkatUtils;

import java.io.File;
import java.io.FileInputStream;

/**
 * 闪屏界面
 * 
 */
public class SplashActivity extends Activity implements DataServiceConnection.IConnectedListener{
	private ImageView imageView;
	private DataServiceConnection mConnection;
    private WwjService mService;
    /**
     * Main-thread handler whose message 1 opens MainActivity and closes the splash.
     */
    private Handler mHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.imageView = new ImageView(this);  
		imageView.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.MATCH_PARENT)); 
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		setContentView(imageView);  
		
		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				if(msg.what == 1){
					Intent intent = new Intent(SplashActivity.this,MainActivity.class);
					startActivity(intent);
					finish();
				}
				return false;
			}
		});
		
		//绑定服务
		mConnection = new DataServiceConnection(this);
		Intent intent = new Intent(this,WwjService.class);
		bindService(intent, mConnection, BIND_AUTO_CREATE); 
		startService(intent);
	}
	
	@Override
	protected void onResume() {	
		super.onResume();
		StatService.onResume(this);
		KitkatUtils.toggleHideyBar(this);
	}
	
	@Override
	public void onServiceConnected(Service service) {
		mService = (WwjService) service;
		mService.getDataWrapContext().setName("");
		mService.getDataWrapContext().setTel("");
		mService.getDataWrapContext().setAddress("");
		// 从本地缓存中加载图片
		try {
			File file = new File(mService.getDataWrapContext()
					.getStartPicFileDir());
			if (file.exists()) {
				File[] files = file.listFiles();
				// Only the first listed file is used, and File.listFiles does not guarantee an
				// order; the byte array is sized to the file length and decoded as a whole.
				if (files.length > 0 && files[0].exists()) {
					FileInputStream ins = new FileInputStream(files[0]);
					byte[] b = new byte[(int) files[0].length()];
					ins.read(b);
					ins.close();
					imageView.setImageBitmap(BitmapFactory.decodeByteArray(b, 0, b.length));
				}else{
					imageView.setImageResource(R.drawable.start);
				}
			}else{
				imageView.setImageResource(R.drawable.start);
			}
		} catch (Exception e) {
			e.printStackTrace();
			imageView.setImageResource(R.drawable.start);
		}
		// An open ID of "" or of the text "null" counts as not logged in.
		if (mService.getDataWrapContext().getOpenID().equals("null") || mService.getDataWrapContext().getOpenID().equals("")) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		} else {
			// The community picker opens only when no community is saved and the first-run flag is
			// already false.
			if (SharedPreferencesUtil.getCommunityName(getApplicationContext()) == null && !SharedPreferencesUtil.getVersionFirstRun(getApplicationContext())) {
				Intent intent = new Intent(this, CommunityActivity.class);
				startActivity(intent);
				finish();
			} else {
				mHandler.sendEmptyMessageDelayed(1, 1500);
			}
		}
		
		// Runs after routing on every service connection, so after the first launch the flag stays
		// false.
		SharedPreferencesUtil.setVersionFirstRun(getApplicationContext(), false);
	}

	@Override
	protected void onDestroy() {
		// A splash left within 1500 ms does not open MainActivity after all.
		mHandler.removeMessages(1);
		// mService is still null if the activity is destroyed before the binding completes.
		if (mService != null)
			mService.clearCacheMap();
        unbindService(mConnection);
		super.onDestroy();
	}
	
	
	
	
}
