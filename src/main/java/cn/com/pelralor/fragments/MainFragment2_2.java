/*
 * Loads the "/Capi/fast" data cache-first and builds a two-tab screen that switches between a shop
 * fragment and a service fragment. The tabs get their type list and item list through arguments.
 * response.default picks the starting tab, mShow tracks the visible one, and switchContent hides
 * and shows the children inside R.id.container. mTextView1 being null marks that the layout is not
 * built, so view acts on only one of onCached and onDataOk per load. A broadcast on the
 * CallReceiver action clears that flag and reloads.
 */
package cn.com.pelralor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.pelralor.JoinServerActivity;
import cn.com.pelralor.R;

import com.drameria.data.DataWrap;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;

public class MainFragment2_2 extends DataWrapFragment {

	private Handler mHandler;
	private DataWrap mDataWrap;
	private TextView mTextView1;
	private TextView mTextView2;
	private String mShow;
	private FastFragment_shop mFragment1;
	private FastFragment_service mFragment2;
	/**
	 * Registered in onCreate and unregistered in onDestroy on the same activity.
	 */
	private CallReceiver mCallReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCallReceiver = new CallReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.CallReceiver");
		getActivity().registerReceiver(mCallReceiver, filter);
	}

	@Override
	protected void onLoading(RelativeLayout aLayout) {
		View.inflate(aLayout.getContext(), R.layout.loadinglayout, aLayout);
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				doObtain();
				return false;
			}
		});
		// Zero delay defers doObtain to the next pass of the message loop instead of running it
		// inside onLoading.
		mHandler.sendEmptyMessageDelayed(0, 0);
	}

	private void doObtain() {
		mDataWrap = createDataWrap("/Capi/fast");
		// With cache first, onCached can run before onDataOk for the same load.
		mDataWrap.setUserCacheFirst(true);
		mDataWrap.setEnableCache(true);
		mDataWrap.obtain();
	}

	/**
	 * Does nothing while mTextView1 is set, so a later onDataOk after onCached leaves the cached
	 * screen in place.
	 */
	private void view(RelativeLayout aLayout, DataWrap aData) {
		TreeNodes dataNodes = aData.getDataNodes();
		// "service" starts on the service tab; any other value, including null, starts on shop.
		String show = dataNodes.getTreeNode("response.default");

		if (mTextView1 == null) {
			aLayout.removeAllViews();
			View.inflate(getActivity(), R.layout.main2layout_2, aLayout);

			mTextView1 = (TextView) aLayout.findViewById(R.id.fast_btn_shop);
			mTextView2 = (TextView) aLayout.findViewById(R.id.fast_btn_service);

			mTextView1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onClick1();
				}

			});
			mTextView2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onClick2();
				}
			});

			Button joinButton = (Button) aLayout.findViewById(R.id.fast_btn_join);
			joinButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),JoinServerActivity.class);
					startActivity(intent);
				}
			});

			TreeNode shopType = dataNodes.returnTreeNode("response.shop_typelist");
			TreeNode serviceType = dataNodes.returnTreeNode("response.service_typelist");

			TreeNode shopList = dataNodes.returnTreeNode("response.shoplist");
			TreeNode serviceList = dataNodes.returnTreeNode("response.servicelist");

			mFragment1 = new FastFragment_shop();
			// Both children share this fragment's data-wrap context.
			mFragment1.setDataWrapContext(mDataWrapContext);
			mFragment2 = new FastFragment_service();
			mFragment2.setDataWrapContext(mDataWrapContext);

			Bundle shopArgs = new Bundle();
			shopArgs.putSerializable("data_type", shopType);
			shopArgs.putSerializable("data", shopList);
			mFragment1.setArguments(shopArgs);
			Bundle serviceArgs = new Bundle();
			serviceArgs.putSerializable("data_type", serviceType);
			serviceArgs.putSerializable("data", serviceList);
			mFragment2.setArguments(serviceArgs);

			// replace: the tabs of an earlier build, in the same container id, are removed with it
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			// Records the starting tab so onClick1 and onClick2 know which fragment is visible.
			mShow = show;
			if ("service".equals(mShow)) {
				// The second argument gets the highlight, so here the service tab is drawn white
				// on shape14.
				setTextView(mTextView1, mTextView2);
				transaction.replace(R.id.container, mFragment2).commit();
			} else {
				setTextView(mTextView2, mTextView1);
				transaction.replace(R.id.container, mFragment1).commit();
			}
		}
	}

	@Override
	protected void onCached(RelativeLayout aLayout, DataWrap aData) {
		super.onCached(aLayout, aData);
		view(aLayout, aData);
	}

	@Override
	protected void onDataOk(RelativeLayout aLayout, DataWrap aData) {
		super.onDataOk(aLayout, aData);
		view(aLayout, aData);
	}

	@Override
	protected void onFailed(RelativeLayout aLayout, String errorMessage, DataWrap aData) {
		super.onFailed(aLayout, errorMessage, aData);
	}

	private void onClick1() {
		// Acts only when service is showing, so tapping the active shop tab again changes nothing.
		if ("service".equals(mShow)) {
			mShow = "shop";
			setTextView(mTextView2, mTextView1);
			switchContent(mFragment2, mFragment1);
		}
	}

	private void onClick2() {
		if ("shop".equals(mShow)) {
			mShow = "service";
			setTextView(mTextView1, mTextView2);
			switchContent(mFragment1, mFragment2);
		}
	}

	/**
	 * The target is added on its first switch and only shown afterwards; the source is hidden, not
	 * removed, so both fragments keep their views.
	 */
	private void switchContent(Fragment from, Fragment to) {
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		if (!to.isAdded()) {
			transaction.hide(from).add(R.id.container, to).commit();
		} else {
			transaction.hide(from).show(to).commit();
		}
	}

	/**
	 * The first view gets black text with no background; the second gets the highlighted style.
	 */
	private void setTextView(TextView textView1, TextView textView2) {
		textView1.setTextColor(Color.BLACK);
		textView1.setBackgroundResource(0);
		textView2.setTextColor(Color.WHITE);
		textView2.setBackgroundResource(R.drawable.shape14);
	}

	@Override
	public void onDestroy() {
		// the data request is only created once the handler has fired
		if (mDataWrap != null) {
			mDataWrap.closeTask();
		}
		getActivity().unregisterReceiver(mCallReceiver);
		super.onDestroy();
	}

	public class CallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Adds the loading layout to the current content; the rebuild in view removes all
			// views from the layout before inflating.
			View.inflate(getActivity(), R.layout.loadinglayout, mLayout);
			// Clearing this flag makes the next view call rebuild the tabs and replace the
			// container's fragment.
			mTextView1 = null;
			// Reloads at once, without going through mHandler.
			doObtain();
		}
	}

}
