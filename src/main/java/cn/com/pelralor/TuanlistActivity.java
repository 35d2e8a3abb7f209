/*
 * Binds to and starts WwjService, and once the service connects it requests the "/Capi/tuanList"
 * command through a DataWrap built from the service's context. The reply comes back through
 * OnMessageHandler. A msg.what of 1 builds a two-tab screen and hands the same response text to
 * both list fragments. Any other value hides the loading view and shows a reload button that
 * repeats the request. Tab taps hide the fragment on screen and show or add the other one in the
 * shared container, and onDestroy closes the latest request task and unbinds.
 */
package cn.com.pelralor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

import cn.com.pelralor.fragments.TuanListFragment_miao;
import cn.com.pelralor.fragments.TuanListFragment_tuan;
import cn.com.pelralor.service.WwjService;
import cn.com.pelralor.service.context.WwjDataWrapContext;
import cn.com.pelralor.ui.component.NavTabBar;

import com.drameria.data.DataWrap;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataServiceConnection;

public class TuanlistActivity extends FragmentActivity implements
		DataServiceConnection.IConnectedListener, OnMessageHandlerListener {
	/**
	 * Created in onCreate and unbound in onDestroy.
	 */
	private DataServiceConnection mConnection;
	private WwjService mService;
	private WwjDataWrapContext mDataWrapContext;
	private DataWrap mDataWrap;
	private TuanListFragment_miao mFragment1;
	private TuanListFragment_tuan mFragment2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuanlist);
		mConnection = new DataServiceConnection(this);
		Intent intent = new Intent(this, WwjService.class);
		this.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		this.startService(intent);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Needs mDataWrapContext, which is only set in onServiceConnected. Each call replaces
	 * mDataWrap, so onDestroy closes only the most recent task. The same context object fills both
	 * context arguments of the constructor.
	 */
	private void doObtain() {
		mDataWrap = new DataWrap(this, mDataWrapContext, mDataWrapContext,
				"/Capi/tuanList");
		mDataWrap.setOnMessageHandlerListener(this);
		mDataWrap.obtain();
	}

	/**
	 * The first request waits for this callback because DataWrap needs the context held by the
	 * bound service.
	 */
	@Override
	public void onServiceConnected(Service service) {
		mService = (WwjService) service;
		mDataWrapContext = mService.getDataWrapContext();
		doObtain();
	}

	/**
	 * Runs only for a reply whose msg.what is 1. It builds the tab bar and both fragments, shows
	 * the first fragment, and swaps the loading and reload views for the bar and the container.
	 */
	private void initView(DataWrap aData) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// The width is captured here and later passed to finishAdd together with the tab count of
		// 2.
		final int width = displayMetrics.widthPixels;
		final NavTabBar navBar = (NavTabBar)findViewById(R.id.navtab);
		
		
		navBar.addNavChildText("秒杀专区",0);
		navBar.addNavChildText("团购专区",0);
		
		navBar.setOnNavTabSelectedListener(new NavTabBar.OnNavTabBarSelectedListener() {

			@Override
			public void onTabSelected(int position) {
				// Tabs are indexed in the order they were added, so 0 is the first text and maps
				// to mFragment1, and every other position maps to mFragment2.
				if(position == 0)
					switchContent(mFragment2, mFragment1);
				else
					switchContent(mFragment1, mFragment2);
				
			}
		});
		// The listener stays registered and returns true, so finishAdd runs before each draw pass
		// of the bar and the draw goes ahead.
		navBar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				navBar.finishAdd(width,2);
				return true;
			}
		});
		
		// The response bytes are decoded with the platform default charset, and the resulting text
		// reaches both fragments under the "data" key.
		String responseData = new String(aData.getResponseData());
		mFragment1 = new TuanListFragment_miao();
		mFragment1.setDataWrapContext(mDataWrapContext);
		Bundle b1 = new Bundle();
		b1.putString("data",responseData);
		mFragment1.setArguments(b1);
		
		mFragment2 = new TuanListFragment_tuan();
		mFragment2.setDataWrapContext(mDataWrapContext);
		Bundle b2 = new Bundle();
		b2.putString("data",responseData);
		mFragment2.setArguments(b2);
		
		FragmentTransaction trans = this.getSupportFragmentManager()
				.beginTransaction();
		// Only mFragment1 is placed at first; mFragment2 is added on the first switch.
		// commitAllowingStateLoss lets this commit go ahead even when the reply arrives after the
		// activity's state was saved.
		trans.replace(R.id.container, mFragment1).commitAllowingStateLoss();
		findViewById(R.id.loadinglayout).setVisibility(View.GONE);
		findViewById(R.id.reload).setVisibility(View.GONE);
		navBar.setVisibility(View.VISIBLE);
		findViewById(R.id.container).setVisibility(View.VISIBLE);
	}

	/**
	 * Fragments are hidden rather than removed, so each one keeps its views. For example, the
	 * first tap on the second tab finds mFragment2 not added, so it hides mFragment1 and adds
	 * mFragment2; later taps only hide and show.
	 */
	private void switchContent(Fragment from, Fragment to) {

		FragmentTransaction transaction = this.getSupportFragmentManager()
				.beginTransaction();

		if (!to.isAdded()) { // 先判断是否被add过
			transaction.hide(from).add(R.id.container, to).commit(); // 隐藏当前的fragment，add下一个到Activity中
		} else {
			transaction.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
		}
	}

	@Override
	protected void onDestroy() {
		// mDataWrap is still null if the service never connected, so there is no task to close.
		if (mDataWrap != null)
			mDataWrap.closeTask();
		this.unbindService(mConnection);
		super.onDestroy();
	}

	@Override
	public void OnMessageHandler(Object sender, Message msg) {
		// msg.obj must be a DataWrap. Replies for other commands are ignored.
		DataWrap datawrap = (DataWrap) msg.obj;
		if (datawrap.getCommandType().equals("/Capi/tuanList")) {
			if (msg.what == 1) 
				initView(datawrap);
			else {
				findViewById(R.id.loadinglayout).setVisibility(View.GONE);
				View v = findViewById(R.id.reload);
				v.setVisibility(View.VISIBLE);
				// This listener is set again on every failed reply and replaces the earlier one.
				// Each tap shows the loading view again before it re-requests.
				v.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						findViewById(R.id.loadinglayout).setVisibility(View.VISIBLE);
						findViewById(R.id.reload).setVisibility(View.GONE);
						doObtain();
					}
				});
			}
		}
	}
}
