/*
 * Lists the user's ad candy history from the "/Capi/adCandyHistory" endpoint, ten-or-more records
 * at a time, with load-more on scroll. Binding WwjService triggers the first request through
 * doObtain. Its reply goes to OnMessageHandler, which builds the list via initView or shows a
 * reload panel. Later pages are requested from the scroll listener and answered through
 * doMessageHandler, which appends rows. The loading, more and page fields are shared between these
 * paths and decide whether a page request is sent and whether its result is kept.
 */
package cn.com.pelralor;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.bean.AdHistoryInfo;
import cn.com.pelralor.service.WwjService;
import cn.com.pelralor.service.context.WwjDataWrapContext;
import cn.com.pelralor.utils.Utils;

import com.drameria.data.DataWrap;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.service.DataServiceConnection;
import com.drameria.tree.TreeNode;

import java.util.ArrayList;

public class AdHistoryActivity extends FragmentActivity implements DataServiceConnection.IConnectedListener, OnMessageHandlerListener{
	
	private ArrayList<AdHistoryInfo> mData = new ArrayList<AdHistoryInfo>();
	
	private DataWrap mDataWrap;
	private ListView mListView;
	/**
	 * True while a next-page request is outstanding; blocks further page requests and marks
	 * results as still wanted.
	 */
	private boolean loading;
	/**
	 * Set by getData: false once a reply holds fewer than ten records, which stops page requests.
	 */
	private boolean more = true;
	/**
	 * Last page loaded; the next request asks for page + 1 and this advances only after that page
	 * is appended.
	 */
	private int page = 1;
	private DataListAdapter mAdapter;
	
