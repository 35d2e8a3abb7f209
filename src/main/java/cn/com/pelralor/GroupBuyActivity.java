/*
 * Shows the group-buy page. It binds to and starts WwjService, and once connected adds a
 * GroupBuyFragment that receives the service's data context into R.id.frame. The imageView1x view
 * finishes the activity, and onDestroy unbinds.
 */
package cn.com.pelralor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.com.pelralor.fragments.DataWrapFragment;
import cn.com.pelralor.fragments.GroupBuyFragment;
import cn.com.pelralor.service.WwjService;

import com.drameria.service.DataServiceConnection;

public class GroupBuyActivity extends FragmentActivity implements DataServiceConnection.IConnectedListener {
	private DataServiceConnection mConnection;
	private DataWrapFragment mFragment;
	private WwjService mService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No saved fragment is restored: the page needs the service's data context, so
		// onServiceConnected adds it anew.
		super.onCreate(null);
		setContentView(R.layout.groupbylayout);
		mConnection = new DataServiceConnection(this);
		Intent intent = new Intent(this, WwjService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		// Starting the service as well as binding it keeps it running after onDestroy unbinds.
		startService(intent);
		findViewById(R.id.imageView1x).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onServiceConnected(Service service) {
		mService = (WwjService) service;
		// The fragment is created only after binding, because it needs the service's data context.
		mFragment = new GroupBuyFragment();
		mFragment.setDataWrapContext(mService.getDataWrapContext());
		getSupportFragmentManager().beginTransaction().add(R.id.frame, mFragment).commit();
	}

	@Override
	protected void onDestroy() {
		unbindService(mConnection);
		super.onDestroy();
	}
}
