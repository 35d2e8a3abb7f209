/*
 * Shows one order's details, identified by the "orderid" extra, inside an OrderDetailFragment. The
 * fragment is created only once WwjService is bound. It receives the service's data context, the
 * activity's own pay button and the order id. It is then added to the frame container.
 */
package cn.com.pelralor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import cn.com.pelralor.fragments.OrderDetailFragment;
import cn.com.pelralor.service.WwjService;

import com.drameria.service.DataServiceConnection;

public class OrderDetailActivity extends FragmentActivity implements
		DataServiceConnection.IConnectedListener {

	private WwjService mService;
	private DataServiceConnection mConnection;
	private OrderDetailFragment mFragment;
	private String mOrderID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orderdetaillayout);
		// Read before binding so the id is ready when onServiceConnected builds the fragment. A
		// missing extra gives null.
		mOrderID = getIntent().getStringExtra("orderid");

		mConnection = new DataServiceConnection(this);
		Intent intent = new Intent(this, WwjService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		startService(intent);

		findViewById(R.id.imageView1x).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	@Override
	public void onServiceConnected(Service service) {
		mService = (WwjService) service;
		// The fragment is configured through setters rather than arguments, so it depends on this
		// activity creating it after the service connects.
		mFragment = new OrderDetailFragment();
		mFragment.setDataWrapContext(mService.getDataWrapContext());
		mFragment.setPayButton((Button)findViewById(R.id.btn_topay));
		mFragment.setOrderID(mOrderID);
		
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.add(R.id.frame, mFragment).commit();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the bindService in onCreate; the started service keeps running after
		// unbinding.
		unbindService(mConnection);
		super.onDestroy();
	}
}
