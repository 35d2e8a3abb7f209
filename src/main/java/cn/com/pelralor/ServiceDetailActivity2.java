/*
 * Shows one service's details and starts an order for it. Binding to WwjService leads to
 * onServiceConnected, which requests "/Capi/serviceDetail2" for the intent's id; OnMessageHandler
 * gets the reply, and on status "0" initView fills the screen and wires its buttons, while a
 * failed reply shows a reload panel that repeats the same request. The time and server pickers are
 * separate activities whose results onActivityResult stores in serveTime and mServerID. The order
 * button checks those fields and the contact fields before forwarding them to
 * ServiceOrderActivity.
 */
package cn.com.pelralor;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.service.WwjService;
import cn.com.pelralor.ui.component.FlowLayout;
import cn.com.pelralor.utils.SharedPreferencesUtil;

import com.drameria.data.DataWrap;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataServiceConnection;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;
import com.drameria.utils.KitkatUtils;

import java.util.ArrayList;

public class ServiceDetailActivity2 extends Activity implements DataServiceConnection.IConnectedListener,OnMessageHandlerListener{
	
	private WwjService mService;
	private DataWrap mDataWrap;
	private DataServiceConnection mConnection;
	private String mID;
	private String mTitle;
	private String mServerID;
	private String mName;
	/**
	 * Index of the selected type, both in typeList and among the chips in the FlowLayout; it
	 * starts at 0, matching the first chip that initView marks selected.
	 */
	private int mSelectTypeIndex;
	
	/**
	 * Request codes that let onActivityResult tell which launched activity is answering.
	 */
	private final int TO_SELECT_SERVER = 1;
	private final int TO_SELECT_PRETIME = 2;
	private final int TO_PAY = 3;
	private TextView mTextView_address;
	private TextView mTextView_tel;
	private TextView mTextView_name;
	/**
	 * The "value" extra from the time picker; it stays null until a time is picked, and the order
	 * button refuses to proceed while it is null.
	 */
	private String serveTime;
	/**
	 * Kept from the reply so the picker click handlers can hand them on later.
	 */
	private TreeNode mPreorderTimeNode;
	private TreeNode mServerNode;
	
