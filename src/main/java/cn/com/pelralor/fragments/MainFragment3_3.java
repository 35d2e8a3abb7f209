/*
 * Shows a grid of quick services, filtered by a tab bar of service types. At creation it only
 * shows a loading layout and registers a receiver; the "/Capi/fast" service list is requested when
 * a broadcast arrives, or again after a failure or a reload tap. view rebuilds the layout with a
 * "全部" tab plus one tab per service type. initData splits the list by servicetype_id into one node
 * per tab, and the adapter switches to that node when a tab is selected. Failed requests are
 * retried three times before a reload screen is offered. setSelectedItem lets outside code pick a
 * tab by type id.
 */
package cn.com.pelralor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.pelralor.JoinServerActivity;
import cn.com.pelralor.R;
import cn.com.pelralor.ServiceDetailActivity;
import cn.com.pelralor.adapter.TreeNodeAdapter;
import cn.com.pelralor.ui.component.NavTabBar;
import cn.com.pelralor.utils.Utils;

import com.drameria.data.DataWrap;
import com.drameria.data.ImageCache;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;

import java.util.HashMap;

public class MainFragment3_3 extends DataWrapFragment {

    /**
     * Counts the automatic retries made by onFailed; once it reaches 3, failures stop retrying.
     */
    private int requestTime;
    /**
     * True once cached or fresh data has been drawn; the receiver clears it when it starts a new
     * load.
     */
    private boolean showData;

    private GridView mGridView;
    private DataListAdapter mAdapter;

    private NavTabBar mNavTabBar;
    /**
     * Index matches tab position: slot 0 is "-1" for "全部", and slot i+1 holds the id of the i-th
     * service type.
     */
    private String[] mTypeID;
    /**
     * Parallel to mTypeID: each slot is the list node the adapter shows for that tab.
     */
    private TreeNode[] mDataNode;
    /**
     * Maps a type id to its name, used as the title passed to the detail screen.
     */
    private HashMap<String, String> mTypeName = new HashMap<String, String>();

