/*
 * Runs a four-page intro pager whose last page holds the login button. Pages 0 to 2 show images,
 * and page 3 inflates the login layout, whose button calls the activity's login. login sends
 * "/Capi/login" through the bound WwjService. The reply stores the openid in the service's data
 * context and saves the login status. It then opens MainActivity titled with the bound community,
 * or CommunityActivity when there is none, and finishes. A failed request shows a toast, and the
 * loading dialog is dismissed in every case.
 */
package cn.com.pelralor;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.pelralor.dialog.LoadingDialog;
import cn.com.pelralor.service.WwjService;
import cn.com.pelralor.service.context.WwjDataWrapContext;
import cn.com.pelralor.ui.component.TransformViewPager;
import cn.com.pelralor.utils.SharedPreferencesUtil;

import com.drameria.data.DataWrap;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataServiceConnection;
import com.drameria.utils.KitkatUtils;

import java.util.ArrayList;

public class LoginActivity extends FragmentActivity implements DataServiceConnection.IConnectedListener, OnMessageHandlerListener{

	private TransformViewPager mViewPager;
	private ArrayList<Fragment> mFragments;
	private PageAdapter mAdapter;
	private LoadingDialog mLoadingDialog;
	private DataServiceConnection mConnection;
	private WwjService mService;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.introducelayout);
		
		mFragments=new ArrayList<Fragment>();
		ImageFragment f1=new ImageFragment();
		f1.setImageIndex(0);
		mFragments.add(f1);
		
		ImageFragment f2=new ImageFragment();
		f2.setImageIndex(1);
		mFragments.add(f2);
		
		ImageFragment f3=new ImageFragment();
		f3.setImageIndex(2);
		mFragments.add(f3);
		
		ImageFragment f4=new ImageFragment();
		f4.setImageIndex(3);
		mFragments.add(f4);
		
		mViewPager=(TransformViewPager) findViewById(R.id.main_viewpager);
		
		mAdapter=new PageAdapter(getSupportFragmentManager());
		
		// A limit equal to the page count keeps all four pages alive, so a swipe never recreates
		// the login page.
		mViewPager.setOffscreenPageLimit(mFragments.size());
		mViewPager.setAdapter(mAdapter);
		
		// Created here because login and OnMessageHandler use the dialog without a null check.
		mLoadingDialog=new LoadingDialog(this);
		
		mConnection=new DataServiceConnection(this);
		Intent intent=new Intent(this,WwjService.class);
		bindService(intent, mConnection, Service.BIND_AUTO_CREATE);
		startService(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		KitkatUtils.toggleHideyBar(this);
	}
	
	/**
	 * An index from 0 to 2 selects an image and 3 selects the login page; any other index gives an
	 * empty ImageView.
	 */
	public static class ImageFragment extends Fragment{

		private int mImageIndex;
		public void setImageIndex(int aImageIndex){
			mImageIndex=aImageIndex;
		}

		// A restored page is made with the no-argument constructor, so its index is saved and read
		// back here. (With nothing saved, support-v4 r7 throws saving a page the pager does not show.)
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if(savedInstanceState!=null){
				mImageIndex=savedInstanceState.getInt("index");
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt("index", mImageIndex);
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			ImageView iv=new ImageView(getActivity());
			// The ImageView is the default view, replaced only for the login page.
			View v=iv;
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			if(mImageIndex==0){
				iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.h1));
				v=iv;
			}else if(mImageIndex==1){
				iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.h2));
				v=iv;
			}else if(mImageIndex==2){
				iv.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.h3));
				v=iv;
			}else if(mImageIndex==3){
				v=View.inflate(getActivity(), R.layout.loginlayout, null);
				v.findViewById(R.id.login_btn_logout).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//登录呀
						login();
					}
				});
			}
			
			return v;
		}
		
		private void login(){
			((LoginActivity)getActivity()).login();
		}
	}
	
	/**
	 * Uses mService, set in onServiceConnected. The reply arrives in OnMessageHandler, which
	 * dismisses the dialog shown here.
	 */
	public void login(){
		DataWrap dataWrap=new DataWrap(this, mService.getDataWrapContext(), mService.getDataWrapContext(), "/Capi/login");
		dataWrap.setOnMessageHandlerListener(this);
		dataWrap.obtain();
		mLoadingDialog.show();
	}

	private class PageAdapter extends FragmentPagerAdapter{
		public PageAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			// Returns the instances built in onCreate rather than creating new ones.
			return mFragments.get(position);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}
		
	}

	@Override
	protected void onDestroy() {
		unbindService(mConnection);
		super.onDestroy();
	}

	@Override
	public void onServiceConnected(Service service) {
		mService=(WwjService) service;
	}

	@Override
	public void OnMessageHandler(Object sender, Message msg) {
		if(msg.what==1){
			DataWrap dataWrap=(DataWrap) msg.obj;
			// A successful reply to any other command does nothing but dismiss the dialog.
			if(dataWrap.getCommandType().equals("/Capi/login")){
				String openID = dataWrap.getDataNodes().getTreeNode("response.openid");
				WwjDataWrapContext context = mService.getDataWrapContext();
				context.setOpenID(openID);
				//设置登录状态
				SharedPreferencesUtil.setLoginStatus(LoginActivity.this, dataWrap.getDataNodes().getTreeNode("response.login_status"));
				
				
				String communityid=dataWrap.getDataNodes().getTreeNode("response.customer.community.id");
				// A non-empty community id means a community is already bound. Its name is saved
				// and used as the main screen title.
				if(communityid!=null && !"".equals(communityid)){
					String community=dataWrap.getDataNodes().getTreeNode("response.customer.community.name");
					SharedPreferencesUtil.setCommunityName(getApplicationContext(), community);
					Intent intent = new Intent(this,MainActivity.class);
					intent.putExtra("title", community);
					startActivity(intent);
				}else{
					Intent intent = new Intent(this,CommunityActivity.class);
					startActivity(intent);
					Toast.makeText(this, "您还未绑定小区，请先绑定小区。", Toast.LENGTH_SHORT).show();
				}
				
				// Finishes in both branches, so the back button does not return to the intro.
				finish();
			}
		}else{
			Toast.makeText(this, "网络不给力，请稍后再试", Toast.LENGTH_SHORT).show();
		}
		mLoadingDialog.dismiss();
	}
}
