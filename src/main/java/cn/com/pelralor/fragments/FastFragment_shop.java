/*
 * Lists shops with a tab per shop type, built from the "data_type" and "data" entries of the
 * fragment arguments. onCreateView first reorders the shops with sortDataByWorktime, which marks
 * each shop with a "working" child ("0" open, "1" closed) and puts open shops first. The adapter
 * and the per-type lists in mDataNode are both built from that sorted list. getView copies the
 * flag into each row's tag. Tapping an open shop opens Main2DetailListActivity and records a
 * statistics event; tapping a closed shop shows a toast. Selecting a tab swaps mDataNode[position]
 * into the adapter.
 */
package cn.com.pelralor.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.Main2DetailListActivity;
import cn.com.pelralor.R;
import cn.com.pelralor.adapter.TreeNodeAdapter;
import cn.com.pelralor.ui.component.NavTabBar;

import com.baidu.mobstat.StatService;
import com.drameria.data.ImageCache;
import com.drameria.service.context.DataWrapContext;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class FastFragment_shop extends Fragment {
	private ListView mListView;
	private DataListAdapter mAdapter;

	private NavTabBar mNavTabBar;
	// With no shop types there are no tabs, and slot 0 (every shop) is the only list.
	private String[] mTypeID = { "-1" };
	/**
	 * Runs parallel to mTypeID and the tabs: slot 0 is the sorted full list, and slot i holds the
	 * shops whose shoptype_id equals mTypeID[i].
	 */
	private TreeNode[] mDataNode;

	protected DataWrapContext mDataWrapContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.fragment_fast_shop, null, true);
		// 获取屏幕参数集合
		final DisplayMetrics dm = new DisplayMetrics();
		// 获取窗口管理器
		WindowManager wm = getActivity().getWindowManager();
		// 获取窗体的属性
		wm.getDefaultDisplay().getMetrics(dm);

		// 获取屏幕的宽度
		final int width = dm.widthPixels;

		mNavTabBar = (NavTabBar) layout.findViewById(R.id.fast_shop_navtab);
		mNavTabBar.setOnNavTabSelectedListener(new NavTabBar.OnNavTabBarSelectedListener() {
			@Override
			public void onTabSelected(int position) {
				mAdapter.setTreeNode(mDataNode[position]);
			}
		});
		// The listener is not removed after use, so finishAdd runs with the screen width and 4
		// before every draw.
		layout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				mNavTabBar.finishAdd(width, 4);
				return true;
			}
		});
		Bundle b = getArguments();
		TreeNode shopTypeList = (TreeNode) b.getSerializable("data_type");
		TreeNodes nodes = shopTypeList.getSubNodes();
		if (nodes.size() > 0) {
			// Index 0 is 全部 with id "-1", and index i+1 is type i. Tab text comes from "typename",
			// and scrolling starts above three types.
			mTypeID = new String[nodes.size() + 1];
			mTypeID[0] = "-1";
			mNavTabBar.addNavChildText("全部", 0);
			for (int i = 0; i < nodes.size(); i++) {
				TreeNodes node = nodes.getTreeNode(i).getSubNodes();
				mNavTabBar.addNavChildText(node.getTreeNode("typename"), 0);
				mTypeID[i + 1] = node.getTreeNode("id");
			}
			mNavTabBar.setScroll(nodes.size() > 3);
		}

		// 数据列表
		mListView = (ListView) layout.findViewById(R.id.fast_shop_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				// The tag is the row's "working" value set in getView. Anything other than "0",
				// including a missing value, counts as closed.
				if("0".equals(view.getTag())){
				TreeNode node = (TreeNode) parent
						.getItemAtPosition(position);
				String id = node.getSubNodes().getTreeNode("id");
				String title = node.getSubNodes().getTreeNode("name");				
				Intent intent = new Intent(getActivity(), Main2DetailListActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("title", title);
				getActivity().startActivity(intent);
				StatService.onEvent(getActivity(), "1", "店铺：" + title, 1);
				}else{
					Toast.makeText(getActivity(), "小店已打烊，明天再来哦", Toast.LENGTH_SHORT).show();
				}
			}
		});
		TreeNode shopList = (TreeNode) b.getSerializable("data");
		// Sorting happens before the adapter and initData are built, so every tab's list keeps the
		// open-first order.
		shopList = sortDataByWorktime(shopList);
		mAdapter = new DataListAdapter(getActivity(), shopList, 1);
		mListView.setAdapter(mAdapter);
		
		initData(shopList);
		return layout;
	}

	/**
	 * Example: shops A (closed), B (open) and C (open) come back as B, C, A under a new parent,
	 * with working set to 0, 0 and 1, and the order within each group is kept. The input shop
	 * nodes are changed, since each gets the "working" child.
	 */
	private TreeNode sortDataByWorktime(TreeNode aNode) {
		ArrayList<TreeNode> al = new ArrayList<TreeNode>();
		TreeNode pNode = new TreeNode();
		TreeNodes nodes = aNode.getSubNodes();

		for (int i = 0; i < nodes.size(); i++) {
			String worktime = nodes.getTreeNode(i).getSubNodes()
					.getTreeNode("worktime");
			boolean open = isOpening(worktime);
			TreeNode node = new TreeNode();
			nodes.getTreeNode(i).AddSubNode(node);
			node.setName("working");
			if (open) {
				node.setValue("0");
				pNode.AddSubNode(nodes.getTreeNode(i));
			} else {
				node.setValue("1");
				al.add(nodes.getTreeNode(i));
			}
		}
		for (int i = 0; i < al.size(); i++) {
			pNode.AddSubNode(al.get(i));
		}
		return pNode;
	}

	/**
	 * Uses the same partition as the service grid but keyed on shoptype_id. A shop whose type is
	 * not listed appears only in slot 0, and the break keeps each shop in at most one typed slot.
	 */
	private void initData(TreeNode aNode) {
		mDataNode = new TreeNode[mTypeID.length];
		mDataNode[0] = aNode;
		for (int i = 1; i < mTypeID.length; i++) {
			mDataNode[i] = new TreeNode();
		}
		TreeNodes nodes = aNode.getSubNodes();
		for (int i = 0; i < nodes.size(); i++) {
			TreeNode node = nodes.getTreeNode(i);
			for (int j = 1; j < mTypeID.length; j++) {
				if (mTypeID[j].equals(node.getSubNodes().getTreeNode(
						"shoptype_id"))) {
					mDataNode[j].AddSubNode(node);
					break;
				}
			}
		}
	}

	private class DataListAdapter extends TreeNodeAdapter {

		public DataListAdapter(Context aContext, TreeNode aTreeNode, int aStep) {
			super(aContext, aTreeNode, aStep);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = View.inflate(getActivity(),
						R.layout.component_fast_shop_item, null);
			}
			// 绑定对象，与设置监听器
			TreeNode node = this.getItem(position);
			// 营业状态："0" 营业中，"1" 已打烊，供点击时判断
			view.setTag(node.getSubNodes().getTreeNode("working"));

			TextView textView1 = (TextView) view
					.findViewById(R.id.item_text_fshop_name);
			textView1.setText(node.getSubNodes().getTreeNode("name"));
			TextView textView2 = (TextView) view
					.findViewById(R.id.item_text_delivery_price);
			textView2.setText("外送费用："
					+ node.getSubNodes().getTreeNode("delivery_price") + "元");

			TextView textView4 = (TextView) view
					.findViewById(R.id.item_text_address);
			textView4.setText(node.getSubNodes().getTreeNode("address"));

			ImageView imageView1 = (ImageView) view
					.findViewById(R.id.item_image_fshop_logo);
			ImageCache imageCache = new ImageCache(mDataWrapContext,
					mDataWrapContext);
			imageCache.setComputeImage(false);
			imageCache.setUrl(node.getSubNodes().getTreeNode("shoplogo_url"));
			imageCache.setImageView(imageView1);
			imageCache.load();

			return view;
		}
	}

	public void setDataWrapContext(DataWrapContext aDataWrapContext) {
		mDataWrapContext = aDataWrapContext;
	}

	/**
	 * Takes a range such as "09:00--21:30". The current Hong Kong clock time is formatted as HH:mm
	 * and parsed with the same format as both ends, so all three fall on the same day and compare
	 * by time of day only.
	 */
	private boolean isOpening(String aTime) {
		String[] ss = aTime.split("--");
		Date date1, date2;
		try {
			SimpleDateFormat formatDate = new SimpleDateFormat("HH:mm",
					Locale.ENGLISH);
			date1 = formatDate.parse(ss[0]);
			// When aTime has no "--", ss[1] does not exist. That exception, like a parse failure,
			// lands in the empty catch, so the shop counts as closed.
			date2 = formatDate.parse(ss[1]);
			Time localTime = new Time("Asia/Hong_Kong");
			localTime.setToNow();
			String dateNowStr = localTime.format("%H:%M");
			Date date = formatDate.parse(dateNowStr);
			long t = date.getTime();
			long t1 = date1.getTime();
			long t2 = date2.getTime();
			// Both ends are inclusive, so with "09:00--21:30" a time of 21:30 is open and 21:31 is
			// closed. A range past midnight, such as "22:00--02:00", has t1 greater than t2, so
			// this test never holds for it.
			if (t >= t1 && t <= t2) {
				return true;
			}
		} catch (Exception e) {

		}
		return false;
	}
}
