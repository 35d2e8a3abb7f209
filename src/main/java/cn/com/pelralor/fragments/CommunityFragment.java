/*
 * Lists nearby residential communities for the device position and binds the user to the one they
 * pick. onLoading registers a CityReceiver and requests the list one second later; the cached and
 * network replies both go through view, which fills the button supplied via setButton and builds
 * the list and search box. A tap asks for confirmation in a dialog, then sends a bind request
 * whose reply doHandlerMessage handles. On success it saves and broadcasts the name and finishes
 * the host activity. A CityReceiver broadcast can later replace the shown list with new JSON.
 */
package cn.com.pelralor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.MainActivity;
import cn.com.pelralor.R;
import cn.com.pelralor.WebActivity;
import cn.com.pelralor.adapter.SpellFilterAdapter;
import cn.com.pelralor.dialog.WwjDialog;
import cn.com.pelralor.service.context.WwjDataWrapContext;
import cn.com.pelralor.utils.SharedPreferencesUtil;

import com.drameria.data.DataWrap;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;

public class CommunityFragment extends DataWrapFragment {

    /**
     * Supplied by the host through setButton; view and CityReceiver write the city name into it,
     * so it must be set before the first reply or broadcast arrives.
     */
    private TextView mButton;
    private ListView mListView;
    private DataListAdapter mAdapter;
    private DataWrap mDataWrap;
    /**
     * Name of the last tapped community; the bind reply handler reads it for the saved preference,
     * the broadcast and the MainActivity extra.
     */
    private String mTitle;
    private EditText mEditText;

    public void setButton(TextView aValue) {
        mButton = aValue;
    }

