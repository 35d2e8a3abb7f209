/*
 * Fetches a shop list from "/Capi/fast" and shows it as a list under a tab bar of shop types,
 * opening a detail screen for shops that are open now. doObtain starts the DataWrap read, and
 * onCached and onDataOk both rebuild the screen through view. In view, sortDataByWorktime puts
 * open shops first and tags each shop with a "working" child; initData then splits the shops by
 * shoptype_id into one node per tab, and picking a tab hands that node to the adapter. A receiver
 * registered in onCreate and unregistered in onDestroy restarts loading, and so does the reload
 * button.
 */
package cn.com.pelralor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.JoinServerActivity;
import cn.com.pelralor.Main2DetailListActivity;
import cn.com.pelralor.R;
import cn.com.pelralor.adapter.TreeNodeAdapter;
import cn.com.pelralor.ui.component.NavTabBar;

import com.baidu.mobstat.StatService;
import com.drameria.data.DataWrap;
import com.drameria.data.ImageCache;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MainFragment2_3 extends DataWrapFragment {
	/**
	 * 显示数据
	 */
	private ListView mListView;
	/** 数据适配器 */
	private DataListAdapter mAdapter;
	/** 标签栏 */
	private NavTabBar mNavTabBar;
	/** ID对应的节点对象 */
	private TreeNode mDataNode[];
	/** ID列表 */
	private String mTypeID[];
	/** 是否已显示数据 */
	private boolean showData;
	/** 用户行为监听 */
	private CallReceiver mCallReceiver;
	/** 网络读取器 */
	private DataWrap mDataWrap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 变量创建
		mCallReceiver = new CallReceiver();
		// The two actions choose the cache flag in CallReceiver: MainCallReceiver loads with it
		// set, CallReceiver without.
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.CallReceiver");
		filter.addAction("android.intent.action.MainCallReceiver");

		// 注册监听接受者s
		getActivity().registerReceiver(mCallReceiver, filter);
	}

	@Override
	protected void onLoading(RelativeLayout aLayout) {
		// 显示加载部件
		View.inflate(aLayout.getContext(), R.layout.loadinglayout, aLayout);
	}

	/** 处理数据的获得 */
	private void doObtain(boolean usecache) {
		// 创建具体的网络读取器
		mDataWrap = createDataWrap("/Capi/fast", "type=product");
		// The flag comes from the caller: true only from the MainCallReceiver broadcast, false
		// from other broadcasts and the reload button.
		mDataWrap.setUserCacheFirst(usecache);
		mDataWrap.setEnableCache(true);

		// 开始数据读取
		mDataWrap.obtain();
	}

	/** 界面初始化 */
	private void view(RelativeLayout aLayout, DataWrap aData) {
		// 数据的获得
		TreeNodes dataNodes = aData.getDataNodes();

		// 布局操作
		aLayout.removeAllViews();
		// The layout is cleared and inflated on every call, so a second callback, such as cached
		// data followed by network data, rebuilds the tabs and list from scratch.
		View.inflate(getActivity(), R.layout.main2layout_3, aLayout);

		// 点击事件处理
		Button joinButton = (Button) aLayout.findViewById(R.id.fast_btn_join);
		// 点击事件处理
		joinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 创建意图
				Intent intent = new Intent(getActivity(), JoinServerActivity.class);
				// 跳转到具体的界面显示
				startActivity(intent);
			}
		});

		// 获得屏幕的尺寸
		DisplayMetrics display = new DisplayMetrics();
		// The screen width is captured here for the tab bar layout done in the pre-draw listener.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);
		final int width = display.widthPixels;

		// 变量初始化
		mNavTabBar = (NavTabBar) aLayout.findViewById(R.id.fast_shop_navtab);
		// 设置监听
		mNavTabBar.setOnNavTabSelectedListener(new NavTabBar.OnNavTabBarSelectedListener() {
			@Override
			public void onTabSelected(int position) {
				// The position indexes mDataNode, which initData builds with one entry per tab: 0
				// is the whole sorted list, and i is the shops of type mTypeID[i].
				mAdapter.setTreeNode(mDataNode[position]);
			}
		});

		// 绘制前完成标签栏的布局
		aLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						// This runs on every pre-draw pass, using the screen width from above.
						// Returning true lets the draw go ahead.
						mNavTabBar.finishAdd(width, 4);
						return true;
					}
				});

		TreeNode shopTypeNode = dataNodes.returnTreeNode("response.shop_typelist");
		TreeNode list = dataNodes.returnTreeNode("response.shoplist");

		TreeNodes shopTypes = shopTypeNode.getSubNodes();
		// 如果存在小店的话
		if (shopTypes.size() > 0) {
			// 创建ID空间
			mTypeID = new String[shopTypes.size() + 1];
			// "-1" only fills the slot of the "all" tab. initData and setSelectedItem start
			// matching at index 1, so it is never compared.
			mTypeID[0] = "-1";

			// 添加一个全部的选项
			mNavTabBar.addNavChildText("全部", 0);

			// Tab i + 1 and mTypeID[i + 1] stay aligned. With types A and B, the ids are ["-1",
			// idA, idB] and the tabs read all, A, B.
			for (int i = 0; i < shopTypes.size(); ++i) {
				TreeNodes node = shopTypes.getTreeNode(i).getSubNodes();
				mNavTabBar.addNavChildText(node.getTreeNode("typename"), 0);
				mTypeID[i + 1] = node.getTreeNode("id");
			}
			// 设置是否需要滚动显示
			mNavTabBar.setScroll(shopTypes.size() > 3);
		} else {
			// No types: only the "all" slot, so initData and setSelectedItem still have their ids.
			mTypeID = new String[] { "-1" };
		}

		// 变量初始化
		mListView = (ListView) aLayout.findViewById(R.id.fast_shop_list);
		// 设置监听
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// 具体内容的处理
						if ("0".equals(view.getTag())) {
							// 节点数据的获得
							TreeNode item = (TreeNode) parent.getItemAtPosition(position);
							String shopId = item.getSubNodes().getTreeNode("id");
							String title = item.getSubNodes().getTreeNode("name");

							// 创建意图
							Intent intent = new Intent(getActivity(), Main2DetailListActivity.class);
							// The detail screen receives the shop's id and name as "id" and
							// "title".
							intent.putExtra("id", shopId);
							intent.putExtra("title", title);
							// 开始跳转
							getActivity().startActivity(intent);
							// 事件统计
							StatService.onEvent(getActivity(), "1", "店铺："+title, 1);
						}				
						else {
							// 提示小店已打烊
							Toast.makeText(getActivity(), "小店已打烊，明天再来哦", Toast.LENGTH_SHORT).show();
						}
					}
				});

		// 数据的处理
		list = sortDataByWorktime(list);

		mAdapter = new DataListAdapter(getActivity(), list, 1);
		// 设置适配器
		mListView.setAdapter(mAdapter);

		// 初始化数据
		initData(list);
	}

	@Override
	protected void onCached(RelativeLayout aLayout, DataWrap aData) {
		// 父类调用
		super.onCached(aLayout, aData);

		// 界面的处理
		view(aLayout, aData);
		// Once this is true, a later failure keeps the shown list instead of switching to the
		// reload screen.
		showData = true;
	}

	@Override
	protected void onDataOk(RelativeLayout aLayout, DataWrap aData) {
		// 父类调用
		super.onDataOk(aLayout, aData);

		// 界面的处理
		view(aLayout, aData);
		showData = true;
	}

	/**
	 * The reload screen appears only when nothing has been shown yet. The reload button bypasses
	 * the cache.
	 */
	@Override
	protected void onFailed(RelativeLayout aLayout, String errorMessage, DataWrap aData) {
		// 父类调用
		super.onFailed(aLayout, errorMessage, aData);

		// 如果没有数据显示的话
		if (!showData) {
			// 布局操作
			aLayout.removeAllViews();
			// 显示重新加载
			View.inflate(aLayout.getContext(), R.layout.component_reload, aLayout);

			// 点击事件处理
			aLayout.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 界面初始化
							mLayout.removeAllViews();
							View.inflate(getActivity(), R.layout.loadinglayout, mLayout);
							mListView = null;

							// 开始数据读取
							doObtain(false);
						}
					});
		}
	}

	// 数据的适配器
	private class DataListAdapter extends TreeNodeAdapter {
		public DataListAdapter(Context aContext, TreeNode aTreeNode, int aStep) {
			super(aContext, aTreeNode, aStep);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 布局创建
			View view = convertView;
			if (view == null) {
				// Rows are reused through convertView. Every field and the tag are set again
				// below, so a reused row shows only the current shop.
				view = View.inflate(getActivity(), R.layout.component_fast_shop_item, null);
			}

			// 数据的获得
			TreeNode item = (TreeNode) getItem(position);
			// The row carries the shop's "working" value, which the item click checks ("0": open).
			view.setTag(item.getSubNodes().getTreeNode("working"));

			// 界面布局
			// 商店名字
			TextView textView1 = (TextView) view.findViewById(R.id.item_text_fshop_name);
			textView1.setText(item.getSubNodes().getTreeNode("name"));

			// 外送费用
			TextView textView2 = (TextView) view.findViewById(R.id.item_text_delivery_price);
			textView2.setText("外送费用：" + item.getSubNodes().getTreeNode("delivery_price") + "元");

			// 外送地址
			TextView textView4 = (TextView) view.findViewById(R.id.item_text_address);
			textView4.setText(item.getSubNodes().getTreeNode("address"));

			// 店铺的信用信息
			RatingBar ratingBar = (RatingBar) view.findViewById(R.id.item_rating);
			String rate = item.getSubNodes().getTreeNode("rate");
			// The rate must parse as a float. For example, "4.5" fills four and a half stars, and
			// the text below reads "4.5分".
			float rate_count = Float.parseFloat(rate);

			// 数据显示
			ratingBar.setRating(rate_count);

			// 显示实际分数
			TextView textView6 = (TextView) view.findViewById(R.id.item_text_rate);
			textView6.setText(rate + "分");

			// 数据部分
			ImageView imageView = (ImageView) view.findViewById(R.id.item_image_fshop_logo);
			// A new ImageCache per getView call loads shoplogo_url into this row's image view.
			ImageCache imageCache = new ImageCache(mDataWrapContext, mDataWrapContext);
			// 进行重新计算
			imageCache.setComputeImage(true);
			imageCache.setUrl(item.getSubNodes().getTreeNode("shoplogo_url"));
			imageCache.setImageView(imageView);
			imageCache.load();

			return view;
		}
	}

	// 重新加载数据的监听
	public class CallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 显示加载界面
			View.inflate(getActivity(), R.layout.loadinglayout, mLayout);
			// 不显示数据: a failure now shows the reload screen instead of loading for ever
			mListView = null;
			// The flag is reset so that onFailed treats the next failure as having no data.
			showData = false;

			if ("android.intent.action.MainCallReceiver".equals(intent.getAction())) {
				doObtain(true);
			}

			else {
				doObtain(false);
			}
		}
	}

	/**
	 * 根据店铺的营业时间进行排序
	 */
	private TreeNode sortDataByWorktime(TreeNode aNode) {
		// 变量创建
		ArrayList<TreeNode> al = new ArrayList<TreeNode>();
		// pNode is a fresh parent. Open shops are added during the loop and closed ones after it,
		// so each group keeps its order: with A closed, B open and C open, the result is B, C, A.
		TreeNode pNode = new TreeNode();

		// 循环处理
		TreeNodes nodes = aNode.getSubNodes();
		for (int i = 0; i < nodes.size(); ++i) {
			// 信息的获得
			String time = nodes.getTreeNode(i).getSubNodes().getTreeNode("worktime");
			boolean open = isOpening(time);
			// 创建具体的节点信息
			TreeNode node = new TreeNode();
			// The "working" child is added to the original shop node itself, so the list, the type
			// nodes and the row tags all see it.
			nodes.getTreeNode(i).AddSubNode(node);
			node.setName("working");

			// 判断此商店是否可以营业
			// 可以营业
			if (open) {
				node.setValue("0");
				pNode.AddSubNode(nodes.getTreeNode(i));
			}
			// 否则
			else {
				node.setValue("1");
				al.add(nodes.getTreeNode(i));
			}
		}

		// 数据的重新再次添加
		for (int i = 0; i < al.size(); ++i) {
			pNode.AddSubNode(al.get(i));
		}

		return pNode;
	}

	/**
	 * 按类型初始化数据
	 * 
	 * @param aNode
	 *            类型节点
	 */
	private void initData(TreeNode aNode) {
		// 数据的初始化
		mDataNode = new TreeNode[mTypeID.length];
		// Index 0 holds every shop. A shop whose shoptype_id matches no tab appears only here.
		mDataNode[0] = aNode;
		for (int i = 1; i < mTypeID.length; ++i) {
			mDataNode[i] = new TreeNode();
		}

		// 循环处理
		TreeNodes nodes = aNode.getSubNodes();

		for (int i = 0; i < nodes.size(); ++i) {
			// 获得新的节点对象
			TreeNode node = nodes.getTreeNode(i);
			// 根据类型数据，将数据归置到对应的数据节点上
			// 判断类型
			for (int j = 1; j < mTypeID.length; ++j) {
				// Only the first tab with an equal id gets the shop, because the loop breaks.
				if (mTypeID[j].equals(node.getSubNodes().getTreeNode("shoptype_id"))) {
					mDataNode[j].AddSubNode(node);
					break;
				}
			}
		}
	}

	/**
	 * 判断某个商店是否在营业中
	 */
	private boolean isOpening(String aTime) {
		// 时间的拆分
		String[] ss = aTime.split("--");

		// 转换为对应日期
		try {
			// 定义好基本的格式
			SimpleDateFormat formatDate = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
			// 转换为日期对象
			Date date1 = formatDate.parse(ss[0]);
			// worktime is expected as "HH:mm--HH:mm". A missing part or a failed parse ends in the
			// catch, and the shop counts as closed.
			Date date2 = formatDate.parse(ss[1]);

			// 获取现在的时间
			Time localTime = new Time("Asia/Hong_Kong");
			// The current time is taken in the Asia/Hong_Kong zone, formatted as "%H:%M" and
			// parsed with the same format. All three dates then share one base day and compare by
			// time of day alone.
			localTime.setToNow();

			// 获得字符表示的时间
			String dateNowStr = localTime.format("%H:%M");
			// 转换为时间对象
			Date date3 = formatDate.parse(dateNowStr);

			// 转换为Long型进行判断
			long t1 = date3.getTime();
			// Both ends count as open. For example, with "09:00--21:00", 21:00 is open and 21:01
			// is closed.
			long t2 = date1.getTime();
			long t3 = date2.getTime();

			// 判断: hours that cross midnight (start after end, e.g. 18:00--02:00) are open from
			// the start to midnight and from midnight to the end.
			if (t1 >= t2 && t1 <= t3 || t3 < t2 && (t1 >= t2 || t1 <= t3)) {
				return true;
			}

		} catch (Exception ex) {
		}

		return false;
	}

	/**
	 * 设置被选中的ITEM
	 * 
	 * @param cateId
	 *            商品的大类
	 */
	public void setSelectedItem(String cateId) {
		// 界面是否初始化结束？
		if (mNavTabBar != null) {
			// 各种类型
			for (int i = 1; i < mTypeID.length; ++i) {
				// 如果当前的条目和指定的条目相等
				if (mTypeID[i].equals(cateId)) {
					// i is both the tab position and the mTypeID index. An unknown id, or a call
					// before view has run, leaves the selection as it is.
					mNavTabBar.setSelected(i, true);
					break;
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// 关闭网络读取器 (none before the first broadcast or reload)
		if (mDataWrap != null) {
			// closeTask stops the reader made by the latest doObtain.
			mDataWrap.closeTask();
		}

		// 释放监听者
		getActivity().unregisterReceiver(mCallReceiver);
		// 父类调用
		super.onDestroy();
	}
}
