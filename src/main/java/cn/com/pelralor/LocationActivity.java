/*
 * Hosts LocationFragment in R.id.frame once WwjService is bound. The fragment receives the
 * service's data context and the "started" value from the launching intent. The back image closes
 * the screen, and onResume reapplies the hidey-bar toggle each time the screen comes to the front.
 */
package cn.com.pelralor;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.com.pelralor.fragments.DataWrapFragment;
import cn.com.pelralor.fragments.LocationFragment;
import cn.com.pelralor.service.WwjService;

import com.drameria.service.DataServiceConnection;
import com.drameria.utils.KitkatUtils;

public class LocationActivity extends FragmentActivity implements DataServiceConnection.IConnectedListener {
	private DataServiceConnection mConnection;
	private WwjService mService;
	private DataWrapFragment mFragment;
	private String mStarted;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No saved fragment is restored: the page needs the service's data context, so
		// onServiceConnected adds it anew.
		super.onCreate(null);
		setContentView(R.layout.locationlayout);
		// Read now because the fragment that uses it is only created later, in onServiceConnected.
		mStarted=getIntent().getStringExtra("started");
		
		mConnection=new DataServiceConnection(this);
		Intent intent=new Intent(this,WwjService.class);
		bindService(intent, mConnection, Service.BIND_AUTO_CREATE);
		startService(intent);
		
		findViewById(R.id.imageView1x).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		KitkatUtils.toggleHideyBar(this);
	}

	@Override
	public void onServiceConnected(Service service) {
		mService=(WwjService) service;
		
		mFragment=new LocationFragment();
		mFragment.setDataWrapContext(mService.getDataWrapContext());
		((LocationFragment)mFragment).setStarted(mStarted);
		
		// The fragment is added only after the service connects, since it needs the service's data
		// context first.
		getSupportFragmentManager().beginTransaction().add(R.id.frame, mFragment).commit();
	}

	@Override
	protected void onDestroy() {
		// Releases the binding made in onCreate.
		unbindService(mConnection);
		super.onDestroy();
	}
}
