/*
 * Shows a city list fetched from "/Capi/getCityList", grouped into lettered sections with a side
 * bar for jumping to a section, and hands the chosen city's community data back through a
 * broadcast. onLoading starts a cache-first request, and onCached and onDataOk both pass the reply
 * to view. view rebuilds the layout, turns the "response.citylist" node into CityCategory groups
 * via getData and binds them to DataListAdapter. Tapping a city row starts a second request for
 * that city's communities, using the context's latitude and longitude, and mWaitingDialog keeps a
 * second one from starting while it runs. doHandlerMessage closes the dialog and, on success,
 * broadcasts the raw response and finishes the activity.
 */
package cn.com.pelralor.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.R;
import cn.com.pelralor.bean.CityCategory;
import cn.com.pelralor.bean.CityInfo;
import cn.com.pelralor.dialog.WaitingDialog;
import cn.com.pelralor.service.context.WwjDataWrapContext;
import cn.com.pelralor.ui.component.SideBar;

import com.drameria.data.DataWrap;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;

import java.util.ArrayList;

public class CityFragment extends DataWrapFragment {
    private DataWrap mDataWrap;
    private ListView mListView;
    private DataListAdapter mAdapter;

    @Override
    protected void onLoading(RelativeLayout aLayout) {
        View.inflate(aLayout.getContext(), R.layout.loadinglayout, aLayout);
        // Cache is both enabled and read first, so a stored list can reach onCached before the
        // network reply reaches onDataOk; both call view, which is why view clears the layout
        // before inflating.
        mDataWrap = createDataWrap("/Capi/getCityList");
        mDataWrap.setUserCacheFirst(true);
        mDataWrap.setEnableCache(true);
        mDataWrap.obtain();
    }

