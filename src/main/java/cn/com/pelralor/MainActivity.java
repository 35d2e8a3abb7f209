/*
 * Hosts the app's four main pages in a swipeable pager with a matching tab bar, and checks for
 * updates and a start-up picture once the data service is available. onCreate wires the tab bar
 * and starts and binds WwjService. onServiceConnected then asks the service for an upgrade check,
 * builds the four fragments on the shared data context, attaches the adapter, creates mHandler and
 * requests the start picture. Replies to this activity as a listener are read as version checks
 * and forwarded to mHandler, which offers a download when a new version exists. Tab clicks and
 * page swipes both go through setTabSelected, so the bar and the pager stay in step.
 */
package cn.com.pelralor;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.dialog.WwjDialog;
import cn.com.pelralor.fragments.DataWrapFragment;
import cn.com.pelralor.fragments.MainFragment1_4;
import cn.com.pelralor.fragments.MainFragment2_4;
import cn.com.pelralor.fragments.MainFragment3_5;
import cn.com.pelralor.fragments.MainFragment4;
import cn.com.pelralor.service.WwjService;
import cn.com.pelralor.ui.component.ScrollLineLayout;
import cn.com.pelralor.ui.component.TransformViewPager;
import cn.com.pelralor.utils.Utils;

import com.drameria.data.DataWrap;
import com.drameria.data.ImageCache;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataServiceConnection;
import com.drameria.tree.TreeNodes;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends FragmentActivity implements DataServiceConnection.IConnectedListener, OnMessageHandlerListener {
	private ViewGroup mBar;
	private ScrollLineLayout mTabScroll;
	private DataServiceConnection mConnection;
	private Handler mHandler;

	private WwjService mService;
	private TransformViewPager mViewPager;
	private DataWrapFragment mFragment1;
	private DataWrapFragment mFragment2;
	private DataWrapFragment mFragment3;
	private DataWrapFragment mFragment4;

	private ArrayList<DataWrapFragment> mFragments = new ArrayList<DataWrapFragment>();

	private MainPageAdapter mAdapter;
	/**
	 * Text views of the tab bar, in the same order as mBar's children; index i here must match
	 * child i.
	 */
	private int[] mBar_id = new int[] { R.id.mainlayout_navbar_1, R.id.mainlayout_navbar_2, R.id.mainlayout_navbar_3, R.id.mainlayout_navbar_4 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mainlayout_2);
		mBar = (ViewGroup) this.findViewById(R.id.bar);
		mViewPager = (TransformViewPager) this.findViewById(R.id.main_viewpager);
		mTabScroll = (ScrollLineLayout) this.findViewById(R.id.sline);

		for (int i = 0; i < mBar.getChildCount(); i++) {
			View view = mBar.getChildAt(i);

			// The first tab starts selected because the pager opens on page 0.
			if (i == 0) {

				view.setSelected(true);

				TextView tv = (TextView) mBar.findViewById(mBar_id[i]);
				tv.setTextColor(0xFFff6633);
			}

			final int idx = i;
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					doView(idx);
				}
			});
		}

		mConnection = new DataServiceConnection(this);
		Intent intent = new Intent(this, WwjService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		startService(intent);


	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void doView(int idx) {
		setTabSelected(idx);
		mViewPager.setCurrentItem(idx);
	}

	/**
	 * Switches to a tab and, for tabs 1 and 2, passes an item id to that page's fragment; other
	 * indexes ignore id. Requires onServiceConnected to have created the fragments.
	 */
	public void doView(int idx, String id) {
		doView(idx);
		if (idx == 1) {
			((MainFragment2_4) mFragment2).setSelectedItem(id);
		} else if (idx == 2) {
			((MainFragment3_5) mFragment3).setSelectedItem(id);
		}
	}

	/**
	 * Loops over mBar's children and reads mBar_id at the same index, so the bar can have at most
	 * four children.
	 */
	private void setTabSelected(int idx) {

		for (int i = 0; i < mBar.getChildCount(); i++) {
			View view = mBar.getChildAt(i);
			TextView tv = (TextView) mBar.findViewById(mBar_id[i]);
			if (i == idx) {
				view.setSelected(true);
				tv.setTextColor(0xFFff6633);

			} else {
				view.setSelected(false);
				tv.setTextColor(0xFF888888);

			}
		}
	}

	@Override
	public void onServiceConnected(Service service) {
		mService = (WwjService) service;
		// Receives this activity, which is also the OnMessageHandlerListener whose replies are
		// read as version checks.
		mService.doUpgrade(this);
		mFragment1 = new MainFragment1_4();
		Bundle b = new Bundle();
		// The "title" extra of the launching intent goes only to the first page.
		b.putString("title", MainActivity.this.getIntent().getStringExtra("title"));
		mFragment1.setArguments(b);
		mFragment1.setDataWrapContext(mService.getDataWrapContext());
		mFragments.add(mFragment1);
		mFragment2 = new MainFragment2_4();
		mFragment2.setDataWrapContext(mService.getDataWrapContext());
		mFragments.add(mFragment2);
		mFragment3 = new MainFragment3_5();
		mFragment3.setDataWrapContext(mService.getDataWrapContext());
		mFragments.add(mFragment3);
		mFragment4 = new MainFragment4();
		mFragment4.setDataWrapContext(mService.getDataWrapContext());
		mFragments.add(mFragment4);
		mAdapter = new MainPageAdapter(getSupportFragmentManager());
		// A limit equal to the page count keeps all four fragments alive while the user swipes.
		mViewPager.setOffscreenPageLimit(mFragments.size());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(new TransformViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				mTabScroll.Scroll(position);
				setTabSelected(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 0) {
					// The dialog is 3.5/4 of the screen width; for a 1080-pixel screen that is
					// (int)(1080 * 3.5 / 4) = 945.
					int w = (int) (mService.getDataWrapContext().getScreenWidth() * 3.5 / 4);
					WwjDialog dialog = new WwjDialog(MainActivity.this, R.style.MyDialog, w);
					dialog.show();
					dialog.setMessage("有新版本程序，确定要升级吗？");
					dialog.setButton1Text("确定");
					dialog.setButton2Text("取消");
					final String url = (String) msg.obj;
					dialog.setOnButton1Click(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							downloadGradePack(url);
						}
					});
					// Cancel has no action of its own here.
					dialog.setOnButton2Click(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					});
				}
				// Messages other than 0, such as the 1 posted when no upgrade is offered, pass
				// through with no effect.
				return false;
			}
		});
		loadStartPic();
	}

	@Override
	protected void onDestroy() {
		unbindService(mConnection);
		// Besides unbinding, stops WwjService, which startService would otherwise keep running.
		stopService(new Intent(this, WwjService.class));
		super.onDestroy();
	}

	private class MainPageAdapter extends FragmentPagerAdapter {

		public MainPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public DataWrapFragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		/**
		 * FragmentPagerAdapter tags each attached fragment with this id, so each page's getID must
		 * differ or the pager can reuse the wrong fragment.
		 */
		public long getItemId(int position) {
			return getItem(position).getID();
		}

	}

	@Override
	public void OnMessageHandler(Object sender, Message msg) {
		if (msg.what == 1) {
			DataWrap data = (DataWrap) msg.obj;
			TreeNodes dataNodes = data.getDataNodes();
			// Only a reply with what 1 and response.newversion equal to "Y" leads to the upgrade
			// dialog; any other reply posts message 1.
			if (dataNodes.getTreeNode("response.newversion").equals("Y")) {
				String url = dataNodes.getTreeNode("response.filepath");
				Message message = new Message();
				message.what = 0;
				message.obj = url;
				mHandler.sendMessage(message);
			} else {
				mHandler.sendEmptyMessage(1);
			}
		} else {
			mHandler.sendEmptyMessage(1);
		}

	}

	private long downloadGradePack(String url) {
		File file = null;
		// The directory is created only when external storage is mounted; the request below is
		// built either way.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
					+ Environment.DIRECTORY_DOWNLOADS;
			file = new File(path);
			if (!file.exists()) {
				file.mkdir();
			}
		}
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		// Downloads run on mobile or Wi-Fi but not while roaming, and the millisecond timestamp
		// gives each download its own file name.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI).setAllowedOverRoaming(false)
				.setTitle(this.getResources().getString(R.string.app_name)).setDescription("升级包")
				// 下载的路径
				.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
						"update_" + System.currentTimeMillis() + ".apk");
		DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		// Returns the id DownloadManager assigns to the queued download.
		return downloadManager.enqueue(request);
	}

	private void loadStartPic() {
		DataWrap data = new DataWrap(this, mService.getDataWrapContext(), mService.getDataWrapContext(),
				"/Capi/onStart", "public=onstart");
		data.setOnMessageHandlerListener(new OnMessageHandlerListener() {

			@Override
			public void OnMessageHandler(Object sender, Message msg) {
				if (msg.what == 1) {
					DataWrap data = (DataWrap) msg.obj;
					String url = data.getDataNodes().getTreeNode("response.pic_url");
					String path = mService.getDataWrapContext().getStartPicFileDir();
					if (url != null && !"".equals(url)) {
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							File file = new File(path);
							if (!file.exists()) {
								file.mkdir();
							}
							// The file name is the text after the last "/", so "x/y/pic.png" gives
							// "pic.png". It is appended to path directly, so path needs a trailing
							// separator for the file to land inside it.
							String name = url.substring(url.lastIndexOf("/") + 1, url.length());
							File filep = new File(path + name);
							// A picture already on disk is reused; otherwise the directory is
							// passed to Utils.deleteFile before the new picture is fetched into
							// it.
							if (!filep.exists()) {
								Utils.deleteFile(path);
								ImageCache imageCache = new ImageCache(mService.getDataWrapContext(), mService.getDataWrapContext());
								imageCache.setUrl(url, name, path);
								imageCache.load();
							}
						}
					} else {
						// An empty or missing pic_url also clears the directory.
						Utils.deleteFile(path);
					}
				}
			}
		});
		data.obtain();
	}

	/**
	 * Time of the last back press that showed the exit prompt; starting at 0 makes the first press
	 * always prompt.
	 */
	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A second back press within 2000 ms of the prompt finishes the activity. Presses at t
			// and t+1500 ms exit, while presses at t and t+2500 ms just prompt again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出应用", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
