/*
 * Hosts a CityFragment in R.id.frame once WwjService is bound, giving it the service's data
 * context. Apart from that, the activity only offers a back button and unbinds on destroy.
 */
package cn.com.pelralor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.com.pelralor.fragments.CityFragment;
import cn.com.pelralor.fragments.DataWrapFragment;
import cn.com.pelralor.service.WwjService;

import com.drameria.service.DataServiceConnection;

public class CityActivity extends FragmentActivity implements
		DataServiceConnection.IConnectedListener {

	private DataWrapFragment mFragment;
	private DataServiceConnection mConnection;
	private WwjService mService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No saved fragment is restored: the page needs the service's data context, so
		// onServiceConnected adds it anew.
		super.onCreate(null);
		setContentView(R.layout.citylayout);
		
		mConnection = new DataServiceConnection(this);
		final Intent intent = new Intent(this, WwjService.class);
		// Binding reaches onServiceConnected through mConnection, and startService keeps the
		// service running after onDestroy unbinds.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		startService(intent);
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void onServiceConnected(Service service) {
		mService = (WwjService) service;
		
		// A new fragment is added on each connection. The data context is set before the
		// transaction, so the fragment has it when it starts.
		mFragment = new CityFragment();
		mFragment.setDataWrapContext(mService.getDataWrapContext());
		getSupportFragmentManager().beginTransaction()
				.add(R.id.frame, mFragment).commit();
	}

	@Override
	protected void onDestroy() {
		unbindService(mConnection);
		super.onDestroy();
	}
}