	/**
	 * Filled once by initView in reply order, so a chip's tag is also its index here.
	 */
	private ArrayList<Type> typeList = new ArrayList<ServiceDetailActivity2.Type>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_detail2);
		
		// Stays empty until the server picker returns; it is forwarded as "server_id" even when
		// empty.
		mServerID = "";
		mConnection = new DataServiceConnection(this);
		Intent intent=new Intent(this,WwjService.class);
		// Binding passes the service through mConnection to onServiceConnected, where the detail
		// request starts; starting it as well keeps it running after this activity unbinds.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		startService(intent);
		
		// Read here, before any connection callback, because onServiceConnected builds the request
		// query from mID.
		mID = getIntent().getStringExtra("id");
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});	
	}
	
	/**
	 * Runs only for a successful reply with status "0"; every value comes from paths under
	 * "response.data" or "response.default".
	 */
	private void initView(TreeNodes data){
		mPreorderTimeNode = data.returnTreeNode("response.data.serve_timelist");
		mServerNode = data.returnTreeNode("response.data.serverlist");
		
		TreeNode typeNode = data.returnTreeNode("response.data.typelist");
		if(typeNode!=null) {
			// Each child of typelist becomes one Type from its "id", "name" and "price" children.
			for(int i=0;i<typeNode.getSubNodes().size();i++) {
				Type type = new Type();
				type.id = typeNode.getSubNodes().getTreeNode(i).getSubNodes().getTreeNode("id");
				type.name = typeNode.getSubNodes().getTreeNode(i).getSubNodes().getTreeNode("name");
				type.price = typeNode.getSubNodes().getTreeNode(i).getSubNodes().getTreeNode("price");
				typeList.add(type);
			}
		}
		
		mTitle = data.getTreeNode("response.data.name");
		TextView txt = (TextView)findViewById(R.id.title);
		txt.setText(mTitle);
		
		findViewById(R.id.to_select_pretime).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The time picker opens only if the reply had a serve_timelist node, while the
				// server picker below opens even when mServerNode is null.
				if(mPreorderTimeNode!=null) {
					Intent intent = new Intent(ServiceDetailActivity2.this, SelectPreTimeActivity2.class);
					intent.putExtra("data", mPreorderTimeNode);
					startActivityForResult(intent, TO_SELECT_PRETIME);
				}
			}
		});
		findViewById(R.id.to_select_server).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ServiceDetailActivity2.this, ServerActivity.class);
				intent.putExtra("data", mServerNode);
				startActivityForResult(intent, TO_SELECT_SERVER);
			}
		});
		
		mTextView_address = (TextView)findViewById(R.id.service_d_edit_address);
		mTextView_tel = (TextView)findViewById(R.id.service_d_edit_tel);
		mTextView_name = (TextView)findViewById(R.id.service_d_edit_name);
		
		// Use the server's default address, otherwise fall back to the locally saved one
		String address = data.getTreeNode("response.default.address");
		// Treats null, the literal text "null" and the empty string all as no address.
		if(address == null || "null".equals(address) || "".equals(address)){
			address = SharedPreferencesUtil.getDefaultAddressInfo(this);
			if(address != null){
				// The saved address is split on commas and only fields 0, 2 and 3 are used, as
				// name, address and phone; for example "n,x,a,t" gives name n, address a and phone
				// t.
				String [] addressFields = address.split(",");
				mTextView_address.setText(addressFields[2]);
				mTextView_tel.setText(addressFields[3]);
				mTextView_name.setText(addressFields[0]);
			}
		}else{
			mTextView_address.setText(address);
			mTextView_tel.setText(data.getTreeNode("response.default.tel"));
		}
		mName = data.getTreeNode("response.default.name");
		// A server-sent name overrides the name taken from the saved address, unless it is
		// missing, the literal "null" or empty.
		if(mName != null && !"null".equals(mName) && !"".equals(mName)){
			mTextView_name.setText(mName);
		}
		
		FlowLayout fl = (FlowLayout)findViewById(R.id.service_detail_type_layout);
		// Converts 10dp to pixels for the chip gaps, e.g. 20px at a density of 2.0.
		int space = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		fl.setHorizontalSpacing(space);
		fl.setVerticalSpacing(space);
		
		for(int i=0;i<typeList.size();i++) {
			View view = View.inflate(ServiceDetailActivity2.this, R.layout.component_service_type_item, null);
			fl.addView(view);
			// The tag carries the chip's index, which the click handler reads back with parseInt.
			view.setTag(i);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = Integer.parseInt(v.getTag().toString());
					// Clicking the already selected chip does nothing; otherwise the previous chip
					// is found by child index, which relies on chips being added in typeList
					// order.
					if(index!= mSelectTypeIndex) {
						fl.getChildAt(mSelectTypeIndex).setSelected(false);
						v.setSelected(true);
						TextView txt = (TextView)findViewById(R.id.service_detail_price);
						txt.setText("￥"+typeList.get(index).price);
						mSelectTypeIndex = index;
					}
				}
			});
			TextView typeText = (TextView)view;
			typeText.setText(typeList.get(i).name);
			// Preselects the first chip to agree with mSelectTypeIndex being 0 and the price set
			// just below.
			if(i==0) view.setSelected(true);
		}
		
		if(typeList.size()>0) {
			TextView priceText = (TextView)findViewById(R.id.service_detail_price);
			priceText.setText("￥"+typeList.get(0).price);
		}
		
		WebView webview = (WebView)findViewById(R.id.service_detail_info);
		webview.getSettings().setDefaultTextEncodingName("UTF-8");
		// The description is HTML from the reply, loaded as a string rather than a URL.
		webview.loadData(data.getTreeNode("response.data.info"),"text/html; charset=UTF-8", null);
		
		TextView frequency = (TextView)findViewById(R.id.service_detail_frequency);
		String saleSum = data.getTreeNode("response.data.sale_sum");
		String text = "服务过 "+saleSum+" 人";
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		ForegroundColorSpan foreOne = new ForegroundColorSpan(getResources().getColor(R.color.color12)); 
		// The span starts at 4, the length of the prefix before the count, and covers the count:
		// for saleSum "25" it colours characters 4 and 5.
		builder.setSpan(foreOne, 4, 4+saleSum.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);  
		frequency.setText(builder);
		
		findViewById(R.id.service_detail_order).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A status of "logout" sends the user to log in instead of ordering.
				if(SharedPreferencesUtil.getLoginStatus(ServiceDetailActivity2.this).equals("logout")){
					Intent intent = new Intent(ServiceDetailActivity2.this, LoginActivity2.class);
					ServiceDetailActivity2.this.startActivity(intent);
					Toast.makeText(ServiceDetailActivity2.this, "请先登录，再进行该操作", Toast.LENGTH_SHORT).show();
				}else{
					// Reads the visible texts, so the order uses whatever initView filled in.
					String address = mTextView_address.getText().toString();
					String name = mTextView_name.getText().toString();
					String tel = mTextView_tel.getText().toString();
					// Checks run in order: contact fields, then type data, then time, each showing
					// its own toast and stopping at the first failure.
					if("".equals(address) || "".equals(tel) || "".equals(name)) {
						Toast.makeText(ServiceDetailActivity2.this, "请填写完整信息", Toast.LENGTH_SHORT).show();
						return;
					}
					if(typeList.size() == 0) {
						Toast.makeText(ServiceDetailActivity2.this, "该服务类型数据有误，暂时无法下单", Toast.LENGTH_SHORT).show();
						return;
					}
					if(serveTime == null) {
						Toast.makeText(ServiceDetailActivity2.this, "请选择预定时间", Toast.LENGTH_SHORT).show();
						return;
					}
					Intent intent = new Intent(ServiceDetailActivity2.this, ServiceOrderActivity.class);
					intent.putExtra("id", mID);
					intent.putExtra("address", address);
					intent.putExtra("tel", tel);
					intent.putExtra("name", name);
					// Uses the id of the type that is currently selected.
					intent.putExtra("type_id", typeList.get(mSelectTypeIndex).id);
					intent.putExtra("pretime", serveTime);
					intent.putExtra("server_id",mServerID);
					startActivityForResult(intent, TO_PAY);
				}
			}
		});
		
		TextView txt1 = (TextView)findViewById(R.id.service_detail_server);
		String text1 = "选择服务人员(默认系统推荐)";
		SpannableStringBuilder builder1 = new SpannableStringBuilder(text1);
		ForegroundColorSpan foreOne1 = new ForegroundColorSpan(getResources().getColor(R.color.color13)); 
		// Colours from index 6 to the end, which is the bracketed part after the six-character
		// label.
		builder1.setSpan(foreOne1, 6, text1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);  
		txt1.setText(builder1);
		
		// Replaces the loading view with the content only once everything above is set.
		findViewById(R.id.loadinglayout).setVisibility(View.GONE);
		findViewById(R.id.linearLayout1).setVisibility(View.VISIBLE);
		findViewById(R.id.reload).setVisibility(View.GONE);
	}
	
	@Override
	public void onServiceConnected(Service service) {
		mService = (WwjService) service;
		// The same command and "id=" query are rebuilt by the reload button.
		mDataWrap=new DataWrap(this, mService.getDataWrapContext(), mService.getDataWrapContext(),
				"/Capi/serviceDetail2", "id="+mID);
		mDataWrap.setOnMessageHandlerListener(this);
		// The reply arrives asynchronously in OnMessageHandler, which this class registered just
		// above.
		mDataWrap.obtain();
	}

	@Override
	protected void onResume() {
		super.onResume();
		KitkatUtils.toggleHideyBar(this);
	}
	
	@Override
	public void OnMessageHandler(Object sender, Message msg) {
		DataWrap wrap=(DataWrap) msg.obj;
		// Only replies for this command are handled.
		if (wrap.getCommandType().equals("/Capi/serviceDetail2")) {
			// what == 1 is success; a successful reply with a status other than "0" leaves the
			// loading view showing.
			if(msg.what==1){
				if("0".equals(wrap.getStatus())){
					initView(wrap.getDataNodes());
				}
			}else{
				findViewById(R.id.loadinglayout).setVisibility(View.GONE);
				findViewById(R.id.linearLayout1).setVisibility(View.GONE);
				View v = findViewById(R.id.reload);
				v.setVisibility(View.VISIBLE);
				// Reload replaces mDataWrap with a fresh request that uses the same arguments.
				v.findViewById(R.id.btn_reload).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						findViewById(R.id.loadinglayout).setVisibility(View.VISIBLE);
						findViewById(R.id.linearLayout1).setVisibility(View.GONE);
						findViewById(R.id.reload).setVisibility(View.GONE);
						mDataWrap=new DataWrap(ServiceDetailActivity2.this, mService.getDataWrapContext(), mService.getDataWrapContext(),
								"/Capi/serviceDetail2", "id="+mID);
						mDataWrap.setOnMessageHandlerListener(ServiceDetailActivity2.this);
						mDataWrap.obtain();
					}
				});
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Closes any pending request before unbinding.
		if (mDataWrap != null)
			mDataWrap.closeTask();
		unbindService(mConnection);
		super.onDestroy();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == TO_SELECT_PRETIME) {
			// Result code 1 means a time was picked: "time" is shown on screen and "value" is kept
			// for the order.
			if(resultCode == 1) {
				TextView view = (TextView)findViewById(R.id.service_detail_pretime);
				view.setText(data.getStringExtra("time"));
				serveTime = data.getStringExtra("value");
			}
		} else if(requestCode == TO_SELECT_SERVER) {
			if(resultCode == 1) {
				mServerID = data.getStringExtra("id");
				TextView view = (TextView)findViewById(R.id.service_detail_server);
				view.setText(data.getStringExtra("server"));
			}
		} else if(requestCode == TO_PAY) {
			// After a successful order, opens the service order list and finishes so Back does not
			// return here.
			if(resultCode == 1) {
				Intent intent = new Intent(this, OrderActivity.class);
				intent.putExtra("type", "service");
				startActivity(intent);
				finish();
			}
		}
	}
	
	/**
	 * Holds values as strings straight from the reply; price is shown after a yuan sign.
	 */
	private class Type {
		public String id;
		public String name;
		public String price;
	}
}
