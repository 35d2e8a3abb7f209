/*
 * Shows a service order for payment, applies score and coupon deductions, and submits it with the
 * chosen payment method. Binding WwjService leads to onServiceConnected, which requests the order
 * either by order id (/Capi/serviceGetConfirm, when the "from" extra is "toPay") or from the
 * booking extras (/Capi/serviceOrder2). OnMessageHandler passes that response to initView, which
 * fills the page and wires the score checkbox, coupon dialog and payment rows, all of which
 * recompute the payable amount through setPrice. The submit button sends /Capi/serviceConfirm; its
 * success either finishes at once through mHandler message 0 or hands off to WXPay or TaobaoPay,
 * whose outcomes come back through CallReceiver or mHandler message 101.
 */
package cn.com.pelralor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.dialog.LoadingDialog;
import cn.com.pelralor.pay.Result;
import cn.com.pelralor.pay.TaobaoPay;
import cn.com.pelralor.pay.WXPay;
import cn.com.pelralor.service.WwjService;

import com.drameria.data.DataWrap;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataServiceConnection;
import com.drameria.service.context.DataWrapContext;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;
import com.drameria.utils.KitkatUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigDecimal;

/**
 * Acts as both the service-connection listener, so the first request waits for the bound service,
 * and the single receiver of every DataWrap result, told apart by command type.
 */
