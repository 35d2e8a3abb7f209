/*
 * Shows a list of timed sale items, parsed from a JSON string in the fragment arguments, with each
 * row counting down to its start or its end against a server clock. onCreateView parses the server
 * timestamp and the item list, then installs the adapter and a scroll listener. onActivityCreated
 * starts a one-second Timer whose task posts to mHandler, which advances server_time and asks the
 * adapter to redraw. The scrolling and timer_refresh flags are shared by the scroll listener, the
 * handler and getView, and they decide whether a redraw rebinds the whole row or only the
 * countdown. onDestroy cancels the Timer.
 */
package cn.com.pelralor.fragments;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.pelralor.R;
import cn.com.pelralor.TuandetailActivity;
import cn.com.pelralor.bean.MiaoInfo;

import com.drameria.data.DataWrap;
import com.drameria.data.ImageCache;
import com.drameria.tree.TreeNode;
import com.drameria.tree.TreeNodes;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TuanListFragment_miao extends DataWrapFragment {

	/**
	 * Server clock in seconds, read from the response and raised by one on each one-second tick,
	 * so every countdown is a difference from it.
	 */
	private long server_time;
	private Timer timer = new Timer();
	private ArrayList<MiaoInfo> mData;
	private DataWrap mDataWrap;
	private boolean scrolling;
	private TimerTask timerTask;
	private boolean timer_refresh;

	/**
	 * Timer ticks run on the Timer's own thread; routing them through this Handler makes the
	 * counter update and notifyDataSetChanged run on the thread that built the fragment, where
	 * list views may be touched. Message 1 is the only one handled.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				server_time += 1;
				// Marks the coming redraw as a tick, so getView refreshes only the countdown
				// fields while the list is idle.
				timer_refresh = true;
				mAdapter.notifyDataSetChanged();
				break;
			}

			return false;
		}
	});

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tuanlist, null, true);

		Bundle bd = getArguments();
		String data = bd.getString("data");
		TreeNodes nodes = new TreeNodes();
		try {
			nodes.JSON2Nodes(data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A missing or non-numeric timestamp is swallowed, which leaves server_time at its
		// previous value (0 on first creation).
		try {
			server_time = Long.parseLong(nodes.getTreeNode("response.server_timestamp"));
		} catch (Exception e) {
		}
		TreeNode tn = nodes.returnTreeNode("response.prolist_miao");
		// Must come after the timestamp parse, because parserData uses server_time to classify
		// each item.
		parserData(tn);
		ListView lv = (ListView) view;

		lv.setAdapter(mAdapter = new DataListAdapter());
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Idle clears both flags, so a rebind before the next tick is a full bind; a fling
				// keeps scrolling true from the touch scroll before it.
				if (scrollState == SCROLL_STATE_IDLE) {
					scrolling = false;
					timer_refresh = false;
				} else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					scrolling = true;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A view made again replaces the ticks of the one before.
		if (timerTask != null)
			timerTask.cancel();
		timerTask = new TimerTask() {

			@Override
			public void run() {
				mHandler.sendEmptyMessage(1);
			}
		};

		// With no items there is nothing to count down, so no ticks are scheduled; otherwise the
		// first tick comes after one second and then every second.
		if (mData != null && mData.size() > 0)
			timer.schedule(timerTask, 1000, 1000);
	}

	/**
	 * Builds mData from the children of the given node, one MiaoInfo per child in order; a null
	 * node leaves mData untouched, and the adapter then shows the no-data row.
	 */
	private void parserData(TreeNode aNode) {
		if (aNode != null) {
			mData = new ArrayList<MiaoInfo>();
			for (int i = 0; i < aNode.getSubNodes().size(); i++) {
				TreeNode tn = aNode.getSubNodes().getTreeNode(i);
				MiaoInfo mi = new MiaoInfo();

				mi.id = tn.getSubNodes().getTreeNode("id");
				mi.name = tn.getSubNodes().getTreeNode("name");
				mi.icon = tn.getSubNodes().getTreeNode("pic_url");
				mi.price = tn.getSubNodes().getTreeNode("price");
				mi.original_price = tn.getSubNodes().getTreeNode("original_price");

				// An unparseable time keeps whatever value MiaoInfo already holds.
				try {
					mi.start_time = Long.parseLong(tn.getSubNodes().getTreeNode("start_time"));
				} catch (Exception e) {
				}

				try {
					mi.end_time = Long.parseLong(tn.getSubNodes().getTreeNode("end_time"));
				} catch (Exception e) {
				}

				// Status 0 means not yet started, 1 running and 2 over; for example, server_time
				// 100 with start 150 and end 200 gives 0, and server_time 170 would give 1. Status
				// is set only here.
				if (server_time < mi.start_time) {
					mi.status = 0;
				} else if (server_time >= mi.start_time && server_time < mi.end_time) {
					mi.status = 1;
				} else {
					mi.status = 2;
				}

				mData.add(mi);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (mDataWrap != null) {
			mDataWrap.closeTask();
		}
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Binds rows: a single placeholder row when there are no items, otherwise one row per item
	 * whose label, timer and button depend on its status.
	 */
	private class DataListAdapter extends BaseAdapter implements View.OnClickListener {

		private DecimalFormat df = new DecimalFormat("00");

		@Override
		public int getCount() {
			// Returns 1 for a null or empty list so that the no-data row (view type 0) appears;
			// getItem is never reached for that row.
			return mData != null && mData.size() != 0 ? mData.size() : 1;
		}

		@Override
		public Object getItem(int i) {
			return mData.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public int getItemViewType(int position) {
			return mData != null && mData.size() != 0 ? 1 : 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Two view types keep recycled placeholder views apart from item rows, since their
			// layouts differ.
			int typeId = getItemViewType(position);
			if (typeId == 0) {
				if (convertView == null) {
					convertView = View.inflate(getActivity(), R.layout.component_no_data2, null);
					convertView.setBackgroundResource(0);
				}

				TextView tv_nodata_desc = (TextView) convertView.findViewById(R.id.textView_no_data_desc);
				tv_nodata_desc.setText("暂时没有相关团购");
			} else {
				ViewHolder vh;
				if (convertView == null) {
					convertView = View.inflate(getActivity(), R.layout.list_item_miao, null);

					vh = new ViewHolder();
					vh.image = (ImageView) convertView.findViewById(R.id.item_image);
					vh.price = (TextView) convertView.findViewById(R.id.item_text_price);
					vh.original_price = (TextView) convertView.findViewById(R.id.item_text_original_price);
					vh.original_price.getPaint().setAntiAlias(true);
					// setFlags replaces the paint's flags, leaving exactly strike-through and
					// anti-aliasing; this is done once per inflated view because the paint stays
					// with the view when it is recycled.
					vh.original_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

					vh.status = (TextView) convertView.findViewById(R.id.item_text_status);
					vh.status.setVisibility(View.VISIBLE);
					vh.time = convertView.findViewById(R.id.item_text_time);
					vh.time.setVisibility(View.VISIBLE);
					vh.time_hour = (TextView) vh.time.findViewById(R.id.item_timer_hour);
					vh.time_min = (TextView) vh.time.findViewById(R.id.item_timer_min);
					vh.time_second = (TextView) vh.time.findViewById(R.id.item_timer_second);

					vh.btn = (Button) convertView.findViewById(R.id.item_button_buy);
					// The adapter itself handles clicks; the button's tag, set during a full bind,
					// tells it which item was pressed.
					vh.btn.setOnClickListener(this);

					convertView.setTag(vh);
				} else {
					vh = (ViewHolder) convertView.getTag();
				}

				MiaoInfo mi = (MiaoInfo) getItem(position);

				// Full bind unless this is a timer tick while the list is idle
				if (scrolling || !timer_refresh) {
					vh.price.setText("￥" + mi.price);
					vh.original_price.setText("￥" + mi.original_price);
					vh.btn.setTag(mi);
					ImageCache ic = new ImageCache(mDataWrapContext, mDataWrapContext);
					ic.setUrl(mi.icon);
					ic.setImageView(vh.image);
					ic.load();
					long mt;
					if (mi.status == 0) {
						vh.status.setText("倒计时");
						vh.status.setBackgroundResource(R.drawable.shape_1695f4_3);
						// Seconds until start: start 150 with server_time 100 gives 50, which
						// displays as 00 00 50.
						mt = mi.start_time - server_time;
						long[] ms = getTimeFromInt(mt);
						vh.time_hour.setText(df.format(ms[0]));
						vh.time_min.setText(df.format(ms[1]));
						vh.time_second.setText(df.format(ms[2]));
						vh.time.setVisibility(View.VISIBLE);
						vh.btn.setText("即将开抢");
						vh.btn.setBackgroundResource(R.drawable.shape6);
					} else if (mi.status == 1) {
						vh.status.setText("剩 余");
						vh.status.setBackgroundResource(R.drawable.shape14);
						mt = mi.end_time - server_time;
						long[] ms = getTimeFromInt(mt);
						vh.time_hour.setText(df.format(ms[0]));
						vh.time_min.setText(df.format(ms[1]));
						vh.time_second.setText(df.format(ms[2]));
						vh.time.setVisibility(View.VISIBLE);
						vh.btn.setText("立即抢购");
						vh.btn.setBackgroundResource(R.drawable.shape14);
					} else {
						vh.status.setText("已结束");
						vh.status.setBackgroundResource(R.drawable.shape6);
						vh.time.setVisibility(View.GONE);
						vh.btn.setText("查看");
						vh.btn.setBackgroundResource(R.drawable.shape6);
					}

				} else {
					// A tick while the list is idle rewrites only the status, timer and button,
					// and leaves the price, image and tag from the last full bind.
					if (timer_refresh) {
						if (mi.status == 0) {
							vh.status.setText("倒计时");
							vh.status.setBackgroundResource(R.drawable.shape_1695f4_3);
							long mt = mi.start_time - server_time;
							long[] ms = getTimeFromInt(mt);
							vh.time_hour.setText(df.format(ms[0]));
							vh.time_min.setText(df.format(ms[1]));
							vh.time_second.setText(df.format(ms[2]));
							vh.time.setVisibility(View.VISIBLE);
							vh.btn.setText("即将开抢");
							vh.btn.setBackgroundResource(R.drawable.shape6);
						} else if (mi.status == 1) {
							vh.status.setText("剩 余");
							vh.status.setBackgroundResource(R.drawable.shape14);
							long mt = mi.end_time - server_time;
							long[] ms = getTimeFromInt(mt);
							vh.time_hour.setText(df.format(ms[0]));
							vh.time_min.setText(df.format(ms[1]));
							vh.time_second.setText(df.format(ms[2]));
							vh.time.setVisibility(View.VISIBLE);
							vh.btn.setText("立即抢购");
							vh.btn.setBackgroundResource(R.drawable.shape14);
						} else {
							vh.status.setText("已结束");
							vh.status.setBackgroundResource(R.drawable.shape6);
							vh.time.setVisibility(View.GONE);
							vh.btn.setText("查看");
							vh.btn.setBackgroundResource(R.drawable.shape6);
						}
					}
				}
			}

			return convertView;
		}

		/**
		 * Opens the detail screen for the MiaoInfo stored in the button's tag and passes its id
		 * and name as extras.
		 */
		@Override
		public void onClick(View v) {
			MiaoInfo mi = (MiaoInfo) v.getTag();
			Intent intent = new Intent(getActivity(), TuandetailActivity.class);
			intent.putExtra("id", mi.id);
			intent.putExtra("name", mi.name);
			getActivity().startActivity(intent);
		}

		/**
		 * Splits a second count into hours, minutes and seconds; 3725 gives 1, 2, 5, which
		 * displays as 01 02 05. Hours are not wrapped at 24, and a zero or negative count shows
		 * all zeros.
		 */
		private long[] getTimeFromInt(long time) {
			long[] ms;
			if (time <= 0) {
				ms = new long[] { 0, 0, 0 };
			} else {
				long hour = time / 3600;
				long min = (time / 60) % 60;
				long sec = time % 60;
				ms = new long[] { hour, min, sec };
			}

			return ms;
		}
	}

	/**
	 * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView price;
		ImageView image;
		TextView status;
		Button btn;
		TextView original_price;
		View time;
		TextView time_hour;
		TextView time_min;
		TextView time_second;
	}

	private DataListAdapter mAdapter;

}
