/*
 * Lists ads near the user for one category in a pull-to-refresh list, fetching "/Capi/adList" with
 * latitude, longitude and category id. The first request, every refresh and every reload go
 * through createDataWrap and land in onDataOk or onFailed, which replace the list. Page requests
 * started when scrolling stops use their own DataWrap, whose reply goes to doMessageHandler, which
 * appends. getData parses each reply, advances page and sets more. The loading and refreshing
 * flags keep each kind of request from overlapping itself. DataListAdapter renders mData, or a
 * single placeholder row when it is empty.
 */
package cn.com.pelralor.fragments;

import android.annotation.SuppressLint;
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

import cn.com.pelralor.AddetailActivity;
import cn.com.pelralor.R;
import cn.com.pelralor.bean.AdInfo;
import cn.com.pelralor.service.context.WwjDataWrapContext;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.drameria.data.DataWrap;
import com.drameria.data.ImageCache;
import com.drameria.data.OnMessageHandlerListener;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AdListFragment extends DataWrapFragment {

	private PullToRefreshListView mListView;

	private DataListAdapter mAdapter;

	private DataWrap mDataWrap;

	private ArrayList<AdInfo> mData = new ArrayList<AdInfo>();
	
	/**
	 * Cleared when a reply holds fewer than 10 ads. That stops further page requests until a
	 * refresh brings a full batch again.
	 */
	private boolean more = true;
	
	/**
	 * The next page number to request. getData increments it after every parsed reply, so the
	 * first load leaves it at 2 and the first scroll request asks for page 2.
	 */
	private int page = 1;
	
	/**
	 * True while a scroll-triggered page request is in flight; doMessageHandler clears it.
	 */
	private boolean loading;
	
	/**
	 * True from a pull gesture until onDataOk or onFailed ends the refresh, so repeated pulls do
	 * not stack requests.
	 */
	private boolean refreshing;
	
	private String cateId;
	
	private String lat;
	
	private String lng;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_adlist, null, true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// mDataWrapContext must be a WwjDataWrapContext, and the arguments must carry an "id"
		// string. The coordinates and id are kept for every later request.
		lat = ((WwjDataWrapContext)mDataWrapContext).getLatitude();
		lng = ((WwjDataWrapContext)mDataWrapContext).getLongitude();
		cateId = getArguments().getString("id");
		
		mDataWrap = this.createDataWrap("/Capi/adList", "lat=" + lat, "lng=" + lng, "id=" + cateId);
		mDataWrap.obtain();
	}

	@Override
	protected void onDataOk(RelativeLayout aLayout, final DataWrap aData) {
		super.onDataOk(aLayout, aData);

		// The first load, a refresh and a reload each replace the whole list; only page loads
		// append.
		mData.clear();
		mData.addAll(getData(aData));
		
		// mListView doubles as a first-load flag. Setup runs once, and later calls end the refresh
		// and clear the loading and reload views that a failed refresh left.
		if (mListView == null) {
			mListView = (PullToRefreshListView) getView().findViewById(
					R.id.listview);
			mListView.setPullToRefreshOverScrollEnabled(false);
			mListView.setInterfaceID("adlist" + cateId);
			mListView.setAdapter(mAdapter = new DataListAdapter());
			
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (parent.getItemAtPosition(position) instanceof AdInfo) {
						AdInfo info = (AdInfo) parent.getItemAtPosition(position);
						Intent intent = new Intent(getActivity(), AddetailActivity.class);
						intent.putExtra("id", info.id);
						startActivity(intent);
					}
				}
			});
			
			mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					if (!refreshing) {
						refreshing = true;
						// Restarting at 1 makes the refreshed reply count as the first page, after
						// which getData moves page back to 2.
						page = 1;
						mDataWrap = AdListFragment.this.createDataWrap("/Capi/adList", "lat=" + lat, "lng=" + lng, "id=" + cateId);
						mDataWrap.obtain();
					}
				}
			});
			
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
	            @Override
	            public void onScrollStateChanged(AbsListView view, int scrollState) {
	            	// A page is requested every time scrolling stops, not
	            	// only at the end of the list.
	            	if(scrollState == SCROLL_STATE_IDLE) {//空闲 
	            		if (!loading && more) {
	    	            	loading = true;
	    	            	// This DataWrap gets its own message listener, so its reply goes to
	    	            	// doMessageHandler and appends instead of replacing the list through
	    	            	// onDataOk.
	    	            	mDataWrap = new DataWrap(getActivity(),
	    	    					mDataWrapContext, mDataWrapContext,
	    	    					"/Capi/adList", "lat=" + lat, "lng=" + lng, "id=" + cateId, "page=" + page);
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
	            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	            }
			});
			
			mListView.setVisibility(View.VISIBLE);
			mListView.getRefreshableView().setVisibility(View.VISIBLE);
			getView().findViewById(R.id.loadinglayout).setVisibility(View.GONE);
			getView().findViewById(R.id.reload).setVisibility(View.GONE);
		} else {
			refreshing = false;
			mListView.onRefreshComplete();
			getView().findViewById(R.id.loadinglayout).setVisibility(View.GONE);
			getView().findViewById(R.id.reload).setVisibility(View.GONE);
		}
	}
	
	private ArrayList<AdInfo> getData(final DataWrap aData) {
		TreeNodes dataNodes = aData.getDataNodes();
		TreeNode adlist = dataNodes.returnTreeNode("response.adlist");		
		ArrayList<AdInfo> tmpList = new ArrayList<AdInfo>();
		// A missing or empty adlist node yields an empty list, which also sets more to false
		// below.
		if (adlist != null && adlist.getSubNodes().size() > 0) {
			for (int i=0; i<adlist.getSubNodes().size(); i++) {
				TreeNode node = adlist.getSubNodes().getTreeNode(i);
				AdInfo ad = new AdInfo();
				ad.id = node.getSubNodes().getTreeNode("id");
				ad.title = node.getSubNodes().getTreeNode("title");
				ad.candy = node.getSubNodes().getTreeNode("candy");
				ad.subtitle = node.getSubNodes().getTreeNode("subtitle");
				ad.left_time = node.getSubNodes().getTreeNode("left_time");
				SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				// left_time is an end time in "yyyy-MM-dd HH:mm:ss", and the remaining seconds are
				// split into days, hours and minutes. For 90061 seconds: 90061/86400 gives 1 day;
				// 90061/3600 is 25, and 25%24 gives 1 hour; 90061/60 is 1501, and 1501%60 gives 1
				// minute. If the end has passed or parsing fails, day, hour and minute keep
				// whatever AdInfo starts them with.
				try {
					Date newDate = sFormat.parse(ad.left_time);
					long tNow = System.currentTimeMillis() / 1000;
					long tEnd = newDate.getTime() / 1000;
					long t = tEnd - tNow;
					if (t > 0) {
						ad.day = ((int)t) / 60 / 60 / 24;
						ad.hour = ((int)t) / 60 / 60 % 24;
						ad.minute = ((int)t) / 60 % 60;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				ad.stock_sum = node.getSubNodes().getTreeNode("stock_sum");
				ad.pic_url = node.getSubNodes().getTreeNode("pic_url");
				tmpList.add(ad);
			}
		}
		// A batch of at least 10 ads is taken to mean more pages may follow.
		if (tmpList.size() >= 10) {
			more = true;
		} else {
			more = false;
		}
		// Advances for every reply, empty or not, so the next page request asks for the following
		// page.
		page ++;
		return tmpList;
	}
	
	@Override
	protected void onFailed(RelativeLayout aLayout, String errorMessage, DataWrap aData) {
		super.onFailed(aLayout, errorMessage, aData);
		// A failed pull to refresh ends too, so the next pull asks again.
		refreshing = false;
		// mListView is still null if the very first load fails.
		if (mListView != null) {
			mListView.onRefreshComplete();
		}
		
		getView().findViewById(R.id.loadinglayout).setVisibility(View.GONE);
		final View v = getView().findViewById(R.id.reload);
		v.setVisibility(View.VISIBLE);
		// The retry button shows the loading view again and repeats the first-page request, whose
		// reply again goes to onDataOk or onFailed.
		v.findViewById(R.id.btn_reload).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getView().findViewById(R.id.loadinglayout).setVisibility(View.VISIBLE);
					v.setVisibility(View.GONE);
					mDataWrap = AdListFragment.this
							.createDataWrap("/Capi/adList",
									"lat=" + lat, "lng=" + lng, "id=" + cateId);
					mDataWrap.obtain();
				}
			});
	}

	private class DataListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// An empty list still reports one row, the "no ads" placeholder, so the list is never
			// blank.
			return mData == null || mData.size() == 0 ? 1 : mData.size();
		}

		@Override
		public Object getItem(int i) {
			// The placeholder's item is null, which the click listener's instanceof check skips.
			return mData == null || mData.size() == 0 ? null : mData.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 is the placeholder and type 1 an ad row; declaring two view types lets the
			// list recycle each kind separately.
			return mData == null || mData.size() == 0 ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@SuppressLint({ "InflateParams", "ViewHolder", "NewApi" })
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			int viewType = getItemViewType(position);
			if (viewType == 0) {
				// The placeholder is only configured when inflated, because a recycled view of
				// type 0 was already set up the same way.
				if (view == null) {
					view = View.inflate(getActivity(),
							R.layout.component_no_data2, null);
					view.setBackgroundResource(0);
					TextView textview = (TextView) view.findViewById(R.id.textView_no_data_desc);
			        textview.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_advert, 0, 0);
			        textview.setCompoundDrawablePadding(6);
			        textview.setText("附近暂无广告");
				}
			} else {
				if (view == null) {
					view = View.inflate(getActivity(), R.layout.list_item_ad, null);
				}
				
				AdInfo info = mData.get(position);
				ImageView imageView = (ImageView) view.findViewById(R.id.aditem_image);
				// A new ImageCache is made on every bind. It loads pic_url into the row's image
				// and shows R.drawable.wwj5 on error.
				ImageCache imageCache = new ImageCache(mDataWrapContext, mDataWrapContext);
				imageCache.setComputeImage(true);
				imageCache.setUrl(info.pic_url);
				imageCache.setErrorImageResource(R.drawable.wwj5);
				imageCache.setImageView(imageView);
				imageCache.load();
				
				TextView textName = (TextView) view.findViewById(R.id.aditem_text);
				textName.setText(info.title);
				
				TextView textSubtitle = (TextView) view.findViewById(R.id.aditem_text_subtitle);
				textSubtitle.setText(info.subtitle);
				
				TextView textCandy = (TextView) view.findViewById(R.id.aditem_text_candy);
				textCandy.setText(info.candy);
				
				TextView textStockSum = (TextView) view.findViewById(R.id.aditem_text_stock_sum);
				textStockSum.setText(info.stock_sum);
				
				// With no time left, the countdown layout is hidden but keeps its space, and the
				// time4 view shows in its place.
				if (info.day == 0 && info.hour == 0 && info.minute == 0) {
					view.findViewById(R.id.aditem_layout_time).setVisibility(View.INVISIBLE);
					view.findViewById(R.id.aditem_text_time4).setVisibility(View.VISIBLE);
				} else {
					if (info.day == 0) {
						view.findViewById(R.id.aditem_text_time1).setVisibility(View.GONE);
						view.findViewById(R.id.aditem_text_day).setVisibility(View.GONE);
					} else {
						view.findViewById(R.id.aditem_text_time1).setVisibility(View.VISIBLE);
						
						TextView textDay = (TextView) view.findViewById(R.id.aditem_text_day);
						textDay.setText("" + info.day);
						textDay.setVisibility(View.VISIBLE);
					}
					// Hours are shown whenever days are, even at 0. For example, day 1, hour 0,
					// minute 5 shows 1 day, 0 hours and 5 minutes, while day 0, hour 0, minute 5
					// shows only the minutes.
					if (info.hour == 0 && info.day == 0) {
						view.findViewById(R.id.aditem_text_time2).setVisibility(View.GONE);
						view.findViewById(R.id.aditem_text_hour).setVisibility(View.GONE);
					} else {
						view.findViewById(R.id.aditem_text_time2).setVisibility(View.VISIBLE);
						TextView textHour = (TextView) view.findViewById(R.id.aditem_text_hour);
						textHour.setText("" + info.hour);
						textHour.setVisibility(View.VISIBLE);
					}
					if (info.minute == 0) {
						view.findViewById(R.id.aditem_text_time3).setVisibility(View.GONE);
						view.findViewById(R.id.aditem_text_minute).setVisibility(View.GONE);
					} else {
						view.findViewById(R.id.aditem_text_time3).setVisibility(View.VISIBLE);
						TextView textMinute = (TextView) view.findViewById(R.id.aditem_text_minute);
						textMinute.setText("" + info.minute);
						textMinute.setVisibility(View.VISIBLE);
					}
					view.findViewById(R.id.aditem_layout_time).setVisibility(View.VISIBLE);
					view.findViewById(R.id.aditem_text_time4).setVisibility(View.INVISIBLE);
				}
			}
			return view;
		}
	}
	
	/**
	 * Handles replies to scroll page requests only; other command types are ignored. A msg.what of
	 * 1 appends the parsed page, but only if loading is still set. Any other value shows the
	 * DataWrap's error in a toast. loading is cleared either way, so the next idle scroll can ask
	 * again.
	 */
	private void doMessageHandler(Message msg) {
		DataWrap dataWrap = (DataWrap) msg.obj;
		if (dataWrap.getCommandType().equals("/Capi/adList")) {
			if (msg.what == 1) {
				if (loading) {
					mData.addAll(getData(dataWrap));
					mAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(getActivity(), dataWrap.getError(),
						Toast.LENGTH_SHORT).show();
			}
			loading = false;
		}
	}
	
	@Override
	public void onDestroy() {
		// Only the most recent request is closed, since each new request replaces mDataWrap.
		if (mDataWrap != null) {
			mDataWrap.closeTask();
		}
		super.onDestroy();
	}
}
