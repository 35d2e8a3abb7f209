/*
 * Loads one group-buy product by the id given through setID, which must be called before loading
 * because that id goes into the detail request. Once the data arrives, onDataOk shows the name,
 * price, an optional struck-through original price, a main picture and a gallery of pictures
 * queued on mImageCacheManager. It then wires the plus, minus and buy buttons. Quantity, unit
 * price and original price are kept in fields shared by onDataOk and onClick, so both totals are
 * recomputed on every quantity change. Buying requires a login and a non-zero quantity. It posts
 * an order request whose reply, handled in doMessageHandler, opens the order list or shows the
 * error.
 */
package cn.com.pelralor.fragments;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.LoginActivity2;
import cn.com.pelralor.OrderListActivity;
import cn.com.pelralor.R;
import cn.com.pelralor.dialog.LoadingDialog;
import cn.com.pelralor.ui.component.ScaleImageView;
import cn.com.pelralor.utils.SharedPreferencesUtil;

import com.drameria.data.DataWrap;
import com.drameria.data.ImageCache;
import com.drameria.data.ImageCacheManager;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.tree.TreeNodes;

public class GroupBuyDetailFragment extends DataWrapFragment implements OnClickListener {

	/**
	 * Used both as the detail query id and as the product part of the order's prolist parameter.
	 */
	private String mID;
	/**
	 * Holds the detail request first and is replaced by the order request on buy, so onDestroy
	 * closes whichever was created last.
	 */
	private DataWrap mDataWrap;

	private View mPlusButton;
	private View mMinusButton;
	private View mBuyButton;
	private TextView mNumsText;
	private TextView mPriceText;
	private TextView mOrigPriceText;

	/**
	 * Starts at 1, and the minus button clamps it at 0, so it never goes negative.
	 */
	private int mNums = 1;
	private float mPrice;
	/**
	 * Stays 0 when the response has no original price; onClick still writes totals to the hidden
	 * label.
	 */
	private float mOrigPrice;

	private LoadingDialog mLoadingDialog;

	private String mName;
	private String mPicUrl;

	private String mShopID;

	/**
	 * Started in the constructor and stopped in onDestroy; gallery images are queued on it in
	 * onDataOk.
	 */
	private ImageCacheManager mImageCacheManager = new ImageCacheManager();

	public GroupBuyDetailFragment() {
		mImageCacheManager.start();
	}

	public void setID(String aValue) {
		mID = aValue;
	}

	@Override
	public void onDestroy() {
		if (mDataWrap != null) {
			mDataWrap.closeTask();
		}
		mImageCacheManager.stop();
		super.onDestroy();
	}

	@Override
	protected void onLoading(RelativeLayout aLayout) {
		View.inflate(aLayout.getContext(), R.layout.loadinglayout, aLayout);
		mDataWrap = createDataWrap("/AppApi/tuan_detail", "id=" + mID);
		mDataWrap.obtain();
	}

	@Override
	protected void onCached(RelativeLayout aLayout, DataWrap aData) {
		super.onCached(aLayout, aData);
	}

	@Override
	protected void onDataOk(RelativeLayout aLayout, DataWrap aData) {
		super.onDataOk(aLayout, aData);
		// Created before the buttons get their listeners below, so the order path in onClick
		// always finds a dialog to show and dismiss.
		mLoadingDialog = new LoadingDialog(getActivity());
		TreeNodes dataNodes = aData.getDataNodes();
		aLayout.removeAllViews();
		View.inflate(getActivity(), R.layout.groupbydetaillayout1, aLayout);
		// Float.parseFloat throws if this node is null or not a number.
		mPrice = Float.parseFloat(dataNodes.getTreeNode("response.product.price"));
		mPlusButton = aLayout.findViewById(R.id.imageView4);
		mMinusButton = aLayout.findViewById(R.id.imageView3);
		mBuyButton = aLayout.findViewById(R.id.button4);

		mNumsText = (TextView) aLayout.findViewById(R.id.textView4);
		mPriceText = (TextView) aLayout.findViewById(R.id.textView11);
		String oprice = dataNodes.getTreeNode("response.product.original_price");
		mOrigPriceText = (TextView) aLayout.findViewById(R.id.textView10);
		// The original-price label is shown only for a present, non-empty value, otherwise it is
		// removed from the layout with GONE.
		if (oprice != null && !"".equals(oprice)) {
			mOrigPrice = Float.parseFloat(oprice);
			mOrigPriceText.getPaint().setAntiAlias(true);
			// setFlags replaces all paint flags with exactly strike-through plus anti-alias.
			mOrigPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			mOrigPriceText.setText("￥" + oprice);
			mOrigPriceText.setVisibility(View.VISIBLE);
		} else {
			mOrigPriceText.setVisibility(View.GONE);
		}

		mPlusButton.setOnClickListener(this);
		mMinusButton.setOnClickListener(this);
		mBuyButton.setOnClickListener(this);

		mName = dataNodes.getTreeNode("response.product.name");
		mPicUrl = dataNodes.getTreeNode("response.product.pro_pic_url");
		mShopID = dataNodes.getTreeNode("response.shopid");
		ImageView imageView1 = (ImageView) aLayout.findViewById(R.id.imageView1);
		// The main picture loads at once, while the gallery pictures below are only handed to the
		// manager.
		ImageCache imageCache = new ImageCache(mDataWrapContext, mDataWrapContext);
		imageCache.setUrl(mPicUrl);
		imageCache.setImageView(imageView1);
		imageCache.load();

		TextView textView1 = (TextView) aLayout.findViewById(R.id.textView1);
		textView1.setText(mName);
		TextView textView2 = (TextView) aLayout.findViewById(R.id.textView2);
		textView2.setText("￥" + dataNodes.getTreeNode("response.product.price"));

		mPriceText.setText("￥" + dataNodes.getTreeNode("response.product.price"));

		LinearLayout layout = (LinearLayout) aLayout.findViewById(R.id.lx);
		// Each child of piclist becomes a full-width image showing the wwj1 placeholder, and its
		// URL is queued for loading.
		TreeNodes nodes = dataNodes.returnTreeNode("response.product.piclist").getSubNodes();
		for (int i = 0; i < nodes.size(); i++) {
			ScaleImageView imageView = new ScaleImageView(getActivity());
			imageView.setScaleType(ScaleType.FIT_XY);
			imageView.setImageResource(R.drawable.wwj1);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			imageView.setLayoutParams(lp);
			layout.addView(imageView);
			String url = nodes.getTreeNode(i).getValue();
			ImageCache imageCache1 = new ImageCache(mDataWrapContext, mDataWrapContext);
			imageCache1.setUrl(url);
			imageCache1.setImageView(imageView);
			mImageCacheManager.addImageCache(imageCache1);
		}
		// Called once, after every gallery image has been added.
		mImageCacheManager.reset();

	}