	private WwjDataWrapContext mDataWrapContext;
	private WwjService mService;
	private DataServiceConnection mConnection;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad_history);
		
		mConnection = new DataServiceConnection(this);
		Intent intent = new Intent(AdHistoryActivity.this, WwjService.class);
		bindService(intent, mConnection,BIND_AUTO_CREATE);
		startService(intent);
		
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	
	}

	/**
	 * Full (re)load with no page parameter; its reply goes to OnMessageHandler, not
	 * doMessageHandler.
	 */
	private void doObtain()
	{
		mDataWrap = new DataWrap(this,mDataWrapContext, mDataWrapContext, "/Capi/adCandyHistory");
		mDataWrap.setOnMessageHandlerListener(this);
		mDataWrap.obtain();
	}
	
	/**
	 * Replaces all rows with the reply's records. The first call finds the list view, attaches the
	 * adapter and scroll listener and swaps the loading view for the list. Later calls only reset
	 * paging, so a page request still in flight is discarded when it returns.
	 */
	private void initView(DataWrap datawrap)
	{
		mData.clear();
		mData.addAll(getData(datawrap));


		if(mListView == null)
		{
			mListView = (ListView)findViewById(R.id.listview);
			mListView.setAdapter(mAdapter = new DataListAdapter());
			
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					 if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						// request the next page once scrolling stops, if more records may exist
						if (!loading&& more) {
							loading = true;
							mDataWrap = new DataWrap(AdHistoryActivity.this,mDataWrapContext, mDataWrapContext, "/Capi/adCandyHistory", "page=" + (page + 1));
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
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {

				}
			});
			mListView.setVisibility(View.VISIBLE);
			findViewById(R.id.loadinglayout).setVisibility(View.GONE);
			findViewById(R.id.reload).setVisibility(View.GONE);
		}
		else
		{
			page = 1;
			loading = false;
			mAdapter.notifyDataSetChanged();
		}
	}
	
	
	/**
	 * Builds one AdHistoryInfo per child of response.list; a missing or empty list yields an empty
	 * result. For example, a reply with 7 children sets more to false, while one with 10 sets it
	 * true.
	 */
	private ArrayList<AdHistoryInfo> getData(DataWrap datawrap)
	{
		TreeNode list = datawrap.getDataNodes().returnTreeNode("response.list");
		ArrayList<AdHistoryInfo> tmpList = new ArrayList<AdHistoryInfo>();
		if(list != null && list.getSubNodes().size() >0)
		{
			for(int i=0;i<list.getSubNodes().size();i++)
			{
				TreeNode node = list.getSubNodes().getTreeNode(i);

				AdHistoryInfo history = new AdHistoryInfo();
				history.title = node.getSubNodes().getTreeNode("title");
				history.candy =  node.getSubNodes().getTreeNode("candy");
				history.create_time =  Utils.setStringByString(node.getSubNodes().getTreeNode("create_time"));

				tmpList.add(history);
			}
		}
		
		if(tmpList.size() >= 10)
			more = true;
		else
			more = false;
		
		return tmpList;
	}
	
	@Override
	protected void onDestroy() {
		// mDataWrap is overwritten by every request, so only the most recent one's task is closed
		// here.
		if(mDataWrap != null)
			mDataWrap.closeTask();
		unbindService(mConnection);
		super.onDestroy();
	}


	@Override
	public void OnMessageHandler(Object sender, Message msg) {
		DataWrap datawrap = (DataWrap)msg.obj;
		if(datawrap.getCommandType().equals("/Capi/adCandyHistory"))
		{
			if(msg.what == 1)
			{
				initView(datawrap);
			}
			else
			{
				
				findViewById(R.id.loadinglayout).setVisibility(View.GONE);
				
				View v = findViewById(R.id.reload);
				v.setVisibility(View.VISIBLE);
				
			v.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						findViewById(R.id.loadinglayout).setVisibility(View.VISIBLE);

						findViewById(R.id.reload).setVisibility(View.GONE);
						
						doObtain();
					}
				});
			}
		}
	}

	private void doMessageHandler(Message msg)
	{
		DataWrap dataWrap =  (DataWrap)msg.obj;
		if(dataWrap.getCommandType().equals("/Capi/adCandyHistory"))
		{
			// a refresh resets loading, so a stale page result is dropped
			boolean wasLoading = loading;
			// Cleared on success and failure alike, so after an error the next idle scroll can
			// retry the same page.
			loading = false;
			if(msg.what == 1)
			{
				if(wasLoading)
				{
					mData.addAll(getData(dataWrap));
					
					page++;
					
					mAdapter.notifyDataSetChanged();
				}
			}
			else
			{
				// A failed page request only toasts the error; rows already shown stay in place.
				Toast.makeText(AdHistoryActivity.this, dataWrap.getError(), Toast.LENGTH_SHORT).show(); 
			}
		}
	}

	
	@Override
	public void onServiceConnected(Service service) {
	
		mService = (WwjService) service;
		mDataWrapContext =mService.getDataWrapContext();
		// The first request waits for the binding because it needs the service's DataWrap context.
		doObtain();
	}
	
	private class DataListAdapter extends BaseAdapter
	{

		@Override
		public int getCount() {
			// An empty list still reports one row so the placeholder view is displayed.
			return mData == null || mData.size() == 0?1:mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Type 0 is the "no records" placeholder and type 1 a history row. The two types keep
			// ListView from recycling one layout into the other.
			return mData == null || mData.size() == 0?0:1;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			
			if(type == 0)
			{
				if(convertView == null)
				{
					convertView = View.inflate(AdHistoryActivity.this, R.layout.component_no_data2, null);
					// Removes the placeholder layout's background.
					convertView.setBackgroundResource(0);
				}
				
				((TextView)convertView.findViewById(R.id.textView_no_data_desc)).setText("暂无领用记录");
			}
			else
			{
				if(convertView == null)
				{
					convertView = View.inflate(AdHistoryActivity.this, R.layout.list_item_ad_history, null);
				}
				AdHistoryInfo info = mData.get(position);
				
				TextView textName = (TextView)convertView.findViewById(R.id.adhitem_text);
				textName.setText(info.title) ; 
				
				TextView textSubtitle = (TextView)convertView.findViewById(R.id.adhitem_text_create_time);
				textSubtitle.setText(info.create_time) ; 
				
				TextView textCandy = (TextView)convertView.findViewById(R.id.adhitem_text_candy);
				textCandy.setText(info.candy) ; 
			}
			
			return convertView;
		}
		
	}

}
