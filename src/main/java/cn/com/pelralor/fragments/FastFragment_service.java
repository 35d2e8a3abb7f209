/*
 * Shows services in a grid with a tab per service type, built from the "data_type" and "data"
 * entries of the fragment arguments. onCreateView adds a 全部 tab plus one tab per type, recording
 * each type's id in mTypeID and its name in mTypeName, then sets the adapter on the full service
 * list. initData then splits the services into mDataNode, where slot i holds the list for tab i,
 * and selecting a tab swaps that list into the adapter. Tapping a service opens
 * ServiceDetailActivity with the service id and its type name as the title.
 */
package cn.com.pelralor.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.pelralor.R;
import cn.com.pelralor.ServiceDetailActivity;
import cn.com.pelralor.adapter.TreeNodeAdapter;
import cn.com.pelralor.ui.component.NavTabBar;
import cn.com.pelralor.utils.Utils;

import com.drameria.data.ImageCache;
import com.drameria.service.context.DataWrapContext;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;

import java.util.HashMap;

public class FastFragment_service extends Fragment {
	private GridView mGridView;
	private DataListAdapter mAdapter;

	private NavTabBar mNavTabBar;
	// With no service types there are no tabs, and slot 0 (every service) is the only list.
	private String[] mTypeID = { "-1" };
	/**
	 * Maps each type id to its type name; used as the detail screen's title.
	 */
	private HashMap<String, String> mTypeName = new HashMap<String, String>();
	/**
	 * Runs parallel to mTypeID and the tabs: slot 0 is the full list, and slot i holds the
	 * services whose servicetype_id equals mTypeID[i].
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
		View layout = inflater.inflate(R.layout.fragment_fast_sevice, null,
				true);
		// 获取屏幕参数集合
		DisplayMetrics dm = new DisplayMetrics();
		// 获取窗口管理器
		WindowManager wm = getActivity().getWindowManager();
		// 获取窗体的属性
		wm.getDefaultDisplay().getMetrics(dm);

		// 获取屏幕的宽度
		final int width = dm.widthPixels;

		mNavTabBar = (NavTabBar) layout.findViewById(R.id.fast_service_navtab);
		// The listener is never removed, so finishAdd runs with the screen width and 4 before
		// every draw. Returning true lets the draw go on.
		layout.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						mNavTabBar.finishAdd(width, 4);
						return true;
					}
				});
		mNavTabBar
				.setOnNavTabSelectedListener(new NavTabBar.OnNavTabBarSelectedListener() {
					@Override
					public void onTabSelected(int position) {
						// position indexes mDataNode, which initData fills at the end of
						// onCreateView, before the view is returned and any tab can be tapped.
						mAdapter.setTreeNode(mDataNode[position]);
					}
				});
		Bundle b = getArguments();
		TreeNode serviceTypeList = (TreeNode) b.getSerializable("data_type");
		TreeNodes nodes = serviceTypeList.getSubNodes();
		// Example: two types with ids 3 and 5 give mTypeID {"-1", "3", "5"} and the tabs 全部
		// followed by the two names. With no types, mTypeID stays {"-1"} and no tab is added.
		if (nodes.size() > 0) {
			mTypeID = new String[nodes.size() + 1];
			mTypeID[0] = "-1";
			mNavTabBar.addNavChildText("全部", 0);
			for (int i = 0; i < nodes.size(); i++) {
				TreeNodes node = nodes.getTreeNode(i).getSubNodes();
				mNavTabBar.addNavChildText(node.getTreeNode("name"), 0);
				mTypeID[i + 1] = node.getTreeNode("id");
				mTypeName.put(mTypeID[i + 1], node.getTreeNode("name"));
			}
			// Scrolling turns on only with more than three types, that is, more than four tabs
			// counting 全部.
			mNavTabBar.setScroll(nodes.size() > 3);
		}

		// 数据列表
		mGridView = (GridView) layout
				.findViewById(R.id.fast_service_gridview);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				// The adapter holds the selected tab's list, so position refers to that filtered
				// list, not the full one.
				TreeNode node = mAdapter.getItem(position);
				String id = node.getSubNodes().getTreeNode("id");
				Intent intent = new Intent(getActivity(),
						ServiceDetailActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("title",
						mTypeName.get(node.getSubNodes().getTreeNode("servicetype_id")));
				startActivity(intent);
			}
		});
		TreeNode serviceList = (TreeNode) b.getSerializable("data");
		mAdapter = new DataListAdapter(getActivity(), serviceList, 1);
		mGridView.setAdapter(mAdapter);

		initData(serviceList);
		return layout;
	}

	/**
	 * <p>
	 * Title: DataListAdapter
	 * </p>
	 * <p>
	 * Description: 数据列表适配器
	 * </p>
	 */
	private class DataListAdapter extends TreeNodeAdapter {
		public DataListAdapter(Context aContext, TreeNode aTreeNode, int aStep) {
			super(aContext, aTreeNode, aStep);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = View.inflate(getActivity(),
						R.layout.component_fast_service_item, null);
			}
			// 绑定对象，与设置监听器
			TreeNode node = this.getItem(position);

