/*
 * Lists user evaluations for one order or service, paged from the server, with a footer that loads
 * further pages. onLoading reads "id" and "type" from the arguments and requests page 1; onDataOk
 * passes the reply to view, which either shows the no-data panel or binds the list node to
 * DataListAdapter. loadMore fetches mCurrentIndex + 1 and appends it to the adapter, while
 * onFailed wires a reload button that starts again at page 1. mType picks both the endpoint and
 * the response key: "service" uses "response.list", any other type uses "response.orderlist".
 */
package cn.com.pelralor.fragments;

import android.content.Context;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.R;
import cn.com.pelralor.adapter.TreeNodeAdapter;

import com.drameria.data.DataWrap;
import com.drameria.data.ImageCache;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;
import com.drameria.utils.DPI;

public class CommentFragment extends DataWrapFragment {
    private DataWrap mDataWrap;
    private ListView mListView;
    private DataListAdapter mAdapter;
    private String mID, mType;
    /**
     * Total evaluations reported by the server, compared with the loaded rows to decide whether
     * the footer stays.
     */
    private int mTotalCount;
    private TextView mMoreView;
    /**
     * Last page shown; advanced only after a loadMore success and reset to 1 by onDataOk.
     */
    private int mCurrentIndex = 1;
    /**
     * True while a loadMore request is outstanding, so repeated footer taps don't request the same
     * page twice.
     */
    private boolean loading;

    /**
     * Builds a request for the given page; the service endpoint takes only id and page, the order
     * endpoint also receives type.
     */
    private DataWrap createDataWrap(int index) {
        if ("service".equals(mType)) {
            return new DataWrap(getActivity(), mDataWrapContext, mDataWrapContext, "/Capi/getServiceOrderEvaluation",
                    "id=" + mID, "page=" + index);
        } else {
            return new DataWrap(getActivity(), mDataWrapContext, mDataWrapContext, "/Capi/getOrderEvaluation", "id="
                    + mID, "type=" + mType, "page=" + index);
        }
    }

    @Override
    protected void onLoading(RelativeLayout aLayout) {
        View.inflate(aLayout.getContext(), R.layout.fragment_comment, aLayout);
        // The arguments must carry both keys; any type other than "service" goes to the order
        // endpoint.
        mID = getArguments().getString("id");
        mType = getArguments().getString("type");
        mDataWrap = createDataWrap(mCurrentIndex);
        mDataWrap.setOnMessageHandlerListener(this);
        mDataWrap.obtain();
    }

