/*
 * Shows one group-buy item. The "id" extra is read in onCreate, and once WwjService connects a
 * GroupBuyDetailFragment gets both the data context and that id before it is added to R.id.frame.
 * The imageView1x view finishes the page, and onDestroy unbinds.
 */
package cn.com.pelralor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.com.pelralor.fragments.DataWrapFragment;
import cn.com.pelralor.fragments.GroupBuyDetailFragment;
import cn.com.pelralor.service.WwjService;

import com.drameria.service.DataServiceConnection;

public class GroupBuyDetailActivity extends FragmentActivity implements DataServiceConnection.IConnectedListener {
	private DataServiceConnection mConnection;
	private DataWrapFragment mFragment;
	private WwjService mService;
	/**
	 * Read from the "id" extra; it is null if the caller sent none, and it is passed to the
	 * fragment unchanged.
	 */
	private String mID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No saved fragment is restored: the page needs the service's data context, so
		// onServiceConnected adds it anew.
		super.onCreate(null);
		setContentView(R.layout.groupbydetaillayout);
		mConnection = new DataServiceConnection(this);
		Intent intent = new Intent(this, WwjService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		// Starting the service as well as binding it keeps it running after onDestroy unbinds.
		startService(intent);
		mID = getIntent().getStringExtra("id");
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
		mFragment = new GroupBuyDetailFragment();
		// The data context and the id are both set before the commit, so the fragment has them
		// when it is added.
		mFragment.setDataWrapContext(mService.getDataWrapContext());
		((GroupBuyDetailFragment) mFragment).setID(mID);
		getSupportFragmentManager().beginTransaction().add(R.id.frame, mFragment).commit();
	}

	@Override
	protected void onDestroy() {
		unbindService(mConnection);
		super.onDestroy();
	}
}