public class ServiceOrderActivity extends Activity implements DataServiceConnection.IConnectedListener,
				OnMessageHandlerListener{
	
	private LoadingDialog mLoadingDialog;
	private WwjService mService;
	private DataServiceConnection mConnection;
	private DataWrapContext mDataWrapContext;
	private CallReceiver mCallReceiver;
	private DataWrap mDataWrap;
	
	/**
	 * Filled from the load response and sent back as "id" when the order is confirmed.
	 */
	private String mOrderID;
	/**
	 * Kept after initView so setPrice can look up the selected coupon's price by its id.
	 */
	private TreeNode mCouponListNode;
	/**
	 * Stays null until a payment row or the server default sets it; the submit button refuses to
	 * send while it is null.
	 */
	private String mPaymethod;
	/**
	 * Base amount for every setPrice recompute and the threshold the wallet balance is checked
	 * against.
	 */
	private float mOriginalPrice;
	private String mCouponID;//已选时用,未选为null

	/**
	 * Stays 0 when the balance is missing or not numeric, and grows after a recharge in
	 * onActivityResult.
	 */
	private float mWallet;
	private WXPay mWXPay;
	private TaobaoPay mTaobaoPay;
	private IWXAPI mApi; 
	
	private int mHasScore = 0;//用户拥有的积分
	private int mUsedScore = 0;//用户本次消费的积分
	/**
	 * Amount left after deductions; the score checkbox caps its deduction at it, and a confirmed
	 * order with this at 0 skips the payment SDKs.
	 */
	private float mShouldPayPrice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_order);
		
		// Nothing about the order is requested here; the first request is sent from
		// onServiceConnected once the bind completes.
		mConnection = new DataServiceConnection(ServiceOrderActivity.this);
		Intent intent = new Intent(ServiceOrderActivity.this, WwjService.class);
		bindService(intent,mConnection, Context.BIND_AUTO_CREATE);
		startService(intent);
		
		// Listens for the pay-result broadcast, whose "code" extra is 0 on success; it is
		// unregistered in onDestroy.
		mCallReceiver = new CallReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PayCallReceiver");
		registerReceiver(mCallReceiver, filter);
		
		mApi =  WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		mApi.registerApp("YOUR_WX_APP_ID");
		
		// Shown while /Capi/serviceConfirm is in flight and dismissed when its result arrives.
		mLoadingDialog = new LoadingDialog(this);
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ServiceOrderActivity.this.finish();
			}
		});
	}
	
	/**
	 * Reads the /Capi/serviceOrder2 layout, with the id under response.order.id and the price
	 * under response.order.price; a missing or non-numeric price makes Float.parseFloat throw.
	 * mShouldPayPrice starts equal to the base so the score checkbox has a cap before any
	 * deduction.
	 */
	private void initFromConfirm(TreeNodes aNodes){
		mOrderID = aNodes.getTreeNode("response.order.id");
		
		TextView textview1 = (TextView)findViewById(R.id.service_order_address);
		textview1.setText(aNodes.getTreeNode("response.order.customer_address")+"/"+aNodes.getTreeNode("response.order.customer_tel"));
		TextView textview2 = (TextView)findViewById(R.id.service_order_preorder_time);
		String pretime = aNodes.getTreeNode("response.order.preorder_time");
		textview2.setText(pretime);
		TextView textview3= (TextView)findViewById(R.id.service_order_title);
		textview3.setText(aNodes.getTreeNode("response.order.title"));
		TextView textview4 = (TextView)findViewById(R.id.service_order_price);
		mOriginalPrice = Float.parseFloat(aNodes.getTreeNode("response.order.price"));
		mShouldPayPrice = mOriginalPrice;
		textview4.setText("￥"+mOriginalPrice);
	
	}
	
	
	/**
	 * Same as initFromConfirm but for the /Capi/serviceGetConfirm layout, where the id is
	 * response.order_id, the title order_title and the price original_price.
	 */
	private void initFromGetConfirm(TreeNodes aNodes){
		mOrderID = aNodes.getTreeNode("response.order_id");
		
		TextView textview1 = (TextView)findViewById(R.id.service_order_address);
		textview1.setText(aNodes.getTreeNode("response.order.customer_address")+"/"+aNodes.getTreeNode("response.order.customer_tel"));
		TextView textview2 = (TextView)findViewById(R.id.service_order_preorder_time);
		String pretime = aNodes.getTreeNode("response.order.preorder_time");
		textview2.setText(pretime);
		TextView textview3 = (TextView)findViewById(R.id.service_order_title);
		textview3.setText(aNodes.getTreeNode("response.order.order_title"));
		TextView textview4 = (TextView)findViewById(R.id.service_order_price);
		mOriginalPrice = Float.parseFloat(aNodes.getTreeNode("response.order.original_price"));
		mShouldPayPrice = mOriginalPrice;
		textview4.setText("￥"+mOriginalPrice);
	}
	

	/**
	 * Fills the whole page from a load response; it branches on the same "from" extra as
	 * onServiceConnected so the keys match the request that was sent.
	 */
	private void initView(TreeNodes aNodes){
		
		if("toPay".equals(getIntent().getStringExtra("from"))){
			initFromGetConfirm(aNodes);
		}else{
			initFromConfirm(aNodes);
		}
		
		//可用积分		
		if("不支持抵扣".equals(aNodes.getTreeNode("response.score_discount"))){
			findViewById(R.id.service_order_score_layout).setVisibility(View.GONE);
		}else{
			findViewById(R.id.service_order_score_layout).setVisibility(View.VISIBLE);
			
			TextView textview5 = (TextView)findViewById(R.id.service_order_score);
			String score = aNodes.getTreeNode("response.customer_has.score");
			if(score != null){
				// A non-numeric score is only logged and leaves mHasScore at 0.
				try{
					mHasScore = Integer.parseInt(score);
				}catch(Exception e){
					e.printStackTrace();
				}
				
				// 100 points count as one unit of money, so 250 points show as 2.5.
				textview5.setText("你有"+mHasScore+"颗蜜糖最多可以抵扣"+mHasScore/100f+"元;");
				
			}else{
				textview5.setText("你有0颗蜜糖最多可以抵扣0元;");
			}
			
			CheckBox checkBox = (CheckBox)findViewById(R.id.service_order_score_used);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						// Nothing is left to pay, so no points are consumed and the price is not
						// recomputed.
						if(mShouldPayPrice == 0){
							Toast.makeText(ServiceOrderActivity.this, "已使用优惠券抵扣所有费用", Toast.LENGTH_SHORT).show();
							return;
						}
						buttonView.setSelected(isChecked);
						
						// Points needed are rounded up so the deduction covers the whole amount:
						// with 500 points and 3.25 to pay, 325.0 has no fraction and 325 points
						// are used; with 0.333 to pay, 33.3 becomes 34 points. With fewer points
						// than the amount, all of them are used.
						float scorePrice = mHasScore*1f/100;
						
						if(scorePrice > mShouldPayPrice){
							float tmpScore1 = mShouldPayPrice*100;
							int tmpScore2 = (int)tmpScore1;
							
							if(tmpScore1 - tmpScore2 == 0){
								mUsedScore = tmpScore2;
							}else{
								mUsedScore = tmpScore2+1;
							}
							
						}else{
							mUsedScore = mHasScore;
						}
					}else{
						buttonView.setSelected(isChecked);
						mUsedScore = 0;
					}
					
					// Type 1 keeps the selected coupon and applies it again after the score
					// deduction.
					setPrice(1);
				}
			});
		}
		
		
		//可用优惠券
		mCouponListNode = aNodes.returnTreeNode("response.customer_has.couponlist");
		// The coupon dialog is only wired when the list has entries; otherwise the row just says
		// no coupons are available.
		if(mCouponListNode != null && mCouponListNode.getSubNodes().size()>0){
			
			findViewById(R.id.layout_service_order_1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int count = mCouponListNode.getSubNodes().size();
					
					// Slot 0 is the "no coupon" choice with a null id, so the dialog's index maps
					// straight into couponIds; two coupons give arrays of length 3.
					final String couponNames[] = new String[count+1];
					final String couponIds[] = new String[count+1];
					couponNames[0] = "不用优惠券";
					couponIds[0] = null;
					
					for(int i=0;i<count;i++){
						TreeNode node = mCouponListNode.getSubNodes().getTreeNode(i);
						couponNames[i+1] = node.getSubNodes().getTreeNode("name");
						couponIds[i+1] = node.getSubNodes().getTreeNode("id");
					}
					
					//弹出优惠券选择窗口
					AlertDialog.Builder builder = new AlertDialog.Builder(ServiceOrderActivity.this);
					builder.setTitle("选择优惠券");
					
					builder.setItems(couponNames,new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							TextView textview = (TextView)findViewById(R.id.service_order_coupon);
							
							if(which == 0){
								textview.setText("你尚未使用优惠券");
							}else{
								textview.setText(couponNames[which]);
							}
							
							// Type 2 lets setPrice drop this coupon again if the points already
							// cover the full price.
							mCouponID = couponIds[which];
							setPrice(2);
						}
					});
					
					builder.show();
				}
			});
			
		}else{
			TextView textview = (TextView)findViewById(R.id.service_order_coupon);
			textview.setText("没有可用的优惠券");
		}
		
		
		//支付方式
		TreeNode pay_methodNode = aNodes.returnTreeNode("response.pay_methodlist");
		if(pay_methodNode != null){
			TreeNodes pay_methodNodes = pay_methodNode.getSubNodes();
			
			// Each value in pay_methodlist makes its row visible and gives it the shared click
			// listener; unknown values are ignored.
			for(int i=0;i<pay_methodNodes.size();i++){
				String value = pay_methodNodes.getTreeNode(i).value;
				
				if("wechat".equals(value)){
					View view = findViewById(R.id.relativeLayout3);
					view.setVisibility(View.VISIBLE);
					view.setOnClickListener(mOnPaymethodClickListener);
				}else if("alipay".equals(value)){
					View view = findViewById(R.id.relativeLayout4);
					view.setVisibility(View.VISIBLE);
					view.setOnClickListener(mOnPaymethodClickListener);
				}else if("delivery".equals(value)){
					View view = findViewById(R.id.relativeLayout5);
					view.setVisibility(View.VISIBLE);
					view.setOnClickListener(mOnPaymethodClickListener);
				}else if("wallet".equals(value)){
					View view = findViewById(R.id.relativeLayout2);
					view.setVisibility(View.VISIBLE);
					view.setOnClickListener(mOnPaymethodClickListener);
					
					//tag "0" 表示余额足够可直接支付，"1" 表示需先充值
					try{
						// A failed parse leaves the balance at its previous value, 0 on first
						// load.
						mWallet = Float.parseFloat(aNodes.getTreeNode("response.customer_has.wallet"));
					}catch(Exception e){}
					
					// Compared with the undiscounted price: a balance of 50 against a price of 30
					// tags the row "0" and preselects the wallet.
					if(mWallet >= mOriginalPrice){
						view.setTag("0");
						TextView tv1 = (TextView)view.findViewById(R.id.textView4);
						TextView tv2 = (TextView)view.findViewById(R.id.textView4_desc);
						tv1.setText("帐户余额支付");
						tv2.setText("帐户余额"+mWallet+"元");
						setPaymethod("wallet");
					}else{
						view.setTag("1");
					}
					
				}else if("shoppay".equals(value)){
					View view = findViewById(R.id.relativeLayout6);
					view.setVisibility(View.VISIBLE);
					view.setOnClickListener(mOnPaymethodClickListener);
				}
			}
			
			// Applied after the loop, so a server default overrides the wallet preselection; null
			// and empty values are skipped.
			String default_paymethod = aNodes.getTreeNode("response.default.pay_method");
			if(!"".equals(default_paymethod)&&default_paymethod != null){
				setPaymethod(default_paymethod);
			}
		}
		
		// Starts at the base price; only later score or coupon changes call setPrice.
		TextView textview7 = (TextView)findViewById(R.id.service_order_final_price);
		textview7.setText("￥"+mOriginalPrice);
		
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mPaymethod == null){
					Toast.makeText(ServiceOrderActivity.this, "请选择支付方式", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The coupon id rides inside the score parameter, so a chosen coupon 7 with no
				// points sends "score=0&coupon_id=7".
				String couponUrl = (mCouponID == null) ? "" : "&coupon_id="+mCouponID; 
				// Replacing mDataWrap means onDestroy closes only the most recent request.
				mDataWrap = new DataWrap(ServiceOrderActivity.this, mDataWrapContext, mDataWrapContext,
							"/Capi/serviceConfirm",
							"id="+mOrderID,
							"pay_method="+mPaymethod,
							"score="+mUsedScore+couponUrl);
				mDataWrap.setOnMessageHandlerListener(ServiceOrderActivity.this);
				mDataWrap.obtain();
				mLoadingDialog.show();
			}
		});
		
		
		// The content is revealed and the loading layout hidden only after a successful load
		// response.
		findViewById(R.id.scrollView1).setVisibility(View.VISIBLE);	
		findViewById(R.id.layout_service_order_2).setVisibility(View.VISIBLE);	
		findViewById(R.id.loadinglayout).setVisibility(View.GONE);
	}
	
	
	
	@Override
	public void onServiceConnected(Service aService) {
		// The cast assumes the connected service is the WwjService bound in onCreate.
		mService = (WwjService) aService;
		mDataWrapContext = mService.getDataWrapContext();
		
		// The pay helpers are built here because WXPay needs the service's openID and TaobaoPay
		// reports to mHandler with message 101.
		mWXPay = new WXPay(mApi);
		mWXPay.setOpenID(mService.getDataWrapContext().getOpenID());
		
		mTaobaoPay = new TaobaoPay(this, mHandler);
		
		// An existing order is fetched again by its "order_id" extra; otherwise a new order is
		// created from the booking extras.
		if("toPay".equals(getIntent().getStringExtra("from"))){
			String order_id = getIntent().getStringExtra("order_id");
			
			mDataWrap = new DataWrap(this, mDataWrapContext, mDataWrapContext,
					"/Capi/serviceGetConfirm",
					"id="+order_id);
			mDataWrap.setOnMessageHandlerListener(this);
			mDataWrap.obtain();
		}else{
			String id = getIntent().getStringExtra("id");
			String server_id = getIntent().getStringExtra("server_id");
			String address = getIntent().getStringExtra("address");
			String tel = getIntent().getStringExtra("tel");
			String pretime = getIntent().getStringExtra("pretime");
			String name = getIntent().getStringExtra("name");
			String type_id = getIntent().getStringExtra("type_id");
			
			mDataWrap = new DataWrap(this, mDataWrapContext, mDataWrapContext,
					"/Capi/serviceOrder2",
					"id="+id,
					"address="+address+((server_id == null) ? "" : ("&server_id="+server_id)),
					"serve_time_value="+pretime,
					"tel="+tel,
					"name="+name,
					"type_id="+type_id,
					"remark="+getIntent().getStringExtra("remark"));
			mDataWrap.setOnMessageHandlerListener(this);
			mDataWrap.obtain();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Clearing stop lets CallReceiver act on pay results again while the screen is visible.
		KitkatUtils.toggleHideyBar(this);
		stop = false;
	}
	
	private boolean stop;
	@Override
	protected void onStop() {
		super.onStop();
		stop = true;
	}
	
	/**
	 * Shared by all payment rows; the wallet row selects the wallet only when tagged "0",
	 * otherwise it opens RechargeActivity with request code 1, handled in onActivityResult.
	 */
	private View.OnClickListener mOnPaymethodClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch(view.getId()){
			case R.id.relativeLayout2:
				if("0".equals(view.getTag())){
					setPaymethod("wallet");
				}else{
					Intent intent = new Intent(ServiceOrderActivity.this, RechargeActivity.class);
					startActivityForResult(intent, 1);
				}
				break;
			case R.id.relativeLayout3:
				setPaymethod("wechat");
				break;
			case R.id.relativeLayout4:
				setPaymethod("alipay");
				break;
			case R.id.relativeLayout5:
				setPaymethod("delivery");
				break;
			case R.id.relativeLayout6:
				setPaymethod("shoppay");
				break;
			}
		}
	};
	
	/**
	 * Unticks the icon of the current method before ticking the new one, so at most one icon shows
	 * as ticked. Choosing delivery unchecks and hides the score checkbox; the uncheck fires its
	 * listener, which resets mUsedScore to 0 and recomputes the price. An unrecognised method
	 * ticks nothing but is still stored.
	 */
	private void setPaymethod(String method){
		if("wechat".equals(mPaymethod)){
			ImageView imageView = (ImageView)findViewById(R.id.imageView_check2);
			imageView.setImageResource(R.drawable.checkbox_off2);
		}else if("alipay".equals(mPaymethod)){
			ImageView imageView = (ImageView)findViewById(R.id.imageView_check3);
			imageView.setImageResource(R.drawable.checkbox_off2);
		}else if("delivery".equals(mPaymethod)){
			ImageView imageView = (ImageView)findViewById(R.id.imageView_check4);
			imageView.setImageResource(R.drawable.checkbox_off2);
		}else if("wallet".equals(mPaymethod)){
			ImageView imageView = (ImageView)findViewById(R.id.imageView_check1);
			imageView.setImageResource(R.drawable.checkbox_off2);
		}else if("shoppay".equals(mPaymethod)){
			ImageView imageView = (ImageView)findViewById(R.id.imageView_check5);
			imageView.setImageResource(R.drawable.checkbox_off2);
		}
		
		if("wechat".equals(method)){
			ImageView imageView = (ImageView)findViewById(R.id.imageView_check2);
			imageView.setImageResource(R.drawable.checkbox_on2);
			
			CheckBox checkBox = (CheckBox)findViewById(R.id.service_order_score_used);
			checkBox.setVisibility(View.VISIBLE);
		}else if("alipay".equals(method)){
			ImageView imageView = (ImageView)findViewById(R.id.imageView_check3);
			imageView.setImageResource(R.drawable.checkbox_on2);
			
			CheckBox checkBox = (CheckBox)findViewById(R.id.service_order_score_used);
			checkBox.setVisibility(View.VISIBLE);
		}else if("delivery".equals(method)){
			ImageView imageView = (ImageView)findViewById(R.id.imageView_check4);
			imageView.setImageResource(R.drawable.checkbox_on2);
			
			CheckBox checkBox = (CheckBox)findViewById(R.id.service_order_score_used);
			checkBox.setChecked(false);
			checkBox.setVisibility(View.INVISIBLE);
		}else if("wallet".equals(method)){
			ImageView imageView = (ImageView)findViewById(R.id.imageView_check1);
			imageView.setImageResource(R.drawable.checkbox_on2);
			
			CheckBox checkBox = (CheckBox)findViewById(R.id.service_order_score_used);
			checkBox.setVisibility(View.VISIBLE);
		}else if("shoppay".equals(method)){
			ImageView imageView = (ImageView)findViewById(R.id.imageView_check5);
			imageView.setImageResource(R.drawable.checkbox_on2);
			
			CheckBox checkBox = (CheckBox)findViewById(R.id.service_order_score_used);
			checkBox.setVisibility(View.VISIBLE);
		}
		
		mPaymethod = method;
	}
	
	/**
	 * Recomputes from mOriginalPrice each time so repeated changes never stack. Going through
	 * Float.toString keeps decimal values exact: base 30.0 minus 250 points gives 27.5; a coupon
	 * of 10 then gives 17.5, while a coupon of 40 or more gives 0.
	 */
	private void setPrice(int type){
		TextView textview7 = (TextView)findViewById(R.id.service_order_final_price);
		
		float price = mOriginalPrice;
		
		BigDecimal b1 = new BigDecimal(Float.toString(price));
		BigDecimal b2 = new BigDecimal(Float.toString(mUsedScore*1f/100));
		b1 = b1.subtract(b2);
		
		// Choosing a coupon when the points already cover everything clears the coupon instead of
		// applying it.
		if(type == 2 && b1.floatValue() == 0){
			TextView textView = ((TextView)findViewById(R.id.service_order_coupon));
			textView.setText("你尚未使用优惠券");
			mCouponID = null;
			Toast.makeText(ServiceOrderActivity.this, "已使用蜜糖抵扣所有费用", Toast.LENGTH_SHORT).show();
		}else{
			if(mCouponListNode != null){
				TreeNodes nodes = mCouponListNode.getSubNodes();
				for(int i=0;i<nodes.size();i++){
					// A null mCouponID matches no entry, so no coupon is subtracted.
					if(nodes.getTreeNode(i).getSubNodes().getTreeNode("id").equals(mCouponID)){
						float coupon_price = Float.parseFloat(nodes.getTreeNode(i).getSubNodes().getTreeNode("price"));
						if(coupon_price>=b1.floatValue()){
							b1 = b1.subtract(b1);
						}else{
							BigDecimal b3 = new BigDecimal(coupon_price);
							b1 = b1.subtract(b3);
						}
						break;
					}
				}
			}
		}
		
		price = b1.floatValue();
		mShouldPayPrice = price;
		textview7.setText("￥"+price);
		
	}
	
	/**
	 * Message 0 means the order is done: it broadcasts two refresh actions, returns result 1 to
	 * the caller and closes. Message 101 carries the Alipay result string, parsed by Result.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == 0){
				Toast.makeText(ServiceOrderActivity.this, "你的订单已经提交成功！", Toast.LENGTH_SHORT).show();
				
				sendBroadcast(new Intent("android.intent.action.CallSerOrderReceiver"));
				sendBroadcast(new Intent("android.intent.action.MyCallReceiver"));
				
				ServiceOrderActivity.this.setResult(1);
				ServiceOrderActivity.this.finish();
			}else if(msg.what == 101){
				Result resultObj = new Result((String)msg.obj);  
		        String resultStatus = resultObj.resultStatus;  
		  
		        //判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
		        	Toast.makeText(ServiceOrderActivity.this, 
							"你的订单已经支付成功！", Toast.LENGTH_SHORT).show();
		        	
		        	sendBroadcast(new Intent("android.intent.action.CallSerOrderReceiver"));
					sendBroadcast(new Intent("android.intent.action.MyCallReceiver"));
					
					ServiceOrderActivity.this.setResult(1);
					ServiceOrderActivity.this.finish();
				} else {
					String message = null;
					// 判断resultStatus 为非"9000"则代表可能支付失败  
					// "8000"代表支付结果还在等待确认  
					if (TextUtils.equals(resultStatus, "8000")) {
						message = "订单支付结果确认中！";
						ServiceOrderActivity.this.finish();
					} else {
						message = "订单支付失败！";
					}
					
					Toast.makeText(ServiceOrderActivity.this, 
							message, Toast.LENGTH_SHORT).show();
				}  
			}
			// Returning false lets the Handler's own handleMessage run afterwards, which does
			// nothing here.
			return false;
		}
	});
	
	@Override
	public void OnMessageHandler(Object sender, Message msg) {
		// Every DataWrap result arrives here and is routed by the command it was sent with.
		DataWrap datawrap = (DataWrap)msg.obj;
		
		if(datawrap.getCommandType().equals("/Capi/serviceOrder2")||
				datawrap.getCommandType().equals("/Capi/serviceGetConfirm")){
			// A successful call whose status is not "0" does nothing, leaving the loading layout
			// in place; a failed call shows the error and closes.
			if(msg.what == 1){
				if("0".equals(datawrap.getStatus()))
					initView(datawrap.getDataNodes());
			}else{
				Toast.makeText(this, datawrap.getError(), Toast.LENGTH_SHORT).show();
				finish();
			}
		}else if(datawrap.getCommandType().equals("/Capi/serviceConfirm")){
			mLoadingDialog.dismiss();
			if(msg.what == 1 && "0".equals(datawrap.getStatus())){
				
				// When the deductions cover everything there is nothing to charge, so the order is
				// finished at once.
				if(mShouldPayPrice == 0){
					mHandler.sendEmptyMessage(0);
					return;
				}
				
				TreeNodes nodes = datawrap.getDataNodes();
				if("wechat".equals(mPaymethod)){
					// The WeChat result does not come back here; it arrives later as the
					// pay-result broadcast handled by CallReceiver.
					mWXPay.sendReq(nodes.returnTreeNode("response.pay_info"));
				}else if("alipay".equals(mPaymethod)){
					mTaobaoPay.pay(nodes.getTreeNode("response.pay_info.alipay_param"));
				}else if("delivery".equals(mPaymethod)){
					// Delivery, wallet and shop payment need no SDK step, so a confirmed order
					// finishes at once.
					mHandler.sendEmptyMessage(0);
				}else if("wallet".equals(mPaymethod)){
					mHandler.sendEmptyMessage(0);
				}else if("shoppay".equals(mPaymethod)){
					mHandler.sendEmptyMessage(0);
				}
			}else{
				Toast.makeText(this, datawrap.getError(), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	@Override
	protected void onDestroy() {
		// The pending request is closed and the SDK, service and receiver released before the
		// Activity is torn down.
		if(mDataWrap != null)
			mDataWrap.closeTask();
		
		mApi.unregisterApp();
		
		unbindService(mConnection);
		unregisterReceiver(mCallReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful recharge (request 1, result 1) counts; the "price" extra must be a
		// decimal string or BigDecimal throws.
		if(requestCode == 1 && resultCode == 1){
			String price = data.getStringExtra("price");
			
			// Adding with BigDecimal avoids float noise: 12.5 plus 20 gives exactly 32.5.
			BigDecimal b1 = new BigDecimal(Float.toString(mWallet));  
			BigDecimal b2 = new BigDecimal(price);  
			mWallet = b1.add(b2).floatValue();
			
			View view = findViewById(R.id.relativeLayout2);
			
			if(mWallet >= mOriginalPrice){
				view.setTag("0");
				TextView tv1 = (TextView)view.findViewById(R.id.textView4);
				TextView tv2 = (TextView)view.findViewById(R.id.textView4_desc);
				tv1.setText("帐户余额支付");
				tv2.setText("帐户余额"+mWallet+"元");
				setPaymethod("wallet");
			}
			
			// The success screen opens after every recharge, whether or not the balance now covers
			// the order.
			Intent intent = new Intent(this, RechargeSuccessActivity.class);
			intent.putExtra("wallet", mWallet + "");
			startActivity(intent);
		}
	}
	
	/**
	 * Turns the pay-result broadcast into the same completion path as other methods; a missing
	 * "code" defaults to 1 and counts as failure.
	 */
	private class CallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts arriving while the screen is stopped are dropped.
			if(stop) return;
			
			int code = intent.getIntExtra("code",1);

			if(code == 0){
				mHandler.sendEmptyMessage(0);
			}else{
				Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