    private CallReceiver mCallReceiver;
    private DataWrap mDataWrap;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCallReceiver = new CallReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.CallReceiver");
        // The MainCallReceiver action loads from the cache first; the plain CallReceiver action
        // skips the cache.
        intentFilter.addAction("android.intent.action.MainCallReceiver");
        getActivity().registerReceiver(mCallReceiver, intentFilter);
    }

    @Override
    protected void onLoading(RelativeLayout aLayout) {
        // Only the loading layout appears here; no request starts until a broadcast arrives.
        View.inflate(aLayout.getContext(), R.layout.loadinglayout, aLayout);
    }

    private void doObtain(boolean usecache) {
        mDataWrap = createDataWrap("/Capi/fast", "type=service");
        mDataWrap.setUserCacheFirst(usecache);
        // The cache flag is set on every request; only the cache-first flag changes with usecache.
        mDataWrap.setEnableCache(true);
        mDataWrap.obtain();
    }
    @SuppressWarnings("deprecation")
    private void view(RelativeLayout aLayout, DataWrap aData) {
        TreeNodes dataNodes = aData.getDataNodes();

        // onCached and onDataOk both call view, so each call rebuilds the whole screen and
        // replaces any earlier draw.
        aLayout.removeAllViews();
        View.inflate(getActivity(), R.layout.main3layout_3, aLayout);
        Button btn_join = (Button) aLayout.findViewById(R.id.fast_btn_join);
        btn_join.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), JoinServerActivity.class);
                startActivity(intent);
            }
        });
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int width = displayMetrics.widthPixels;
        mNavTabBar = (NavTabBar) aLayout.findViewById(R.id.fast_service_navtab);
        mNavTabBar.setOnNavTabSelectedListener(new NavTabBar.OnNavTabBarSelectedListener() {

            @Override
            public void onTabSelected(int position) {
                // A tab with items uses two columns; an empty or missing node uses one column, so
                // the single "no data" row spans the width.
                if (mDataNode[position] != null && mDataNode[position].getSubNodes().size() != 0) {
                    mGridView.setNumColumns(2);
                } else {
                    mGridView.setNumColumns(1);
                }
                mAdapter.setTreeNode(mDataNode[position]);
            }
        });
        // Registered on the whole layout and never removed, so finishAdd(width, 4) runs before
        // every draw.
        aLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                mNavTabBar.finishAdd(width,4);
                return true;
            }
        });
        TreeNode serviceType = dataNodes.returnTreeNode("response.service_typelist");
        TreeNode serviceList = dataNodes.returnTreeNode("response.servicelist");
        TreeNodes nodes = serviceType.getSubNodes();
        // For example, three types give mTypeID = ["-1", id0, id1, id2] and four tabs: "全部"
        // followed by the three names.
        if (nodes.size() > 0) {
            mTypeID = new String[nodes.size() + 1];
            mTypeID[0] = "-1";

            mNavTabBar.addNavChildText("全部", 0);
            for (int i = 0; i < nodes.size(); i++) {
                TreeNodes node = nodes.getTreeNode(i).getSubNodes();
                mNavTabBar.addNavChildText(node.getTreeNode("name"), 0);
                mTypeID[i + 1] = node.getTreeNode("id");
                mTypeName.put(mTypeID[i + 1], node.getTreeNode("name"));
            }
            // Scrolling is turned on only for more than three types, that is, five or more tabs.
            mNavTabBar.setScroll(nodes.size() > 3);
        } else {
            // no types: no tabs, and slot 0 alone holds the whole list
            mTypeID = new String[] { "-1" };
        }
        mGridView = (GridView) aLayout.findViewById(R.id.fast_service_gridview);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long rowId) {
                TreeNode node = mAdapter.getItem(position);
                // the "no data" placeholder item has no node
                if (node == null) {
                    return;
                }
                // If the item's servicetype_id is not among the loaded types, the title extra is
                // null.
                String id = node.getSubNodes().getTreeNode("id");
                Intent intent = new Intent(getActivity(), ServiceDetailActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("title", mTypeName.get(node.getSubNodes().getTreeNode("servicetype_id")));
                startActivity(intent);
            }
        });
        // The adapter starts on the full list, matching tab 0; an empty or missing list drops the
        // grid to one column for the placeholder row.
        mAdapter = new DataListAdapter(getActivity(), serviceList, 1);
        if (serviceList == null || serviceList.getSubNodes().size() == 0) {
            mGridView.setNumColumns(1);
        }
        mGridView.setAdapter(mAdapter);
        // Must run after mTypeID is filled, because initData sizes mDataNode from it.
        initData(serviceList);
    }

    @Override
    protected void onCached(RelativeLayout aLayout, DataWrap aData) {
        super.onCached(aLayout, aData);
        view(aLayout, aData);
        showData = true;
    }

    @Override
    protected void onDataOk(RelativeLayout aLayout, DataWrap aData) {
        super.onDataOk(aLayout, aData);
        view(aLayout, aData);
        showData = true;
    }

    @Override
    protected void onFailed(RelativeLayout aLayout, String errorMessage,
            DataWrap aData) {
        super.onFailed(aLayout, errorMessage, aData);
        // Failures with requestTime 0, 1 and 2 each start a new request without the cache; the
        // fourth failure reaches the else branch.
        if (requestTime < 3) {
            doObtain(false);
            requestTime++;
        } else {
            // The reload screen appears only if neither cached nor fresh data has been shown since
            // the list was last asked for. Otherwise the data already on screen is kept.
            if (!showData) {
                aLayout.removeAllViews();
                View.inflate(aLayout.getContext(), R.layout.component_reload, aLayout);
                aLayout.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // requestTime is not reset here, so a failure after this tap skips the
                        // retries and goes straight to the showData check.
                        mLayout.removeAllViews();
                        View.inflate(getActivity(), R.layout.loadinglayout, mLayout);
                        mGridView = null;
                        doObtain(false);
                    }
                });
            }
        }
    }

    //........................业务处理
    private void initData(TreeNode aNode) {
        // Slot 0 holds the whole list and every other slot starts as an empty node. Each item is
        // added to the first type whose id equals its servicetype_id. An item whose type matches
        // none appears only under "全部".
        mDataNode = new TreeNode[mTypeID.length];
        mDataNode[0] = aNode;
        for (int i = 1; i < mTypeID.length; i++) {
            mDataNode[i] = new TreeNode();
        }
        // a reply without the service list leaves every tab empty
        if (aNode == null) {
            return;
        }
        TreeNodes nodes = aNode.getSubNodes();
        for (int i = 0 ; i < nodes.size(); i++) {
            TreeNode node = nodes.getTreeNode(i);
            for (int j = 1; j < mTypeID.length; j++) {
                if (mTypeID[j].equals(node.getSubNodes().getTreeNode("servicetype_id"))) {
                    mDataNode[j].AddSubNode(node);
                    break;
                }
            }
        }
    }
    /**
     * The search starts at 1, so the "-1" of "全部" never matches; before view has built the tabs,
     * or for an unknown id, nothing changes.
     */
    public void setSelectedItem(String cateId) {
        if (mNavTabBar != null) {
            for (int i = 1; i < mTypeID.length; i++) {
                if (mTypeID[i].equals(cateId)) {
                    mNavTabBar.setSelected(i, true);
                    break;
                }
            }
        }
    }
    private class DataListAdapter extends TreeNodeAdapter {

        public DataListAdapter(Context aContext, TreeNode aTreeNode, int aStep) {
            super(aContext, aTreeNode, aStep);
        }
        @Override
        public int getCount() {
            // A null or empty node still yields one row, the "no data" placeholder.
            return mTreeNode == null || mTreeNode.getSubNodes().size() == 0 ? 1 : mTreeNode.getSubNodes().size();
        }

        @Override
        public TreeNode getItem(int position) {
            return mTreeNode == null || mTreeNode.getSubNodes().size() == 0 ? null : mTreeNode.getSubNodes().getTreeNode(position);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep recycled rows apart: type 0 is the placeholder and type 1 is a
            // service item.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return mTreeNode == null || mTreeNode.getSubNodes().size() == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            int type = getItemViewType(position);
            if (type == 0) {
                if (view == null) {
                    // The background is cleared only on first inflation; a recycled placeholder
                    // view keeps that state.
                    view = View.inflate(getActivity(), R.layout.component_no_data2, null);
                    view.setBackgroundResource(0);
                }
                TextView textview = (TextView) view.findViewById(R.id.textView_no_data_desc);
                textview.setText("暂未开通相关服务");
            } else {
                if (view == null) {
                    view = View.inflate(getActivity(), R.layout.component_fast_service_item, null);
                }
                TreeNode node = getItem(position);
                TextView textView1 = (TextView) view.findViewById(R.id.item_text_fservice_name);
                textView1.setText(node.getSubNodes().getTreeNode("name"));
                TextView textView2 = (TextView) view.findViewById(R.id.item_text_fservice_price);
                String price_str = node.getSubNodes().getTreeNode("price");
                textView2.setText(price_str);
                TextView original_price_tv = (TextView) view.findViewById(R.id.item_text_original_price);
                String original_price_str = node.getSubNodes().getTreeNode("original_price");

                View item_layout_fs_1 = view.findViewById(R.id.item_layout_fs_1);
                // Hidden first on every bind, so a recycled row does not keep a discount from an
                // earlier item.
                item_layout_fs_1.setVisibility(View.GONE);
                // The struck-through original price shows only when it is non-empty, differs from
                // the price and is not "0", "0.0" or "0.00". The discount label also needs
                // Utils.getDiscount to return non-null without throwing.
                if (original_price_str != null && !"".equals(original_price_str)
                    && !price_str.equals(original_price_str) && !"0".equals(original_price_str)
                    && !"0.0".equals(original_price_str) && !"0.00".equals(original_price_str)) {

                    TextView discount_tv = (TextView) view.findViewById(R.id.item_text_fservice_discount);
                    
                    try {
                        String zhekou = Utils.getDiscount(price_str, original_price_str);
                        if (zhekou != null) {
                            item_layout_fs_1.setVisibility(View.VISIBLE);
                            discount_tv.setText(zhekou);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    

                    original_price_tv.setText("￥" + original_price_str);
                    original_price_tv.getPaint().setAntiAlias(true);
                    original_price_tv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    original_price_tv.setVisibility(View.VISIBLE);
                } else {
                    original_price_tv.setVisibility(View.INVISIBLE);
                }
                TextView item_text_times = (TextView)view.findViewById(R.id.item_text_times);
                String serveTimes = node.getSubNodes().getTreeNode("serve_times");
                // Serve times and their two labels are hidden when the value is null, empty or
                // "0", and shown otherwise.
                if (serveTimes == null || "".equals(serveTimes) || "0".equals(serveTimes)) {
                    view.findViewById(R.id.item_text_2).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.item_text_4).setVisibility(View.INVISIBLE);
                    item_text_times.setVisibility(View.INVISIBLE);
                } else {
                    item_text_times.setText(node.getSubNodes().getTreeNode("serve_times"));
                    view.findViewById(R.id.item_text_2).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.item_text_4).setVisibility(View.VISIBLE);
                    item_text_times.setVisibility(View.VISIBLE);
                }
                RatingBar ratingBar = (RatingBar) view.findViewById(R.id.item_rating);
                String rate = node.getSubNodes().getTreeNode("rate");
                // The rate string feeds both the stars and the text; for example, "4.5" gives 4.5
                // stars and "4.5分".
                ratingBar.setRating(Float.parseFloat(rate));
                TextView rateText = (TextView) view.findViewById(R.id.item_text_rate);
                rateText.setText(rate + "分");
                //设置图片
                ImageView imageView = (ImageView) view.findViewById(R.id.item_image_fservice_logo);
                // A new ImageCache is created on every bind to load the item's logo_url into this
                // row's image view.
                ImageCache imageCache = new ImageCache(MainFragment3_3.this.mDataWrapContext, MainFragment3_3.this.mDataWrapContext);
                imageCache.setComputeImage(true);
                imageCache.setUrl(node.getSubNodes().getTreeNode("logo_url"));
                imageCache.setImageView(imageView);
                imageCache.load();
            }
            return view;
        }

    }
    
    
    public class CallReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // The loading layout is added without clearing mLayout; view removes all views when
            // data arrives.
            View.inflate(getActivity(), R.layout.loadinglayout, mLayout);
            mGridView = null;
            // the shown grid is dropped: a reload that fails for good shows the reload screen
            showData = false;
            // The main action prefers cached data; any other registered action requests without
            // the cache.
            if ("android.intent.action.MainCallReceiver".equals(intent.getAction())) {
                doObtain(true);
            } else {
                doObtain(false);
            }
        }
        
    }
    
    @Override
    public void onDestroy() {
        // null while no request has started (the list waits for a broadcast)
        if (mDataWrap != null) {
            // Stops the last request so it does not deliver to a destroyed fragment.
            mDataWrap.closeTask();
        }
        // Pairs with the registration in onCreate.
        getActivity().unregisterReceiver(mCallReceiver);
        super.onDestroy();
    }
}
