/*
 * A test screen that reuses the about layout, whose upgrade entry opens FeedbackActivity. It
 * parses a fixed JSON string into TreeNodes and collects the child names under
 * response.preorder_timelist. It then sorts those names with Utils.sortListDesc and logs each one.
 */
package cn.com.pelralor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import cn.com.pelralor.utils.Utils;

import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;

import java.util.ArrayList;

public class TestActivity extends FragmentActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		findViewById(R.id.textView_about_upgrade).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TestActivity.this,FeedbackActivity.class);
				startActivity(intent);
			}
		});
		String json = "{\"preorder_timelist\":{\"2015-05-28\":[\"10:00~12:00\",\"12:00~14:00\",\"14:00~16:00\",\"16:00~18:00\"],\"2015-05-29\":[\"10:00~12:00\",\"12:00~14:00\",\"14:00~16:00\",\"16:00~18:00\"],\"2015-05-30\":[\"10:00~12:00\",\"12:00~14:00\",\"14:00~16:00\",\"16:00~18:00\"]}}";
		
		TreeNodes tree = new TreeNodes();
		try {
			tree.JSON2Nodes(json);
			// The child names collected below are the keys of the timelist object.
			TreeNode orders = tree.returnTreeNode("response.preorder_timelist");
			
			ArrayList<String> list = new ArrayList<String>();
			for(int i=0; i<orders.getSubNodes().size(); i++){
				TreeNode node = orders.getSubNodes().getTreeNode(i);
				list.add(node.getName());
			}
			list = Utils.sortListDesc(list);
			for(int i=0; i<list.size(); i++){
				Log.d("info", "======>>"+list.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
