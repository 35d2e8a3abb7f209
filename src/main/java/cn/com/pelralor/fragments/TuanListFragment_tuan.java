/*
 * Shows a list of group-buy items from a JSON string in the fragment arguments, using a
 * TreeNodeAdapter subclass that reads each row's fields straight from the parsed tree.
 * onCreateView parses the string, picks the list node and hands it to the adapter. A click on a
 * row's button opens the detail screen for that row's node. No clock or countdown state is kept.
 */
package cn.com.pelralor.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.pelralor.R;
import cn.com.pelralor.TuandetailActivity;
import cn.com.pelralor.adapter.TreeNodeAdapter;

import com.drameria.data.DataWrap;
import com.drameria.data.ImageCache;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;

public class TuanListFragment_tuan extends DataWrapFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tuanlist, null, true);

		Bundle bd = getArguments();
		String data = bd.getString("data");
		TreeNodes nodes = new TreeNodes();
		// A parse failure is only printed; the list node lookup then runs on whatever the nodes
		// hold.
		try {
			nodes.JSON2Nodes(data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		ListView lv = (ListView) view;

		TreeNode tn = nodes.returnTreeNode("response.prolist_tuan");
		DataListAdapter adpt = new DataListAdapter(getActivity(), tn, 1);

		lv.setAdapter(adpt);

		return view;
	}

	@Override
	public void onDestroy() {
		if (mDataWrap != null) {
			mDataWrap.closeTask();
		}
		super.onDestroy();
	}

	private class DataListAdapter extends TreeNodeAdapter implements View.OnClickListener {

		public DataListAdapter(Context aContext, TreeNode aTreeNode, int aStep) {
			super(aContext, aTreeNode, aStep);
		}

		@Override
		public int getCount() {
			// A null or childless node still yields one row, which is drawn as the no-data
			// placeholder (type 0).
			return mTreeNode != null && mTreeNode.getSubNodes().size() != 0 ? mTreeNode.getSubNodes().size() : 1;
		}

		@Override
		public int getItemViewType(int position) {
			return mTreeNode != null && mTreeNode.getSubNodes().size() != 0 ? 1 : 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int typeId = getItemViewType(position);
			if (typeId == 0) {
				if (convertView == null) {
					convertView = View.inflate(getActivity(), R.layout.component_no_data2, null);
					convertView.setBackgroundResource(0);
				}

				TextView tv_nodata_desc = (TextView) convertView.findViewById(R.id.textView_no_data_desc);
				tv_nodata_desc.setText("暂时没有相关团购");
			} else {
				if (convertView == null) {
					// Reuses the item row layout; the strike-through on the original price is set
					// once per inflated view, because the paint stays with the view when it is
					// recycled.
					convertView = View.inflate(getActivity(), R.layout.list_item_miao, null);
					TextView price = (TextView) convertView.findViewById(R.id.item_text_original_price);
					price.getPaint().setAntiAlias(true);
					price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
				}

				// 在此完成listview的数组数据处理
				TreeNode tn = getItem(position);
				// Fields are looked up and bound on every call without a holder, so a recycled row
				// is fully rebound each time.
				TextView price = (TextView) convertView.findViewById(R.id.item_text_price);
				price.setText("￥" + tn.getSubNodes().getTreeNode("price"));
				TextView original_price = (TextView) convertView.findViewById(R.id.item_text_original_price);
				original_price.setText("￥" + tn.getSubNodes().getTreeNode("original_price"));
				ImageView image = (ImageView) convertView.findViewById(R.id.item_image);
				ImageCache ic = new ImageCache(mDataWrapContext, mDataWrapContext);
				ic.setUrl(tn.getSubNodes().getTreeNode("pic_url"));
				ic.setImageView(image);
				ic.load();
				Button btn = (Button) convertView.findViewById(R.id.item_button_buy);
				// The tag carries the row's node to onClick, and the listener is set again on
				// every bind.
				btn.setTag(tn);
				btn.setOnClickListener(this);
			}

			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Reads id and name from the tapped row's node and passes them as extras to the detail
			// screen.
			TreeNode tn = (TreeNode) v.getTag();
			String id = tn.getSubNodes().getTreeNode("id");
			String name = tn.getSubNodes().getTreeNode("name");
			Intent intent = new Intent(getActivity(), TuandetailActivity.class);
			intent.putExtra("id", id);
			intent.putExtra("name", name);
			getActivity().startActivity(intent);
		}
	}

	private DataWrap mDataWrap;
}