    private void view(DataWrap aData) {
        TreeNodes nodes = aData.getDataNodes();
        // total_list must parse as an integer; a non-numeric value makes parseInt throw
        // NumberFormatException.
        mTotalCount = Integer.parseInt(nodes.getTreeNode("response.total_list"));
        String key = "";
        if ("service".equals(mType)) {
            key = "response.list";
        } else {
            key = "response.orderlist";
        }
        TreeNode node = nodes.returnTreeNode(key);
        // A missing list node becomes an empty TreeNode so the size check below falls into the
        // no-data branch.
        if (node == null) {
            node = new TreeNode();
        }
        if (mTotalCount <= 0 || node.getSubNodes().size() <= 0) {
            View view = mLayout.findViewById(R.id.layout_no_data);
            view.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.textView_no_data_desc)).setText("暂无用户评价");
        } else {
            mListView = (ListView) mLayout.findViewById(R.id.listView1);
            // The footer is added only when the first page holds fewer rows than the total, e.g.
            // total 25 with 10 rows returned; it is added before setAdapter, which older ListView
            // versions require.
            if (mTotalCount > node.getSubNodes().size()) {
                mMoreView = new TextView(getActivity());
                mMoreView.setGravity(Gravity.CENTER);
                int padding = DPI.dip2px(getActivity(), 10);
                mMoreView.setPadding(0, padding, 0, padding);
                mMoreView.setTextColor(getResources().getColor(R.color.color12));
                mMoreView.setText("查看更多的评价");
                mMoreView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadMore();
                    }
                });
                mListView.addFooterView(mMoreView);
            }
            mAdapter = new DataListAdapter(getActivity(), node, 1);
            mListView.setAdapter(mAdapter);
        }
        // Loading and reload panels are hidden in both branches once a reply has been shown.
        mLayout.findViewById(R.id.loadinglayout).setVisibility(View.GONE);
        mLayout.findViewById(R.id.layout_reload).setVisibility(View.GONE);
    }

    private void loadMore() {
        if (!loading) {
            loading = true;
            // Requests the next page without touching mCurrentIndex; the index moves only on
            // success, so a failed page is asked for again on the next tap.
            mDataWrap = createDataWrap(mCurrentIndex + 1);
            mDataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener() {
                @Override
                public void OnMessageHandler(Object sender, Message msg) {
                    DataWrap dataWrap = (DataWrap) msg.obj;
                    if (msg.what == 1) {
                        String key = "service".equals(mType) ? "response.list" : "response.orderlist";
                        mAdapter.addData(dataWrap.getDataNodes().returnTreeNode(key));
                        mAdapter.notifyDataSetChanged();
                        mCurrentIndex++;
                        // The footer is removed once the adapter's count reaches the reported
                        // total, so no further pages are offered.
                        if (mTotalCount <= mAdapter.getCount()) {
                            mListView.removeFooterView(mMoreView);
                        }
                    } else {
                        Toast.makeText(getActivity(), "查看更多评论失败", Toast.LENGTH_SHORT).show();
                    }
                    // Cleared on both outcomes so the footer can be tapped again.
                    loading = false;
                }
            });
            mDataWrap.obtain();
        }
    }

    /**
     * Only the superclass handling runs; cached data is not rendered here.
     */
    @Override
    protected void onCached(RelativeLayout aLayout, DataWrap aData) {
        super.onCached(aLayout, aData);
    }

    @Override
    protected void onDataOk(RelativeLayout aLayout, DataWrap aData) {
        super.onDataOk(aLayout, aData);
        view(aData);
        // Restarts paging after any full load, including the reload button's page-1 request.
        mCurrentIndex = 1;
    }

    @Override
    protected void onFailed(RelativeLayout aLayout, String errorMessage, DataWrap aData) {
        super.onFailed(aLayout, errorMessage, aData);
        View view_reload = aLayout.findViewById(R.id.layout_reload);
        // The reload button shows the loading layout and reissues page 1 with this fragment as
        // handler, the same request shape as onLoading.
        view_reload.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLayout.findViewById(R.id.loadinglayout).setVisibility(View.VISIBLE);
                mLayout.findViewById(R.id.layout_reload).setVisibility(View.GONE);
                mDataWrap = createDataWrap(1);
                mDataWrap.setOnMessageHandlerListener(CommentFragment.this);
                mDataWrap.obtain();
            }
        });
        view_reload.setVisibility(View.VISIBLE);
        aLayout.findViewById(R.id.layout_no_data).setVisibility(View.GONE);
        aLayout.findViewById(R.id.loadinglayout).setVisibility(View.GONE);
    }

    private class DataListAdapter extends TreeNodeAdapter {
        public DataListAdapter(Context aContext, TreeNode aTreeNode, int aStep) {
            super(aContext, aTreeNode, aStep);
        }

        /**
         * Reuses convertView when given; every text field is set on each bind so a recycled row
         * keeps no stale values.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = View.inflate(mContext, R.layout.component_comment_item, null);
            }
            TreeNode node = getItem(position);
            TextView tv = (TextView) view.findViewById(R.id.item_text);
            tv.setText(node.getSubNodes().getTreeNode("nickname"));
            tv = (TextView) view.findViewById(R.id.item_text_content);
            tv.setText(node.getSubNodes().getTreeNode("comment"));
            tv = (TextView) view.findViewById(R.id.item_text_create_time);
            tv.setText(node.getSubNodes().getTreeNode("create_time"));
            tv = (TextView) view.findViewById(R.id.item_text_comment_level);
            tv.setVisibility(View.VISIBLE);
            String level = node.getSubNodes().getTreeNode("evaluation");
            tv.setText(level);
            // Only "好评" and "中评" get their own icon; any other evaluation text, including an
            // absent one, gets the bad-comment icon with color13.
            if ("好评".equals(level)) {
                tv.setTextColor(getResources().getColor(R.color.color12));
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment_goog2, 0, 0, 0);
            } else if ("中评".equals(level)) {
                tv.setTextColor(getResources().getColor(R.color.color13));
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment_medium1, 0, 0, 0);
            } else {
                tv.setTextColor(getResources().getColor(R.color.color13));
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment_bad1, 0, 0, 0);
            }
            ImageView image = (ImageView) view.findViewById(R.id.item_image);
            // A new ImageCache is created on every bind to load head_pic_url into this row's
            // ImageView.
            ImageCache imageCache = new ImageCache(mDataWrapContext, mDataWrapContext);
            imageCache.setComputeImage(false);
            imageCache.setUrl(node.getSubNodes().getTreeNode("head_pic_url"));
            imageCache.setImageView(image);
            imageCache.load();
            return view;
        }

        /**
         * Appends every child of a fetched page's list node to the adapter's tree; a null node,
         * such as a reply without the list key, adds nothing. The caller must call
         * notifyDataSetChanged afterwards.
         */
        public void addData(TreeNode aNode) {
            if (aNode != null) {
                for (int i = 0; i < aNode.getSubNodes().size(); i++) {
                    mTreeNode.AddSubNode(aNode.getSubNodes().getTreeNode(i));
                }
            }
        }
    }
}
