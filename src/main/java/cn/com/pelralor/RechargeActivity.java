/*
 * Lets the user top up their wallet by picking a recharge package and paying with WeChat or
 * Alipay. After the service binds, "/Capi/getRecharge" supplies the package list and the payment
 * methods, and initView lays these out. The pay button sends "/Capi/rechargeOrder" for the
 * selected package and method. The reply is handed to WXPay or TaobaoPay. Payment results return
 * either as a "PayCallReceiver" broadcast or as a what=101 message on mHandler. Both paths end in
 * succeed(), which broadcasts a refresh and then returns the credited price or opens the success
 * screen.
 */
package cn.com.pelralor;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;
import com.drameria.utils.KitkatUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigDecimal;

public class RechargeActivity extends Activity implements DataServiceConnection.IConnectedListener,
		OnMessageHandlerListener {

	private IWXAPI mApi;
	private WXPay mWXPay;
	private WwjService mService;
	/**
	 * Reused for both requests, so onDestroy closes only the most recent one.
	 */
	private DataWrap mDataWrap;
	private TreeNode mProNode;
	private DataServiceConnection mConnection;
	private TaobaoPay mTaobaoPay;
	private CallReceiver mCallReceiver;
	/**
	 * mViews, mAmounts and mReturns are parallel arrays indexed by position in the product list,
	 * the same index stored in mSelectIndex and in each tile's tag.
	 */
	private View[] mViews;
	private float[] mAmounts;
	private String[] mReturns;
	private int mSelectIndex = 0;
	private String mPaymethod = "wechat";
	private LoadingDialog mLoadingDialog;

	/**
	 * Handles both payment outcomes. what=0 comes from CallReceiver with arg1 0 meaning success.
	 * what=101 carries a raw result string that Result parses, where status "9000" counts as
	 * success. Returning false leaves the message otherwise unhandled.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				if (msg.arg1 == 0) {
					succeed();
				} else {
					Toast.makeText(RechargeActivity.this, "充值失败", Toast.LENGTH_SHORT)
							.show();
				}
			} else if (msg.what == 101) {
				Result resultObj = new Result((String) msg.obj);
				if (TextUtils.equals(resultObj.resultStatus, "9000")) {
					succeed();
				} else {
					Toast.makeText(RechargeActivity.this, resultObj.getError(),
	                        Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}
	});

	private View.OnClickListener mSelectAmountListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every tile is reset to unselected before the clicked one is highlighted, so exactly
			// one tile looks selected.
			for (int i = 0; i < mViews.length; i++) {
				mViews[i].setBackgroundResource(R.drawable.ic_wallet_unselected);
			}
			
			try {
				// The tag is the integer index set in initView. For example, tag 3 selects
				// mAmounts[3] and mReturns[3]. A failure here is logged and the tile is still
				// highlighted.
				mSelectIndex = Integer.parseInt(v.getTag().toString());
				TextView textView1 = (TextView) findViewById(R.id.recharge_amount);
				textView1.setText("￥" + mAmounts[mSelectIndex]);
				
				TextView textView2 = (TextView) findViewById(R.id.recharge_return);
				textView2.setText(mReturns[mSelectIndex]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			v.setBackgroundResource(R.drawable.ic_wallet_selected);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);

		mConnection = new DataServiceConnection(this);
		Intent intent = new Intent(this, WwjService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		startService(intent);

		// Registered here and unregistered in onDestroy. It turns a pay broadcast with an integer
		// "code" into a what=0 message.
		mCallReceiver = new CallReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PayCallReceiver");
		registerReceiver(mCallReceiver, filter);

		mApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		mApi.registerApp("YOUR_WECHAT_APP_ID");

		mLoadingDialog = new LoadingDialog(this);
	}

	private void initView(DataWrap aData) {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TreeNodes nodes = aData.getDataNodes();

		// The balance shown comes from the caller's "wallet" extra and falls back to "0" when
		// absent.
		String sum = getIntent().getStringExtra("wallet");
		if (sum == null) {
			sum = "0";
		}

		TextView textview = (TextView) findViewById(R.id.wallet_amount);
		textview.setText("￥" + sum);

		mProNode = nodes.returnTreeNode("response.prolist");
		if (mProNode != null && mProNode.getSubNodes().size() > 0) {
			LinearLayout layout2 = (LinearLayout) findViewById(R.id.linearLayout2);
			int size = mProNode.getSubNodes().size();
			mAmounts = new float[size];
			mReturns = new String[size];
			mViews = new View[size];
			// Packages are laid out two per row, so the row count is size / 2 rounded up. For
			// example, size 5 gives 2 + 1 = 3 rows, and the last row has only a left tile.
			int count = (size / 2) + (size % 2 == 0 ? 0 : 1);
			for (int i = 0; i < count; i++) {
				View view = View.inflate(this, R.layout.component_recharge,
						null);
				
				TreeNode node = mProNode.getSubNodes().getTreeNode(i * 2);
				// A "price" that is not a float makes Float.parseFloat throw
				// NumberFormatException, which is not caught here.
				mAmounts[i * 2] = Float.parseFloat(node.getSubNodes()
						.getTreeNode("price"));
				TextView textview1a = (TextView) view
						.findViewById(R.id.textView1a);
				TextView textview1b = (TextView) view
						.findViewById(R.id.textView1b);
				textview1a.setText(node.getSubNodes().getTreeNode("title"));
				textview1b.setText(node.getSubNodes().getTreeNode("subtitle"));
				mReturns[i * 2] = node.getSubNodes().getTreeNode("subtitle");
				
				mViews[i * 2] = view.findViewById(R.id.recharge1);
				mViews[i * 2].setTag(i * 2);
				mViews[i * 2].setOnClickListener(mSelectAmountListener);
				// When the row has no second package, the right slot is made INVISIBLE rather than
				// GONE, so the left tile keeps its half-width.
				if ((i * 2 + 1) < size) {
					node = mProNode.getSubNodes().getTreeNode(i * 2 + 1);
					mAmounts[i * 2 + 1] = Float.parseFloat(node.getSubNodes()
							.getTreeNode("price"));
					TextView textview2a = (TextView) view
							.findViewById(R.id.textView2a);
					TextView textview2b = (TextView) view
							.findViewById(R.id.textView2b);
					textview2a.setText(node.getSubNodes()
							.getTreeNode("title"));
					textview2b.setText(node.getSubNodes().getTreeNode(
							"subtitle"));
					mReturns[i * 2 + 1] = node.getSubNodes().getTreeNode("subtitle");
					
					mViews[i * 2 + 1] = view.findViewById(R.id.recharge2);
					mViews[i * 2 + 1].setTag(i * 2 + 1);
					mViews[i * 2 + 1].setOnClickListener(mSelectAmountListener);
					
					view.findViewById(R.id.recharge_layout2).setVisibility(
							View.VISIBLE);
				} else {
					view.findViewById(R.id.recharge_layout2).setVisibility(
							View.INVISIBLE);
				}
				
				layout2.addView(view);
			}
			
			// Each load starts on the first package, with its amount, subtitle and highlight
			// shown.
			mSelectIndex = 0;
			TextView textView1 = (TextView) findViewById(R.id.recharge_amount);
			textView1.setText("￥" + mAmounts[mSelectIndex]);
			
			TextView textView2 = (TextView) findViewById(R.id.recharge_return);
			textView2.setText(mReturns[mSelectIndex]);
			
			mViews[mSelectIndex].setBackgroundResource(R.drawable.ic_wallet_selected);
		} else {
			// finish() only schedules the close, so the rest of initView still runs after this
			// toast.
			Toast.makeText(this, "该功能暂未开放", Toast.LENGTH_SHORT).show();
			finish();
		}

		View include1 = findViewById(R.id.include1);
		TextView textview1 = (TextView) include1.findViewById(R.id.tag2_text);
		textview1.setTextColor(0xff6f6f6f);
		textview1.setText("请选择支付方式");

		TreeNode pay_methodNode = nodes
				.returnTreeNode("response.pay_methodlist");
		// Only rows for methods the server lists are made visible. Other values are ignored.
		if (pay_methodNode != null) {
			int count = 0;
			for (int i = 0; i < pay_methodNode.getSubNodes().size(); i++) {
				if (pay_methodNode.getSubNodes().getTreeNode(i).getValue()
						.equals("wechat")) {
					count++;
					findViewById(R.id.relativeLayout3).setVisibility(
							View.VISIBLE);
				} else if (pay_methodNode.getSubNodes().getTreeNode(i)
						.getValue().equals("alipay")) {
					count++;
					findViewById(R.id.relativeLayout4).setVisibility(
							View.VISIBLE);
				}
			}

			// The divider between the two method rows appears only when both WeChat and Alipay
			// were found.
			if (count == 2) {
				findViewById(R.id.line1).setVisibility(View.VISIBLE);
			}

			findViewById(R.id.relativeLayout3).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mPaymethod = "wechat";
							((ImageView) findViewById(R.id.imageView_check1))
									.setImageResource(R.drawable.checkbox_on2);
							((ImageView) findViewById(R.id.imageView_check2))
									.setImageResource(R.drawable.checkbox_off2);

						}
					});

			findViewById(R.id.relativeLayout4).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mPaymethod = "alipay";
							((ImageView) findViewById(R.id.imageView_check1))
									.setImageResource(R.drawable.checkbox_off2);
							((ImageView) findViewById(R.id.imageView_check2))
									.setImageResource(R.drawable.checkbox_on2);
						}
					});
		}

		findViewById(R.id.button1).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mPaymethod == null) {
							Toast.makeText(RechargeActivity.this, "请选择支付方式",
									Toast.LENGTH_SHORT).show();
						} else {
							// Uses the same index into prolist as the highlighted tile. The
							// package's "id" is sent together with the chosen method.
							String id = mProNode.getSubNodes()
									.getTreeNode(mSelectIndex).getSubNodes()
									.getTreeNode("id");
							mDataWrap = new DataWrap(RechargeActivity.this,
									mService.getDataWrapContext(), 
									mService.getDataWrapContext(), "/Capi/rechargeOrder",
									"id=" + id, "pay_method=" + mPaymethod);
							mDataWrap.setOnMessageHandlerListener(RechargeActivity.this);
							mDataWrap.obtain();
							
							// Dismissed in OnMessageHandler when the "/Capi/rechargeOrder" reply
							// arrives.
							mLoadingDialog.show();
						}
					}
				});

		findViewById(R.id.relativeLayout2).setVisibility(View.VISIBLE);
		findViewById(R.id.loadinglayout).setVisibility(View.GONE);
	}

	private class CallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what = 0;
			// A broadcast without "code" defaults to 1 and is treated as a failed recharge; only 0
			// means success.
			msg.arg1 = intent.getIntExtra("code", 1);
			mHandler.sendMessage(msg);
		}

	}

	private void succeed() {
		// Signals other screens that the wallet changed before this activity closes.
		sendBroadcast(new Intent("android.intent.action.MyCallReceiver"));
		String wallet = getIntent().getStringExtra("wallet");
		// The credited amount is the package's "original_price", not the "price" shown on the
		// tile.
		String price = mProNode.getSubNodes()
				.getTreeNode(mSelectIndex).getSubNodes()
				.getTreeNode("original_price");
		// Without a wallet extra, the caller receives result code 1 with the price. Otherwise the
		// new balance is computed and shown on the success screen.
		if (wallet == null || "".equals(wallet)) {
			Intent data = new Intent();
			data.putExtra("price", price);
			setResult(1, data);
		} else {
			Intent intent = new Intent(this, RechargeSuccessActivity.class);
			// BigDecimal sums the two strings exactly before converting to float for display. For
			// example, "10.5" + "100" gives "110.5".
			intent.putExtra("wallet", new BigDecimal(wallet).add(new BigDecimal(price)).floatValue() + "");
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onServiceConnected(Service service) {
		mService = (WwjService) service;
		// The payment helpers are created only once the service is bound, because WXPay needs the
		// service's open id.
		mWXPay = new WXPay(mApi);
		mWXPay.setOpenID(mService.getDataWrapContext().getOpenID());
		mTaobaoPay = new TaobaoPay(this, mHandler);
		mDataWrap = new DataWrap(this, mService.getDataWrapContext(),
				mService.getDataWrapContext(), "/Capi/getRecharge");
		mDataWrap.setOnMessageHandlerListener(this);
		mDataWrap.obtain();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		KitkatUtils.toggleHideyBar(this);
	}

	@Override
	public void OnMessageHandler(Object sender, Message msg) {
		DataWrap datawrap = (DataWrap) msg.obj;
		if (datawrap.getCommandType().equals("/Capi/getRecharge")) {
			// A what of 1 marks a successful reply. Any other value shows the error, and for
			// getRecharge it closes the screen.
			if (msg.what == 1) {
				initView(datawrap);
			} else {
				Toast.makeText(this, datawrap.getError(), Toast.LENGTH_SHORT)
						.show();
				finish();
			}
		} else if (datawrap.getCommandType().equals("/Capi/rechargeOrder")) {
			mLoadingDialog.dismiss();
			if (msg.what == 1) {
				TreeNodes nodes = datawrap.getDataNodes();
				// The server's pay info is dispatched according to the method chosen at request
				// time. WeChat receives the whole pay_info node, and Alipay receives only its
				// alipay_param value.
				if ("wechat".equals(mPaymethod)) {
					mWXPay.sendReq(nodes.returnTreeNode("response.pay_info"));
				} else if ("alipay".equals(mPaymethod)) {
					mTaobaoPay.pay(nodes
							.getTreeNode("response.pay_info.alipay_param"));
				}
			} else {
				Toast.makeText(this, datawrap.getError(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the pending request before unbinding and unregistering, so no reply arrives after
		// teardown.
		if (mDataWrap != null) {
			mDataWrap.closeTask();
		}
		unbindService(mConnection);
		unregisterReceiver(mCallReceiver);
		super.onDestroy();
	}

}
