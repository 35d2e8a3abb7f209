/*
 * Shows one product order's details, fetched from /Capi/orderDetail for the order ID set by the
 * host, and lets the user cancel the order or go to payment. onLoading starts the request, and
 * onCached and onDataOk each pass the response tree to view. view fills in the amounts, product
 * rows, order and shop info and customer info, while onFailed swaps everything for a retry button.
 * mCancelButton also marks whether the detail layout is already inflated, so cached and fresh
 * results refresh the same views in place. A confirmed cancel posts to /Capi/orderCancel and
 * reloads on success; the pay button opens OrderListActivity with the last tree.
 */
package cn.com.pelralor.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.OrderListActivity;
import cn.com.pelralor.R;
import cn.com.pelralor.dialog.LoadingDialog;
import cn.com.pelralor.dialog.WwjDialog;

import com.drameria.data.DataWrap;
import com.drameria.data.ImageCache;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;

import java.math.BigDecimal;

/**
 * Listens for both the cancel button and the pay button; onClick tells them apart by view id.
 */
public class OrderDetailFragment extends DataWrapFragment implements View.OnClickListener
{

	/**
	 * The current request, replaced by onLoading, reLoad, the retry button and the cancel
	 * confirmation; after a cancel it holds the cancel request, not the detail one.
	 */
	private DataWrap mDataWrap;
	private String mOrderID;
	private Button mPayButton;
	/**
	 * Tree from the latest render, passed whole to OrderListActivity when paying.
	 */
	private TreeNodes mDataNodes;
	private Button mCancelButton;
	private String mPay_method;
	/**
	 * Parsed in view and forwarded to the payment screen as shop_delivery_price.
	 */
	private float mdelivery_price;
	/**
	 * Shown by reLoad and by the cancel confirmation, and dismissed when the matching result
	 * arrives.
	 */
	private LoadingDialog mLoadingDialog;
	
	/**
	 * Goes into every detail and cancel request as id=..., so it must be set before the fragment
	 * starts loading.
	 */
	public void setOrderID(String aValue)
	{
		mOrderID = aValue;
	}
	
	/**
	 * The pay button sits outside this fragment's layout. It must be set before the first render,
	 * because view and doMessageHandler call it with no null check.
	 */
	public void setPayButton(Button aButton)
	{
		mPayButton = aButton;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Created here so it exists before any request can finish and be dismissed.
		mLoadingDialog = new LoadingDialog(getActivity());
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onLoading(RelativeLayout aLayout)
	{
		// This spinner stays until a callback replaces it; view's first render clears it with
		// removeAllViews.
		View.inflate(aLayout.getContext(), R.layout.loadinglayout, aLayout);

		mDataWrap = createDataWrap("/Capi/orderDetail", "id=" + mOrderID, "type=product");
		mDataWrap.obtain();
	}
	
	private void reLoad()
	{
		// The dialog shown here is dismissed in onDataOk or onFailed. The cached-data path leaves
		// it open.
		mLoadingDialog.show();
		mCancelButton = null;
		mDataWrap = createDataWrap("/Capi/orderDetail", "id=" + mOrderID, "type=product");
		mDataWrap.obtain();	
	}

	private void view(RelativeLayout aLayout, DataWrap aData)
	{
		// A null mCancelButton marks the first render: the layout is inflated and product rows are added
		// once. reLoad nulls it to force a full rebuild, while later renders (cache, then fresh
		// data) reuse the views already present.
		boolean hasView = mCancelButton != null;
		if (!hasView)
		{
			aLayout.removeAllViews();
			View.inflate(aLayout.getContext(), R.layout.orderdetaillayout1, aLayout);
			mCancelButton = (Button)aLayout.findViewById(R.id.button_orderdetail_cancel);
			mCancelButton.setOnClickListener(this);
		}
		TreeNodes dataNodes = aData.getDataNodes();
		// Kept so the pay button can hand the same tree to the payment screen.
		mDataNodes = dataNodes;
		
		// The header label sits inside the included layout include1, so the lookup goes through
		// that first.
		TextView textview=(TextView) aLayout.findViewById(R.id.include1).findViewById(R.id.tag2_text);
		textview.setText("订单信息");
		
		initProlist(hasView, aLayout, dataNodes);
		
		// A missing fee makes Float.parseFloat throw, which aborts the render. A fee of "5" is
		// shown as 5.0, because a float turns into text with at least one decimal.
		mdelivery_price = Float.parseFloat(dataNodes.getTreeNode("response.product_order.delivery_price"));
		String delivery = "外送费送：￥" + mdelivery_price;
		TextView textView1 = (TextView)aLayout.findViewById(R.id.order_detail_delivery);
		SpannableStringBuilder style1 = new SpannableStringBuilder(delivery);
		// The span starts at offset 5, the currency sign after the five-character label, so only
		// the amount is coloured. The later rows follow the same rule with their own label
		// lengths.
		style1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color12)), 5, delivery.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		textView1.setText(style1);
		
