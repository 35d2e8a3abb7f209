/*
 * Shows the user's coupon list and lets them redeem a code for a new coupon. onLoading requests
 * the list; each network reply is sorted by command type in onDataOk. A list reply is rendered by
 * view. An exchange reply triggers a fresh list request, whose reply then updates the same
 * adapter. A loading dialog covers the exchange and is dismissed on any reply, success or failure.
 */
package cn.com.pelralor.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.R;
import cn.com.pelralor.adapter.TreeNodeAdapter;
import cn.com.pelralor.dialog.LoadingDialog;

import com.drameria.data.DataWrap;
import com.drameria.tree.TreeNode;

public class CouponFragment extends DataWrapFragment implements View.OnClickListener {

    private ListView mListView;
    private DataListAdapter mAdapter;
    private Button mExchangeButton;
    private DataWrap mDataWrap;
    private LoadingDialog mLoadingDialog;

    @Override
    protected void onLoading(RelativeLayout aLayout) {
        // a new view (the fragment's view made again) builds its own list
        mListView = null;
        View.inflate(aLayout.getContext(), R.layout.loadinglayout, aLayout);
        // Rendering happens only on the network reply; onCached adds nothing beyond the base
        // class.
        mDataWrap = createDataWrap("/Capi/myCoupon");
        mDataWrap.obtain();
    }

    private void view(RelativeLayout aLayout, DataWrap aData) {
        TreeNode listNode = aData.getDataNodes().returnTreeNode("response.couponlist");
        // Created lazily here; onClick shows it, and the exchange button that calls onClick only
        // exists once this method has run.
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(getActivity());
        }
        // The layout and adapter are built once per view. Later replies, such as the refresh after
        // an exchange, only swap the node into the existing adapter.
        if (mListView == null) {
            aLayout.removeAllViews();
            View.inflate(getActivity(), R.layout.couponlayout1, aLayout);
            mListView = (ListView) aLayout.findViewById(R.id.couponlayout_listView);
            mAdapter = new DataListAdapter(getActivity(), listNode, 1);
            mListView.setAdapter(mAdapter);
            mExchangeButton = (Button) aLayout.findViewById(R.id.button_coupon_exchange);
            mExchangeButton.setOnClickListener(this);
        } else {
            mAdapter.setTreeNode(listNode);
        }
    }

    @Override
    protected void onCached(RelativeLayout aLayout, DataWrap aData) {
        super.onCached(aLayout, aData);
    }

    @Override
    protected void onDataOk(RelativeLayout aLayout, DataWrap aData) {
        super.onDataOk(aLayout, aData);
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
        // A successful exchange is followed by a fresh myCoupon request, whose reply returns here
        // and updates the list.
        if (aData.getCommandType().equals("/Capi/myCoupon")) {
            view(aLayout, aData);
        } else if (aData.getCommandType().equals("/Capi/codeExchange")) {
            mDataWrap = createDataWrap("/Capi/myCoupon");
            mDataWrap.obtain();
        }
    }

    @Override
    protected void onFailed(RelativeLayout aLayout, String errorMessage, DataWrap aData) {
        super.onFailed(aLayout, errorMessage, aData);
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
        // Only exchange failures are reported; a failed list load leaves the loading layout in
        // place.
        if (aData.getCommandType().equals("/Capi/codeExchange")) {
            Toast.makeText(getActivity(), aData.getError(), Toast.LENGTH_SHORT).show();
        }
    }

    private class DataListAdapter extends TreeNodeAdapter {

        public DataListAdapter(Context aContext, TreeNode aTreeNode, int aStep) {
            super(aContext, aTreeNode, aStep);
        }

        @Override
        public int getCount() {
            // An empty or missing list still yields one row, the placeholder: 3 coupons give 3
            // rows, none gives 1.
            return mTreeNode == null || mTreeNode.getSubNodes().size() == 0 ? 1 : mTreeNode.getSubNodes().size();
        }

        @Override
        public TreeNode getItem(int position) {
            return mTreeNode == null || mTreeNode.getSubNodes().size() == 0 ? null : mTreeNode.getSubNodes().getTreeNode(position);
        }

        @Override
        public int getViewTypeCount() {
            // Two types let the ListView recycle placeholder and coupon rows separately, so
            // getView never receives a view of the other layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The type depends only on whether the list is empty: 0 for the placeholder, 1 for a
            // coupon.
            return mTreeNode == null || mTreeNode.getSubNodes().size() == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            int viewType = getItemViewType(position);
            if (viewType == 0) {//无数据
                if (view == null) {
                    view = View.inflate(getActivity(), R.layout.component_no_data, null);
                    // Clears the background of the no-data layout.
                    view.setBackgroundResource(0);
                }
                ((TextView) view.findViewById(R.id.textView_no_data_desc)).setText("暂无优惠券");
            } else {
                if (view == null) {
                    view = View.inflate(getActivity(), R.layout.component_coupon_item, null);
                }
                TreeNode node = getItem(position);
                TextView textView1 = (TextView) view.findViewById(R.id.item_text_coupon_price);
                // The price is shown behind a currency sign; the name and deadline_time are shown
                // as given.
                textView1.setText("￥" + node.getSubNodes().getTreeNode("price"));
                TextView textView2 = (TextView) view.findViewById(R.id.item_text_coupon_name);
                textView2.setText(node.getSubNodes().getTreeNode("name"));
                TextView textView3 = (TextView) view.findViewById(R.id.item_text_coupon_time);
                textView3.setText(node.getSubNodes().getTreeNode("deadline_time"));
            }
            return view;
        }
    }

    @Override
    public void onClick(View v) {
        // The code is read from the layout's field on each click. An empty string only shows a
        // toast; anything else is sent unchanged as the code parameter.
        EditText et = (EditText) mLayout.findViewById(R.id.editText_coupon_code);
        String code = et.getText().toString();
        if ("".equals(code)) {
            Toast.makeText(getActivity(), "请输入兑换码", Toast.LENGTH_SHORT).show();
        } else {
            //提示将兑换码兑换成优惠券
            mLoadingDialog.show();
            mDataWrap = createDataWrap("/Capi/codeExchange", "code=" + code);
            mDataWrap.obtain();
        }
    }
}
