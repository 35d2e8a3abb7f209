/*
 * Runs a search screen backed by WwjService, reached through a bound DataServiceConnection. Once
 * connected, the screen requests the hot keywords, and each search sends its keyword as a
 * "/Capi/search" request. Both answers reach OnMessageHandler, which fills the shared fields
 * mHotData and mResultData and refreshes the inner adapters that read those fields directly. A
 * search can start from the search button, a hot keyword or a history entry, and addHistory moves
 * that keyword to the front of a comma-joined history kept through SharedPreferencesUtil. Results
 * form one flat list of section headers and typed entries, and tapping an entry opens a screen
 * chosen by its type.
 */
package cn.com.pelralor;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.bean.SearchInfo;
import cn.com.pelralor.service.WwjService;
import cn.com.pelralor.ui.component.NoScrollGridView;
import cn.com.pelralor.ui.component.NoScrollListView;
import cn.com.pelralor.utils.SharedPreferencesUtil;

import com.baidu.mobstat.StatService;
import com.drameria.data.DataWrap;
import com.drameria.data.ImageCache;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataServiceConnection;
import com.drameria.service.context.DataWrapContext;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;

import java.util.ArrayList;

/**
 * Implements IConnectedListener so the connection can hand over the service in onServiceConnected.
 * Implements OnMessageHandlerListener so both DataWrap requests made here report to the single
 * OnMessageHandler, which tells the answers apart by command type.
 */
