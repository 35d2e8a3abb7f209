/*
 * Shows the account page: a guest view with login prompts when the stored login status is
 * "logout", otherwise a profile filled from the "/Capi/my" data request. Data arrives through the
 * onCached and onDataOk callbacks, and both of them call view(). mImageView doubles as the marker
 * that the profile layout is already inflated, and viewUnlogin clears it so the next data rebuilds
 * that layout. A broadcast receiver registered in onCreate and unregistered in onDestroy reloads
 * the data on four actions while logged in. Failed requests are retried through loading(), at most
 * three times in the fragment's life.
 */
package cn.com.pelralor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.AboutActivity;
import cn.com.pelralor.AdHistoryActivity;
import cn.com.pelralor.FeedbackActivity;
import cn.com.pelralor.LoginActivity2;
import cn.com.pelralor.OrderActivity;
import cn.com.pelralor.R;
import cn.com.pelralor.RechargeActivity;
import cn.com.pelralor.SelectAddressActivity;
import cn.com.pelralor.ShareActivity;
import cn.com.pelralor.WebActivity;
import cn.com.pelralor.dialog.WwjDialog;
import cn.com.pelralor.utils.SharedPreferencesUtil;

import com.drameria.data.DataWrap;
import com.drameria.data.ImageCache;
import com.drameria.tree.TreeNodes;

