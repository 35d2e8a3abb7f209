/*
 * Runs the checkout screen for one order that arrives in the intent as a serialized TreeNodes
 * tree. It shows contact details, product rows, totals, coupon and score discounts and the offered
 * payment methods, then posts the chosen method to the server and starts the matching payment
 * flow. Views are only found and filled in onServiceConnected, so nothing on screen works until
 * the bound service connects. Prices live in shared float fields that setPrice keeps current.
 * Payment results come back through the broadcast receiver or handler messages and end in a dialog
 * that can open the order detail.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.dialog.LoadingDialog;
import cn.com.pelralor.dialog.WwjDialog;
import cn.com.pelralor.pay.Result;
import cn.com.pelralor.pay.TaobaoPay;
import cn.com.pelralor.pay.WXPay;
import cn.com.pelralor.service.WwjService;
import cn.com.pelralor.utils.SharedPreferencesUtil;

import com.drameria.data.DataWrap;
import com.drameria.data.ILoadImageListener;
import com.drameria.data.ImageCache;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataServiceConnection;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigDecimal;

public class OrderListActivity extends Activity implements View.OnClickListener,DataServiceConnection.IConnectedListener,OnMessageHandlerListener{
	/**
	 * Null until onServiceConnected; doHandlerMessage, setPayInfo and createProList dereference
	 * it, so they rely on the connection having happened first.
	 */
	private WwjService mService;
	
	private DataServiceConnection mConnection;
	private IWXAPI mApi;
	private String mOrderID,mOrderNO,mName;
	private CallReceiver mCallReceiver;
	/**
	 * mTotalPrice is the sum of quantity times unit price, and mShouldPayPrice is that total after
	 * score and coupon reductions, without the service fee. mdelivery_price is the fee from the
	 * intent, and mWallet is the account balance.
	 */
	private float mWallet,mTotalPrice,mShouldPayPrice,mdelivery_price;
	/**
	 * Request codes for onActivityResult; the recharge screen uses the literal 1.
	 */
	private final int TO_SELECT_ADDRESS=2,TO_SELECT_PRETIME=3;
	/**
	 * True between onStop and onResume; CallReceiver drops payment broadcasts while it is set.
	 */
	private boolean stop;
	private LoadingDialog mLoadingDialog;
	
	/**
	 * Rows and check indicators pair by position: mLayout1 with mButton1 (wallet), mLayout2 with
	 * mButton2 (wechat), mLayout3 with mButton5 (alipay), mLayout4 with mButton6 (cash on
	 * delivery) and mLayout5 with mButton7 (pay in shop).
	 */
	private View mLayout1,mLayout2,mLayout3,mLayout4,mLayout5;
	private View mButton1,mButton2,mButton5,mButton6,mButton7;
	private Button mPayButton;
	private TaobaoPay mTaobaoPay; 
	/**
	 * mCouponListNode can be null when the response has no coupon list; setPrice and
	 * createCustomer_has check for that.
	 */
	private TreeNode mDataNode,mCouponListNode;
	private TextView mPriceTextView;
	private EditText mRemarkEditText;
	
	private WXPay mWXPay;
	private Handler mHandler;
	private TextView mTextView_name,mTextView_address,mTextView_tel;
	
	private TextView mOtherTextView;
	private int mNums;
	private TextView mHintTextView;
	
	private TextView mPreTimeTextView;
	
	
	private TextView mCouponTextView;//优惠券
	/**
	 * Starts empty, becomes null for the "no coupon" choice or when score covers everything, and
	 * is sent as coupon_id.
	 */
	private String mCouponID="";
    private TreeNode mPreorderTimeNode;
    /**
     * Set to "" only when a pre-order time must be chosen; setPayInfo blocks submission only while
     * it equals "".
     */
    private String mPreorderTime;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orderlistlayout);
		
		// Binding delivers the service to onServiceConnected through DataServiceConnection;
		// startService also makes it a started service, so it keeps running after unbindService in
		// onDestroy.
		mConnection=new DataServiceConnection(this);
		Intent intent=new Intent(this,WwjService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		
		startService(intent);
		
		// Receives payment result broadcasts with the action below, handled by CallReceiver;
		// onDestroy unregisters it.
		mCallReceiver=new CallReceiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction("android.intent.action.PayCallReceiver");
		registerReceiver(mCallReceiver, filter);
		
		// The WeChat API is registered here and unregistered in onDestroy, and mWXPay wraps this
		// instance.
		mApi=WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", false);
		mApi.registerApp("WX_APP_ID_PLACEHOLDER");
		// Every message goes to doHandlerMessage; returning false then lets the Handler's own
		// handleMessage run as well.
		mHandler=new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				doHandlerMessage(msg);
				return false;
			}
		});
		
		findViewById(R.id.imageView1x).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Dispatches on what: 0 shows the "order submitted" dialog, 5 shows a toast, and 101 parses a
	 * payment result string with Result and shows success, pending or failure.
	 */
	private void doHandlerMessage(Message msg){
		if(msg.what==0){
			// The dialog is 3.5/4 of the screen width; for example, a 1080 px screen gives 945 px.
			int width=(int) (mService.getDataWrapContext().getScreenWidth()*3.5/4);
			WwjDialog dialog=new WwjDialog(this, R.style.MyDialog,width);
			dialog.show();
			dialog.setMessage("你的订单已经提交成功！");
			dialog.setButton1Text("继续选购");
			dialog.setButton2Text("查看详情");
			// Both broadcasts announce that the order changed, so any screen listening for these
			// actions can refresh.
			sendBroadcast(new Intent("android.intent.action.RefreshCallReceiver"));
			sendBroadcast(new Intent("android.intent.action.CallProOrderReceiver"));
			dialog.setOnButton1Click(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			dialog.setOnButton2Click(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openOrderDetail(mOrderID);
					finish();
				}
			});
			
		}else if(msg.what==5){
			Toast.makeText(this, "支付成功，请在我的订单里查看订单。", Toast.LENGTH_SHORT).show();
		}else if(msg.what==101){
			// Status "9000" gives the success dialog and refresh broadcasts. "8000" means pending,
			// and any other value means failure; those two share one dialog and send no
			// broadcasts.
			Result resultObj = new Result((String) msg.obj);
			String resultStatus = resultObj.resultStatus;

			// 判断resultStatus 为“9000”则代表支付成功
			if (TextUtils.equals(resultStatus, "9000")) {
				int width=(int) (mService.getDataWrapContext().getScreenWidth()*3.5/4);
				WwjDialog dialog=new WwjDialog(this, R.style.MyDialog,width);
				dialog.show();
				dialog.setMessage("你的订单已经支付成功！");
				dialog.setButton1Text("继续选购");
				dialog.setButton2Text("查看详情");
				sendBroadcast(new Intent("android.intent.action.RefreshCallReceiver"));
				sendBroadcast(new Intent("android.intent.action.CallProOrderReceiver"));
				dialog.setOnButton1Click(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				
				dialog.setOnButton2Click(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						openOrderDetail(mOrderID);
						finish();
					}
				});

			} else {
				// “8000”代表支付结果还在等待确认
				String message;
				if (TextUtils.equals(resultStatus, "8000")) {
					message="订单支付结果确认中！";
				} else {
					// 其他值判断为支付失败
					message="订单支付失败！";
				}
				
				int width=(int) (mService.getDataWrapContext().getScreenWidth()*3.5/4);
				WwjDialog dialog=new WwjDialog(this, R.style.MyDialog,width);
				dialog.show();
				dialog.setMessage(message);
				dialog.setButton1Text("继续选购");
				dialog.setButton2Text("查看详情");
				dialog.setOnButton1Click(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				
				dialog.setOnButton2Click(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						openOrderDetail(mOrderID);
					}
				});
			}
		}
	}
	@Override
	protected void onResume(){
		super.onResume();
		// Clearing stop here re-enables CallReceiver once the screen is visible again.
		stop=false;
	}
	@Override
	protected void onStop(){
		super.onStop();
		stop=true;
	}
	
	/**
	 * Passes both the order id and mOrderNO to the detail screen.
	 */
	private void openOrderDetail(String orderID){
		Intent intent=new Intent(this,OrderDetailActivity.class);
		intent.putExtra("orderid", orderID);
		intent.putExtra("no", mOrderNO);
		startActivity(intent);
	}
	@Override
	public void onClick(View v) {
		if(v.equals(mLayout1)){
			// Tag "0" is set only when the balance covers the total plus the fee; with any other
			// tag the click opens recharge instead, and the result returns to onActivityResult
			// with code 1.
			if("0".equals(v.getTag())){
				mButton1.setSelected(!mButton1.isSelected());
				if(mButton1.isSelected()){
					mButton2.setSelected(!mButton1.isSelected());
					mButton5.setSelected(!mButton1.isSelected());
					mButton6.setSelected(!mButton1.isSelected());
					mButton7.setSelected(mButton1.isSelected()?false:true);
				}			
				CheckBox checkBox=(CheckBox)findViewById(R.id.proorder_score_used);
				checkBox.setVisibility(View.VISIBLE);				
			}else{
				Intent intent=new Intent(this, RechargeActivity.class);
				startActivityForResult(intent, 1);
			}
			
		}else if(v.equals(mLayout2)){
			mButton2.setSelected(!mButton2.isSelected());
			if(mButton2.isSelected()){
				mButton1.setSelected(!mButton2.isSelected());
				mButton5.setSelected(!mButton2.isSelected());
				mButton6.setSelected(!mButton2.isSelected());
				mButton7.setSelected(mButton2.isSelected()?false:true);
				
			}
			CheckBox checkBox=(CheckBox)findViewById(R.id.proorder_score_used);
			checkBox.setVisibility(View.VISIBLE);
		}else if(v.equals(mLayout3)){
			mButton5.setSelected(!mButton5.isSelected());
			if(mButton5.isSelected()){
				mButton1.setSelected(!mButton5.isSelected());
				mButton2.setSelected(!mButton5.isSelected());
				mButton6.setSelected(!mButton5.isSelected());
				mButton7.setSelected(mButton5.isSelected()?false:true);
				
			}
			CheckBox checkBox=(CheckBox)findViewById(R.id.proorder_score_used);
			checkBox.setVisibility(View.VISIBLE);
		}else if(v.equals(mLayout4)){
			// Cash on delivery hides and unchecks the score box. Unchecking fires its listener if
			// it was checked, which resets mUsedScore to 0 and reprices.
			mButton6.setSelected(!mButton6.isSelected());
			if(mButton6.isSelected()){
				mButton1.setSelected(!mButton6.isSelected());
				mButton2.setSelected(!mButton6.isSelected());
				mButton5.setSelected(!mButton6.isSelected());
				mButton7.setSelected(mButton6.isSelected()?false:true);
				
			}
			CheckBox checkBox=(CheckBox)findViewById(R.id.proorder_score_used);
			checkBox.setChecked(false);
			checkBox.setVisibility(View.INVISIBLE);
		}else if(v.equals(mLayout5)){
			mButton7.setSelected(!mButton7.isSelected());
			if(mButton7.isSelected()){
				mButton1.setSelected(!mButton7.isSelected());
				mButton2.setSelected(!mButton7.isSelected());
				mButton5.setSelected(!mButton7.isSelected());
				mButton6.setSelected(mButton7.isSelected()?false:true);
				
			}
			CheckBox checkBox=(CheckBox)findViewById(R.id.proorder_score_used);
			checkBox.setVisibility(View.VISIBLE);
		}else if(v.equals(mPayButton)){
			
			setPayInfo();
			
		}
		else if(v.getId()==R.id.orderlistlayout_layout_pretime){
			// The listener is attached only when pre-order times exist; the node goes to the
			// selector and the choice returns under TO_SELECT_PRETIME.
			if(mPreorderTimeNode!=null){
				Intent intent=new Intent(this, SelectPreTimeActivity.class);
				intent.putExtra("data", mPreorderTimeNode);
				startActivityForResult(intent, TO_SELECT_PRETIME);
			}
				
		}
		else if(v.getId()==R.id.orderlistlayout_layout_coupon){
			// Entry 0 is "no coupon" with a null id, and coupon i sits at index i+1, so names and
			// ids share the dialog index; two coupons give three entries.
			int count=mCouponListNode.getSubNodes().size();
			final String[] names=new String[count+1];
			final String[] ids=new String[count+1];
			names[0]="不用优惠券";
			ids[0]=null;
			for(int i=0;i<count;i++){
				TreeNode node=mCouponListNode.getSubNodes().getTreeNode(i);
				names[i+1]=node.getSubNodes().getTreeNode("name");
				ids[i+1]=node.getSubNodes().getTreeNode("id");
			}
			AlertDialog.Builder b = new AlertDialog.Builder(
					this);
			b.setTitle("选择优惠券");
			b.setItems(names, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					if(which==0){
						mCouponTextView.setText("你尚未使用优惠券");
					}else{
						mCouponTextView.setText(names[which]);
					}
					
					mCouponID=ids[which];
					// Type 2 tells setPrice the change came from a coupon, so it can drop the
					// coupon when score already covers the price.
					setPrice(2);
				}
			});
			b.show();
		}
	}
	
	/**
	 * Checks address, phone and pre-order time, then maps the selected indicator to a method name
	 * in a fixed order. It saves that name as the default that createPaymethod preselects next
	 * time, and posts the order update; the loading dialog is dismissed in OnMessageHandler.
	 */
	private void setPayInfo(){
		
		String address=mTextView_address.getText().toString();
		String tel=mTextView_tel.getText().toString();
		String name=mTextView_name.getText().toString();
		if("".equals(address)){
			Toast.makeText(this, "请输入地址", Toast.LENGTH_SHORT).show();
			return;
		}else if("".equals(tel)){
			Toast.makeText(this, "请输入电话", Toast.LENGTH_SHORT).show();
			return;
		}else if("".equals(mPreorderTime)){
			Toast.makeText(this, "请选择预定送达时间", Toast.LENGTH_SHORT).show();
			return;
		}
		String type="";
		if(mButton1.isSelected()){
			type="wallet";
		}else if(mButton2.isSelected()){
			type="wechat";
		}else if(mButton6.isSelected()){
			type="delivery";
		}else if(mButton5.isSelected()){
			type="alipay";
		}else if(mButton7.isSelected()){
			type="shoppay";
		}
		if("".equals(type)){
			Toast.makeText(this, "请选择支付方式", Toast.LENGTH_SHORT).show();
			return;
		}

		SharedPreferencesUtil.setPayMethod(this, type);
		// mUsedScore is in score points, where 100 points are worth 1 yuan; setPrice has already
		// taken that amount off mShouldPayPrice.
		DataWrap data=new DataWrap(this, mService.getDataWrapContext(), mService.getDataWrapContext(),"/Capi/setPayInfo","id="+mOrderID,"pay_method="+type,"name="+name,"tel="+tel
				,"address="+address,"remark="+mRemarkEditText.getText().toString(),"coupon_id="+mCouponID,"score="+mUsedScore,"preorder_time="+mPreorderTime);
		data.setOnMessageHandlerListener(this);
		data.obtain();
		mLoadingDialog=new LoadingDialog(this);
		mLoadingDialog.show();
	}
	
	@Override
	public void onServiceConnected(Service service) {
		mService=(WwjService) service;
		mWXPay=new WXPay(mApi);
		mWXPay.setOpenID(mService.getDataWrapContext().getOpenID());
		mTaobaoPay=new TaobaoPay(this, mHandler);
		
		mCouponTextView=(TextView)findViewById(R.id.proorder_coupon);
		
		mTextView_address=(TextView)findViewById(R.id.proorder_edit_address);
		mTextView_tel=(TextView)findViewById(R.id.proorder_edit_tel);
		mTextView_name=(TextView)findViewById(R.id.proorder_edit_name);
		
		mPreTimeTextView=(TextView)findViewById(R.id.proorder_pretime);
		mRemarkEditText=(EditText)findViewById(R.id.proorder_remark);
		
		mButton1=findViewById(R.id.imageView_check1);
		mButton2=findViewById(R.id.imageView_check2);
		mButton5=findViewById(R.id.imageView_check3);
		mButton6=findViewById(R.id.imageView_check4);
		mButton7=findViewById(R.id.imageView_check5);
		
		mLayout1=findViewById(R.id.orderlistlayout_layout_wallet);
		mLayout2=findViewById(R.id.orderlistlayout_layout_wx);
		mLayout3=findViewById(R.id.orderlistlayout_layout_zhifubao);
		mLayout4=findViewById(R.id.orderlistlayout_layout_cash);
		mLayout5=findViewById(R.id.orderlistlayout_layout_shoppay);
		
		mLayout1.setOnClickListener(this);
		mLayout2.setOnClickListener(this);
		mLayout3.setOnClickListener(this);
		mLayout4.setOnClickListener(this);
		mLayout5.setOnClickListener(this);
		
		String address,tel;
		TreeNodes nodes;
		// Orders reopened from the detail screen keep their fields under response.product_order,
		// while new orders use response.order_id and response.default.
		if(getIntent().getBooleanExtra("from_detail", false)){
			nodes=(TreeNodes) getIntent().getSerializableExtra("data");
			
			mOrderID=nodes.getTreeNode("response.product_order.id");
			mName=nodes.getTreeNode("response.product_order.customer_name");
			tel=nodes.getTreeNode("response.product_order.customer_tel");
			address=nodes.getTreeNode("response.product_order.customer_address");

			mDataNode=nodes.returnTreeNode("response.product_order.prolist");

			
		}else{
			nodes=(TreeNodes) getIntent().getSerializableExtra("data");
			
			mOrderID=nodes.getTreeNode("response.order_id");
			mName=nodes.getTreeNode("response.default.name");
			tel=nodes.getTreeNode("response.default.tel");
			address=nodes.getTreeNode("response.default.address");
			
			mDataNode=nodes.returnTreeNode("response.prolist");

			
		}
		// Contact fields are filled only when neither address nor phone is the text "null".
		if(!"null".equals(address)&&!"null".equals(tel)){
			mTextView_address.setText(address);
			mTextView_tel.setText(tel);
			mTextView_name.setText(mName);
		}
		
		String pre_order=nodes.getTreeNode("response.pre_order");
		mPreorderTimeNode=nodes.returnTreeNode("response.pre_order_time");
		// With no time options, the estimated arrival time is shown and the row is not clickable.
		// "预定中" forces a choice by setting mPreorderTime to "". Otherwise the estimate is shown
		// but can still be changed.
		if(mPreorderTimeNode==null||mPreorderTimeNode.getSubNodes().size()==0){
			mPreTimeTextView.setText(nodes.getTreeNode("response.pre_reach_time"));
		}else if("预定中".equals(pre_order)){
			 mPreorderTime="";
			mPreTimeTextView.setText("请选择预定时间");
			findViewById(R.id.orderlistlayout_layout_pretime).setOnClickListener(this);
		}else{
			mPreTimeTextView.setText(nodes.getTreeNode("response.pre_reach_time"));
			findViewById(R.id.orderlistlayout_layout_pretime).setOnClickListener(this);
		}
		createCustomer_has(nodes);
		createProList();
		createBottombar(nodes);
		createPaymethod(nodes);
	}
	/**
	 * Score balance and the part of it applied to this order, both in points (100 points per
	 * yuan).
	 */
	private int mHasScore=0;
	private int mUsedScore=0;
	private void createCustomer_has(TreeNodes nodes){
		
		// 优惠券
		mCouponListNode=nodes.returnTreeNode("response.customer_has.couponlist");
		// The coupon row is clickable only when at least one coupon exists.
		if(mCouponListNode!=null&&mCouponListNode.getSubNodes().size()>0){
			mCouponTextView.setText("你尚未使用优惠券");
			findViewById(R.id.orderlistlayout_layout_coupon).setOnClickListener(this);
		}else{
			mCouponTextView.setText("您没有可使用的优惠券");
			
		}
		
		// The whole score section is hidden when the server reports that score cannot be deducted.
		if( "不支持抵扣".equals(nodes.getTreeNode("response.score_discount")))
		{
			findViewById(R.id.proorder_score_layout).setVisibility(View.GONE);
		}
		else
		{
			// 蜜糖
			findViewById(R.id.proorder_score_layout).setVisibility(View.VISIBLE);
			TextView scoreTextView = (TextView) findViewById(R.id.proorder_score);

			String score = nodes.getTreeNode("response.customer_has.score");
			if (score != null) {
				try {
					// If parsing fails, mHasScore keeps its earlier value, initially 0.
					mHasScore = Integer.parseInt(score);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// For example, 250 points are shown as worth 2.5 yuan.
				scoreTextView.setText("你有" + mHasScore
						+ "颗蜜糖最多可以抵扣" + mHasScore / 100f + "元;");
			} else {

				scoreTextView.setText("你有0颗蜜糖最多可以抵扣0元;");

			}
			
			CheckBox checkBox=(CheckBox)findViewById(R.id.proorder_score_used);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					
					if (isChecked) {
						if(mShouldPayPrice==0){
							Toast.makeText(OrderListActivity.this, "已使用优惠券抵扣所有费用", Toast.LENGTH_SHORT).show();
							return ;
						}
						
						buttonView.setSelected(isChecked);
						// Uses the whole balance when it is worth no more than the amount due.
						// Otherwise it uses just enough points, rounded up. For example, 3.455 due
						// gives 345.5, which becomes 346 points, while 3.45 due gives exactly 345.
						float scoreCouponPrice=mHasScore*1.0f/100;// 蜜糖抵扣价格
						
						if(scoreCouponPrice>mShouldPayPrice){
							float priceInScore=mShouldPayPrice*100;
							int wholeScore=(int)priceInScore;
							if(priceInScore-wholeScore==0){
								mUsedScore=wholeScore;
							}else{
								mUsedScore=wholeScore+1;
							}
							
						}else{
							mUsedScore=mHasScore;
							
						}
						
					} else {
						
						buttonView.setSelected(isChecked);
						
						mUsedScore=0;
						
					}
					// Type 1 marks a score change, so setPrice keeps any chosen coupon and applies
					// it after the score.
					setPrice(1);
				}
			});
		}
		
		
	}
	/**
	 * Reveals a row for each method named in pay_methodlist and preselects the one matching the
	 * saved default. The wallet row also decides between pay and recharge mode by comparing the
	 * balance with the total plus fee.
	 */
	private void createPaymethod(TreeNodes nodes){
		TextView textview1 = (TextView) findViewById(R.id.include1)
				.findViewById(R.id.tag2_text);
		textview1.setTextColor(0xff6f6f6f);
		textview1.setText("请选择支付方式");

		TreeNode pay_methodNode=nodes.returnTreeNode("response.pay_methodlist");
		if(pay_methodNode!=null){
			String default_pay_method=SharedPreferencesUtil.getPayMethod(this);
			TreeNodes pay_methodNodes=pay_methodNode.getSubNodes();

			for(int i=0;i<pay_methodNodes.size();i++){
				String value=pay_methodNodes.getTreeNode(i).value;
				if("wechat".equals(value)){
					mLayout2.setVisibility(View.VISIBLE);
					if(default_pay_method.equals(value)){
						mButton2.setSelected(true);
					}
				}else if("alipay".equals(value)){
					mLayout3.setVisibility(View.VISIBLE);
					if(default_pay_method.equals(value)){
						mButton5.setSelected(true);
					}
				}else if("delivery".equals(value)){
					mLayout4.setVisibility(View.VISIBLE);
					if(default_pay_method.equals(value)){
						mButton6.setSelected(true);
					}
				}else if("wallet".equals(value)){
					// A missing balance counts as "0", so the wallet row is always shown when the
					// server lists it.
					String wallets=nodes.getTreeNode("response.customer_has.wallet");
					if(wallets==null){
						wallets="0";
					}
					if(wallets!=null){
						mLayout1.setVisibility(View.VISIBLE);
						mWallet=Float.parseFloat(wallets);
						// For example, a balance of 50 against a total of 45 plus a fee of 5 gives
						// tag "0" (pay from balance); 49 gives tag "1" (recharge).
						if(mWallet>=mTotalPrice+mdelivery_price){
							mLayout1.setTag("0");
							TextView tv1=(TextView)findViewById(R.id.textView_paymethod1);
							TextView tv2=(TextView)findViewById(R.id.textView_paymethod1_desc);
							tv1.setText("帐户余额支付");
							tv2.setText("帐户余额"+mWallet+"元");
							((ImageView)mButton1).setImageResource(R.drawable.c);
							if(default_pay_method.equals(value)){
								mButton1.setSelected(true);
							}
						}else{
							mLayout1.setTag("1");
						}
					}
				}else if("shoppay".equals(value)){
					mLayout5.setVisibility(View.VISIBLE);
					if(default_pay_method.equals(value)){
						mButton7.setSelected(true);
					}
				}
				
			}
		}
		
		
	}
	
	/**
	 * Adds one item view per product, loading its picture asynchronously through ImageCache, with
	 * a 1 px grey divider after every item.
	 */
	private void createProList(){
		LinearLayout layout=(LinearLayout) findViewById(R.id.proorder_prolist);
		for(int i=0;i<mDataNode.getSubNodes().size();i++){
			TreeNode node=mDataNode.getSubNodes().getTreeNode(i);
			View view=View.inflate(this, R.layout.component_pro_item, null);
			TextView textView1=(TextView)view.findViewById(R.id.item_text);
			textView1.setText(node.getSubNodes().getTreeNode("name"));
			TextView textView2=(TextView)view.findViewById(R.id.item_text_price);
			textView2.setText("￥"+node.getSubNodes().getTreeNode("price"));
			TextView textView3=(TextView)view.findViewById(R.id.item_text_sum);
			textView3.setText(node.getSubNodes().getTreeNode("num"));
			ImageView imageView=(ImageView)view.findViewById(R.id.item_image);
			
			ImageCache imageCache=new ImageCache(mService.getDataWrapContext(), mService.getDataWrapContext());
			imageCache.setComputeImage(false);
			imageCache.setUrl(node.getSubNodes().getTreeNode("pic_url"));
			imageCache.setImageView(imageView);
			imageCache.setLoadImageListener(mLoadImageListener);
			imageCache.load();
			layout.addView(view);
			LinearLayout line = new LinearLayout(this);
			line.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 1));
			line.setBackgroundColor(0xffd5d5d5);
			layout.addView(line);
		}
		
		
	}
	private void createBottombar(TreeNodes nodes){
		View view=findViewById(R.id.proorder_bottom_bar);
		mHintTextView=(TextView)view.findViewById(R.id.order_bottom_num);
		mHintTextView.setVisibility(View.VISIBLE);
		mPriceTextView=(TextView)view.findViewById(R.id.order_bottom_price);
		mOtherTextView=(TextView)view.findViewById(R.id.order_bottom_info);
		
		mPayButton=(Button)view.findViewById(R.id.order_selected);
		mPayButton.setText("支付");
		
		mPayButton.setOnClickListener(this);
		// Quantities must parse as integers; for example, num "2" at price "3.5" adds 2 items and
		// 7.0 yuan.
		for(int i=0;i<mDataNode.getSubNodes().size();i++){
			TreeNode node=mDataNode.getSubNodes().getTreeNode(i);
			String num=node.getSubNodes().getTreeNode("num");
			String price=node.getSubNodes().getTreeNode("price");
			mNums+=Integer.parseInt(num);
			mTotalPrice+=Integer.parseInt(num)*Float.parseFloat(price);
		}
		
		// mShouldPayPrice starts undiscounted; setPrice lowers it later.
		mShouldPayPrice=mTotalPrice;
		mHintTextView.setVisibility(View.VISIBLE);
		mHintTextView.setText(""+mNums);
		mPriceTextView.setText("￥"+mTotalPrice);
		// The fee comes from the intent and defaults to 0, which shows the "free service fee"
		// text.
		mdelivery_price=getIntent().getFloatExtra("shop_delivery_price", 0.00f);
		if(mdelivery_price==0){
			mOtherTextView.setText("(免服务费)");
		}else{
			mOtherTextView.setText("(服务费"+mdelivery_price+"元)");
		}
		
		
	}
	
	
	
	/**
	 * Once an image loads, the placeholder background is cleared (0 is transparent).
	 */
	private ILoadImageListener mLoadImageListener=new ILoadImageListener(){

		@Override
		public void loadImageEnded(Object sender) {
			ImageCache imageCache=(ImageCache) sender;
			imageCache.getImageView().setBackgroundColor(0);
			
		}
	};
	
	/**
	 * Recomputes the amount due from scratch as mTotalPrice minus the score value, then minus the
	 * selected coupon, never going below zero. BigDecimal built from Float.toString strings avoids
	 * binary float noise in the subtraction.
	 */
	private void setPrice(int type){
		float price=mTotalPrice;
		
		
		BigDecimal b1 = new BigDecimal(Float.toString(price));
		BigDecimal b2 = new BigDecimal(Float.toString(mUsedScore*1.0f/100));
		b1=b1.subtract(b2);
		// For example, a total of 20 with 2000 points used leaves 0, so a newly chosen coupon is
		// dropped and mCouponID becomes null.
		if(type==2&&b1.floatValue()==0){
			mCouponTextView.setText("你尚未使用优惠券");
			mCouponID=null;
			Toast.makeText(this, "已使用蜜糖抵扣所有费用", Toast.LENGTH_SHORT).show();
			
			
		}else{
			if(mCouponListNode!=null){
				TreeNodes nodes=mCouponListNode.getSubNodes();
				for(int i=0;i<nodes.size();i++){
					// Only the coupon whose id equals mCouponID applies; a null id matches
					// nothing. For example, 15 due with a 10 coupon gives 5, and with a 20 coupon
					// gives 0.
					if(nodes.getTreeNode(i).getSubNodes().getTreeNode("id").equals(mCouponID)){
						float coupon_price=Float.parseFloat(nodes.getTreeNode(i).getSubNodes().getTreeNode("price"));
						if(coupon_price>=b1.floatValue()){
							b1=b1.subtract(b1);
						}else{
							BigDecimal b3=new BigDecimal(coupon_price);
							b1=b1.subtract(b3);
						}
						break;
					}
				}
			}
		}
		
		price=b1.floatValue();
		mShouldPayPrice=price;
		
		// The shown price excludes the service fee.
		mPriceTextView.setText("￥"+price);
	}
	
	@Override
	protected void onDestroy(){
		
		// Releases what onCreate set up: the WeChat registration, the service binding and the
		// receiver.
		mApi.unregisterApp();
		unbindService(mConnection);
		unregisterReceiver(mCallReceiver);
		super.onDestroy();
	}
	private class CallReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(!stop){
				// A missing code counts as 1 (failure); 0 posts message 0 for the success dialog.
				int code=intent.getIntExtra("code", 1);
				if(code==0){
					mHandler.sendEmptyMessage(0);
				}else{
					Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show();
				}
				
			}
			
		}
		
	}
	@Override
	public void OnMessageHandler(Object sender, Message msg) {
		DataWrap dataWrap=(DataWrap) msg.obj;
		if(dataWrap.getCommandType().equals("/Capi/setPayInfo")){
			mLoadingDialog.dismiss();
			if(msg.what==1){
				if(!"0".equals(dataWrap.getStatus())){
					
				}else{
					// When score and coupon cover everything and there is no fee, the order is
					// complete without any payment provider.
					if(mShouldPayPrice+mdelivery_price==0){
						mHandler.sendEmptyMessage(0);
					}else{
					
						TreeNodes nodes=dataWrap.getDataNodes();
						// Wallet, cash on delivery and shop pay need no client-side payment, so
						// they go straight to the success dialog. WeChat gets the pay_info node,
						// and Alipay gets the parameter string through mTaobaoPay, which was built
						// with mHandler.
						if(mButton1.isSelected()){//余额支付
							Message message =new Message();
	    					message.what=0;
	    					message.obj=mOrderID;
	    					mHandler.sendMessage(message);
						}else if(mButton2.isSelected()){//微信
							mWXPay.sendReq(nodes.returnTreeNode("response.pay_info"));
						}else if(mButton6.isSelected()||mButton7.isSelected()){//货到付款或到店付款
							Message message =new Message();
	    					message.what=0;
	    					message.obj=mOrderID;
	    					mHandler.sendMessage(message);
						}else if(mButton5.isSelected()){//支付宝
							mTaobaoPay.pay(nodes.getTreeNode("response.pay_info.alipay_param"));
						}
					}
				}
			}else if(msg.what==2){
				Toast.makeText(this, dataWrap.getError(), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==1){
			if(resultCode==1){
				String price=data.getStringExtra("price");
				BigDecimal b1 = new BigDecimal(Float.toString(mWallet));
				
				BigDecimal b2 = new BigDecimal(price);
				b1=b1.add(b2);
				mWallet=b1.floatValue();
				if(mWallet>=mTotalPrice+mdelivery_price){
					mLayout1.setTag("0");
					TextView tv1=(TextView)findViewById(R.id.textView_paymethod1);
					TextView tv2=(TextView)findViewById(R.id.textView_paymethod1_desc);
					tv1.setText("帐户余额支付");
					tv2.setText("帐户余额"+mWallet+"元");
					((ImageView)mButton1).setImageResource(R.drawable.c);
				}
				Intent intent=new Intent(this,RechargeSuccessActivity.class);
				intent.putExtra("wallet", mWallet + "");
				startActivity(intent);
			}
		}else if(requestCode==TO_SELECT_ADDRESS){
			
		}else if(requestCode==TO_SELECT_PRETIME){
			
			// The chosen pre-order time replaces "", which lets setPayInfo submit.
			if(resultCode==1){
				mPreorderTime=data.getStringExtra("time");
				mPreTimeTextView.setText(mPreorderTime);
			}
		}
		
	}
	
}
