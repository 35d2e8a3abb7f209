/*
 * Shows three fragments for one id under three tabs. Binding to WwjService leads to
 * onServiceConnected, which builds every fragment with the service's data-wrap context, wires the
 * tabs and adds the first fragment. switchContent adds each other fragment the first time its tab
 * is chosen and afterwards only hides or shows fragments, with curIndex tracking the visible one.
 */
package cn.com.pelralor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import cn.com.pelralor.fragments.CommentFragment;
import cn.com.pelralor.fragments.DataWrapFragment;
import cn.com.pelralor.fragments.ServiceListFragment;
import cn.com.pelralor.fragments.ShopFragment;
import cn.com.pelralor.service.WwjService;

import com.drameria.service.DataServiceConnection;

public class ServiceShopActivity extends FragmentActivity implements DataServiceConnection.IConnectedListener{
	
	private WwjService mService;
	private DataServiceConnection mConnection;
	/**
	 * Index of the visible fragment; it starts at 0 to match the fragment added at the end of
	 * onServiceConnected.
	 */
	private int curIndex = 0;
	private DataWrapFragment[] mFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_shop);
		
		mConnection=new DataServiceConnection(this);
		Intent intent=new Intent(this,WwjService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		startService(intent);
		
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView textTitle = (TextView) findViewById(R.id.title);
		textTitle.setText(getIntent().getStringExtra("title"));
	}
	
	@Override
	public void onServiceConnected(Service service) {
		mService=(WwjService) service;
		
		// Tab listeners are set here, not in onCreate, because switchContent needs mFragment; no
		// click can run before this method finishes building it.
		findViewById(R.id.tab1).setSelected(true);
		findViewById(R.id.tab1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchContent(0);
				setSelected(0);
			}
		});
		findViewById(R.id.tab2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchContent(1);
				setSelected(1);
			}
		});
		findViewById(R.id.tab3).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchContent(2);
				setSelected(2);
			}
		});
		
		String id = getIntent().getStringExtra("id");
		mFragment = new DataWrapFragment[3];
		mFragment[0] = new ServiceListFragment();
		mFragment[0].setDataWrapContext(mService.getDataWrapContext());
		mFragment[1] = new CommentFragment();
		mFragment[1].setDataWrapContext(mService.getDataWrapContext());
		// The comment and shop fragments receive the id and type "service", while the list
		// fragment gets no arguments.
		Bundle b1 = new Bundle();
		b1.putString("id", id);
		b1.putString("type", "service");
		mFragment[1].setArguments(b1);
		mFragment[2] = new ShopFragment();
		mFragment[2].setDataWrapContext(mService.getDataWrapContext());
		Bundle b2 = new Bundle();
		b2.putString("id", id);
		b2.putString("type", "service");
		mFragment[2].setArguments(b2);
		getSupportFragmentManager().beginTransaction().add(R.id.frame, mFragment[0]).commit();
	}

	/**切换界面**/
	private void switchContent(int to) {
		FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
		// Hides the current fragment and adds or shows the target; choosing the current tab hides
		// and shows the same fragment in one transaction, so it stays visible.
		if(!mFragment[to].isAdded()) transaction.hide(mFragment[curIndex]).add(R.id.frame, mFragment[to]).commit();
		else transaction.hide(mFragment[curIndex]).show(mFragment[to]).commit();
		curIndex = to;
	}
	
	/**设置Tab选中效果**/
	private void setSelected(int pos) {
		// Tab ids are listed in the same order as the mFragment indexes.
		int[] ids = {R.id.tab1, R.id.tab2, R.id.tab3};
		for(int i=0;i<ids.length;i++) {
			if(i == pos) findViewById(ids[i]).setSelected(true);
			else findViewById(ids[i]).setSelected(false);
		}
	}

	@Override
	protected void onDestroy() {
		unbindService(mConnection);
		super.onDestroy();
	}

}
