/*
 * Shows the coupon page. It binds to and starts WwjService, and once connected adds a
 * CouponFragment that receives the service's data context into R.id.frame. The back view finishes
 * the activity, and onDestroy unbinds from the service.
 */
package cn.com.pelralor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.com.pelralor.fragments.CouponFragment;
import cn.com.pelralor.fragments.DataWrapFragment;
import cn.com.pelralor.service.WwjService;

import com.drameria.service.DataServiceConnection;
import com.drameria.utils.KitkatUtils;

public class CouponActivity extends FragmentActivity implements DataServiceConnection.IConnectedListener
{
	private WwjService mService;
	private DataServiceConnection mConnection;
	private DataWrapFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// No saved fragment is restored: the page needs the service's data context, so
		// onServiceConnected adds it anew.
		super.onCreate(null);
		setContentView(R.layout.couponlayout);
		mConnection = new DataServiceConnection(this);
		Intent intent = new Intent(this, WwjService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		// Starting the service as well as binding it keeps it running after onDestroy unbinds.
		startService(intent);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, so the bar state is set again each time the page comes back to the
		// front.
		KitkatUtils.toggleHideyBar(this);
	}

	

	@Override
	public void onServiceConnected(Service service)
	{
		mService = (WwjService) service;
		// The fragment is created only here, because it needs the bound service's data context
		// before it is added.
		mFragment = new CouponFragment();
		mFragment.setDataWrapContext(mService.getDataWrapContext());
		getSupportFragmentManager().beginTransaction().add(R.id.frame, mFragment).commit();
	}

	@Override
	protected void onDestroy()
	{
		unbindService(mConnection);
		super.onDestroy();
	}
}
