/*
 * Shows a shop's services as a list that loads more pages as the user scrolls. The shop id comes
 * from the hosting activity's intent, and the first page is requested when the activity is
 * created. That first page arrives through onDataOk, which fills mData and sets up the list once.
 * Later pages are requested from the scroll listener and return through doMessageHandler, which
 * appends them. The mData, page, more and loading fields are shared by these paths, and getData
 * advances page and more after every parse.
 */
package cn.com.pelralor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.pelralor.R;
import cn.com.pelralor.ServiceDetailActivity2;
import cn.com.pelralor.bean.ServiceInfo;

import com.drameria.data.DataWrap;
import com.drameria.data.ImageCache;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.tree.TreeNode;

import java.util.ArrayList;

public class ServiceListFragment extends DataWrapFragment{
	/**
	 * Rows shown by the adapter: replaced by each first-page load and extended by each later page.
	 */
	private ArrayList<ServiceInfo> mData = new ArrayList<ServiceInfo>();
	private DataListAdapter mAdapter;
	/**
	 * getData recomputes more from the size of each parsed page. loading is true from when a
	 * next-page request is sent until doMessageHandler handles its reply, so only one such request
	 * runs at a time.
	 */
	private boolean more = true;
	private boolean loading;
	/**
	 * Number of the next page to request; after the first page is parsed it is 2.
	 */
	private int page = 1;
	private String shopId;
	private ListView mListView;
	private DataWrap mDataWrap;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_list, null,true);
		// a new view (the fragment's view made again) sets up its own list
		mListView = null;
		return layout;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The shop id is read from the hosting activity's intent, not from fragment arguments.
		shopId = getActivity().getIntent().getStringExtra("id");
		loadData();
	}
	private void loadData(){
		// Paging starts again from the first page, both on the first load and from the reload
		// button.
		page = 1;
		mDataWrap = createDataWrap("/Capi/servicelistOnshop", "id="+shopId, "page=1");
		mDataWrap.obtain();
	}
	@Override
	protected void onDataOk(RelativeLayout layout, DataWrap data) {
		super.onDataOk(layout, data);
		// The first page replaces everything already shown.
		mData.clear();
		mData.addAll(getData(data));
		// The list, its adapter and its listeners are set up only on a view's first successful load.
		if(mListView==null){
			mListView = (ListView)getView().findViewById(R.id.listview);
			mListView.setAdapter(mAdapter =  new DataListAdapter());
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// When mData is empty, the single placeholder row returns null from getItem,
					// so the instanceof check ignores taps on it.
					Object obj = parent.getItemAtPosition(position);
					if(obj instanceof ServiceInfo){
						ServiceInfo info = (ServiceInfo)obj;
						Intent intent = new Intent(getActivity(), ServiceDetailActivity2.class);
						intent.putExtra("id", info.id);
						intent.putExtra("title", info.name);
						getActivity().startActivity(intent);
					}
				}
			});
			mListView.setOnScrollListener(new AbsListView.OnScrollListener(){
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					// load the next page once scrolling stops
					if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !loading && more){
						loading = true;
						// The request uses the page value left by the last getData call, and its
						// reply goes to doMessageHandler rather than onDataOk.
						mDataWrap = new DataWrap(getActivity(), mDataWrapContext, mDataWrapContext, "/Capi/servicelistOnshop","id="+shopId,"page="+page);
						mDataWrap.setOnMessageHandlerListener(new OnMessageHandlerListener(){
							@Override
							public void OnMessageHandler(Object sender, Message msg) {
								doMessageHandler(msg);
							}
						});
						mDataWrap.obtain();
					}
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					
				}
				
			});
			mListView.setVisibility(View.VISIBLE);
			getView().findViewById(R.id.loadinglayout).setVisibility(View.GONE);
			getView().findViewById(R.id.reload).setVisibility(View.GONE);
		}
		
	}
	/**
	 * Maps each child of response.list to a ServiceInfo using its id, pic_url, name, subtitle and
	 * price nodes; a missing or empty list yields an empty result. Example: a first page of 10
	 * items sets more to true and page to 2; a next page of 4 sets more to false and page to 3,
	 * after which scrolling requests nothing more.
	 */
	private ArrayList<ServiceInfo> getData(DataWrap data){
		TreeNode serviceList = data.getDataNodes().returnTreeNode("response.list");
		ArrayList<ServiceInfo> tmpList = new ArrayList<ServiceInfo>();
		if(serviceList!=null&&serviceList.getSubNodes().size()>0){
			for(int i=0;i<serviceList.getSubNodes().size();i++){
				TreeNode node = serviceList.getSubNodes().getTreeNode(i);
				ServiceInfo info = new ServiceInfo();
				info.id = node.getSubNodes().getTreeNode("id");
				info.logo = node.getSubNodes().getTreeNode("pic_url");
				info.name = node.getSubNodes().getTreeNode("name");
				info.subtitle = node.getSubNodes().getTreeNode("subtitle");
				info.price = node.getSubNodes().getTreeNode("price");
				tmpList.add(info);
			}
		}
		// a full page of 10 means more pages may follow
		if(tmpList.size()>=10){
			more = true;
		}else{
			more = false;
		}
		// page advances even when the parsed page was empty.
		page++;
		return tmpList;
	}
	@Override
	protected void onFailed(RelativeLayout layout, String errorMessage,
			DataWrap data) {
		super.onFailed(layout, errorMessage, data);
		// A failed first load hides the spinner and shows the reload panel, whose button brings
		// the spinner back and restarts from page 1.
		getView().findViewById(R.id.loadinglayout).setVisibility(View.GONE);
		final View v = getView().findViewById(R.id.reload);
		v.setVisibility(View.VISIBLE);
		v.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				getView().findViewById(R.id.loadinglayout).setVisibility(View.VISIBLE);
				v.setVisibility(View.GONE);
				loadData();
			}
			
		});
	}
	private void doMessageHandler(Message msg) {
		DataWrap dataWrap = (DataWrap)msg.obj;
		// Only replies to the service-list command are handled here. A what of 1 counts as
		// success, and any other value shows the wrapper's error text.
		if(dataWrap.getCommandType().equals("/Capi/servicelistOnshop")){
			if(msg.what == 1){
				// Results are appended only while a next-page request is marked in flight.
				if(loading){
					mData.addAll(getData(dataWrap));
					mAdapter.notifyDataSetChanged();
				}
			}else{
				Toast.makeText(getActivity(), dataWrap.getError(), Toast.LENGTH_SHORT).show();
			}
			// Cleared on success and on error alike, so a later idle scroll can try again.
			loading = false;
		}
	}
	@Override
	public void onDestroy() {
		// Only the latest wrapper is closed, because mDataWrap is reassigned on every request.
		if(mDataWrap != null){
			mDataWrap.closeTask();
		}
		super.onDestroy();
	}
	private class DataListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// With no data the list still has one row, the placeholder.
			return (mData!=null&&mData.size()!=0)?mData.size():1;
		}

		@Override
		public Object getItem(int position) {
			return (mData!=null&&mData.size()!=0)?mData.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		// type 0 is the single "no data" row, type 1 a service row
		@Override
		public int getItemViewType(int position) {
			return (mData!=null&&mData.size()!=0)?1:0;
		}
		@Override
		public int getViewTypeCount() {
			return 2;
		}		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			if(type == 0){
				if(convertView==null){
					convertView = View.inflate(getActivity(), R.layout.component_no_data2, null);
					convertView.setBackgroundResource(0);
					((TextView)convertView.findViewById(R.id.textView_no_data_desc))
					.setText("暂未开通服务");
				}
			}else{
				if(convertView==null){
					convertView = View.inflate(getActivity(), R.layout.list_item_service, null);
				}
				ServiceInfo info = mData.get(position);
				ImageView imageView = (ImageView)convertView.findViewById(R.id.item_image);
				// A new ImageCache is made for each bound row; it loads info.logo into the row
				// image and falls back to wwj5 if loading fails.
				ImageCache imageCache = new ImageCache(mDataWrapContext, mDataWrapContext);
				imageCache.setComputeImage(true);
				imageCache.setUrl(info.logo);
				imageCache.setErrorImageResource(R.drawable.wwj5);
				imageCache.setImageView(imageView);
				imageCache.load();
				TextView textName = (TextView)convertView.findViewById(R.id.item_text);
				textName.setText(info.name);
				TextView textSubtitle = (TextView)convertView.findViewById(R.id.item_text_subtitle);
				textSubtitle.setText(info.subtitle);	
				TextView textPrice = (TextView)convertView.findViewById(R.id.item_text_price);
				// The price is shown after a yen sign.
				textPrice.setText("￥"+info.price);
			}
			return convertView;
		}	
	}	
}