			TextView textView1 = (TextView) view
					.findViewById(R.id.item_text_fservice_name);
			textView1.setText(node.getSubNodes().getTreeNode("name"));

			TextView textView2 = (TextView) view
					.findViewById(R.id.item_text_fservice_price);
			String price = node.getSubNodes().getTreeNode("price");
			textView2.setText(price);

			TextView textView3 = (TextView) view
					.findViewById(R.id.item_text_original_price);
			String original_price = node.getSubNodes().getTreeNode(
					"original_price");
			// Rows are recycled, so the discount badge is hidden first and shown again only when a
			// discount is computed.
			view.findViewById(R.id.item_layout_fs_1).setVisibility(View.GONE);
			// The struck-through original price is hidden when it is missing, empty, or the same
			// as the price.
			if(original_price==null||"".equals(original_price)||price.equals(original_price)){
				textView3.setVisibility(View.GONE);
			}else{

				TextView textView5 = (TextView) view
						.findViewById(R.id.item_text_fservice_discount);
				try {
					// The badge appears only when Utils.getDiscount returns non-null. If it
					// throws, the trace is printed and the original price is still shown.
					String discount = Utils.getDiscount(price, original_price);
					if(discount!=null){
						view.findViewById(R.id.item_layout_fs_1).setVisibility(View.VISIBLE);
						textView5.setText(discount);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				textView3.setVisibility(View.VISIBLE);
				textView3.setText("￥" + original_price);
				textView3.getPaint().setAntiAlias(true);
				textView3.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			}
			TextView textView4 = (TextView) view
					.findViewById(R.id.item_text_times);
			textView4.setText(node.getSubNodes().getTreeNode("serve_times"));

			ImageView imageView1 = (ImageView) view
					.findViewById(R.id.item_image_fservice_logo);
			ImageCache imageCache = new ImageCache(mDataWrapContext,
					mDataWrapContext);
			imageCache.setComputeImage(false);
			imageCache.setUrl(node.getSubNodes().getTreeNode("logo_url"));
			imageCache.setImageView(imageView1);
			imageCache.load();

			return view;
		}
	}

	/**
	 * Example: with mTypeID {"-1", "3", "5"}, a service whose servicetype_id is "5" is added to
	 * mDataNode[2], and one with "7" appears only in slot 0. The break stops a service from
	 * landing in two typed slots.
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
						"servicetype_id"))) {
					mDataNode[j].AddSubNode(node);
					break;
				}
			}
		}
	}

	/**
	 * Sets the context handed to every row's ImageCache; mDataWrapContext is assigned nowhere else
	 * in this class.
	 */
	public void setDataWrapContext(DataWrapContext aDataWrapContext) {
		mDataWrapContext = aDataWrapContext;
	}

}
