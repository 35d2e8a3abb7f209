/*
 * Shows the user's saved addresses, loaded through a bound data service, and lets the user pick
 * one, add one or delete one. onCreate binds WwjService, and onServiceConnected sends the
 * "/Capi/myAddress" request. Its reply reaches OnMessageHandler, which builds the list in
 * initView. Picking a row stores it as the default address and returns it with result code 1,
 * unless the "from" extra is "my". New addresses come back from EditAddressActivity. Deletes are
 * confirmed in a dialog and sent as a second request that replaces mDataWrap, so onDestroy closes
 * whichever request is current.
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
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.bean.AddressInfo;
import cn.com.pelralor.dialog.LoadingDialog;
import cn.com.pelralor.dialog.WwjDialog;
import cn.com.pelralor.service.WwjService;
import cn.com.pelralor.ui.component.SlideListView;
import cn.com.pelralor.ui.component.SlideView;
import cn.com.pelralor.utils.SharedPreferencesUtil;

import com.drameria.data.DataWrap;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataServiceConnection;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;

import java.util.ArrayList;

public class SelectAddressActivity extends Activity implements DataServiceConnection.IConnectedListener,OnMessageHandlerListener,SlideView.OnSlideListener{
	
	private DataServiceConnection mConnection;
	private WwjService mService;
	private DataWrap mDataWrap;
	private LoadingDialog mLoadingDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_address);
		mConnection = new DataServiceConnection(this);
		Intent intent = new Intent(this, WwjService.class);
		// mConnection hands the service to onServiceConnected, which starts the data load.
		// Starting the service as well lets it outlive this binding.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		startService(intent);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onServiceConnected(Service service) {
		mService = (WwjService) service;
		// Request for the address list; the listener set next routes its reply to
		// OnMessageHandler.
		mDataWrap = new DataWrap(this,mService.getDataWrapContext(),mService.getDataWrapContext(),"/Capi/myAddress");
		mDataWrap.setOnMessageHandlerListener(this);
		mDataWrap.obtain();
	}
	
	private DataListAdapter mAdapter;
	private void initView(TreeNodes aNodes){
		// The loading dialog is created only here, so the delete flow that shows and dismisses it
		// depends on initView having run.
		mLoadingDialog = new LoadingDialog(this);
		ArrayList<AddressInfo> infos = new ArrayList<AddressInfo>();
		TreeNode node = aNodes.returnTreeNode("response.addresslist");
		AddressInfo info;
		// Each child of response.addresslist becomes one AddressInfo built from its name, address,
		// tel and id nodes, with the fixed sex string. A missing or empty list gives an empty
		// adapter that shows only the footer add button.
		if(node != null && node.getSubNodes().size() > 0){
			for(int i=0;i<node.getSubNodes().size();i++){
				TreeNode cnode = node.getSubNodes().getTreeNode(i);
				info = new AddressInfo(cnode.getSubNodes().getTreeNode("name"), "先生", cnode.getSubNodes().getTreeNode("address"), cnode.getSubNodes().getTreeNode("tel"));
				info.id = cnode.getSubNodes().getTreeNode("id");
				infos.add(info);
			}
		}
		SlideListView listView = (SlideListView) findViewById(R.id.listView_address);
		mAdapter = new DataListAdapter(this, infos);
		listView.setSlideable(true);
		View v = View.inflate(this, R.layout.component_select_address_add, null);
		// The footer is added before setAdapter, which ListView requires on older platform
		// releases.
		listView.addFooterView(v);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String from = SelectAddressActivity.this.getIntent().getStringExtra("from");
				// Opened from the profile screen: items are only listed, not picked
				if(!"my".equals(from)){
					AddressInfo info = (AddressInfo) parent.getItemAtPosition(position);
					StringBuffer sb = new StringBuffer();
					// The default address is saved as "name,sex,address,tel", for example
					// "A,先生,B,C".
					sb.append(info.name).append(",").append(info.sex).append(",").append(info.address).append(",").append(info.tel);
					SharedPreferencesUtil.setDefaultAddressInfo(SelectAddressActivity.this, sb.toString());
					Intent data = new Intent();
					// The caller receives address and tel joined by "/" plus the name, under
					// result code 1.
					data.putExtra("address", info.address + "/" + info.tel);
					data.putExtra("name", info.name);
					SelectAddressActivity.this.setResult(1, data);
					SelectAddressActivity.this.finish();
				}
			}
		});
		v.findViewById(R.id.button_select_address_add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(SelectAddressActivity.this,EditAddressActivity.class);
				// Request code 1 tells onActivityResult to append the returned address; request
				// code 2 would instead overwrite the row at mUpdateIndex.
				SelectAddressActivity.this.startActivityForResult(intent, 1);
			}
		});
		// Swaps the loading placeholder for the filled list.
		findViewById(R.id.address_main_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.loadinglayout).setVisibility(View.GONE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 carries an AddressInfo under "data"; any other result, such as a
		// cancelled edit, is ignored.
		if(resultCode == 1){
			AddressInfo info = (AddressInfo) data.getSerializableExtra("data");
			if(requestCode == 1){
				mAdapter.addData(info);
			}else if(requestCode == 2){
				mAdapter.updateData(info);
			}
		}
	}
	
	/**
	 * Adapter over the address list whose rows are SlideView wrappers. Clicking a row's holder
	 * view asks to delete that address.
	 */
	private class DataListAdapter extends BaseAdapter implements View.OnClickListener{

		private ArrayList<AddressInfo> mData;
		public DataListAdapter(Context aContext,ArrayList<AddressInfo> aData){
			mData = aData;
		}
		
		public int getCount() {
			return mData == null? 0 : mData.size();
		}

		public Object getItem(int i) {
			return mData.get(i);
		}

		public long getItemId(int i) {
			return i;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
	        SlideView slideView = (SlideView) convertView;
	        if (slideView == null) {
	        	View itemView = View.inflate(SelectAddressActivity.this, R.layout.component_address_item, null);
	            slideView = new SlideView(SelectAddressActivity.this);
	            slideView.setContentView(itemView);
	            slideView.setOnSlideListener(SelectAddressActivity.this);
	        }
	        // A recycled row may still be slid open, so it is closed before new data is bound to
	        // it.
	        slideView.shrink();

	        AddressInfo info = (AddressInfo) getItem(position);
	        TextView nameText = (TextView) slideView.findViewById(R.id.item_text_name);
			nameText.setText(info.name);
			TextView telText = (TextView) slideView.findViewById(R.id.item_text_tel);
			telText.setText(info.tel);
			TextView addressText = (TextView) slideView.findViewById(R.id.item_text_address);
			addressText.setText(info.address);
			
			// The tag carries the row position that onClick reads back. It is reset on every bind
			// because recycled views change position.
			slideView.findViewById(R.id.holder).setTag(position);
			slideView.findViewById(R.id.holder).setOnClickListener(this);
	        return slideView;
		}
		
		public void addData(AddressInfo aInfo){
			if(mData == null){
				mData = new ArrayList<AddressInfo>();
			}
			mData.add(aInfo);
			notifyDataSetChanged();
		}
		
		public void updateData(AddressInfo aInfo){
			// Edits the row last chosen through its holder in place, so the list keeps its order.
			AddressInfo info = mData.get(mUpdateIndex);
			info.name = aInfo.name;
			info.sex = aInfo.sex;
			info.address = aInfo.address;
			info.tel = aInfo.tel;
			notifyDataSetChanged();
		}
		
		public void deleteData(int index){
			if(mData != null){
				mData.remove(index);
			}
			notifyDataSetChanged();
		}

		/**
		 * Row index shared by updateData, the delete request and the deleteData call in that
		 * request's reply.
		 */
		private int mUpdateIndex;
		public void onClick(View v) {
			mUpdateIndex = Integer.parseInt(v.getTag().toString());
			// The dialog is 3.5/4 of the screen width, for example 1080 px gives 945 px.
			int w = (int) (mService.getDataWrapContext().getScreenWidth() * 3.5 / 4);
			WwjDialog dialog = new WwjDialog(SelectAddressActivity.this, R.style.MyDialog, w);
			dialog.show();
			dialog.setMessage("确定要删除该联系方式？");
			dialog.setButton1Text("取消");
			dialog.setButton2Text("确定");
			// Only the confirm button ("确定") sends the delete.
			dialog.setOnButton2Click(new View.OnClickListener(){
				public void onClick(View button) {
					// Replaces mDataWrap so that onDestroy closes this request; the id comes from
					// the chosen row.
					mDataWrap = new DataWrap(SelectAddressActivity.this,mService.getDataWrapContext(),mService.getDataWrapContext(),"/Capi/myAddressDelete","id=" + mData.get(mUpdateIndex).id);
					mDataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener(){
						public void OnMessageHandler(Object sender, Message msg) {
							DataWrap datawrap = (DataWrap)msg.obj;
							if(datawrap.getCommandType().equals("/Capi/myAddressDelete")){
								if (msg.what == 1) {
									// The row is removed locally only when the server reports
									// status "0".
									if ("0".equals(datawrap.getStatus())) {
										deleteData(mUpdateIndex);
									}
								}else{
									Toast.makeText(SelectAddressActivity.this, datawrap.getError(), Toast.LENGTH_SHORT).show();
								}
							}
							// The loading dialog is dismissed for every reply this listener gets,
							// whether it succeeded or failed.
							mLoadingDialog.dismiss();
						}
					});
					mDataWrap.obtain();
					mLoadingDialog.show();
				}
			});
		}
		
	}

	/**
	 * msg.what 1 means a reply arrived, and status "0" then builds the list. Any other what shows
	 * the error and closes the screen, since there is nothing to show. A non-"0" status with what
	 * 1 leaves the loading layout in place.
	 */
	public void OnMessageHandler(Object sender, Message msg) {
		DataWrap datawrap = (DataWrap)msg.obj;
		if(datawrap.getCommandType().equals("/Capi/myAddress")){
			if (msg.what == 1) {
				if ("0".equals(datawrap.getStatus())) {
					initView(datawrap.getDataNodes());
				}
			}else{
				Toast.makeText(this, datawrap.getError(), Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		if(mDataWrap != null){
			mDataWrap.closeTask();
		}
		// Matches the bindService call in onCreate.
		this.unbindService(mConnection);
		super.onDestroy();
	}

	private SlideView mLastSlideViewWithStatusOn;
	/**
	 * Keeps at most one row slid open. Any other open row closes when a row slides, and a row
	 * reaching SLIDE_STATUS_ON becomes the remembered one.
	 */
	public void onSlide(View view, int status) {
		if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
        }
		if (status == SlideView.SLIDE_STATUS_ON) {
			mLastSlideViewWithStatusOn = (SlideView) view;
        }
	}
}