    /**
     * Runs once per delivered response; removeAllViews drops the loading layout or an earlier list
     * so repeated calls don't stack layouts. The adapter and list fields are replaced each time,
     * and the side bar listener reads mAdapter only when touched, so it uses the latest data.
     */
    private void view(RelativeLayout aLayout, DataWrap aData) {
        aLayout.removeAllViews();
        View.inflate(getActivity(), R.layout.citylayout1, aLayout);
        TreeNodes nodes = aData.getDataNodes();
        TreeNode node = nodes.returnTreeNode("response.citylist");
        mListView = (ListView) aLayout.findViewById(R.id.listView_city);
        mAdapter = new DataListAdapter(getActivity(), getData(node));
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // Only CityInfo rows react; header rows, whose items getView treats as Strings,
                // are ignored.
                if (item instanceof CityInfo) {
                    // mWaitingDialog doubles as the in-flight flag: while it is non-null further
                    // taps are ignored, and doHandlerMessage clears it when the reply arrives.
                    if (mWaitingDialog == null) {
                        // Dialog width is seven eighths of the screen width, e.g. 1080 px gives
                        // (int)(1080 * 3.5 / 4.0) = 945.
                        int widthMax = (int) (mDataWrapContext.getScreenWidth() * 3.5 / 4.0);
                        mWaitingDialog = new WaitingDialog(getActivity(), R.style.MyDialog, widthMax);
                        mWaitingDialog.show();
                        CityInfo city = (CityInfo) item;
                        // The query joins city id, latitude and longitude; the casts require
                        // mDataWrapContext to be a WwjDataWrapContext, otherwise a
                        // ClassCastException is thrown.
                        DataWrap dataWrap = createDataWrap("/Capi/getCommunityByCityId",
                                "id=" + city.id + "&latitude=" + ((WwjDataWrapContext) mDataWrapContext).getLatitude()
                                        + "&longitude=" + ((WwjDataWrapContext) mDataWrapContext).getLongitude());
                        dataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener() {
                            @Override
                            public void OnMessageHandler(Object sender, Message msg) {
                                doHandlerMessage(msg);
                            }
                        });
                        dataWrap.setEnableCache(true);
                        dataWrap.obtain();
                    }
                }
            }
        });
        SideBar sidebar = (SideBar) aLayout.findViewById(R.id.listView_city_sidrbar);
        sidebar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                int position = mAdapter.getPositionForSection(s);
                // -1 means no section carries that letter, so the list stays where it is.
                if (position != -1) {
                    mListView.setSelection(position);
                }
            }
        });
    }

    @Override
    protected void onCached(RelativeLayout aLayout, DataWrap aData) {
        super.onCached(aLayout, aData);
        view(aLayout, aData);
    }

    @Override
    protected void onDataOk(RelativeLayout aLayout, DataWrap aData) {
        super.onDataOk(aLayout, aData);
        view(aLayout, aData);
    }

    @Override
    protected void onFailed(RelativeLayout aLayout, String errorMessage, DataWrap aData) {
        super.onFailed(aLayout, errorMessage, aData);
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Groups consecutive rows by their "code" value: a new CityCategory starts whenever the code
     * differs from the previous row's, so rows are expected to arrive ordered by code. For codes
     * A, A, B, A the result is three categories A(2), B(1), A(1); a repeated code that isn't
     * adjacent is not merged. Each row yields a CityInfo with id, code and name copied from its
     * sub-nodes.
     */
    private ArrayList<CityCategory> getData(TreeNode aNode) {
        ArrayList<CityCategory> listData = new ArrayList<CityCategory>();
        CityCategory cityCategory = null;
        String currentCode = "";
        for (int i = 0; i < aNode.getSubNodes().size(); i++) {
            TreeNode node = aNode.getSubNodes().getTreeNode(i);
            String code = node.getSubNodes().getTreeNode("code");
            CityInfo city = new CityInfo();
            city.id = node.getSubNodes().getTreeNode("id");
            city.code = code;
            city.name = node.getSubNodes().getTreeNode("name");
            if (code.equals(currentCode)) {
                cityCategory.addItem(city);
            } else {
                cityCategory = new CityCategory(code);
                currentCode = code;
                cityCategory.addItem(city);
                listData.add(cityCategory);
            }
        }
        return listData;
    }

    private WaitingDialog mWaitingDialog;

    /**
     * Runs when the community request replies; the dialog is dismissed and nulled first in every
     * case so a later tap can start a new request. what == 1 is treated as success: the response
     * bytes become a String in the platform default charset, are broadcast under the CityReceiver
     * action, and the activity closes. Any other code shows a retry toast and keeps the list open.
     */
    private void doHandlerMessage(Message msg) {
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }
        DataWrap dataWrap = (DataWrap) msg.obj;
        if (msg.what == 1) {
            try {
                String data = new String(dataWrap.getResponseData());
                Intent intent = new Intent();
                intent.putExtra("data", data);
                intent.setAction("android.intent.action.CityReceiver");
                getActivity().sendBroadcast(intent);
                getActivity().finish();
            } catch (Exception e) {
            }
        } else {
            Toast.makeText(getActivity(), "获取数据失败，请重试。", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Flattens the categories into one row index space: each category contributes getItemCount
     * rows, the first row of each is a header (view type 0) and the rest are cities (type 1).
     * getItem, getItemViewType, isLast and getPositionForSection each walk the categories with a
     * running start index, so every lookup is linear in the number of categories.
     */
    private class DataListAdapter extends BaseAdapter {
        private ArrayList<CityCategory> mListData;
        private LayoutInflater mInflater;

        public DataListAdapter(Context pContext, ArrayList<CityCategory> pData) {
            mListData = pData;
            mInflater = LayoutInflater.from(pContext);
        }

        /**
         * Total rows is the sum of every category's item count; null data gives 0.
         */
        public int getCount() {
            int count = 0;
            if (mListData != null) {
                for (CityCategory category : mListData) {
                    count += category.getItemCount();
                }
            }
            return count;
        }

        /**
         * Subtracts each category's start index until the remainder fits inside a category. With
         * sizes 3 and 5, position 4: remainder 4 is not below 3, so the start becomes 3; the next
         * remainder 1 is below 5, so the second category's item 1 is returned.
         */
        public Object getItem(int position) {
            if (mListData == null || position < 0 || position > getCount()) {
                return null;
            }
            int categoryFirstIndex = 0;
            for (CityCategory category : mListData) {
                int size = category.getItemCount();
                int categoryIndex = position - categoryFirstIndex;
                if (categoryIndex < size) {
                    return category.getItem(categoryIndex);
                }
                categoryFirstIndex += size;
            }
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A row is a header (0) when it equals some category's start index; with sizes 3 and 5,
         * positions 0 and 3 are headers and the rest return 1.
         */
        @Override
        public int getItemViewType(int position) {
            if (mListData == null || position < 0 || position > getCount()) {
                return 1;
            }
            int categoryFirstIndex = 0;
            for (CityCategory category : mListData) {
                int size = category.getItemCount();
                int categoryIndex = position - categoryFirstIndex;
                if (categoryIndex == 0) {
                    return 0;
                }
                categoryFirstIndex += size;
            }
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * getViewTypeCount returning 2 lets ListView pass only a convertView built for the same
         * type; a header view is used directly as a TextView, while a city view is searched by
         * child ids.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = getItemViewType(position);
            View view = convertView;
            switch (viewType) {
                case 0:
                    view = convertView == null ? mInflater.inflate(R.layout.component_city_item_header, null)
                            : convertView;
                    TextView tv = (TextView) view;
                    String itemValue = (String) getItem(position);
                    tv.setText(itemValue);
                    break;
                case 1:
                    view = convertView == null ? mInflater.inflate(R.layout.component_city_item, null) : convertView;
                    CityInfo city = (CityInfo) getItem(position);
                    tv = (TextView) view.findViewById(R.id.item_text_city);
                    tv.setText(city.name);
                    // The divider under a city row is hidden on the last row of its category, so
                    // no line sits above the next header; VISIBLE is set explicitly because a
                    // recycled view may still carry GONE.
                    if (isLast(position)) {
                        view.findViewById(R.id.item_text_city_line).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.item_text_city_line).setVisibility(View.VISIBLE);
                    }
                    break;
            }
            return view;
        }

        /**
         * True when the position's remainder within its category equals size - 1; with sizes 3 and
         * 5, positions 2 and 7 are last.
         */
        private boolean isLast(int position) {
            if (mListData == null || position < 0 || position > getCount()) {
                return false;
            }
            int categoryFirstIndex = 0;
            for (CityCategory category : mListData) {
                int size = category.getItemCount();
                int categoryIndex = position - categoryFirstIndex;
                if (categoryIndex < size) {
                    if (categoryIndex == size - 1) {
                        return true;
                    }
                }
                categoryFirstIndex += size;
            }
            return false;
        }

        /**
         * Returns the flat index of the header of the category whose name equals the side bar
         * letter, or -1 if none does. With "A" of size 3 then "B" of size 5, "B" gives 3.
         */
        public int getPositionForSection(String section) {
            int categoryFirstIndex = 0;
            for (CityCategory category : mListData) {
                int size = category.getItemCount();
                if (category.getmCategoryName().equals(section)) {
                    return categoryFirstIndex;
                } else {
                    categoryFirstIndex += size;
                }
            }
            return -1;
        }
    }
}