		String score = "蜜糖抵扣：￥" + dataNodes.getTreeNode("response.discount.score_price");
		TextView textView2 = (TextView)aLayout.findViewById(R.id.order_detail_score);
		SpannableStringBuilder style2 = new SpannableStringBuilder(score);
		style2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color12)), 5, score.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		textView2.setText(style2);
		
				
		// The coupon amount is fixed at zero; the label is one character longer, so the span
		// starts at 6.
		String coupon = "优惠券抵扣：￥0";
		TextView textView3 = (TextView)aLayout.findViewById(R.id.order_detail_coupon);
		SpannableStringBuilder style3 = new SpannableStringBuilder(coupon);
		style3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color12)), 6, coupon.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		textView3.setText(style3);
		
		String total = "总消费：￥" + dataNodes.getTreeNode("response.product_order.orderform_price");
		TextView textView11 = (TextView)aLayout.findViewById(R.id.order_detail_totalprice);
		SpannableStringBuilder style11 = new SpannableStringBuilder(total);
		// Label of four characters, so the colour begins at the currency sign at offset 4.
		style11.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color12)), 4, total.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		textView11.setText(style11);
		
		mPay_method = dataNodes.getTreeNode("response.product_order.pay_method");
		TextView payMethodTextView = (TextView)aLayout.findViewById(R.id.order_detail_paymethod);
		// A method that is null, empty or the literal text "null" counts as none; INVISIBLE keeps
		// the view's space in the layout.
		if (mPay_method == null || "".equals(mPay_method) || "null".equals(mPay_method))
		{
			payMethodTextView.setText("");
			payMethodTextView.setVisibility(View.INVISIBLE);
		} 
		else
		{
			payMethodTextView.setText(mPay_method);
		}
		 
		
		
		String pay_status = dataNodes.getTreeNode("response.product_order.pay_status");
		TextView payStatusTextView = (TextView)aLayout.findViewById(R.id.order_detail_paystatus);
		// A paid order shows its status and loses both action buttons, whatever its order status
		// is.
		if ("已支付".equals(pay_status))
		{
			payStatusTextView.setText(pay_status);
			mCancelButton.setVisibility(View.GONE);
			mPayButton.setVisibility(View.GONE);
		}
		else
		{
			
			String status = dataNodes.getTreeNode("response.product_order.status");
			// A cancelled, unpaid order hides the payment texts and both buttons with GONE.
			if ("订单已取消".equals(status))
			{
				payMethodTextView.setVisibility(View.GONE);
				payStatusTextView.setVisibility(View.GONE);
				mCancelButton.setVisibility(View.GONE);
				mPayButton.setVisibility(View.GONE);
			}
			else if("配送中".equals(status))
			{
				// An unpaid order that is out for delivery keeps the pay button but can no longer
				// be cancelled.
				mCancelButton.setVisibility(View.GONE);
			}
			else
			{
				// Any other unpaid status shows the unpaid text and wires the pay button to this
				// fragment's onClick.
				payStatusTextView.setText("未支付");
			    mPayButton.setVisibility(View.VISIBLE);
				mPayButton.setOnClickListener(this);
			}	
		}
		
		// Runs after the status branches, so an absent or empty pay_methodlist hides the pay
		// button even when the unpaid branch has just shown it.
		TreeNode pay_methodlist = dataNodes.returnTreeNode("response.pay_methodlist");
		if(pay_methodlist==null || pay_methodlist.getSubNodes().size()<=0)
		{
			mPayButton.setVisibility(View.GONE);
		}

		initLayout2(aLayout, dataNodes);
		initLayout3(aLayout, dataNodes);
	}

	private void initProlist(boolean hasView, RelativeLayout aLayout, TreeNodes aNodes)
	{
		// The result of returnTreeNode is used directly, so a response without prolist fails here.
		TreeNodes productListNodes = aNodes.returnTreeNode("response.product_order.prolist").getSubNodes();
		
		LinearLayout layout1 = (LinearLayout)aLayout.findViewById(R.id.order_detail_layout_1);
		for (int i = 0; i < productListNodes.size(); i++)
		{
			TreeNode node = productListNodes.getTreeNode(i);				
			String name = node.getSubNodes().getTreeNode("name");
			String num = node.getSubNodes().getTreeNode("num");
			String price = node.getSubNodes().getTreeNode("price");
			
			// BigDecimal keeps the row total exact: price "12.50" times num "3" gives 37.50, with
			// no float rounding. Non-numeric text throws NumberFormatException.
			BigDecimal b1 = new BigDecimal(price);
			BigDecimal b2 = new BigDecimal(num);
			String total_price = "总价:￥" + b1.multiply(b2);
			
			num  = "数量:" + num;
			price= "售价:￥" + price;
			
			View view;
			// On the first render each row is tagged with its index, so later renders can find it
			// again.
			if (!hasView)
			{
				view = View.inflate(aLayout.getContext(), R.layout.component_order_detail_pro_item, null);
				view.setTag(String.valueOf(i));
			}
			else
			{
				// On later renders the row with the same index is reused instead of inflating a
				// new one.
				view = layout1.findViewWithTag(String.valueOf(i));
			}
			
			ImageView imageView = (ImageView)view.findViewById(R.id.item_image);
			ImageCache imagecache = new ImageCache(mDataWrapContext , mDataWrapContext);
			imagecache.setUrl(node.getSubNodes().getTreeNode("pic_url"));
			imagecache.setImageView(imageView);
			imagecache.load();
			
			TextView textView1 = (TextView)view.findViewById(R.id.item_text);
			textView1.setText(name);
			
			TextView textView2 = (TextView)view.findViewById(R.id.item_text_detail_price);
			SpannableStringBuilder style1 = new SpannableStringBuilder(price);
			// "售价:" uses an ASCII colon, so the currency sign and the colour start at offset 3.
			style1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color12)), 3, price.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		    textView2.setText(style1);
			
			TextView textView3 = (TextView)view.findViewById(R.id.item_text_detail_sum);
			SpannableStringBuilder style2 = new SpannableStringBuilder(num);
			// The count label is three characters long, so only the number is coloured.
			style2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color12)), 3, num.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		    textView3.setText(style2);
			
			TextView textView4 = (TextView)view.findViewById(R.id.item_text_order_totalprice);
			SpannableStringBuilder style3 = new SpannableStringBuilder(total_price);
			style3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color12)), 3, total_price.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		    textView4.setText(style3);
			
			if (!hasView)
			{
				layout1.addView(view);
				
				// 1px divider line between items
				LinearLayout linearLayout = new LinearLayout(getActivity());
				// Height of one pixel, full width: a divider is added after every row, the last
				// one included.
				linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
				linearLayout.setBackgroundColor(0xffd5d5d5);			
				layout1.addView(linearLayout);	
		
			}
		}
	}
	private void initLayout2(RelativeLayout aLayout, TreeNodes aNodes)
	{
		String status = aNodes.getTreeNode("response.product_order.status");
		String text1 = "订单状态：" + status;
		TextView textView1 = (TextView)aLayout.findViewById(R.id.order_detail2_text_1);
		SpannableStringBuilder style1 = new SpannableStringBuilder(text1);
		style1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color12)), 5, text1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		textView1.setText(style1);
		
		// This label has no value, so the span from 7 to the length of 7 is empty; the view is
		// then hidden.
		String text2 = "预订配送时间：";
		TextView textView2 = (TextView)aLayout.findViewById(R.id.order_detail2_text_2);
		SpannableStringBuilder style2 = new SpannableStringBuilder(text2);
		style2.setSpan(new ForegroundColorSpan(0xff676767), 7, text2.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		textView2.setText(style2);
		textView2.setVisibility(View.GONE);
		
		String text3 = "订单编号：" + aNodes.getTreeNode("response.product_order.no");
		TextView textView3 = (TextView)aLayout.findViewById(R.id.order_detail2_text_3);
        SpannableStringBuilder style3 = new SpannableStringBuilder(text3);
        style3.setSpan(new ForegroundColorSpan(0xff676767), 5, text3.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		textView3.setText(style3);
		
		String text4 = "店铺：" + aNodes.getTreeNode("response.shop.shop_name");
		TextView textView4 = (TextView)aLayout.findViewById(R.id.order_detail2_text_4);
        SpannableStringBuilder style4 = new SpannableStringBuilder(text4);
        style4.setSpan(new ForegroundColorSpan(0xff676767), 3, text4.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		textView4.setText(style4);
		
		String create_time = aNodes.getTreeNode("response.product_order.create_time");
        // Slashes replace the dashes and everything from the last colon on is cut, so "Y-M-D
        // h:m:s" becomes "Y/M/D h:m". A time with no colon makes substring throw.
        create_time = create_time.replaceAll("-", "/");
        create_time = create_time.substring(0, create_time.lastIndexOf(':'));
        String text5 = "下单时间：" + create_time;
        TextView textView5 = (TextView)aLayout.findViewById(R.id.order_detail2_text_5);
        SpannableStringBuilder style5 = new SpannableStringBuilder(text5);
        style5.setSpan(new ForegroundColorSpan(0xff676767), 5, text5.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		textView5.setText(style5);
        
		// Final because the click listener below captures it.
		final String tel = aNodes.getTreeNode("response.shop.tel");
		String text6 = "联系电话：" + tel;
		TextView textView6 = (TextView)aLayout.findViewById(R.id.order_detail2_text_add6);
        SpannableStringBuilder style6 = new SpannableStringBuilder(text6);
        style6.setSpan(new ForegroundColorSpan(0xff676767), 5, text6.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		textView6.setText(style6);
		textView6.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// ACTION_DIAL only opens the dialer with the number filled in; it places no call.
				Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+tel));  
                startActivity(intent);	
			}
		});
		
	}

	private void initLayout3(RelativeLayout aLayout, TreeNodes aNodes)
	{

		TextView textView1 = (TextView)aLayout.findViewById(R.id.order_detail3_text_1);
		String name = aNodes.getTreeNode("response.product_order.customer_name");
		// The server can send the literal text "null", so it is shown as blank; the same check is
		// made for each field below.
		if ("null".equals(name))
		{
			name = "";
		}
		textView1.setText(name);
		
		TextView textView2 = (TextView)aLayout.findViewById(R.id.order_detail3_text_2);
		String tel = aNodes.getTreeNode("response.product_order.customer_tel");
		if ("null".equals(tel))
		{
			tel = "";
		}
		textView2.setText(tel);
		
		TextView textView3 = (TextView)aLayout.findViewById(R.id.order_detail3_text_3);
		String address = aNodes.getTreeNode("response.product_order.customer_address");
		if ("null".equals(address))
		{
			address = "";
		}
		textView3.setText(address);

		TextView textView4 = (TextView)aLayout.findViewById(R.id.order_detail3_text_4);
		String remark = aNodes.getTreeNode("response.product_order.remark");
		if ("null".equals(remark))
		{
			remark = "";
		}
		textView4.setText(remark);
	}
	 

	@Override
	protected void onCached(RelativeLayout aLayout, DataWrap aData)
	{
		// Cached data is drawn first.
		super.onCached(aLayout, aData);
		// Cached data is drawn first. onDataOk then refreshes the same views in place, because
		// mCancelButton is already set.
		view(aLayout, aData);
	}

	@Override
	protected void onDataOk(RelativeLayout aLayout, DataWrap aData)
	{
		super.onDataOk(aLayout, aData);
		view(aLayout, aData);
		// The dialog is open only after reLoad or a cancel; dismissing one that is not showing
		// does nothing.
		if ( mLoadingDialog != null )
		{
			mLoadingDialog.dismiss();
		}
	}

	@Override
	protected void onFailed(RelativeLayout aLayout, String errorMessage, DataWrap aData)
	{
		super.onFailed(aLayout, errorMessage, aData);
		// the dialog a reload after cancelling shows goes with the failure too
		mLoadingDialog.dismiss();

		// The whole detail is dropped, so the next success has to inflate it from scratch.
		aLayout.removeAllViews();
		View.inflate(aLayout.getContext(), R.layout.component_reload, aLayout);
		aLayout.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// 重新加载数据
				mLayout.removeAllViews();
				View.inflate(getActivity(), R.layout.loadinglayout, mLayout);
				// the detail's views went with the failure: the answer inflates them again
				mCancelButton = null;

				// Same request as onLoading, sent again for the same order.
				mDataWrap = createDataWrap("/Capi/orderDetail", "id=" + mOrderID, "type=product");
				mDataWrap.obtain();

			}
		});
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.button_orderdetail_cancel)
		{
			// The dialog takes 3.5/4 of the screen width; on a 1080-pixel screen that is 945.
			int width = (int) (mDataWrapContext.getScreenWidth() * 3.5 / 4);
			
			WwjDialog dialog = new WwjDialog(getActivity(), R.style.MyDialog,width);
			dialog.show();
			dialog.setMessage("确定要取消订单？");
			dialog.setButton1Text("取消");
			dialog.setButton2Text("确定");
			dialog.setOnButton2Click(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// Built with DataWrap's own constructor and a message listener, so the outcome
					// reaches doMessageHandler instead of the detail callbacks.
					mDataWrap = new DataWrap(getActivity(), mDataWrapContext,  mDataWrapContext,  "/Capi/orderCancel", "id=" + mOrderID, "type=product");
					mDataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener()
					{
						@Override
						public void OnMessageHandler(Object sender, Message msg)
						{							 
							doMessageHandler(msg);
						}
					});
					mDataWrap.obtain();
					// Dismissed in doMessageHandler on both outcomes.
					mLoadingDialog.show();
				}
				
			});
		}
		else if (v.getId() == R.id.btn_topay)
		{
			Intent intent = new Intent( getActivity(), OrderListActivity.class);
			intent.putExtra("data", mDataNodes);
			intent.putExtra("shop_delivery_price", mdelivery_price);
			// Tells OrderListActivity that it was opened from the order detail.
			intent.putExtra("from_detail", true);
			startActivity(intent);
		}
	}

	private void doMessageHandler(Message msg)
	{
		// Dismissed first, so the dialog closes on success and failure alike.
		mLoadingDialog.dismiss();
		// A what of 1 means the cancel succeeded; any other value is reported as a failure and
		// changes nothing.
		if (msg.what == 1)
		{
			Toast.makeText(getActivity(), "订单已取消", Toast.LENGTH_SHORT).show();
			mCancelButton.setVisibility(View.GONE);
			mPayButton.setVisibility(View.GONE);
			
			// Hidden at once so the order no longer looks payable while the reload is in flight.
			mLayout.findViewById(R.id.order_detail_paymethod).setVisibility(View.GONE);
			mLayout.findViewById(R.id.order_detail_paystatus).setVisibility(View.GONE);
			
			// reLoad shows the dialog again and forces a full rebuild from the fresh detail.
			reLoad();
			
			// Announces the change with a broadcast under this action string.
			getActivity().sendBroadcast(new Intent("android.intent.action.CallProOrderReceiver"));
		}
		else
		{
			Toast.makeText(getActivity(), "订单取消失败", Toast.LENGTH_SHORT).show();
		}
	}

}