public class MainFragment4 extends DataWrapFragment implements
	View.OnClickListener {

	/**
	 * Counts the retries made by onFailed. It is only ever incremented, so the cap of three
	 * applies to the fragment's whole life, not to each run of failures.
	 */
	private int requestTime = 0;
	private String mImageUrl;
	/**
	 * The latest request; loading() and the receiver replace it on each reload.
	 */
	private DataWrap mDataWrap;
	private CallReceiver mCallReceiver;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mCallReceiver = new CallReceiver();
		// One receiver handles all four actions, and onReceive tells only MyCallReceiver apart
		// from the other three.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.CallReceiver");
		intentFilter.addAction("android.intent.action.LoginCallReceiver");
		intentFilter.addAction("android.intent.action.MyCallReceiver");
		intentFilter.addAction("android.intent.action.MainCallReceiver");
		// Registered on the host activity, so onDestroy has to unregister it from that same
		// activity.
		getActivity().registerReceiver(mCallReceiver, intentFilter);
	}

	@Override
	protected void onLoading(RelativeLayout layout) {
		// Clears whatever the layout held before choosing the guest view or the loading spinner.
		layout.removeAllViews();
		String status = SharedPreferencesUtil.getLoginStatus(getActivity());
		
		// Only the exact string "logout" counts as logged out; any other status, null included,
		// shows the loading layout and waits for data.
		if("logout".equals(status)) {
			viewUnlogin(layout);
		}
		else{
			View.inflate(layout.getContext(), R.layout.loadinglayout, layout);
		}
	}

	/**
	 * 异步请求数据
	 */
	private void loading(RelativeLayout layout) {
		// Each call builds a new request and drops the reference to the previous one; the layout
		// parameter is not used.
		mDataWrap = createDataWrap("/Capi/my"); // 创建一个链接
		mDataWrap.setUserCacheFirst(true); // 是否先显示缓存数据
		mDataWrap.setEnableCache(true); // 是否支持缓存
		mDataWrap.obtain(); // 开始请求数据
	}
	
	private void viewUnlogin(RelativeLayout layout) {
		// the logged-in views are gone: the next data inflates them again
		mImageView = null;
		// Inflates without clearing first; both callers (onLoading and the logout button) call
		// removeAllViews beforehand.
		View.inflate(layout.getContext(), R.layout.main4layout, layout);
		layout.findViewById(R.id.textView_my_name).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.textView_my_community).setVisibility(View.GONE);
		// Community and the second info row belong to the profile, and view() turns them back on.
		layout.findViewById(R.id.layout_my_info2).setVisibility(View.GONE);
		
		// For a guest, tapping the header opens login instead of the address picker that view()
		// attaches.
		layout.findViewById(R.id.layout_my_info1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toLogin();
			}
		});
		
		// Guest items go to mOnItemClickListener, which puts most of them behind login.
		layout.findViewById(R.id.l4a).setOnClickListener(mOnItemClickListener);
		layout.findViewById(R.id.l4b).setOnClickListener(mOnItemClickListener);
		layout.findViewById(R.id.l4c).setOnClickListener(mOnItemClickListener);
		layout.findViewById(R.id.l5a).setOnClickListener(mOnItemClickListener);
		layout.findViewById(R.id.l5b).setOnClickListener(mOnItemClickListener);
		layout.findViewById(R.id.l5c).setOnClickListener(mOnItemClickListener);
		layout.findViewById(R.id.l5d).setOnClickListener(mOnItemClickListener);
		layout.findViewById(R.id.l4_order).setOnClickListener(mOnItemClickListener);
		// Logout is hidden for guests, and view() shows it again.
		layout.findViewById(R.id.my_logout).setVisibility(View.GONE);
	}
	
	private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Recharge, coupons, the two web pages and orders need an account, so these open login
			// and show a toast. Share, feedback and about open directly, and any other id does
			// nothing.
			if(v.getId() == R.id.l4a || v.getId() == R.id.l4c
					|| v.getId() == R.id.l5a || v.getId() == R.id.l5b
					|| v.getId() == R.id.l4_order) {
				toLogin();
				Toast.makeText(getActivity(), "请先登录再使用该功能", Toast.LENGTH_SHORT).show();
			}
			else if(v.getId() == R.id.l4b) {
				Intent intent = new Intent(getActivity(), ShareActivity.class);
				getActivity().startActivity(intent);
			}
			else if(v.getId() == R.id.l5c) {
				Intent intent = new Intent(getActivity(), FeedbackActivity.class);
				getActivity().startActivity(intent);
			}
			else if(v.getId() == R.id.l5d) {
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				getActivity().startActivity(intent);
			}
		}
	};

	/**
	 * 预处理数据
	 */
	private void view(RelativeLayout layout, DataWrap data) {
		TreeNodes tree = data.getDataNodes();
		
		
		// A null mImageView means the profile layout is not on screen yet (first data, or after
		// viewUnlogin). With cache-first loading, view() can run twice, once for cached and once
		// for fresh data, and the second pass only refreshes the texts in the existing views.
		if (mImageView == null) {
			layout.removeAllViews(); // 移除loading view 和 failed view
			View.inflate(layout.getContext(), R.layout.main4layout, layout);
			layout.findViewById(R.id.bg).setBackgroundResource(R.drawable.my_bg);
			
			layout.findViewById(R.id.layout_my_info1).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), SelectAddressActivity.class);
					intent.putExtra("from", "my");
					startActivity(intent);
				}
			});
			
			mImageView = (ImageView) layout.findViewById(R.id.imageView_my_head);

		}

		TextView tv;

		tv = (TextView) layout.findViewById(R.id.textView_my_name);
		tv.setText(tree.getTreeNode("response.customer.nickname"));
		String level = tree.getTreeNode("response.customer.level.name");
		// Maps the level name to one of five badge drawables on the right of the name; an
		// unmatched or missing level leaves the drawable as it was.
		if("小蜜蜂".equals(level)) {
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.level1, 0);
		}
		else if("中锋".equals(level)) {
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.level2, 0);
		}
		else if("工锋".equals(level)) {
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.level3, 0);
		}
		else if("大黄锋".equals(level)) {
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.level4, 0);
		}
		else if("锋王".equals(level)) {
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.level5, 0);
		}

		tv = (TextView) layout.findViewById(R.id.textView_my_community);
		tv.setText(tree.getTreeNode("response.customer.community.name"));
		tv = (TextView) layout.findViewById(R.id.textView_my_level);
		tv.setText(tree.getTreeNode("response.customer.level.name"));
		tv = (TextView) layout.findViewById(R.id.textView_my_wallet);
		// Kept for the recharge button, which passes it on as the "wallet" extra.
		mWallet = tree.getTreeNode("response.customer.wallet");
		tv.setText(mWallet);
		tv = (TextView) layout.findViewById(R.id.textView_my_score);
		tv.setText(tree.getTreeNode("response.customer.score"));
		layout.findViewById(R.id.my_layout_score).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AdHistoryActivity.class);
				startActivity(intent);
			}
		});
		tv = (TextView) layout.findViewById(R.id.textView_my_order);
		tv.setText(tree.getTreeNode("response.customer.order"));

		mImageUrl = tree.getTreeNode("response.customer.headpic_url"); // 图片URL
		// A new ImageCache is made on every call, so each data pass starts a load of the current
		// URL into the same mImageView.
		ImageCache img = new ImageCache(mDataWrapContext, mDataWrapContext);
		img.setUrl(mImageUrl);
		img.setImageView(mImageView);
		img.load();

		// The profile items now route to this fragment's onClick, in place of the guest listener
		// set by viewUnlogin.
		layout.findViewById(R.id.l4a).setOnClickListener(this);
		layout.findViewById(R.id.l4b).setOnClickListener(this);
		layout.findViewById(R.id.l4c).setOnClickListener(this);
		layout.findViewById(R.id.l5a).setOnClickListener(this);
		layout.findViewById(R.id.l5b).setOnClickListener(this);
		layout.findViewById(R.id.l5c).setOnClickListener(this);
		layout.findViewById(R.id.l5d).setOnClickListener(this);
		layout.findViewById(R.id.l4_order).setOnClickListener(this);
		layout.findViewById(R.id.my_logout).setOnClickListener(this);
		// Undoes the hiding that viewUnlogin does.
		layout.findViewById(R.id.my_logout).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.textView_my_name).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.textView_my_community).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.layout_my_info2).setVisibility(View.VISIBLE);
	}

	/**
	 * Head image view, and also the flag that the profile layout is inflated; viewUnlogin resets
	 * it to null.
	 */
	private ImageView mImageView;

	/**
	 * Wallet text from the last data pass; null until view() has run.
	 */
	private String mWallet;

	/**
	 * 缓存数据
	 */
	@Override
	protected void onCached(RelativeLayout layout, DataWrap data) {
		super.onCached(layout, data);
		// Cached and fresh data render the same way, after the base class has done its own part.
		view(layout, data);
	}

	/**
	 * 返回数据
	 */
	@Override
	protected void onDataOk(RelativeLayout layout, DataWrap data) {
		super.onDataOk(layout, data);
		view(layout, data);
	}

	/**
	 * 数据请求错误时执行
	 */
	@Override
	protected void onFailed(RelativeLayout layout, String error, DataWrap data) {
		super.onFailed(layout, error, data);
		// 当请求失败时，尝试重新请求
		if (requestTime < 3) {
			// The retry goes through loading(), so it asks for cached data first again. With
			// requestTime at 0, 1 and 2 a retry is made; at 3, failures just stop.
			loading(layout);
			requestTime += 1;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.l4a) {
			Intent intent = new Intent(getActivity(), RechargeActivity.class);
			// Passes the wallet text from the last view() pass.
			intent.putExtra("wallet", mWallet);
			getActivity().startActivity(intent);
		} else if (v.getId() == R.id.l4b) {
			Intent intent = new Intent(getActivity(), ShareActivity.class);
			getActivity().startActivity(intent);
		} else if (v.getId() == R.id.l4c) {
			Intent intent = new Intent(getActivity(), WebActivity.class);
			intent.putExtra("title", "我的优惠券");
			intent.putExtra("url", "http://www.shop.example/Wap20/myCoupon2");
			getActivity().startActivity(intent);
		} else if (v.getId() == R.id.l5a) {
			Intent intent = new Intent(getActivity(), WebActivity.class);
			intent.putExtra("title", "蜜糖商城");
			intent.putExtra("url",
					"http://www.shop.example/Wap20/scoreProductMarket");
			getActivity().startActivity(intent);
		} else if (v.getId() == R.id.l5b) {
			Intent intent = new Intent(getActivity(), WebActivity.class);
			intent.putExtra("url", "http://www.shop.example/Wap/flea_mypublish");
			intent.putExtra("title", "我的闲置物");
			getActivity().startActivity(intent);
		} else if (v.getId() == R.id.l5c) {
			Intent intent = new Intent(getActivity(), FeedbackActivity.class);
			getActivity().startActivity(intent);
		} else if (v.getId() == R.id.l5d) {
			Intent intent = new Intent(getActivity(), AboutActivity.class);
			getActivity().startActivity(intent);
		} else if(v.getId() == R.id.l4_order) {
			Intent intent = new Intent(getActivity(), OrderActivity.class);
			getActivity().startActivity(intent);
		}
		else if(v.getId() == R.id.my_logout) {
			// The dialog takes 3.5/4 of the screen width; for example, a width of 1080 gives 3780
			// / 4 = 945 after the int cast.
			int w = (int) (mDataWrapContext.getScreenWidth() * 3.5 / 4);
			WwjDialog dialog = new WwjDialog(getActivity(), R.style.MyDialog, w);
			dialog.show();
			dialog.setMessage("确定要退出登录？");
			dialog.setButton1Text("取消");
			dialog.setButton2Text("确定");
			dialog.setOnButton2Click(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Stores the logged-out status first, so that onLoading and the receiver see
					// it, then rebuilds the page as the guest view.
					SharedPreferencesUtil.setLoginStatus(getActivity(), "logout");
					mLayout.removeAllViews();
					viewUnlogin(mLayout);
				}
			});
		}
	}
	
	
	
	private void toLogin() {
		Intent intent = new Intent(getActivity(), LoginActivity2.class);
		startActivity(intent);
	}
	
	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate and runs before super.onDestroy().
		getActivity().unregisterReceiver(mCallReceiver);
		super.onDestroy();
	}
	
	public class CallReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored while logged out, so the guest view stays.
			String status = SharedPreferencesUtil.getLoginStatus(getActivity());
			if(!"logout".equals(status)) {
				// MyCallReceiver asks for fresh data with no cache flags set, while the other
				// three actions reload through loading() with cache-first display.
				if("android.intent.action.MyCallReceiver".equals(intent.getAction())) {
					mDataWrap = createDataWrap("/Capi/my"); // 创建一个链接
					mDataWrap.obtain();
				}
				else {
					// The layout is not cleared here; view() keeps the current views unless
					// mImageView is null, in which case it rebuilds them.
					loading(mLayout);
				}
			}
		}
		
	}
}