public class SearchActivity extends Activity implements DataServiceConnection.IConnectedListener,
        OnMessageHandlerListener {
    /**
     * Created in onCreate and passed to bindService; the same object is unbound in onDestroy.
     */
    private DataServiceConnection mConnection;
    /**
     * Null until onServiceConnected runs; search checks it before sending a request.
     */
    private WwjService mService;
    /**
     * Taken from the service on connect and given to every ImageCache the result adapter creates.
     * Result rows exist only after a search answer, which needs the service, so this is set by the
     * time rows are drawn.
     */
    protected DataWrapContext mDataWrapContext;
    /**
     * Hot keywords from the last successful searchHistory answer. It stays null until then, which
     * HotListAdapter reports as zero items.
     */
    private String[] mHotData;
    private HotListAdapter mAdapterHot;
    /**
     * Recent keywords, newest first, saved by addHistory as one comma-joined string.
     */
    private ArrayList<String> mHistoryData = new ArrayList<>();
    private HistoryListAdapter mAdapterHistory;
    /**
     * Section headers and typed entries, rebuilt on each successful search answer; DataListAdapter
     * reads it by position.
     */
    private ArrayList<SearchInfo> mResultData = new ArrayList<>();
    private DataListAdapter mAdapterResult;
    /**
     * Last keyword passed to search. It lets onServiceConnected send a search made before binding,
     * and it lets the reload button retry that search.
     */
    private String keyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        mConnection = new DataServiceConnection(this);
        Intent intent = new Intent(this, WwjService.class);
        // The service is both bound and started. Binding delivers it to onServiceConnected.
        // Because it is also started, Android keeps it running after unbindService in onDestroy
        // until something stops it.
        bindService(intent, mConnection, Service.BIND_AUTO_CREATE);
        startService(intent);
        // initView does not read its argument. Views and listeners are wired before any data
        // arrives, so the adapters start empty.
        initView(null);
    }

    /**
     * Wires every button, list and adapter. It also loads the saved history to choose between the
     * empty-history text and the history panel.
     */
    private void initView(TreeNodes dataNodes) {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchActivity.this.finish();
            }
        });
        EditText edit_search = (EditText) findViewById(R.id.search_edittext);
        // The watcher only toggles the clear button; searching happens on the search button, not
        // while the user types.
        edit_search.addTextChangedListener(textWatcher);
        findViewById(R.id.search_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText edit_search = (EditText) findViewById(R.id.search_edittext);
                        // Emptying the field fires textWatcher, which hides this clear button
                        // again.
                        edit_search.setText("");
                    }
                });
        findViewById(R.id.search_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText edit_search = (EditText) findViewById(R.id.search_edittext);
                        String s_search = edit_search.getText().toString();
                        // An empty field shows a prompt toast and sends nothing. Any other text,
                        // including text made only of spaces, is searched and added to history.
                        if (!"".equals(s_search)) {
                            search(s_search);
                            addHistory(s_search);
                        } else {
                            Toast.makeText(SearchActivity.this, "请输入关键词",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        NoScrollGridView list_hot = (NoScrollGridView) findViewById(R.id.search_list_hot);
        list_hot.setAdapter(mAdapterHot = new HotListAdapter(this));
        list_hot.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // mHotData is non-null here, because the hot grid has rows only after a hot list
                // has loaded.
                search(mHotData[position]);
                addHistory(mHotData[position]);
            }
        });

        NoScrollListView list_history = (NoScrollListView) findViewById(R.id.search_list_history);
        list_history.setAdapter(mAdapterHistory = new HistoryListAdapter(this));
        list_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // search does not touch the history, so both reads return the same entry;
                // addHistory then moves it to the front.
                search(mHistoryData.get(position));
                addHistory(mHistoryData.get(position));
            }
        });
        Button btn_clear = (Button) findViewById(R.id.search_btn_clear);
        btn_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears the list, stores null as the saved keywords and switches to the
                // empty-history text at once. This matches what initView shows when getKeyword
                // returns null.
                mHistoryData.clear();
                mAdapterHistory.notifyDataSetChanged();
                SharedPreferencesUtil.setKeyword(getApplicationContext(), null);
                findViewById(R.id.search_text2).setVisibility(View.VISIBLE);
                findViewById(R.id.search_layout_history).setVisibility(View.GONE);
            }
        });

        String keywords = SharedPreferencesUtil.getKeyword(getApplicationContext());
        if (keywords == null) {
            findViewById(R.id.search_text2).setVisibility(View.VISIBLE);
            findViewById(R.id.search_layout_history).setVisibility(View.GONE);
        } else {
            // The saved string was joined with commas by addHistory, so splitting on commas
            // restores the newest-first order. A keyword that itself contains a comma comes back
            // as separate entries.
            String[] kw = keywords.split(",");
            for (int i = 0; i < kw.length; i++) {
                mHistoryData.add(kw[i]);
            }
            findViewById(R.id.search_text2).setVisibility(View.GONE);
            findViewById(R.id.search_layout_history).setVisibility(View.VISIBLE);
        }

        ListView list_result = (ListView) findViewById(R.id.search_list_result);
        // While mResultData is empty, DataListAdapter reports one placeholder row, so the list
        // never has zero rows.
        list_result.setAdapter(mAdapterResult = new DataListAdapter(this));
        list_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Neither the placeholder nor a header opens anything. The placeholder's item is
                // null, so it fails the instanceof check, and a header matches none of the type
                // checks below.
                Object obj = parent.getItemAtPosition(position);
                if (obj instanceof SearchInfo) {
                    SearchInfo info = (SearchInfo) obj;
                    if (info.type == 1) {//店铺
                        // getView sets the row tag to "0" when the shop status is open or taking
                        // reservations and to "1" otherwise. A closed shop therefore only shows a
                        // toast.
                        if("0".equals(view.getTag())){
                            Intent intent = new Intent(SearchActivity.this,
                                    Main2DetailListActivity.class);
                            intent.putExtra("id", info.id);
                            intent.putExtra("title", info.name);
                            startActivity(intent);
                            // Records a statistics event, labelled with the shop name, after the
                            // detail screen is started.
                            StatService.onEvent(getApplicationContext(), "1", "店铺：" + info.name, 1);
                        } else {
                            Toast.makeText(SearchActivity.this, "小店已打烊，明天再来哦",
                                    Toast.LENGTH_SHORT).show();
                        }

                    } else if (info.type == 2) {//商品
                        // A product with a null or empty link does nothing when tapped.
                        if(info.link_url != null && !"".equals(info.link_url)){
                            // Drops the first six characters and splits the rest on slashes; parts
                            // 1 and 2 become the first extra's key and value. For example,
                            // "abcdef/shop_id/7/cat_id/3" becomes ["", "shop_id", "7", "cat_id",
                            // "3"], giving shop_id=7. Because there are more than three parts, it
                            // also gives cat_id=3.
                            String[] ss = info.link_url.substring(6).split("/");
                            Intent intent = new Intent(SearchActivity.this,
                                    Main2DetailListActivity.class);
                            intent.putExtra(ss[1], ss[2]);
                            if(ss.length > 3){
                                intent.putExtra(ss[3], ss[4]);
                            }
                            // Products send an empty title, while shops pass their name.
                            intent.putExtra("title", "");
                            startActivity(intent);
                        }
                    }else if (info.type == 3) {//服务
                        // Services open by id only; service shops below also pass their name as
                        // title.
                        Intent intent = new Intent(SearchActivity.this,
                                ServiceDetailActivity2.class);
                        intent.putExtra("id", info.id);
                        startActivity(intent);
                    } else if (info.type == 5) {
                        Intent intent = new Intent(SearchActivity.this,
                                ServiceShopActivity.class);
                        intent.putExtra("id", info.id);
                        intent.putExtra("title", info.name);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Shows the clear button only while the field has text. It also fires when search writes a
     * keyword into the field.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                findViewById(R.id.search_cancel).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.search_cancel).setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    public void onServiceConnected(Service service) {
        // Requests the hot keywords as soon as the service is available, and the search made
        // before it. The answers arrive in OnMessageHandler under "/Capi/searchHistory" and
        // "/Capi/search".
        mService = ((WwjService) service);
        mDataWrapContext = mService.getDataWrapContext();
        DataWrap data = new DataWrap(this, mService.getDataWrapContext(),
                mService.getDataWrapContext(), "/Capi/searchHistory");
        data.setOnMessageHandlerListener(this);
        data.obtain();
        if (keyword != null) {
            search(keyword);
        }
    }

    /**
     * Moves s to the front of the history and then rewrites the whole list to preferences. A
     * repeated keyword is removed and reinserted, so no entry appears twice. With 11 entries and a
     * new keyword, index 9 is dropped and the new keyword goes first, leaving 11. With 10 entries
     * nothing is dropped, which also leaves 11.
     */
    private void addHistory(String s) {
        if (mHistoryData.contains(s)) {
            mHistoryData.remove(s);
        } else {
            if (mHistoryData.size() > 10) {
                mHistoryData.remove(9);
            }
        }
        mHistoryData.add(0, s);
        // Joins entries with commas, then deletes the trailing comma, so ["b", "a"] is saved as
        // "b,a". s was just added, so the buffer is never empty at the check.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mHistoryData.size(); i++) {
            sb.append(mHistoryData.get(i)).append(",");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        SharedPreferencesUtil.setKeyword(getApplicationContext(), sb.toString());
    }

    /**
     * Uses mService, which is set only in onServiceConnected. A search made before the service
     * binds is sent from onServiceConnected. This hides the quick panel, reload panel and old
     * results, then shows the loading view until OnMessageHandler answers.
     */
    private void search(String s) {
        findViewById(R.id.search_layout_fast).setVisibility(View.INVISIBLE);
        findViewById(R.id.search_layout_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.search_layout_reload).setVisibility(View.INVISIBLE);
        findViewById(R.id.search_list_result).setVisibility(View.INVISIBLE);

        EditText edit_search = (EditText) findViewById(R.id.search_edittext);
        // Writing the keyword into the field fires textWatcher and shows the clear button; the
        // cursor then moves to the end of the text.
        edit_search.setText(s);
        edit_search.setSelection(edit_search.getText().length());
        // Stored before the service check, so onServiceConnected and the reload button can resend
        // it.
        keyword = s;
        if (mService == null) {
            return;
        }
        // Request parameters go as a single string: "keyword=" followed by the raw search text.
        DataWrap data = new DataWrap(this, mService.getDataWrapContext(),
                mService.getDataWrapContext(), "/Capi/search", "keyword="
                + keyword);
        data.setOnMessageHandlerListener(this);
        data.obtain();
    }

    @Override
    public void OnMessageHandler(Object sender, Message msg) {
        // Both requests made here register this listener, and the command type of the DataWrap in
        // msg.obj tells which one answered.
        DataWrap datawrap = (DataWrap) msg.obj;
        if (datawrap.getCommandType().equals("/Capi/searchHistory")) {
            // A what value of 1 is treated as success. Any other value leaves the hot keywords and
            // their views unchanged.
            if (msg.what == 1) {
                TreeNode dataListNode = datawrap.getDataNodes().returnTreeNode(
                        "response.hotlist");
                // A missing or empty hot list leaves mHotData and the visibility of the hot views
                // as they were.
                if (dataListNode != null
                        && dataListNode.getSubNodes().size() > 0) {
                    mHotData = new String[dataListNode.getSubNodes().size()];
                    for (int i = 0; i < dataListNode.getSubNodes().size(); i++) {
                        // Each hot-list entry contributes its keyword child, in server order.
                        mHotData[i] = dataListNode.getSubNodes()
                                .getTreeNode(i).getSubNodes()
                                .getTreeNode("keyword");
                    }
                    findViewById(R.id.search_text1).setVisibility(View.VISIBLE);
                    findViewById(R.id.search_list_hot)
                            .setVisibility(View.VISIBLE);
                    mAdapterHot.notifyDataSetChanged();
                }
            }
        } else if (datawrap.getCommandType().equals("/Capi/search")) {
            // On success the list is rebuilt from scratch; any other what value shows the reload
            // panel instead.
            if (msg.what == 1) {
                mResultData.clear();
                TreeNode shopListNode = datawrap.getDataNodes().returnTreeNode(
                        "response.shoplist");
                TreeNode proListNode = datawrap.getDataNodes().returnTreeNode(
                        "response.prolist");
                TreeNode serviceListNode = datawrap.getDataNodes()
                        .returnTreeNode("response.servicelist");
                TreeNode serviceShopListNode = datawrap.getDataNodes()
                        .returnTreeNode("response.serviceshoplist");
                // Each non-empty section adds a header SearchInfo that sets only a name, then its
                // entries. Sections come in a fixed order: shops, products, services, service
                // shops. Each entry's type (1, 2, 3 or 5) selects both its row layout and its tap
                // action.
                if (shopListNode != null
                        && shopListNode.getSubNodes().size() > 0) {
                    SearchInfo tag = new SearchInfo();
                    tag.name = "店铺";
                    mResultData.add(tag);
                    for (int i = 0; i < shopListNode.getSubNodes().size(); i++) {
                        TreeNode node = shopListNode.getSubNodes().getTreeNode(
                                i);
                        SearchInfo info = new SearchInfo();
                        info.type = 1;
                        info.id = node.getSubNodes().getTreeNode("id");
                        info.name = node.getSubNodes().getTreeNode("name");
                        info.pic_url = node.getSubNodes().getTreeNode("pic_url");
                        info.link_url = node.getSubNodes().getTreeNode("link_url");
                        // A missing or non-numeric rate, sale_sum or original_price is ignored,
                        // and the field keeps the value SearchInfo gives it. The row code treats a
                        // zero sale_sum or original_price as absent.
                        try {
                            info.rate = Float.parseFloat(node.getSubNodes().getTreeNode(
                                    "rate"));
                        } catch (Exception e) {
                        }
                        info.delivery_price = node.getSubNodes().getTreeNode("delivery_price");
                        info.worktime = node.getSubNodes().getTreeNode("worktime");
                        // In getView, shop_status picks the status image and the open or closed
                        // tag, and that tag decides whether a tap opens the shop.
                        info.shop_status = node.getSubNodes().getTreeNode("shop_status");
                        info.address = node.getSubNodes().getTreeNode("address");
                        try {
                            info.sale_sum = Integer.parseInt(node.getSubNodes().getTreeNode(
                                    "sale_sum"));
                        } catch (Exception e) {
                        }
                        mResultData.add(info);
                    }
                }
                if (proListNode != null
                        && proListNode.getSubNodes().size() > 0) {
                    SearchInfo tag = new SearchInfo();
                    tag.name = "商品";
                    mResultData.add(tag);
                    for (int i = 0; i < proListNode.getSubNodes().size(); i++) {
                        TreeNode node = proListNode.getSubNodes().getTreeNode(
                                i);
                        SearchInfo info = new SearchInfo();
                        // Products keep price as text and original_price as a number; an
                        // original_price of zero later hides the struck-through price.
                        info.type = 2;
                        info.id = node.getSubNodes().getTreeNode("id");
                        info.name = node.getSubNodes().getTreeNode("name");
                        info.pic_url = node.getSubNodes().getTreeNode("pic_url");
                        info.link_url = node.getSubNodes().getTreeNode("link_url");
                        try {
                            info.sale_sum = Integer.parseInt(node.getSubNodes().getTreeNode(
                                    "sale_sum"));
                        } catch (Exception e) {
                        }
                        info.price = node.getSubNodes().getTreeNode("price");
                        try {
                            info.original_price = Float.parseFloat(node.getSubNodes().getTreeNode(
                                    "original_price"));
                        } catch (Exception e) {
                        }
                        info.shop_name = node.getSubNodes().getTreeNode("shop_name");
                        mResultData.add(info);
                    }
                }
                if (serviceListNode != null
                        && serviceListNode.getSubNodes().size() > 0) {
                    SearchInfo tag = new SearchInfo();
                    tag.name = "服务";
                    mResultData.add(tag);
                    for (int i = 0; i < serviceListNode.getSubNodes().size(); i++) {
                        TreeNode node = serviceListNode.getSubNodes()
                                .getTreeNode(i);
                        SearchInfo info = new SearchInfo();
                        // Service rows carry a rating, a sales count and both prices, all drawn by
                        // view type 3.
                        info.type = 3;
                        info.id = node.getSubNodes().getTreeNode("id");
                        info.name = node.getSubNodes().getTreeNode("name");
                        info.pic_url = node.getSubNodes().getTreeNode("pic_url");
                        info.link_url = node.getSubNodes().getTreeNode("link_url");
                        try {
                            info.rate = Float.parseFloat(node.getSubNodes().getTreeNode(
                                    "rate"));
                        } catch (Exception e) {
                        }
                        try {
                            info.sale_sum = Integer.parseInt(node.getSubNodes().getTreeNode(
                                    "sale_sum"));
                        } catch (Exception e) {
                        }
                        info.price = node.getSubNodes().getTreeNode("price");
                        try {
                            info.original_price = Float.parseFloat(node.getSubNodes().getTreeNode(
                                    "original_price"));
                        } catch (Exception e) {
                        }
                        mResultData.add(info);
                    }
                }
                if (serviceShopListNode != null
                        && serviceShopListNode.getSubNodes().size() > 0) {
                    SearchInfo tag = new SearchInfo();
                    tag.name = "服务店铺";
                    mResultData.add(tag);
                    for (int i = 0; i < serviceShopListNode.getSubNodes().size(); i++) {
                        TreeNode node = serviceShopListNode.getSubNodes().getTreeNode(i);
                        SearchInfo info = new SearchInfo();
                        // Service shops use type 5 because DataListAdapter uses 4 for its
                        // empty-result placeholder.
                        info.type = 5;
                        info.id = node.getSubNodes().getTreeNode("id");
                        info.name = node.getSubNodes().getTreeNode("name");
                        info.pic_url = node.getSubNodes().getTreeNode("pic_url");
                        info.link_url = node.getSubNodes().getTreeNode("link_url");
                        try {
                            info.rate = Float.parseFloat(node.getSubNodes().getTreeNode(
                                    "rate"));
                        } catch (Exception e) {
                        }
                        info.address = node.getSubNodes().getTreeNode("address");
                        try {
                            info.sale_sum = Integer.parseInt(node.getSubNodes().getTreeNode(
                                    "sale_sum"));
                        } catch (Exception e) {
                        }
                        mResultData.add(info);
                    }
                }
                // If every section was empty, mResultData stays empty and the list shows only the
                // no-result row.
                findViewById(R.id.search_layout_loading).setVisibility(
                        View.INVISIBLE);
                findViewById(R.id.search_list_result).setVisibility(
                        View.VISIBLE);
                mAdapterResult.notifyDataSetChanged();
            } else {
                findViewById(R.id.search_layout_loading).setVisibility(
                        View.INVISIBLE);
                // The reload listener is set again on each failure. It calls search with the
                // keyword field as it stands when the button is clicked.
                View v = findViewById(R.id.search_layout_reload);
                v.findViewById(R.id.btn_reload).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                search(keyword);
                            }
                        });
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate. The service was also started, so unbinding alone
        // does not stop it.
        unbindService(mConnection);
        super.onDestroy();
    }

    /**
     * Feeds mHotData to the hot grid, one TextView per keyword, reusing a recycled view when the
     * grid passes one.
     */
    private class HotListAdapter extends BaseAdapter {
        private Context mContext;

        public HotListAdapter(Context aContext) {
            mContext = aContext;
        }

        @Override
        public int getCount() {
            return mHotData == null ? 0 : mHotData.length;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            // Called only for positions below getCount, so mHotData is non-null whenever this
            // runs.
            return mHotData[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = View.inflate(mContext, R.layout.grid_item_search_hot,
                        null);
            }
            // The inflated layout root is cast straight to TextView, so the row layout must be a
            // single TextView.
            TextView textview = (TextView) view;
            textview.setText(mHotData[position]);
            return view;
        }
    }

    /**
     * Shows mHistoryData in order, newest first. It reads the list directly, so any code that
     * changes the list must call notifyDataSetChanged to refresh it.
     */
    private class HistoryListAdapter extends BaseAdapter {
        private Context mContext;

        public HistoryListAdapter(Context aContext) {
            mContext = aContext;
        }

        @Override
        public int getCount() {
            return mHistoryData == null ? 0 : mHistoryData.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return mHistoryData.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = View.inflate(mContext, R.layout.list_item_search_history,
                        null);
            }
            // As in the hot grid, the history row layout must have a TextView as its root.
            TextView textview = (TextView) view;
            textview.setText(mHistoryData.get(position));
            return view;
        }
    }

    /**
     * Draws mResultData with one layout per SearchInfo type, plus a placeholder row when there are
     * no results.
     */
    private class DataListAdapter extends BaseAdapter {
        private Context mContext;

        public DataListAdapter(Context aContext) {
            mContext = aContext;
        }

        @Override
        public int getCount() {
            // An empty list reports one row at position 0; getItem maps it to null and
            // getItemViewType maps it to 4.
            return (mResultData == null || mResultData.size() == 0) ? 1 : mResultData.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return (mResultData == null || mResultData.size() == 0) ? null : mResultData.get(position);
        }


        @Override
        public int getItemViewType(int position) {
            // The SearchInfo type is used directly as the view type: 1 shop, 2 product, 3 service,
            // 5 service shop, 0 a name-only row, and 4 the placeholder.
            return (mResultData == null || mResultData.size() == 0) ? 4 : mResultData.get(position).type;
        }

        @Override
        public int getViewTypeCount() {
            // Six types cover the values 0 to 5. ListView needs every view type to be below this
            // count, and it hands back a recycled view only for rows of the same type, so each
            // branch below can reuse convertView without checking its layout.
            return 6;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            int viewType = getItemViewType(position);
            if (viewType == 0) {// 标签
                if (view == null) {
                    view = View.inflate(mContext,
                            R.layout.list_item_search_result, null);
                }
                TextView textview = (TextView) view;
                textview.setText(mResultData.get(position).name);
            } else if (viewType == 1) {// 门店
                if (view == null) {
                    view = View.inflate(mContext,
                            R.layout.component_fast_shop_item, null);
                }
                SearchInfo info = mResultData.get(position);
                TextView text_name = (TextView) view.findViewById(R.id.item_text_fshop_name);
                text_name.setText(info.name);
                TextView text_deliveryp = (TextView) view.findViewById(R.id.item_text_delivery_price);
                text_deliveryp.setText("服务费：" + info.delivery_price + "元");
                TextView text_sale = (TextView) view.findViewById(R.id.item_text_sale_sum);
                // A zero sales count blanks the text and hides the icon beside it. Both states are
                // set on every bind, so a recycled row never shows stale values.
                if (info.sale_sum == 0) {
                    text_sale.setText("");
                    view.findViewById(R.id.item_image_fshop_1).setVisibility(View.INVISIBLE);
                } else {
                    text_sale.setText("销量：" + info.sale_sum);
                    view.findViewById(R.id.item_image_fshop_1).setVisibility(View.VISIBLE);
                }
                TextView text_address = (TextView) view.findViewById(R.id.item_text_address);
                text_address.setText(info.address);
                RatingBar ratingBar = (RatingBar) view.findViewById(R.id.item_rating);
                ratingBar.setRating(info.rate);
                TextView text_rate = (TextView) view.findViewById(R.id.item_text_rate);
                text_rate.setText(info.rate + "分");
                ImageView image_status = (ImageView) view.findViewById(R.id.item_text_working);
                // The list click handler reads this tag: "0" opens the shop, and "1" only shows
                // the closed toast.
                if ("营业中".equals(info.shop_status)) {
                    image_status.setImageResource(R.drawable.bg_working);
                    view.setTag("0");
                } else if ("预订中".equals(info.shop_status)) {
                    image_status.setImageResource(R.drawable.bg_reserve);
                    view.setTag("0");
                } else {
                    image_status.setImageResource(R.drawable.bg_close_b);
                    view.setTag("1");
                }
                ImageView imageView = (ImageView) view.findViewById(R.id.item_image_fshop_logo);
                // A new ImageCache is made on every bind. Shop rows set no error image, unlike the
                // other entry layouts.
                ImageCache imageCache = new ImageCache(
                        mDataWrapContext, mDataWrapContext);
                imageCache.setComputeImage(true);
                imageCache.setUrl(info.pic_url);
                imageCache.setImageView(imageView);
                imageCache.load();
            } else if (viewType == 2) {// 商品
                if (view == null) {
                    view = View.inflate(mContext,
                            R.layout.list_item_search_result_pro, null);
                    // The strike-through is set only when the view is inflated, and recycled views
                    // of this type keep it. setFlags replaces all paint flags with strike-through
                    // plus anti-alias.
                    TextView text_original = (TextView) view.findViewById(R.id.item_text_oriprice);
                    text_original.getPaint().setAntiAlias(true);
                    text_original.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                }
                SearchInfo info = mResultData.get(position);
                TextView text_name = (TextView) view.findViewById(R.id.item_text_name);
                text_name.setText(info.name);
                TextView text_price = (TextView) view.findViewById(R.id.item_text_price);
                text_price.setText("￥" + info.price);
                TextView text_original = (TextView) view.findViewById(R.id.item_text_oriprice);
                // An original_price of zero shows no old price at all, not a struck-through zero.
                if (info.original_price == 0) {
                    text_original.setText("");
                } else {
                    text_original.setText("￥" + info.original_price);
                }
                TextView text_sum = (TextView) view.findViewById(R.id.item_text_sale_sum);
                if (info.sale_sum == 0) {
                    // With no sales, product rows hide the count with GONE, which collapses its
                    // space; service rows use INVISIBLE and shop rows blank the text.
                    text_sum.setVisibility(View.GONE);
                } else {
                    text_sum.setText("销量 " + info.sale_sum);
                    text_sum.setVisibility(View.VISIBLE);
                }
                TextView text_shop_name = (TextView) view.findViewById(R.id.item_text_shop_name);
                text_shop_name.setText(info.shop_name);
                ImageView imageView = (ImageView) view.findViewById(R.id.item_image_logo);
                ImageCache imageCache = new ImageCache(
                        mDataWrapContext, mDataWrapContext);
                imageCache.setComputeImage(true);
                imageCache.setErrorImageResource(R.drawable.wwj5);
                imageCache.setUrl(info.pic_url);
                imageCache.setImageView(imageView);
                imageCache.load();
            } else if (viewType == 3) {// 服务
                if (view == null) {
                    view = View.inflate(mContext,
                            R.layout.list_item_search_result_service, null);
                    TextView text_original = (TextView) view.findViewById(R.id.item_text_oriprice);
                    text_original.getPaint().setAntiAlias(true);
                    text_original.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                }
                SearchInfo info = mResultData.get(position);
                TextView text_name = (TextView) view.findViewById(R.id.item_text_name);
                text_name.setText(info.name);// 名称
                RatingBar ratingBar = (RatingBar) view.findViewById(R.id.item_rating);
                ratingBar.setRating(info.rate);
                TextView text_rate = (TextView) view.findViewById(R.id.item_text_rate);
                text_rate.setText(info.rate + "分");// 评分
                TextView text_price = (TextView) view.findViewById(R.id.item_text_price);
                text_price.setText("￥" + info.price);// 价格
                TextView text_original = (TextView) view.findViewById(R.id.item_text_oriprice);
                if (info.original_price == 0) {
                    text_original.setText("");
                } else {
                    text_original.setText("￥" + info.original_price);// 原价
                }
                TextView text_sum = (TextView) view.findViewById(R.id.item_text_sale_sum);
                // With no sales, the count and the two label views beside it are hidden but still
                // keep their space.
                if (info.sale_sum == 0) {
                    text_sum.setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.item_text_1).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.item_text_2).setVisibility(View.INVISIBLE);
                } else {
                    text_sum.setText("" + info.sale_sum);// 销量
                    text_sum.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.item_text_1).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.item_text_2).setVisibility(View.VISIBLE);
                }

                ImageView imageView = (ImageView) view.findViewById(R.id.item_image_logo);
                ImageCache imageCache = new ImageCache(
                        mDataWrapContext, mDataWrapContext);
                imageCache.setComputeImage(true);
                imageCache.setErrorImageResource(R.drawable.wwj5);
                imageCache.setUrl(info.pic_url);
                imageCache.setImageView(imageView);
                imageCache.load();
            } else if (viewType == 4) {// 无数据
                if (view == null) {
                    view = View.inflate(mContext,
                            R.layout.component_no_data2, null);
                }
                // Clears the layout's background so the placeholder row sits on the list's own
                // background.
                view.setBackgroundResource(0);
                TextView textview = (TextView) view.findViewById(R.id.textView_no_data_desc);
                textview.setText("暂无结果");
            } else if (viewType == 5) {//服务店铺
                if (view == null) {
                    view = View.inflate(mContext,
                            R.layout.list_item_search_result_service_shop, null);
                }
                SearchInfo info = mResultData.get(position);
                TextView textName = (TextView) view.findViewById(R.id.item_text_sshop_name);
                textName.setText(info.name);
                TextView textSale = (TextView) view.findViewById(R.id.item_text_sale_sum);
                // A zero sales count hides the whole sales layout and collapses its space.
                if(info.sale_sum == 0){
                    textSale.setText("");
                    view.findViewById(R.id.item_text_sshop_layout3).setVisibility(View.GONE);
                } else {
                    textSale.setText("销量：" + info.sale_sum);
                    view.findViewById(R.id.item_text_sshop_layout3).setVisibility(View.VISIBLE);
                }
                TextView textAddress = (TextView) view.findViewById(R.id.item_text_address);
                textAddress.setText(info.address);
                RatingBar ratingBar = (RatingBar) view.findViewById(R.id.item_rating);
                ratingBar.setRating(info.rate);
                TextView textRate = (TextView) view.findViewById(R.id.item_text_rate);
                textRate.setText(info.rate + "分");
                ImageView imageView = (ImageView) view.findViewById(R.id.item_image_sshop_logo);
                ImageCache imageCache = new ImageCache(
                        mDataWrapContext, mDataWrapContext);
                imageCache.setComputeImage(true);
                imageCache.setUrl(info.pic_url);
                imageCache.setErrorImageResource(R.drawable.wwj5);
                imageCache.setImageView(imageView);
                imageCache.load();
            }
            // A type outside 0 to 5 matches no branch, so convertView is returned as given, which
            // may be null.
            return view;
        }
    }
}