    @Override
    protected void onLoading(RelativeLayout aLayout) {
        View.inflate(aLayout.getContext(), R.layout.loadinglayout, aLayout);
        // Registered on every onLoading and unregistered in onDestroy; broadcasts of this action
        // carry a full community-list JSON that replaces what is shown.
        mCityReceiver = new CityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.CityReceiver");
        getActivity().registerReceiver(mCityReceiver, filter);
        // The request starts one second later and reads latitude and longitude only then.
        // Cache-first means a stored reply can reach onCached before the network one reaches
        // onDataOk, and both go through view.
        aLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mDataWrap = createDataWrap("/Capi/getCommunityByPosition",
                        "lat=" + ((WwjDataWrapContext) mDataWrapContext).getLatitude() + "&lng=" + ((WwjDataWrapContext) mDataWrapContext).getLongitude());
                mDataWrap.setUserCacheFirst(true);
                mDataWrap.setEnableCache(true);
                mDataWrap.obtain();
            }
        }, 1000);
    }

    private void view(RelativeLayout aLayout, DataWrap aData) {
        // The loading layout or a previous list is replaced each time, so a cached render followed
        // by a network render rebuilds the list from scratch.
        aLayout.removeAllViews();
        View.inflate(getActivity(), R.layout.communitylayout1, aLayout);
        String name = aData.getDataNodes().getTreeNode("response.city.name");
        mButton.setText(name);
        mButton.setVisibility(View.VISIBLE);
        TreeNode node = aData.getDataNodes().returnTreeNode("response.communitylist");
        // A missing or empty communitylist shows the contact panel instead of the list.
        if (node != null && node.getSubNodes().size() > 0) {
            initList(node);
            initSearch();
            mListView.setVisibility(View.VISIBLE);
            aLayout.findViewById(R.id.community_no_data).setVisibility(View.GONE);
        } else {
            showNodata(aLayout);
        }
    }


    private void initSearch() {
        mEditText = (EditText) mLayout.findViewById(R.id.editText_community_name);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change refilters the adapter by the full field text; start is passed
                // through to SpellFilterAdapter unchanged.
                if (mAdapter != null && s != null) {
                    mAdapter.filter(s.toString(), start);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs after onTextChanged has filtered, so the count is the filtered count.
                // Zero matches swaps the list for the second no-data panel with its apply button.
                if (mAdapter.getCount() == 0) {
                    getActivity().findViewById(R.id.community_no_data2).setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                } else {
                    getActivity().findViewById(R.id.community_no_data2).setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void initList(TreeNode node) {
        //标记所有条目为可显示
        for (int i = 0; i < node.getSubNodes().size(); i++) {
            TreeNode subNode = node.getSubNodes().getTreeNode(i);
            subNode.getSubNodes().setTreeNode("filter", "1");

        }
        mListView = (ListView) mLayout.findViewById(R.id.listView_community);
        mAdapter = new DataListAdapter(getActivity(), node);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // The id and name of the row at this adapter position are read. The name is stored
                // in mTitle before the dialog opens, so the bind reply can still use it.
                String id = mAdapter.getItem(position).getSubNodes().getTreeNode("id");
                String name = mAdapter.getItem(position).getSubNodes().getTreeNode("community_name");
                mTitle = name;
                doItemClick(id, name);
            }
        });
        // The second no-data panel starts hidden. afterTextChanged shows it when a search matches
        // nothing, and its button opens the apply page in WebActivity.
        View vNodata2 = mLayout.findViewById(R.id.community_no_data2);
        vNodata2.findViewById(R.id.btn_no_data_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url", "http://apply.example/open");
                intent.putExtra("title", "申请开通");
                startActivity(intent);
            }
        });
        vNodata2.setVisibility(View.GONE);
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

    private void showNodata(RelativeLayout aLayout) {
        aLayout.findViewById(R.id.listView_community).setVisibility(View.GONE);
        View v = aLayout.findViewById(R.id.community_no_data);
        // The service phone number from resources is both shown and used as the dial target;
        // ACTION_DIAL opens the dialer without placing the call.
        final String s = getResources().getString(R.string.customer_service_phone);
        TextView textview = (TextView) v.findViewById(R.id.textView_no_data_tel);
        textview.setText("商务合作热线：" + s);
        textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + s));
                startActivity(intent);
            }
        });
        v.setVisibility(View.VISIBLE);

    }


    /**
     * Filtering and item lookup come from SpellFilterAdapter, given community_name and id as its
     * key fields; this subclass only binds each row's name and distance.
     */
    private class DataListAdapter extends SpellFilterAdapter {

        public DataListAdapter(Context aContext, TreeNode aTreeNode) {
            super(aContext, aTreeNode, "community_name", "id");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused as they are, and only their two texts are rebound.
            if (view == null) {
                view = View.inflate(getActivity(), R.layout.functionitem7, null);
            }
            TreeNode node = getItem(position);
            TextView textView1 = (TextView) view.findViewById(R.id.item_text_f7_1);
            textView1.setText(node.getSubNodes().getTreeNode("community_name"));
            TextView textView2 = (TextView) view.findViewById(R.id.item_text_f7_2);
            textView2.setText(node.getSubNodes().getTreeNode("distance"));
            return view;
        }
    }

    /**
     * 选择了地址后通知改变地址名
     */
    private void doItemClick(final String id, final String name) {
        // The dialog is 3.5/4 of the screen width; a 1080-pixel screen gives 945.
        int w = (int) (mDataWrapContext.getScreenWidth() * 3.5 / 4);
        WwjDialog dialog = new WwjDialog(getActivity(), R.style.MyDialog, w);
        dialog.show();
        dialog.setMessage("确定绑定" + name + "小区？");
        dialog.setButton1Text("取消");
        dialog.setButton2Text("确定");

        // Only the confirm button gets a listener here. The bind request has its own message
        // listener instead of this fragment, so its reply skips onCached and onDataOk and goes to
        // doHandlerMessage.
        dialog.setOnButton2Click(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataWrap dataWrap = new DataWrap(getActivity(), mDataWrapContext, mDataWrapContext, "/Capi/setCommunity", "id=" + id, "openid=" + ((WwjDataWrapContext) mDataWrapContext).getOpenID());
                dataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener() {
                    @Override
                    public void OnMessageHandler(Object sender, Message msg) {
                        doHandlerMessage(msg);
                    }
                });
                dataWrap.obtain();
            }
        });
    }

    private void doHandlerMessage(Message msg) {
        DataWrap dataWrap = (DataWrap) msg.obj;
        // Replies of other commands are ignored; what 1 means the bind succeeded, anything else
        // shows a failure toast.
        if (dataWrap.getCommandType().equals("/Capi/setCommunity")) {
            if (msg.what == 1) {
                //从启动页进来的
                if (!"main".equals(getActivity().getIntent().getStringExtra("from"))) {
                    Intent intent2 = new Intent(getActivity(), MainActivity.class);
                    intent2.putExtra("title", mTitle);
                    getActivity().startActivity(intent2);
                }
                // The chosen name is saved, then announced in a CallReceiver broadcast with the
                // same title, and only then is the host activity finished.
                SharedPreferencesUtil.setCommunityName(getActivity(), mTitle);
                Intent intent = new Intent();
                intent.setAction("android.intent.action.CallReceiver");
                intent.putExtra("title", mTitle);
                getActivity().sendBroadcast(intent);
                getActivity().finish();
            } else {
                Toast.makeText(getActivity(), "绑定小区失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onFailed(RelativeLayout aLayout, String errorMessage, DataWrap aData) {
        super.onFailed(aLayout, errorMessage, aData);
        // With no list shown yet (no cached one either) the reload button is offered; over a
        // shown list a toast says why.
        if (aLayout.findViewById(R.id.listView_community) == null) {
            aLayout.removeAllViews();
            View.inflate(aLayout.getContext(), R.layout.component_reload, aLayout);
            aLayout.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The reload button repeats onLoading's request at once, without the
                    // one-second delay and without registering another receiver.
                    mLayout.removeAllViews();
                    View.inflate(getActivity(), R.layout.loadinglayout, mLayout);
                    mDataWrap = createDataWrap("/Capi/getCommunityByPosition",
                            "lat=" + ((WwjDataWrapContext) mDataWrapContext).getLatitude() + "&lng=" + ((WwjDataWrapContext) mDataWrapContext).getLongitude());
                    mDataWrap.setUserCacheFirst(true);
                    mDataWrap.setEnableCache(true);
                    mDataWrap.obtain();
                }
            });
        } else {
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    private CityReceiver mCityReceiver;

    @Override
    public void onDestroy() {
        // Pairs with the registration made in onLoading.
        getActivity().unregisterReceiver(mCityReceiver);
        super.onDestroy();
    }

    public class CityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The data extra is parsed and read with the same paths that view uses; any exception
            // while parsing or binding is caught, and the broadcast then changes nothing further.
            try {
                String data = intent.getStringExtra("data");
                TreeNodes dataNodes = new TreeNodes();
                dataNodes.JSON2Nodes(data);
                String name = dataNodes.getTreeNode("response.city.name");
                mButton.setText(name);
                TreeNode node = dataNodes.returnTreeNode("response.communitylist");
                if (node != null && node.getSubNodes().size() > 0) {
                    // If no list was built yet, because the first data was empty or has not
                    // arrived, the list and search are created now. Otherwise the rows are flagged
                    // and swapped into the existing adapter.
                    if (mListView == null) {
                        initList(node);
                        initSearch();
                    } else {
                        for (int i = 0; i < node.getSubNodes().size(); i++) {
                            TreeNode subNode = node.getSubNodes().getTreeNode(i);
                            subNode.getSubNodes().setTreeNode("filter", "1");

                        }
                        //修改数据
                        mAdapter.setTreeNode(node);
                        mAdapter.notifyDataSetChanged();
                    }
                    mListView.setVisibility(View.VISIBLE);
                    mLayout.findViewById(R.id.community_no_data).setVisibility(View.GONE);
                } else {
                    showNodata(mLayout);
                }
            } catch (Exception e) {

            }
        }
    }
}
