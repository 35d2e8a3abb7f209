/*
 * Shows a category menu loaded from "/Capi/serviceCategoryList" next to a paged, pull-to-refresh
 * list of services for the selected category. Category replies reach onCached or onDataOk, which
 * rebuild the views through view(); onDataOk then asks for page 1 of the first category. Service
 * pages are requested by getService, and doMessageHandler parses each reply into mData, keyed by
 * category id. Per-category page, more, loading, refreshing and tmpPage values on CateInfo tie
 * together scroll stops, pulls, category clicks and replies. A broadcast with either registered
 * action reloads the categories.
 */
package cn.com.pelralor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.R;
import cn.com.pelralor.SearchActivity;
import cn.com.pelralor.ServiceDetailActivity;
import cn.com.pelralor.bean.CateInfo;
import cn.com.pelralor.bean.ServiceInfo;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.drameria.data.DataWrap;
import com.drameria.data.ImageCache;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.tree.TreeNode;

import java.util.ArrayList;
import java.util.HashMap;

public class MainFragment3_4 extends DataWrapFragment {

    /**
     * Set to null while a broadcast or reload-button reload is running, so doMessageHandler must
     * check it before ending a refresh.
     */
    private PullToRefreshListView mListView;

    /**
     * Holds only the latest request, because doObtain and getService each replace it.
     */
    private DataWrap mDataWrap;
    private ArrayList<CateInfo> mCateInfos;
    /**
     * True once categories have been shown; onFailed reads it to decide whether to replace the
     * layout with the reload screen.
     */
    private boolean showData;
    /**
     * Service lists keyed by category id: a page-1 reply replaces a list, later pages append to
     * it.
     */
    private HashMap<String, ArrayList<ServiceInfo>> mData = new HashMap<>();
    private DataListAdapter mAdapter;
    private MenuDataListAdapter mMenuAdapter;

