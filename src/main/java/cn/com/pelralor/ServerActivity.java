/*
 * Lists the TreeNode entries passed in the "data" extra and returns the tapped entry's id and name
 * to the caller with result code 1. onCreate binds to and starts WwjService, passing this activity
 * as the connection's listener. The list is built only in onServiceConnected, after
 * mDataWrapContext is taken from the service, because each row's image load needs that context.
 * The binding is released in onDestroy.
 */
package cn.com.pelralor;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.com.pelralor.adapter.TreeNodeAdapter;
import cn.com.pelralor.service.WwjService;

import com.drameria.data.ILoadImageListener;
import com.drameria.data.ImageCache;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataServiceConnection;
import com.drameria.service.context.DataWrapContext;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;

public class ServerActivity extends Activity implements DataServiceConnection.IConnectedListener,
		OnMessageHandlerListener {
	
	private WwjService mService;
	private DataServiceConnection mConnection;
	/**
	 * Set once the service connects; getView passes it as both ImageCache constructor arguments,
	 * and the adapter is created only after it is set.
	 */
	protected DataWrapContext mDataWrapContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server);
		mConnection = new DataServiceConnection(this);
		Intent intent = new Intent(this, WwjService.class);

		bindService(intent, mConnection, Service.BIND_AUTO_CREATE);

		// Starting as well as binding keeps the service running after unbindService in onDestroy,
		// as Android keeps a started service alive until it is stopped.
		startService(intent);
	}

	private void initView(TreeNodes aNodes) {
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ServerActivity.this.finish();
			}
		});
		
		TreeNode node = (TreeNode) getIntent().getSerializableExtra("data");
		
		ListView listview = (ListView) findViewById(R.id.listView_server);
		// Rows come from TreeNodeAdapter; getView and the click handler both treat each item as a
		// TreeNode with name-keyed children.
		DataListAdapter adapter = new DataListAdapter(this, node, 1);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item is read back from the adapter, and its "id" and "name" children become
				// the result extras.
				TreeNode node = (TreeNode) parent.getItemAtPosition(position);
				Intent data = new Intent();
				data.putExtra("id", node.getSubNodes().getTreeNode("id"));
				data.putExtra("server", node.getSubNodes().getTreeNode("name"));
				setResult(1, data);
				finish();
			}
		});
	}

	@Override
	public void onServiceConnected(Service service) {
		mService = (WwjService) service;
		mDataWrapContext = mService.getDataWrapContext();
		// The screen is populated only here, so the list stays empty until the service connects.
		initView(null);
	}

	@Override
	public void OnMessageHandler(Object sender, Message msg) {
		
	}
	
	@Override
	protected void onDestroy() {
		// Releases the binding made in onCreate before the activity is torn down.
		unbindService(mConnection);
		super.onDestroy();
	}

	private class DataListAdapter extends TreeNodeAdapter implements
			ILoadImageListener {

		public DataListAdapter(Context aContext, TreeNode aTreeNode, int aStep) {
			super(aContext, aTreeNode, aStep);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = View.inflate(mContext, R.layout.component_server_item,
						null);
			}
			TreeNode node = getItem(position);

			TextView textView = (TextView) view.findViewById(R.id.item_text);
			textView.setText(node.getSubNodes().getTreeNode("name"));

			textView = (TextView) view.findViewById(R.id.item_text_age);
			textView.setText(node.getSubNodes().getTreeNode("age") + "岁");

			textView = (TextView) view.findViewById(R.id.item_text_serve_time);
			textView.setText(node.getSubNodes().getTreeNode("serve_times"));

			textView = (TextView) view.findViewById(R.id.item_text_distance);
			// The distance field is always hidden in this list.
			textView.setVisibility(View.GONE);

			textView = (TextView) view.findViewById(R.id.item_text_community);
			textView.setText(node.getSubNodes().getTreeNode("address"));

			RatingBar ratingBar = (RatingBar) view.findViewById(R.id.item_rating);
			// credit is parsed as a float for the star rating; a non-numeric value makes
			// parseFloat throw NumberFormatException.
			String star = node.getSubNodes().getTreeNode("credit");
			ratingBar.setRating(Float.parseFloat(star));

			ImageView imageView = (ImageView) view.findViewById(R.id.item_image);
			// Each bound row gets a new ImageCache that loads the row's photo_url into that row's
			// ImageView.
			ImageCache imageCache = new ImageCache(mDataWrapContext,
					mDataWrapContext);
			imageCache.setComputeImage(false);
			imageCache.setUrl(node.getSubNodes().getTreeNode("photo_url"));
			imageCache.setImageView(imageView);
			imageCache.load();
			return view;
		}

		@Override
		public void loadImageEnded(Object sender) {

		}

	}
}
