/*
 * Lets the user pick a service time slot from a schedule passed as a TreeNode in the "data" extra:
 * its children are days named by date, and each day holds time values. Days are reordered with
 * Utils.sortListDesc and shown as NavTimeBar tabs, and the selected day's times fill a grid. On
 * the first tab only, Utils.setOverTimes marks slots that cannot be picked. Confirm returns "date
 * time" under result code 1, or shows a toast if no slot is chosen.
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

public class SelectPreTimeActivity extends Activity{

	private NavTimeBar mNavTabBar;
	private String[] m7Date;
	private DataListAdapter mAdapter;
	private TreeNode mTreeNode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_pretime);
		initView();
	}

	private void initView() {
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		mTreeNode = (TreeNode)getIntent().getSerializableExtra("data");
		ArrayList<String> list = new ArrayList<String>();
		for(int i=0;i<mTreeNode.getSubNodes().size();i++){
			list.add(mTreeNode.getSubNodes().getTreeNode(i).getName());
		}
		// The sorted names are mapped back to day nodes by taking the first child with each name.
		// A null list keeps the original order.
		list = Utils.sortListDesc(list);
		TreeNode node = new TreeNode();
		if(list != null){
			for(int i=0;i<list.size();i++){
				for(int j=0;j<mTreeNode.getSubNodes().size();j++){
					if(list.get(i).equals(mTreeNode.getSubNodes().getTreeNode(j).getName())){
						node.AddSubNode(mTreeNode.getSubNodes().getTreeNode(j));
						break;
					}
				}
			}
			mTreeNode = node;
		}
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		final int width = displayMetrics.widthPixels;
		mNavTabBar = (NavTimeBar) findViewById(R.id.navtab);
		String[] dates = new String[mTreeNode.getSubNodes().size()];
		for(int i=0;i<mTreeNode.getSubNodes().size();i++){
			dates[i] = mTreeNode.getSubNodes().getTreeNode(i).getName();
		}
        // Display labels are parallel to the day nodes, so tab i always means child i.
        m7Date = Utils.formatDate(dates);
        for(int i=0;i<m7Date.length;i++){
        	mNavTabBar.addNavChildText(m7Date[i],i);
        }
        
        // The bar scrolls only when there are more than three days.
        mNavTabBar.setScroll(m7Date.length > 3);
        
        mNavTabBar.setOnNavTabSelectedListener(new NavTimeBar.OnNavTabBarSelectedListener(){
			@Override
			public void onTabSelected(int position) {
				mAdapter.setTimeUsed(mTreeNode.getSubNodes().getTreeNode(position),position);
			}
        });
        
        // Posting defers finishAdd until after all tabs are added and the bar is attached. width
        // is the screen width in pixels.
        mNavTabBar.post(new Runnable() {			
			@Override
			public void run() {
				mNavTabBar.finishAdd(width, 0);
			}
		});
        
		GridView gridView = (GridView) findViewById(R.id.gridView_pretime);
		gridView.setAdapter(mAdapter = new DataListAdapter(this, mTreeNode.getSubNodes().getTreeNode(0)));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
            	// Slots marked as over ignore taps.
            	if(!mAdapter.getTimeUsed(position)){
					mAdapter.setSelectIndex(position);
            	}
			}
		});
		
		findViewById(R.id.button_pretime_confirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mAdapter.getSelectIndex() != -1){
					// The label's first space-separated part is the date, converted from "Y年M月D日"
					// to "Y/M/D". The result looks like "Y/M/D" followed by the chosen slot value.
					String[] ss = m7Date[mNavTabBar.getCurrentSelectedPosition()].split(" ");
					String date = ss[0].replace("年", "/").replace("月", "/").replace("日","");
					String time = date + " " + mAdapter.getItem(mAdapter.getSelectIndex());
					Intent data = new Intent();
					data.putExtra("time", time);
					SelectPreTimeActivity.this.setResult(1, data);
					SelectPreTimeActivity.this.finish();
				}else{
					Toast.makeText(SelectPreTimeActivity.this, "请选择服务时间", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}
	
	private class DataListAdapter extends BaseAdapter{

		private Context mContext;
		private String[] times;
		/**
		 * overs[i] is true when times[i] can no longer be chosen; the array always has the same
		 * length as times.
		 */
		private boolean[] overs;
		/**
		 * -1 means nothing is selected, and it is reset whenever the day changes.
		 */
		private int selectIndex = -1;
		
		public DataListAdapter(Context aContext,TreeNode aTreeNode){
			mContext = aContext;
			times = new String[aTreeNode.getSubNodes().size()];
			for(int i=0;i<aTreeNode.getSubNodes().size();i++){
				times[i] = aTreeNode.getSubNodes().getTreeNode(i).getValue();
			}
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Gray marks slots that are over. The selected background applies only to open slots,
			// so an over slot never looks selected.
			convertView = convertView == null ? View.inflate(this.mContext, R.layout.component_select_time_item, null) : convertView;
			TextView tv = (TextView) convertView;
			tv.setText(times[position]);
			if(overs[position]){
				tv.setTextColor(Color.GRAY);
				tv.setBackgroundResource(R.drawable.ic_time_over);
			}else{
				tv.setTextColor(0xFF393939);
				if(position == selectIndex){
					tv.setBackgroundResource(R.drawable.ic_time_selected);				
				}else{
					tv.setBackgroundResource(R.drawable.bg_time_unselect);				
				}
			}
			return convertView;
		}
		
		public boolean getTimeUsed(int index){
			return overs[index];
		}
		
		public void setTimeUsed(TreeNode aNode,int position){
			times = new String[aNode.getSubNodes().size()];
			for(int i=0;i<aNode.getSubNodes().size();i++){
				times[i] = aNode.getSubNodes().getTreeNode(i).getValue();
			}
			// Only the first day can have times that are already over
			if(position == 0){
				overs = Utils.setOverTimes(times);
			}else{
				// On later days every slot stays open, because a new boolean array is all false.
				overs = new boolean[times.length];
			}
			// Clears the old day's selection and, through notifyDataSetChanged, redraws the grid
			// with the new times.
			setSelectIndex(-1);
		}
		
		public void setSelectIndex(int index){
			selectIndex = index;
			notifyDataSetChanged();
		}
		
		public int getSelectIndex(){
			return selectIndex;
		}
		
	}
}