    /**
     * Index into mCateInfos of the category whose services the list shows; view() resets it to 0.
     */
    private int curCateIndex;
    private CallReceiver mCallReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        mCallReceiver = new CallReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.CallReceiver");
        filter.addAction("android.intent.action.MainCallReceiver");
        getActivity().registerReceiver(mCallReceiver, filter);
    }

    @Override
    protected void onLoading(RelativeLayout layout) {
        View.inflate(layout.getContext(), R.layout.loadinglayout, layout);
    }

    /**
     * Requests the category list; unlike getService it sets no message handler, so its reply is
     * left to the base class and the onCached, onDataOk and onFailed overrides.
     */
    private void doObtain(boolean usecache) {
        mDataWrap = createDataWrap("/Capi/serviceCategoryList");
        mDataWrap.setUserCacheFirst(usecache);
        mDataWrap.setEnableCache(true);
        mDataWrap.obtain();
    }

    /**
     * Sends the category id and page as "id=" and "page=" parts, which doMessageHandler reads back
     * from the command data; for example, index 2 with id "7" and page 3 sends "id=7" and
     * "page=3".
     */
    private void getService(int index, int page) {
        mDataWrap = createDataWrap("/Capi/serviceList",
                "id=" + mCateInfos.get(index).id, "page=" + page);
        mDataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener() {

            @Override
            public void OnMessageHandler(Object sender, Message msg) {
                doMessageHandler(msg);
            }
        });
        mDataWrap.obtain();
    }

    private void view(final RelativeLayout layout, final DataWrap data) {
        // A missing or empty "response.list" keeps the previous mCateInfos, which can still be
        // null, so later handlers check for null.
        TreeNode typeNode = data.getDataNodes().returnTreeNode("response.list");
        curCateIndex = 0;
        // Cached pages belong to the old category list, so they are dropped together with the
        // selection.
        mData.clear();
        if (typeNode != null && typeNode.getSubNodes().size() > 0) {
            mCateInfos = new ArrayList<>();
            for (int i = 0; i < typeNode.getSubNodes().size(); i++) {
                TreeNode it = typeNode.getSubNodes().getTreeNode(i);
                CateInfo obj = new CateInfo();
                obj.id = it.getSubNodes().getTreeNode("id");
                obj.name = it.getSubNodes().getTreeNode("name");
                mCateInfos.add(obj);
            }
        }
        layout.removeAllViews();
        View.inflate(getActivity(), R.layout.main3layout_4, layout);
        layout.findViewById(R.id.fast_btn_search).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(getActivity(),
                                SearchActivity.class));
                    }
                });
        ListView list = (ListView) layout
                .findViewById(R.id.fast_service_typelist);
        list.setAdapter(mMenuAdapter = new MenuDataListAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                MenuDataListAdapter adapter = (MenuDataListAdapter) parent
                        .getAdapter();
                // Tapping the already-selected category does nothing.
                if (adapter.getSelectIndex() != position) {
                    doCateClick(position);
                }
            }
        });
        mListView = (PullToRefreshListView) layout
                .findViewById(R.id.fast_service_list);
        mListView.setPullToRefreshOverScrollEnabled(false);
        mListView.setInterfaceID("service");
        mListView.setAdapter(mAdapter = new DataListAdapter());

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The next page is requested whenever
                // scrolling stops, not only at the bottom, guarded by the loading and more flags.
                // With no categories yet (mCateInfos null) there is nothing to page.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mCateInfos != null
                        && !mCateInfos.get(curCateIndex).loading
                        && mCateInfos.get(curCateIndex).more) {
                    // Set before the request so another idle scroll cannot ask for the same page
                    // while this one is pending.
                    mCateInfos.get(curCateIndex).loading = true;
                    getService(curCateIndex, mCateInfos.get(curCateIndex).page);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // With no categories yet there is no list to refresh: the pull ends at once.
                if (mCateInfos == null) {
                    mListView.onRefreshComplete();
                } else if (!mCateInfos.get(curCateIndex).refreshing) {
                    mCateInfos.get(curCateIndex).refreshing = true;

                    // A tmpPage of 1 marks a pending refresh: if a page load for this category is
                    // also in flight, the first reply that finds loading set and tmpPage at 1 is
                    // discarded and both values are reset, leaving the data untouched.
                    mCateInfos.get(curCateIndex).tmpPage = 1;
                    getService(curCateIndex, 1);
                }
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view,
                                    int position, long id) {
                // The item comes from the list view, so header rows and the "no data" row, whose
                // getItem is null, fail the instanceof check and open nothing.
                Object obj = adapter.getItemAtPosition(position);
                if (obj instanceof ServiceInfo) {
                    ServiceInfo data = (ServiceInfo) obj;
                    Intent intent = new Intent(getActivity(),
                            ServiceDetailActivity.class);
                    intent.putExtra("id", data.id);
                    intent.putExtra("title", data.name);
                    getActivity().startActivity(intent);
                }
            }
        });
    }

    /**
     * Selects the category and asks for its next page only when more remain and none is loading;
     * the list then shows whatever mData already holds, which is null, and so zero rows, until a
     * first reply arrives.
     */
    private void doCateClick(int i) {
        curCateIndex = i;
        mMenuAdapter.setSelectIndex(i);
        if (mCateInfos.get(i).more && !mCateInfos.get(i).loading) {
            mCateInfos.get(i).loading = true;
            getService(i, mCateInfos.get(i).page);
        }
        mAdapter.setData(mData.get(mCateInfos.get(i).id));

    }

    @Override
    protected void onCached(RelativeLayout layout, DataWrap data) {
        super.onCached(layout, data);
        view(layout, data);
        showData = true;

    }

    @Override
    protected void onDataOk(RelativeLayout layout, DataWrap data) {
        super.onDataOk(layout, data);
        view(layout, data);
        showData = true;
        // Starts the first category at page 1; with no categories, nothing is requested.
        if (mCateInfos != null && mCateInfos.size() > 0) {
            mCateInfos.get(0).refreshing = false;
            getService(0, 1);
        }
    }

    @Override
    protected void onFailed(RelativeLayout layout, String errorMessage,
                            DataWrap data) {
        super.onFailed(layout, errorMessage, data);

        // The reload screen replaces the layout only when nothing has been shown since the
        // categories were last asked for. After data has appeared, failures leave the current
        // view in place.
        if (!showData) {
            layout.removeAllViews();
            View.inflate(layout.getContext(), R.layout.component_reload, layout);
            layout.findViewById(R.id.btn_reload).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // mLayout is the base class layout; it gets the loading view again and
                            // the list reference is cleared until view() rebuilds it.
                            mLayout.removeAllViews();
                            View.inflate(getActivity(), R.layout.loadinglayout,
                                    mLayout);
                            mListView = null;
                            // Passing false turns off cache-first, so this retry does not rely on
                            // a cached category list.
                            doObtain(false);
                        }
                    });
        }

    }

    private void doMessageHandler(Message msg) {
        DataWrap dw = (DataWrap) msg.obj;
        if (dw.getCommandType().equals("/Capi/serviceList")) {
            // The command data holds the request parts joined by "&", for example "id=7&page=3",
            // which gives cate_id "7" and page 3; without a page part, page stays 1.
            String[] tmp = dw.getCommandData().split("&");
            String cate_id = null;
            int page = 1;
            for (int i = 0; i < tmp.length; i++) {
                if (tmp[i].startsWith("id=")) {
                    cate_id = tmp[i].split("=")[1];
                }
                if (tmp[i].startsWith("page=")) {
                    page = Integer.parseInt(tmp[i].split("=")[1]);
                }
            }
            // An id that is not in mCateInfos falls back to index 0.
            int index = getRequestCateIndex(cate_id);
            if (mCateInfos.get(index).loading && mCateInfos.get(index).tmpPage == 1) {
                mCateInfos.get(index).loading = false;
                mCateInfos.get(index).tmpPage = 0;
                return;
            }
            // A what of 1 is treated as success; any other value shows the wrapper's error text as
            // a toast, and the list stays as it was.
            if (msg.what == 1) {
                TreeNode typeNode = dw.getDataNodes().returnTreeNode(
                        "response.servicelist");
                if (typeNode != null && typeNode.getSubNodes().size() > 0) {
                    ArrayList<ServiceInfo> result = new ArrayList<>();
                    for (int i = 0; i < typeNode.getSubNodes().size(); i++) {
                        TreeNode it = typeNode.getSubNodes().getTreeNode(i);
                        ServiceInfo obj = new ServiceInfo();
                        obj.id = it.getSubNodes().getTreeNode("id");
                        obj.name = it.getSubNodes().getTreeNode("name");
                        obj.logo = it.getSubNodes().getTreeNode("pic_url");
                        obj.original_price = it.getSubNodes().getTreeNode(
                                "original_price");
                        obj.price = it.getSubNodes().getTreeNode("price");
                        try {
                            obj.rate = Float.parseFloat(it.getSubNodes()
                                    .getTreeNode("rate"));
                        } catch (Exception e) {
                        }
                        result.add(obj);
                    }
                    // Page 1 replaces the category's list and sets the next page to 2; each later
                    // page appends and moves it on by one, so after page 2 the next request asks
                    // for page 3.
                    if (page == 1) {
                        if (mData.containsKey(cate_id)) {
                            mData.remove(cate_id);
                        }
                        mData.put(cate_id, result);
                        mCateInfos.get(index).page = 2;
                    } else {
                        if (mData.containsKey(cate_id)) {
                            mData.get(cate_id).addAll(result);
                        } else {
                            mData.put(cate_id, result);
                        }
                        mCateInfos.get(index).page++;
                    }
                    // Ten or more items are taken to mean more may follow; a page of 7 ends paging
                    // for this category.
                    if (result.size() >= 10) {
                        mCateInfos.get(index).more = true;
                    } else {
                        mCateInfos.get(index).more = false;
                    }
                } else {
                    // An empty reply stores an empty list, so the adapter shows its "no data" row,
                    // and paging stops.
                    if (!mData.containsKey(cate_id)) {
                        mData.put(cate_id, new ArrayList<ServiceInfo>());
                    }
                    if (page == 1) {
                        mCateInfos.get(index).page = 2;
                    } else {
                        mCateInfos.get(index).page++;
                    }
                    mCateInfos.get(index).more = false;
                }
                // Replies for a category that is not on screen only fill mData; doCateClick shows
                // them when it is selected.
                if (mCateInfos.get(curCateIndex).id.equals(cate_id)) {
                    mAdapter.setData(mData.get(cate_id));
                }
            } else {
                Toast.makeText(getActivity(), dw.getError(), Toast.LENGTH_SHORT)
                        .show();
            }
            // Cleared after both success and failure so the next scroll, click or pull can start a
            // new request.
            mCateInfos.get(index).tmpPage = 0;
            mCateInfos.get(index).loading = false;
            mCateInfos.get(index).refreshing = false;
            // null while a broadcast's reload has dropped the list
            if (mListView != null) {
                mListView.onRefreshComplete();
            }
        }
    }

    /**
     * Linear search by id; returns 0 when no category matches.
     */
    private int getRequestCateIndex(String cate_id) {
        for (int i = 0; i < mCateInfos.size(); i++) {
            if (cate_id.equals(mCateInfos.get(i).id)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Selects a category by id from outside the fragment; before the categories are shown, or for
     * an unknown id, it does nothing.
     */
    public void setSelectedItem(String id) {
        if (mMenuAdapter == null || mCateInfos == null) {
            return;
        }
        for (int i = 0; i < mCateInfos.size(); i++) {
            if (id.equals(mCateInfos.get(i).id)) {
                doCateClick(i);
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only the latest DataWrap is closed, because each request replaces mDataWrap; it is
        // null while no request has started.
        if (mDataWrap != null) {
            mDataWrap.closeTask();
        }
        getActivity().unregisterReceiver(mCallReceiver);
        super.onDestroy();
    }

    /**
     * Menu of category names; the row at mSelectIndex gets the highlight colours.
     */
    private class MenuDataListAdapter extends BaseAdapter {

        private int mSelectIndex = 0;

        public int getSelectIndex() {
            return mSelectIndex;
        }

        public void setSelectIndex(int selectIndex) {
            this.mSelectIndex = selectIndex;
            // Redraws the rows so the highlight moves to the new index.
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mCateInfos == null ? 0 : mCateInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return mCateInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = View.inflate(getActivity(),
                        R.layout.list_item_fast_type, null);
            }
            TextView textview = (TextView) view;
            textview.setText(mCateInfos.get(position).name);
            if (position == mSelectIndex) {
                textview.setBackgroundResource(R.color.color3);
                textview.setTextColor(0xFFFF6633);
            } else {
                textview.setBackgroundResource(R.drawable.g5);
                textview.setTextColor(0xFF393939);
            }
            return view;
        }
    }

    private class DataListAdapter extends BaseAdapter {

        private ArrayList<ServiceInfo> mServiceData;

        public void setData(ArrayList<ServiceInfo> data) {
            this.mServiceData = data;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // null means nothing loaded yet and gives 0 rows; an empty list gives 1 row for the
            // "no data" message; otherwise one row per service.
            return mServiceData == null ? 0
                    : mServiceData.size() == 0 ? 1 : mServiceData.size();
        }

        @Override
        public Object getItem(int position) {
            // the "no data" row has no service
            return mServiceData == null || mServiceData.size() == 0 ? null
                    : mServiceData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the "no data" row and type 1 a service row; with getViewTypeCount at 2 the
            // list recycles each row type only into the same type. This is reached only when
            // getCount is above 0, so mServiceData is not null here.
            return mServiceData.size() == 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            int type = getItemViewType(position);
            if (type == 0) {
                if (view == null) {
                    view = View
                            .inflate(getActivity(),
                                    R.layout.component_no_data2, null);
                }
                ((TextView) view.findViewById(R.id.textView_no_data_desc))
                        .setText("暂未开通相关服务");
            } else {
                if (view == null) {
                    view = View.inflate(getActivity(),
                            R.layout.list_item_fast_service, null);
                    // The strike-through flag is set once when the row is inflated; recycled
                    // service rows keep it.
                    TextView textView = (TextView) view
                            .findViewById(R.id.item_text_fservice_oprice);
                    textView.getPaint().setAntiAlias(true);
                    textView.getPaint().setFlags(
                            Paint.STRIKE_THRU_TEXT_FLAG
                                    | Paint.ANTI_ALIAS_FLAG);
                }
                ServiceInfo data = mServiceData.get(position);
                TextView textView = (TextView) view
                        .findViewById(R.id.item_text_fservice_name);
                textView.setText(data.name);
                textView = (TextView) view
                        .findViewById(R.id.item_text_fservice_price);
                textView.setText("￥" + data.price);
                textView = (TextView) view
                        .findViewById(R.id.item_text_fservice_oprice);
                // The original price is hidden when it is missing, equal to the price, or zero
                // written as "0", "0.0" or "0.00"; INVISIBLE keeps its space so the row layout
                // does not shift.
                if (data.original_price == null
                        || "".equals(data.original_price)
                        || data.price.equals(data.original_price)
                        || "0".equals(data.original_price)
                        || "0.0".equals(data.original_price)
                        || "0.00".equals(data.original_price)) {
                    textView.setVisibility(View.INVISIBLE);
                } else {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText("￥" + data.original_price);
                }
                textView.setText("￥" + data.original_price);
                RatingBar ratingbar = (RatingBar) view
                        .findViewById(R.id.item_rating);
                ratingbar.setRating(data.rate);
                textView = (TextView) view.findViewById(R.id.item_text_rate);
                textView.setText(data.rate + "分");
                ImageView pic = (ImageView) view
                        .findViewById(R.id.item_image_fservice_logo);
                // A new ImageCache is made on each bind; it loads the service logo into the row
                // image and shows the error drawable if loading fails.
                ImageCache cache = new ImageCache(mDataWrapContext,
                        mDataWrapContext);
                cache.setComputeImage(true);
                cache.setUrl(data.logo);
                cache.setErrorImageResource(R.drawable.wwj5);
                cache.setImageView(pic);
                cache.load();
            }
            return view;
        }
    }

    /**
     * Adds the loading view on top of the current layout, drops the list reference and clears
     * showData, then reloads the categories. The "MainCallReceiver" action reloads with
     * cache-first on, and the other registered action with it off.
     */
    public class CallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            View.inflate(getActivity(), R.layout.loadinglayout, mLayout);
            mListView = null;
            // the shown list is dropped: a failed reload shows the reload screen in its place
            showData = false;
            if ("android.intent.action.MainCallReceiver".equals(intent
                    .getAction())) {
                doObtain(true);
            } else {
                doObtain(false);
            }
        }

    }
}
