/*
 * Shows the user's orders in two tabs, products and services, once the bound data service has
 * delivered the order list. onCreate binds and starts WwjService, and onServiceConnected takes the
 * service's data context and requests "/Capi/orderlist" with type=product. OnMessageHandler passes
 * the reply to initView. initView builds the dialogs, the tab bar and both fragments, and attaches
 * only the product fragment. The service fragment is attached the first time its tab is chosen.
 * Fragments reach the loading and comment dialogs through the public show/dismiss methods.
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

import cn.com.pelralor.dialog.LoadingDialog;
import cn.com.pelralor.dialog.WwjCommentDialog;
import cn.com.pelralor.fragments.OrderFragment_pro;
import cn.com.pelralor.fragments.OrderFragment_ser;
import cn.com.pelralor.service.WwjService;
import cn.com.pelralor.service.context.WwjDataWrapContext;
import cn.com.pelralor.ui.component.NavTabBar;

import com.drameria.data.DataWrap;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataServiceConnection;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;

public class OrderActivity extends FragmentActivity implements
		DataServiceConnection.IConnectedListener, OnMessageHandlerListener {

	private WwjService mService;
	private WwjDataWrapContext mDataWrapContext;
	private DataWrap mDataWrap;
	private DataServiceConnection mConnection;
	private OrderFragment_pro mFragment1;
	private OrderFragment_ser mFragment2;
	private LoadingDialog mLoadingDialog;
	private WwjCommentDialog mCommentDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);

		// The connection calls back onServiceConnected, which is where all data loading starts, so
		// nothing here touches mService.
		mConnection = new DataServiceConnection(this);
		Intent intent = new Intent(this, WwjService.class);
		// The service is both bound and started. Unbinding in onDestroy therefore does not by
		// itself stop it.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		startService(intent);

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Needs mDataWrapContext from onServiceConnected. The reply comes back asynchronously through
	 * OnMessageHandler.
	 */
	private void doObtain() {
		mDataWrap = new DataWrap(this, mDataWrapContext, mDataWrapContext,
				"/Capi/orderlist", "type=product");
		mDataWrap.setOnMessageHandlerListener(this);
		mDataWrap.obtain();
	}

	@Override
	public void onServiceConnected(Service service) {
		mService = (WwjService) service;
		mDataWrapContext = mService.getDataWrapContext();
		doObtain();
	}

	private void initView(DataWrap aData) {
		mLoadingDialog = new LoadingDialog(this);
		
		// The comment dialog is sized to seven eighths of the screen width. For example, 1080 px
		// gives (int)(1080 * 3.5 / 4) = 945.
		int w = (int) (mDataWrapContext.getScreenWidth() * 3.5 / 4);
		mCommentDialog = new WwjCommentDialog(this, 0, w);
		
		TreeNodes dataNodes = aData.getDataNodes();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		final int width = dm.widthPixels;

		final NavTabBar navBar = (NavTabBar) findViewById(R.id.order_navtab);
		navBar.addNavChildText("商品订单", 0);
		navBar.addNavChildText("服务订单", 0);
		navBar.setOnNavTabSelectedListener(new NavTabBar.OnNavTabBarSelectedListener() {

			@Override
			public void onTabSelected(int position) {
				// Tab 0 shows the product fragment and hides the service one; any other position
				// does the reverse.
				if (position == 0) {
					switchContent(mFragment2, mFragment1);
				} else {
					switchContent(mFragment1, mFragment2);
				}
			}
		});
		// The listener is never removed, so finishAdd runs before every draw pass with the full
		// display width and two tabs. Returning true lets each draw go ahead.
		navBar.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						navBar.finishAdd(width, 2);
						return true;
					}
				});

		// If the reply carries no data nodes, the product fragment receives a null "data"
		// argument.
		TreeNode proOrderList = null;
		if (dataNodes != null) {
			proOrderList = dataNodes.returnTreeNode("response.product_orderlist");
		}
		// Both fragments are created here, but only mFragment1 is added now. mFragment2 is added
		// by switchContent on first use.
		mFragment1 = new OrderFragment_pro(this);
		mFragment1.setDataWrapContext(mDataWrapContext);
		mFragment2 = new OrderFragment_ser(this);
		mFragment2.setDataWrapContext(mDataWrapContext);

		Bundle args = new Bundle();
		args.putSerializable("data", proOrderList);
		mFragment1.setArguments(args);

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		// initView runs from an asynchronous reply that can arrive after the activity's state is
		// saved. A plain commit() would throw IllegalStateException in that case, so
		// commitAllowingStateLoss is used.
		transaction.add(R.id.order_container, mFragment1).commitAllowingStateLoss();

		findViewById(R.id.order_loadinglayout).setVisibility(View.GONE);
		navBar.setVisibility(View.VISIBLE);
		findViewById(R.id.order_container).setVisibility(View.VISIBLE);

		// Callers can pass type=service to open on the service-order tab instead of the default
		// product tab.
		if ("service".equals(getIntent().getStringExtra("type"))) {
			navBar.setSelected(1, true);
		}
	}

	/**
	 * Adds a fragment to the container only on its first display and otherwise just shows it. Each
	 * fragment keeps its state across tab switches.
	 */
	private void switchContent(Fragment from, Fragment to) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		if (!to.isAdded()) { //先判断是否被add过
			transaction.hide(from).add(R.id.order_container, to).commit();
		} else {
			transaction.hide(from).show(to).commit();
		}
	}
	
	/**
	 * mLoadingDialog and mCommentDialog are created only in initView. These four methods must not
	 * be called before the order list has arrived.
	 */
	public void showLDialog() {
		mLoadingDialog.show();
	}
	
	public void dismissLDialog() {
		mLoadingDialog.dismiss();
	}
	
	public void showCDialog(WwjCommentDialog.OnConfirmListener listener) {
		mCommentDialog.setOnConfirmListener(listener);
		mCommentDialog.show();
	}
	
	public void dismissCDialog() {
		mCommentDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		// The request is closed before unbinding, while the service that backs it is still
		// connected.
		if (mDataWrap != null) {
			mDataWrap.closeTask();
		}
		unbindService(mConnection);
		super.onDestroy();
	}

	@Override
	public void OnMessageHandler(Object sender, Message msg) {
		DataWrap datawrap = (DataWrap) msg.obj;
		// Replies are routed by command path, and msg.what is not checked here. Any order-list
		// reply builds the view.
		if (datawrap.getCommandType().equals("/Capi/orderlist")) {
			initView(datawrap);
		}
	}
}