	@Override
	protected void onFailed(RelativeLayout aLayout, String errorMessage, DataWrap aData) {
		super.onFailed(aLayout, errorMessage, aData);
	}

	@Override
	public void onClick(View view) {
		if (view.equals(mPlusButton)) {
			mNums++;
			// Re-shows minus, which is hidden whenever the quantity reaches 0.
			mMinusButton.setVisibility(View.VISIBLE);
			mNumsText.setText(String.valueOf(mNums));
			// Total is quantity times unit price as a float, e.g. price 12.5 tapped from 1 to 3
			// shows "￥37.5".
			mPriceText.setText("￥" + mNums * mPrice);
			mOrigPriceText.setText("￥" + mNums * mOrigPrice);
		} else if (view.equals(mMinusButton)) {
			mNums--;
			// Floor at 0, e.g. 1 → 0 shows "￥0.0" and hides minus until plus is tapped.
			if (mNums <= 0) {
				mNums = 0;
				mMinusButton.setVisibility(View.INVISIBLE);
			}
			mNumsText.setText(String.valueOf(mNums));
			mPriceText.setText("￥" + mNums * mPrice);
			mOrigPriceText.setText("￥" + mNums * mOrigPrice);
		} else if (view.equals(mBuyButton)) {
			// Only the stored value "logout" sends the user to the login screen; any other status
			// goes on to ordering.
			if (SharedPreferencesUtil.getLoginStatus(getActivity()).equals("logout")) {
				Intent intent = new Intent(getActivity(), LoginActivity2.class);
				startActivity(intent);
				Toast.makeText(getActivity(), "亲，请先登录再下单哦", Toast.LENGTH_SHORT).show();
			} else {
				if (mNums == 0) {
					Toast.makeText(getActivity(), "请选购商品", Toast.LENGTH_SHORT).show();
				} else {
					mLoadingDialog.show();
					// Sends the product and count as one pair, e.g. id 42 with 3 items gives
					// "prolist=42,3".
					mDataWrap = new DataWrap(getActivity(), mDataWrapContext, mDataWrapContext, "/Capi/orderPost3", "prolist=" + mID + "," + mNums);
					mDataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener() {

						@Override
						public void OnMessageHandler(Object sender, Message msg) {
							doMessageHandler(msg);
						}
					});
					mDataWrap.obtain();
				}
			}
		}
	}

	/**
	 * Dismisses the loading dialog for every reply, then acts only on order-post replies, treating
	 * what == 1 as success and anything else as an error to toast.
	 */
	private void doMessageHandler(Message msg) {
		mLoadingDialog.dismiss();
		DataWrap dataWrap = (DataWrap) msg.obj;
		if (dataWrap.getCommandType().equals("/Capi/orderPost3")) {
			if (msg.what == 1) {
				Intent intent = new Intent(getActivity(), OrderListActivity.class);
				// The order list receives the whole response tree and a delivery price of 0.
				intent.putExtra("data", dataWrap.getDataNodes());
				intent.putExtra("shop_delivery_price", 0f);
				getActivity().startActivity(intent);
				// Broadcast after the order list is started, for any receiver registered on this
				// action.
				getActivity().sendBroadcast(new Intent("android.intent.action.CallProOrderReceiver"));
			} else {
				Toast.makeText(getActivity(), dataWrap.getError(), Toast.LENGTH_SHORT).show();
			}
		}
	}

}
