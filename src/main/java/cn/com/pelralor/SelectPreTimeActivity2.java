/*
 * Shows a tab bar of dates and a grid of time slots, built from the TreeNode passed in the "data"
 * extra, and returns the chosen slot to the caller. initView reads each child node's name as a
 * date key and sorts the keys with Utils.sortListDesc. It then builds one TimeObj array per key in
 * that order, so tab index, timeList index and m7Date index all refer to the same date. Switching
 * tabs swaps the adapter's slots, tapping a slot selects it unless it is marked over, and confirm
 * packs the date and slot into the result intent.
 */
package cn.com.pelralor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.ui.component.NavTimeBar;
import cn.com.pelralor.utils.Utils;

import com.drameria.tree.TreeNode;

import java.util.ArrayList;

public class SelectPreTimeActivity2 extends Activity {

	/**
	 * One entry per date key, in sorted order; each array holds that date's slots with the display
	 * name and the value returned on confirm.
	 */
	private ArrayList<TimeObj[]> timeList = new ArrayList<TimeObj[]>();
	private DataListAdapter mAdapter;
	private NavTimeBar mNavTabBar;
	/**
	 * Formatted labels of the sorted date keys, indexed like the tabs and timeList; the confirm
	 * handler parses the date back out of them.
	 */
	private String[] m7Date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_pretime);
		initView();
	}

	private void initView() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectPreTimeActivity2.this.finish();
			}
		});

		TreeNode treeNode = (TreeNode) getIntent().getSerializableExtra("data");
		ArrayList<String> list = new ArrayList<String>();
		int i;
		for (i = 0; i < treeNode.getSubNodes().size(); i++) {
			list.add(treeNode.getSubNodes().getTreeNode(i).getName());
		}
		// Only the names are sorted, so the nested loop below matches each sorted name back to its
		// node by equality; with duplicate names, every copy maps to the first matching node.
		list = Utils.sortListDesc(list);
		if (list != null) {
			for (i = 0; i < list.size(); i++) {
				for (int j = 0; j < treeNode.getSubNodes().size(); j++) {
					TreeNode nodeTmp = treeNode.getSubNodes().getTreeNode(j);
					if (list.get(i).equals(nodeTmp.getName())) {
						// Each slot node is read through its "name" and "value" children.
						TimeObj[] timeObj = new TimeObj[nodeTmp.getSubNodes()
								.size()];
						for (int k = 0; k < nodeTmp.getSubNodes().size(); k++) {
							TimeObj tobj = new TimeObj();
							tobj.name = nodeTmp.getSubNodes()
									.getTreeNode(k)
									.getSubNodes()
									.getTreeNode("name");
							tobj.value = nodeTmp.getSubNodes()
									.getTreeNode(k)
									.getSubNodes()
									.getTreeNode("value");
							timeObj[k] = tobj;
						}
						timeList.add(timeObj);
						break;
					}
				}
			}
		}
		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		final int width = displayMetrics.widthPixels;
		mNavTabBar = (NavTimeBar) findViewById(R.id.navtab);
		String[] ss = new String[list.size()];
		for (i = 0; i < ss.length; i++) {
			ss[i] = list.get(i);
		}
		m7Date = Utils.formatDate(ss);
		for (i = 0; i < m7Date.length; i++) {
			mNavTabBar.addNavChildText(m7Date[i], i);
		}
		mNavTabBar.setScroll(m7Date.length > 3);
		mNavTabBar
				.setOnNavTabSelectedListener(new NavTimeBar.OnNavTabBarSelectedListener() {

					@Override
					public void onTabSelected(int position) {
						// Position is both the tab index and the timeList index; setTimeUsed uses
						// it to decide whether over slots are checked.
						mAdapter.setTimeUsed(timeList.get(position), position);
					}
				});
		// Deferred to the UI thread's queue so it runs after onCreate returns, once all date tabs
		// have been added.
		mNavTabBar.post(new Runnable() {

			@Override
			public void run() {
				mNavTabBar.finishAdd(width, 0);
			}
		});
		GridView gridView = (GridView) findViewById(R.id.gridView_pretime);
		// The grid starts with the first date's slots.
		gridView.setAdapter(mAdapter = new DataListAdapter(this, timeList.get(0)));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Slots flagged in overs ignore taps, so selectIndex only ever points at a
				// selectable slot or stays -1.
				if (!mAdapter.getTimeUsed(position))
					mAdapter.setSelectIndex(position);
			}

		});
		
		findViewById(R.id.button_pretime_confirm).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mAdapter.getSelectIndex() != -1) {
					// The label's first space-separated part holds the date; with 年, 月 and 日
					// replaced, a label starting "Y年M月D日" becomes "Y-M-D", and the slot name is
					// appended after a space.
					String[] ss = m7Date[mNavTabBar.getCurrentSelectedPosition()].split(" ");
					String date = ss[0].replace("年", "-").replace("月", "-").replace("日", "");
					String time = date + " " + mAdapter.getItem(mAdapter.getSelectIndex());
					Intent data = new Intent();
					data.putExtra("time", time);
					// value is looked up with the same tab and slot indices as the displayed time,
					// and the caller receives result code 1.
					data.putExtra("value", timeList.get(mNavTabBar.getCurrentSelectedPosition())[mAdapter.getSelectIndex()].value);
					setResult(1, data);
					finish();
				
				}else {
					Toast.makeText(SelectPreTimeActivity2.this, "请选择服务时间", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Pairs a slot's display name with the value sent back on confirm.
	 */
	private class TimeObj {
		protected String name;
		protected String value;
	}

	/**
	 * Holds the current date's slot names, their over flags and the single selected position,
	 * where -1 means nothing is selected.
	 */
	private class DataListAdapter extends BaseAdapter {

		private String[] times;
		private boolean[] overs;
		private Context mContext;
		private int selectIndex = -1;

		public DataListAdapter(Context aContext, TimeObj[] timeObj) {
			mContext = aContext;
			times = new String[timeObj.length];
			for (int i = 0; i < timeObj.length; i++) {
				times[i] = timeObj[i].name;
			}
			// overs has one flag per slot; a true flag greys the slot and blocks its selection.
			overs = Utils.setOverTimes(times);
		}

		@Override
		public int getCount() {
			return times.length;
		}

		@Override
		public Object getItem(int position) {
			return times[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Rows are recycled, so each branch below sets both text color and background to
			// replace the previous row's look.
			if (view == null) {
				view = View.inflate(mContext, R.layout.component_select_time_item,
						null);
			}
			TextView tv = (TextView) view;
			tv.setText(times[position]);
			if (overs[position]) {
				tv.setTextColor(Color.GRAY);
				tv.setBackgroundResource(R.drawable.ic_time_over);
			} else {
				tv.setTextColor(0xFF393939);
				if (position == selectIndex)
					tv.setBackgroundResource(R.drawable.ic_time_selected);
				else
					tv.setBackgroundResource(R.drawable.bg_time_unselect);
			}
			return view;
		}

		public boolean getTimeUsed(int index) {
			return overs[index];
		}

		public void setTimeUsed(TimeObj[] timeObj, int position) {
			times = new String[timeObj.length];
			for (int i = 0; i < timeObj.length; i++) {
				times[i] = timeObj[i].name;
			}
			// Only the first date is checked for over slots; other dates get an all-false array,
			// so every slot there is selectable.
			if (position == 0)
				overs = Utils.setOverTimes(times);
			else
				overs = new boolean[times.length];
			// Clearing the selection also calls notifyDataSetChanged, which redraws the grid with
			// the new slots.
			setSelectIndex(-1);
		}

		public void setSelectIndex(int index) {
			selectIndex = index;
			// Redraws so the old and new selected cells swap backgrounds.
			notifyDataSetChanged();
		}

		public int getSelectIndex() {
			return selectIndex;
		}

	}

}
