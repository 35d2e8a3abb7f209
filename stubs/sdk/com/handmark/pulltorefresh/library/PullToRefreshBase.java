// Stand-in for the Android-PullToRefresh library (not the real one; the served 2.1.1 lacks
// setInterfaceID): a vertical LinearLayout holding a header, the refreshable view and a footer.
// Dragging down at the top (or up at the bottom, when the mode allows) past the header's height
// and releasing fires the refresh listener. The header shows the last refresh time stored in
// SharedPreferences "basic_info" under "date_refresh_time" + the interface id.
package com.handmark.pulltorefresh.library;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean showStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean showEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final String PREFS = "basic_info";
	private static final String REFRESH_TIME = "date_refresh_time";

	private static final int PULL_NONE = 0;
	private static final int PULL_START = 1;
	private static final int PULL_END = 2;

	private T mRefreshableView;
	private TextView mHeader;
	private TextView mFooter;
	private int mIndicatorHeight;
	private int mTouchSlop;
	private Mode mMode = Mode.PULL_FROM_START;
	private String mInterfaceID;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;
	private float mDownY;
	private int mPulling = PULL_NONE;
	private boolean mRefreshing;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mIndicatorHeight = (int) (60 * getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = createIndicator(context);
		mFooter = createIndicator(context);
		mRefreshableView = createRefreshableView(context, attrs);
		super.addView(mHeader, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		super.addView(mRefreshableView, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		super.addView(mFooter, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (mRefreshableView instanceof ViewGroup) {
			((ViewGroup) mRefreshableView).addView(child, index, params);
		} else {
			throw new UnsupportedOperationException("Refreshable View is not a ViewGroup");
		}
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setInterfaceID(String interfaceID) {
		mInterfaceID = interfaceID;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setPullToRefreshOverScrollEnabled(boolean enabled) {
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mPulling = PULL_NONE;
		setIndicatorHeight(mHeader, 0);
		setIndicatorHeight(mFooter, 0);
		if (mInterfaceID != null) {
			getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
					.putLong(REFRESH_TIME + mInterfaceID, System.currentTimeMillis()).commit();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mRefreshing || mMode == Mode.DISABLED) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mPulling = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			checkPull(event.getY());
			break;
		}
		return mPulling != PULL_NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mRefreshing || mMode == Mode.DISABLED) {
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownY = event.getY();
			mPulling = PULL_NONE;
			return true;
		}
		if (mPulling == PULL_NONE) {
			checkPull(event.getY());
			return true;
		}
		boolean start = mPulling == PULL_START;
		TextView indicator = start ? mHeader : mFooter;
		int distance = (int) Math.max(0, (start ? event.getY() - mDownY : mDownY - event.getY()) / 2);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			setIndicatorHeight(indicator, distance);
			showState(indicator, distance >= mIndicatorHeight ? (start ? "松开刷新" : "松开加载")
					: (start ? "下拉刷新" : "上拉加载"));
			break;
		case MotionEvent.ACTION_UP:
			if (distance >= mIndicatorHeight) {
				mRefreshing = true;
				setIndicatorHeight(indicator, mIndicatorHeight);
				showState(indicator, start ? "正在刷新..." : "正在加载...");
				callRefreshListener(start);
			} else {
				setIndicatorHeight(indicator, 0);
				mPulling = PULL_NONE;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			setIndicatorHeight(indicator, 0);
			mPulling = PULL_NONE;
			break;
		}
		return true;
	}

	private void checkPull(float y) {
		float dy = y - mDownY;
		if (dy > mTouchSlop && mMode.showStart() && isReadyForPullStart()) {
			mPulling = PULL_START;
		} else if (-dy > mTouchSlop && mMode.showEnd() && isReadyForPullEnd()) {
			mPulling = PULL_END;
		}
	}

	private void callRefreshListener(boolean start) {
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		} else if (mOnRefreshListener2 != null) {
			if (start) {
				mOnRefreshListener2.onPullDownToRefresh(this);
			} else {
				mOnRefreshListener2.onPullUpToRefresh(this);
			}
		}
	}

	private TextView createIndicator(Context context) {
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setVisibility(View.GONE);
		return view;
	}

	private void setIndicatorHeight(TextView indicator, int height) {
		ViewGroup.LayoutParams params = indicator.getLayoutParams();
		params.height = height;
		indicator.setLayoutParams(params);
		indicator.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
	}

	private void showState(TextView indicator, String state) {
		long time = mInterfaceID == null ? 0 : getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getLong(REFRESH_TIME + mInterfaceID, 0);
		if (time > 0) {
			String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
			indicator.setText(state + "\n最后更新：" + date);
		} else {
			indicator.setText(state);
		}
	}
}
