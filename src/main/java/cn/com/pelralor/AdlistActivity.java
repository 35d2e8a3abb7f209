/*
 * Shows advertisement categories as tabs, each backed by its own list fragment. Creation binds and
 * starts WwjService. Once the service connects, the location client starts, and a GPS or network
 * fix stores latitude and longitude in the shared data context and requests the category list.
 * OnMessageHandler receives the reply. On success it builds one AdListFragment per category and
 * the tab bar; above four categories it also adds a popup grid of all of them. A failed reply, no
 * fix or an empty list shows the reload layout, whose button retries. Selecting a tab hides the
 * previous fragment and shows or adds the chosen one, tracked in curPos.
 */
package cn.com.pelralor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.bean.CateInfo;
import cn.com.pelralor.fragments.AdListFragment;
import cn.com.pelralor.service.WwjService;
import cn.com.pelralor.service.context.WwjDataWrapContext;
import cn.com.pelralor.ui.component.NavTabBar;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.drameria.data.DataWrap;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataServiceConnection;
import com.drameria.tree.TreeNode;

import java.util.ArrayList;

/**
 * 广告分类列表
 * 
 */
public class AdlistActivity extends FragmentActivity implements DataServiceConnection.IConnectedListener,
		OnMessageHandlerListener {

	/**
	 * Request for the category list. onDestroy closes its task, and onRestart treats null as "no
	 * fix has led to a request yet".
	 */
	private DataWrap mDataWrap;// 连接对象
	private DataServiceConnection mConnection;
	private WwjService mService;
	/**
	 * Shared context taken from the service. The location listener writes coordinates into it, and
	 * it is handed to every category fragment, so it must be set before either runs.
	 */
	private WwjDataWrapContext mDataWrapContext;

	// 数据解析成的对象.
	private ArrayList<CateInfo> mCateInfos;// 广告分类

	/**
	 * One fragment per category in the order of the catelist nodes, so a tab index, a grid
	 * position, a fragment index and a mCateInfos index all name the same category.
	 */
	private AdListFragment[] mFragments;
	/**
	 * Index of the page shown. It starts at 0, matching the first fragment that initView adds.
	 */
	private int curPos;// 当前选中子页面

	/**
	 * Popup grid of all categories. It is built on the first tap of the more button and reused for
	 * every later tap.
	 */
	private PopupWindow mPw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The location client is created and configured here but only started once the service
		// connects, because the location listener writes into mDataWrapContext, which is null
		// until then.
		// No saved fragments are restored: a category page needs the service's data context, so
		// initView adds the pages anew once the categories load.
		super.onCreate(null);
		setContentView(R.layout.activity_ad);
		// 百度LBS
		mLocationClient = new LocationClient(getApplicationContext()); // 声明LocationClient类
		mLocationClient.registerLocationListener(mLocationListener); // 注册监听函数
		initLocation();

		mConnection = new DataServiceConnection(this);
		// 绑定连接服务
		final Intent intent = new Intent(this, WwjService.class);
		// Binding delivers the service to onServiceConnected through mConnection. startService
		// keeps the service running after onDestroy unbinds.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		startService(intent);

		// 返回按钮事件
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.btn_candyinfo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//赚钱说明
				Intent intent = new Intent(AdlistActivity.this, WebActivity.class);
				intent.putExtra("url", "http://www.host.example/Pub/candyInfo");
				intent.putExtra("title", "赚钱说明");
				startActivity(intent);
			}
		});
	}

	@Override
	public void onServiceConnected(Service aService) {
		mService = (WwjService) aService;
		mDataWrapContext = mService.getDataWrapContext();
		mLocationClient.start();
	}

	private LocationClient mLocationClient = null;
	/**
	 * Only a GPS or network fix counts. Any other result type hides the spinner and shows the
	 * reload layout asking the user to turn on location.
	 */
	private BDLocationListener mLocationListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location.getLocType() == BDLocation.TypeGpsLocation// GPS定位结果
					|| location.getLocType() == BDLocation.TypeNetWorkLocation) {// 网络定位结果
				// Coordinates are stored as strings built by concatenation, for example 31.2
				// becomes "31.2".
				mDataWrapContext.setLatitude(location.getLatitude() + ""); // 获取纬度信息
				mDataWrapContext.setLongitude(location.getLongitude() + ""); // 获取经度信息
				// Each accepted fix sends a new category request and replaces mDataWrap.
				doObtain();
			} else {
				findViewById(R.id.loadinglayout).setVisibility(View.GONE);
				View reloadLayout = findViewById(R.id.reload); 
				reloadLayout.setVisibility(View.VISIBLE);
				((TextView) reloadLayout.findViewById(R.id.text)).setText("请先开启定位功能");
				reloadLayout.findViewById(R.id.btn_reload).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								findViewById(R.id.loadinglayout).setVisibility(View.VISIBLE);
								findViewById(R.id.reload).setVisibility(View.GONE);
								// Retry starts the location client again rather than fetching
								// directly, because the request needs coordinates first.
								mLocationClient.start();
							}
						});
				
				Toast.makeText(AdlistActivity.this, "请先开启定位功能", Toast.LENGTH_SHORT).show();
			}
		}

	};

	/**
	 * Asks for high-accuracy mode with GPS on and coordinates in the bd09ll system. These options
	 * are applied once at creation and reused on every start.
	 */
	private void initLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式为高精度
		option.setCoorType("bd09ll");// 设置返回的定位结果坐标系
		option.setOpenGps(true);// 设置使用gps
		mLocationClient.setLocOption(option);
	}

	/**
	 * Builds a fresh request for the category command, passing the data context twice. Its reply
	 * reaches OnMessageHandler, which matches it by the same command string.
	 */
	private void doObtain() {
		mDataWrap = new DataWrap(this, mDataWrapContext, mDataWrapContext,
				"/Capi/adCateList");
		mDataWrap.setOnMessageHandlerListener(this);
		mDataWrap.obtain();
	}

	private NavTabBar navBar;
	/**
	 * Screen width in pixels, read in initView and passed to the tab bar once layout is done.
	 */
	private int width;
	
	/**
	 * Turns the response into categories, fragments and tabs. Each subnode of response.catelist
	 * supplies an id and a name, and the id reaches its fragment as the "id" argument. If catelist
	 * is absent or empty, the tab bar and container are hidden and the reload button requests the
	 * list again without locating again.
	 */
	private void initView(DataWrap aData) {
		TreeNode catelist = aData.getDataNodes().returnTreeNode("response.catelist");
		if(catelist != null && catelist.getSubNodes().size() > 0){
			// 广告分类
			mCateInfos = new ArrayList<CateInfo>();
			mFragments = new AdListFragment[catelist.getSubNodes().size()];
			for (int i = 0; i < mFragments.length; i++) {
				TreeNode node = catelist.getSubNodes().getTreeNode(i);
				CateInfo cateInfo = new CateInfo();
				cateInfo.id = node.getSubNodes().getTreeNode("id");
				cateInfo.name = node.getSubNodes().getTreeNode("name");
				mCateInfos.add(cateInfo);

				// 创建fragment
				mFragments[i] = new AdListFragment();// ListFragment
				// 这里需要将mDataWrapContext传给fragment供子页面使用
				mFragments[i].setDataWrapContext(mDataWrapContext);
				Bundle b = new Bundle();
				b.putString("id", cateInfo.id);
				mFragments[i].setArguments(b);

			}
			// 屏幕宽度
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			width = displayMetrics.widthPixels;

			navBar = (NavTabBar) findViewById(R.id.navtab);
			// Labels are added in category order, so tab i maps to mFragments[i].
			for (int i = 0; i < mCateInfos.size(); i++) {
				navBar.addNavChildText(mCateInfos.get(i).name, 0);
			}
			navBar
					.setOnNavTabSelectedListener(new NavTabBar.OnNavTabBarSelectedListener() {
						@Override
						public void onTabSelected(int anIndex) {
							// The index read from the bar names the page to hide. curPos then
							// takes the new index, and switchContent shows or adds that page.
							int lastindex = navBar.getCurrentSelectedPosition();
							curPos = anIndex;
							switchContent(mFragments[lastindex], mFragments[anIndex]);
						}
					});

			// layout完毕后调整
			navBar.getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							navBar.finishAdd(width, 4);
							return true;
						}
					});

			// 初始化popupwindow用到的数据
			if (mFragments.length > 4) {
				navBar.setScroll(true);
				findViewById(R.id.navtab_more).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (mPw == null) {
									View popview = View.inflate(AdlistActivity.this,
											R.layout.popupwindow_more_adcate, null);
									// 获得popupwindow
									mPw = new PopupWindow(popview, ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.MATCH_PARENT);
									mPw.setFocusable(true);
									mPw.setOutsideTouchable(true);
									mPw.setAnimationStyle(0);
									// The background drawable, together with focusable and
									// outside-touchable, lets a tap outside or the back key close
									// the popup.
									mPw.setBackgroundDrawable(new ColorDrawable());
									mPw.setOnDismissListener(new PopupWindow.OnDismissListener() {
										@SuppressWarnings("deprecation")
										@Override
										public void onDismiss() {
											// A position of -1 means the bar still holds the
											// cleared selection made on opening. Either way curPos
											// is selected again, and the more button gets back its
											// normal colour and arrow.
											if (navBar.getCurrentSelectedPosition() == -1) {
												navBar.setSelected(curPos, false);
											} else {
												navBar.setSelected(curPos, true);
											}
											findViewById(R.id.navtab_more_image).setVisibility(
													View.INVISIBLE);
											TextView t = (TextView) findViewById(R.id.navtab_more_text);
											t.setTextColor(0xFF393939);
											t.setCompoundDrawablesWithIntrinsicBounds(0, 0,
													R.drawable.arrow_n, 0);
										}
									});

									GridView gv = (GridView) popview
											.findViewById(R.id.pop_gridview);
									gv.setAdapter(new DataListAdapter());
									gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> parent, View view,
												int position, long id) {
											// Choosing the category already shown changes nothing.
											// Otherwise setCurSelected gets the old curPos before
											// curPos takes the grid position, and onDismiss then
											// selects the new curPos.
											if (curPos != position) {
												navBar.setCurSelected(curPos);
												// 设置当前选中子页面
												curPos = position;
											}
											mPw.dismiss();
										}
									});

									popview.findViewById(R.id.pop1).setOnClickListener(
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													mPw.dismiss();
												}
											});
								}
								// Clears the bar selection to -1, which onDismiss checks, and
								// highlights the more button before showing the popup under the
								// bar.
								navBar.setSelected(-1, false);
								findViewById(R.id.navtab_more_image).setVisibility(View.VISIBLE);
								TextView t = (TextView) findViewById(R.id.navtab_more_text);
								t.setTextColor(0xFFFF6633);
								t.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										R.drawable.arrow_f, 0);
								mPw.showAsDropDown(navBar);
								mPw.update();
							}
						});
				findViewById(R.id.navtab_more).setVisibility(View.VISIBLE);
			} else {
				navBar.setScroll(false);
				findViewById(R.id.navtab_more).setVisibility(View.GONE);
			}
			// Only the first page is added now. The others are added the first time they are
			// chosen.
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			t.add(R.id.container, mFragments[0]).commit();

			findViewById(R.id.navtablayout).setVisibility(View.VISIBLE);
			findViewById(R.id.container).setVisibility(View.VISIBLE);
			findViewById(R.id.loadinglayout).setVisibility(View.GONE);
			findViewById(R.id.reload).setVisibility(View.GONE);
		}else{
			//无分类数据时
			findViewById(R.id.navtablayout).setVisibility(View.GONE);
			findViewById(R.id.container).setVisibility(View.GONE);
			findViewById(R.id.loadinglayout).setVisibility(View.GONE);
			View reloadLayout = findViewById(R.id.reload); 
			((TextView) reloadLayout.findViewById(R.id.text)).setText("暂无广告分类数据");
			reloadLayout.findViewById(R.id.btn_reload).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							findViewById(R.id.loadinglayout).setVisibility(View.VISIBLE);
							findViewById(R.id.reload).setVisibility(View.GONE);
							doObtain();
						}
					});
			reloadLayout.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Grid adapter for the popup, with positions matching tab indices. The root of each cell
	 * layout is cast straight to the TextView that shows the name.
	 */
	@SuppressWarnings("deprecation")
	private class DataListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mCateInfos == null ? 0 : mCateInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return mCateInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = View.inflate(AdlistActivity.this, R.layout.grid_item_cate, null);
			}

			CateInfo cateInfo = mCateInfos.get(position);

			TextView textName = (TextView) v;
			textName.setText(cateInfo.name);
			return v;
		}

	}

	/**
	 * show fragment
	 * 
	 * @param aSrc
	 * @param aDest
	 */
	private void switchContent(Fragment aSrc, Fragment aDest) {
		// A page is added to the container the first time it is chosen and only shown or hidden
		// afterwards, so each fragment stays attached once added.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (!aDest.isAdded()) {
			transaction.hide(aSrc).add(R.id.container, aDest).commit();
		} else {
			transaction.hide(aSrc).show(aDest).commit();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop dropped the listener and any fix not yet delivered: take the listener back, and
		// locate again when the screen still waits for its first fix.
		mLocationClient.registerLocationListener(mLocationListener);
		if (mDataWrapContext != null && mDataWrap == null
				&& findViewById(R.id.loadinglayout).getVisibility() == View.VISIBLE) {
			mLocationClient.start();
		}
	}

	@Override
	protected void onStop() {
		// Stops location updates once the activity is no longer visible; onRestart takes them up.
		mLocationClient.unRegisterLocationListener(mLocationListener); // 注销掉监听
		mLocationClient.stop(); // 关闭定位服务
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// mDataWrap stays null when no fix ever arrived, so there may be no task to close.
		if (mDataWrap != null) {
			mDataWrap.closeTask();
		}

		// 解除绑定
		unbindService(mConnection);
		super.onDestroy();
	}

	@Override
	public void OnMessageHandler(Object sender, Message msg) {
		DataWrap dataWrap = (DataWrap) msg.obj;
		if (dataWrap.getCommandType().equals("/Capi/adCateList")) {
			if (msg.what == 1) {
				initView(dataWrap);
			} else {
				findViewById(R.id.loadinglayout).setVisibility(View.GONE);
				View reloadLayout = findViewById(R.id.reload); 
				reloadLayout.setVisibility(View.VISIBLE);
				((TextView) reloadLayout.findViewById(R.id.text)).setText("网络不给力，请再试试");
				reloadLayout.findViewById(R.id.btn_reload).setOnClickListener(
						new View.OnClickListener() {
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
