/*
 * Shows an orders screen with two tabs, product orders and service orders. onLoading inflates the
 * layout, builds the loading and comment dialogs and posts a message whose handler asks for the
 * product order list. When that request succeeds or fails, view fills the tab bar and adds a new
 * product-order fragment, carrying the "response.product_orderlist" node, into container3. The
 * service-order fragment is added only when its tab is first picked. A broadcast clears the layout
 * and runs onLoading again, which repeats the whole load.
 */
package cn.com.pelralor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import cn.com.pelralor.R;
import cn.com.pelralor.dialog.LoadingDialog;
import cn.com.pelralor.dialog.WwjCommentDialog;
import cn.com.pelralor.ui.component.NavTabBar;

import com.drameria.data.DataWrap;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;

public class MainFragment3 extends DataWrapFragment {
	
	private Handler mHandler;
	
	private LoadingDialog mLoadingDialog;
	/**
	 * 接收订单刷新广播，收到后重新加载
	 */
	private CallReceiver mCallReceiver;
	private WwjCommentDialog mCommentDialog;
	private OrderFragment_pro mFragment1;
	private OrderFragment_ser mFragment2;
	private DataWrap mDataWrap;
	@Override
	protected void onLoading(RelativeLayout aLayout) {
		View.inflate(getActivity(), R.layout.main3layout_2, aLayout);
		mLoadingDialog=new LoadingDialog(getActivity());
		int screenWidth=mDataWrapContext.getScreenWidth();
		int theme=0;
		// The comment dialog is seven eighths of the screen width; for example, 1080 px gives
		// (int)(1080*3.5/4.0) = 945.
		int width=(int)(screenWidth*3.5/4.0);
		mCommentDialog=new WwjCommentDialog(getActivity(), theme, width);
		// Posting a message instead of calling doObtain directly puts off the request until
		// onLoading has returned. Returning false passes the message on to a plain Handler's
		// handleMessage, which does nothing.
		mHandler=new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				doObtain();
				return false;
			}
		});
		mHandler.sendEmptyMessageDelayed(0, 0);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCallReceiver=new CallReceiver();
		IntentFilter intentFilter=new IntentFilter();
		// The action string must match the one senders broadcast, or orders never reload.
		intentFilter.addAction("android.intent.action.CallOrderReceiver");
		getActivity().registerReceiver(mCallReceiver, intentFilter);
	}
	
	private void doObtain(){
		// Only product orders are requested; the service-order fragment gets no arguments from
		// this fragment.
		mDataWrap = createDataWrap("/Capi/orderlist","type=product");
		mDataWrap.obtain();
	}

	@SuppressWarnings("deprecation")
	private void view(RelativeLayout aLayout, DataWrap aData) {
		TreeNodes dataNodes=aData.getDataNodes();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		final int width = displayMetrics.widthPixels;
		
		final NavTabBar navBar=(NavTabBar) aLayout.findViewById(R.id.main3_navtab);
		navBar.addNavChildText("商品订单", 0);
		navBar.addNavChildText("服务订单", 0);
		
		navBar.setOnNavTabSelectedListener(new NavTabBar.OnNavTabBarSelectedListener() {
			
			@Override
			public void onTabSelected(int position) {
				// Position 0 is the first tab added, "商品订单", so it shows the product fragment; any
				// other position shows the service fragment.
				if(position==0){
					switchContent(mFragment2, mFragment1);
				}else{
					switchContent(mFragment1, mFragment2);
				}
					
			}
		});
		
		
		ViewTreeObserver vto=navBar.getViewTreeObserver();
		// The listener stays registered and returns true, so finishAdd(width, 2) runs before every
		// draw of the tab bar, not only the first.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				navBar.finishAdd(width,2);
			
				return true;
			}
		});
		navBar.setVisibility(View.VISIBLE);
		
		
		TreeNode proOrderList=null;
		// After a failure the data nodes can be null; proOrderList then stays null and is still
		// handed to the product fragment.
		if(dataNodes!=null){
			proOrderList=dataNodes.returnTreeNode("response.product_orderlist");
		}
		
		if(mFragment1!=null){
			// a reload's fragments take the place of those the last load added
			getActivity().getSupportFragmentManager().beginTransaction().remove(mFragment1).remove(mFragment2).commitAllowingStateLoss();
		}
		mFragment1=new OrderFragment_pro(this);
		mFragment1.setDataWrapContext(mDataWrapContext);
		mFragment2=new OrderFragment_ser(this);
		mFragment2.setDataWrapContext(mDataWrapContext);
		Bundle args = new Bundle();
		args.putSerializable("data", proOrderList);
		mFragment1.setArguments(args);
		FragmentTransaction transaction=getActivity().getSupportFragmentManager().beginTransaction();
		// the list may answer after the activity saved its state (the user left)
		transaction.add(R.id.container3, mFragment1).commitAllowingStateLoss();
		
		aLayout.findViewById(R.id.main3_loadinglayout).setVisibility(View.GONE);
		navBar.setVisibility(View.VISIBLE);
		aLayout.findViewById(R.id.container3).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCached(RelativeLayout aLayout, DataWrap aData) {
		super.onCached(aLayout, aData);
	
	}


	@Override
	protected void onDataOk(RelativeLayout aLayout, DataWrap aData) {
		super.onDataOk(aLayout, aData);
		view(aLayout,aData);
	}


	@Override
	protected void onFailed(RelativeLayout aLayout, String errorMessage,
			DataWrap aData) {
		super.onFailed(aLayout, errorMessage, aData);
		view(aLayout,aData);
	}
	
	
	/**
	 * The first switch to a fragment adds it; later switches only hide and show, so each fragment
	 * keeps its views between tab changes.
	 */
	private void switchContent(Fragment from,Fragment to){
		 FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		  if (!to.isAdded()) {
		    // 先判断是否被add过
			  transaction.hide(from).add(R.id.container3, to).commit();
		  } else {
		    transaction.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
		  }
	}
	
	/**
	 * These dialog helpers are public so that code holding this fragment can drive the shared
	 * dialogs; the order fragments receive this fragment when they are constructed.
	 */
	public void showLDialog(){
		mLoadingDialog.show();
	}
	
	public void dismissLDialog(){
		mLoadingDialog.dismiss();
	}
	
	/**
	 * The listener is replaced on each call, so only the most recent caller's confirm handler is
	 * active.
	 */
	public void showCDialog(WwjCommentDialog.OnConfirmListener onConfirmListener){
		mCommentDialog.setOnConfirmListener(onConfirmListener);
		mCommentDialog.show();
	}
	
	public void dismissCDialog(){
		mCommentDialog.dismiss();
	}
	
	
	public class CallReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// onLoading builds new dialogs and a new handler and sends a new request, so the
			// screen rebuilds from an empty layout.
			mLayout.removeAllViews();
			MainFragment3.this.onLoading(mLayout);
		}
		
	}
	
	@Override
	public void onDestroy() {
		// mDataWrap is assigned by doObtain, which runs from the handler after onLoading: null when
		// the fragment goes before that.
		if(mDataWrap!=null){
			mDataWrap.closeTask();
		}
		// Pairs with the registration in onCreate; the receiver lives exactly as long as the
		// fragment.
		getActivity().unregisterReceiver(mCallReceiver);
	    super.onDestroy();
	}
}
