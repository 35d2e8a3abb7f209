// Stand-in for the Android-PullToRefresh library (not the real one; the served 2.1.1 lacks
// setInterfaceID): a vertical LinearLayout holding a header above the refreshable view. Dragging
// down at the top past the header's height and releasing fires the refresh listener (the app sets
// no mode that pulls from the end). The header shows the last refresh time the app stored in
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

/**
 * Header height follows half the downward drag, so the 60dp threshold needs a drag of about 120dp.
 * Once a refresh fires, both touch handlers return false until onRefreshComplete, so pulls are
 * ignored. onRefreshComplete then hides the header at once, where the library animates it back.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START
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

	private T mRefreshableView;
	private TextView mHeader;
	private int mHeaderHeight;
	private int mTouchSlop;
	private Mode mMode = Mode.PULL_FROM_START;
	private String mInterfaceID;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;
	private float mDownY;
	private boolean mPulling;
	private boolean mRefreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setVisibility(View.GONE);
		mRefreshableView = createRefreshableView(context, attrs);
		super.addView(mHeader, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		super.addView(mRefreshableView, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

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

	/**
	 * In this stub the argument is ignored; in the library it decides whether over-scrolling the
	 * list can start a pull.
	 */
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
		mPulling = false;
		setHeaderHeight(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mRefreshing || mMode == Mode.DISABLED) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			checkPull(event.getY());
			break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mRefreshing || mMode == Mode.DISABLED) {
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownY = event.getY();
			mPulling = false;
			return true;
		}
		if (!mPulling) {
			checkPull(event.getY());
			return true;
		}
		int distance = (int) Math.max(0, (event.getY() - mDownY) / 2);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			setHeaderHeight(distance);
			showState(distance >= mHeaderHeight ? "松开刷新" : "下拉刷新");
			break;
		case MotionEvent.ACTION_UP:
			if (distance >= mHeaderHeight) {
				mRefreshing = true;
				setHeaderHeight(mHeaderHeight);
				showState("正在刷新...");
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh(this);
				} else if (mOnRefreshListener2 != null) {
					// onPullUpToRefresh is never called here, since only a pull from the start is
					// handled; the library calls it for a pull from the end.
					mOnRefreshListener2.onPullDownToRefresh(this);
				}
			} else {
				setHeaderHeight(0);
				mPulling = false;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			setHeaderHeight(0);
			mPulling = false;
			break;
		}
		return true;
	}

	private void checkPull(float y) {
		if (y - mDownY > mTouchSlop && isReadyForPullStart()) {
			mPulling = true;
		}
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams params = mHeader.getLayoutParams();
		params.height = height;
		mHeader.setLayoutParams(params);
		mHeader.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
	}

	private void showState(String state) {
		long time = mInterfaceID == null ? 0 : getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getLong(REFRESH_TIME + mInterfaceID, 0);
		if (time > 0) {
			String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
			mHeader.setText(state + "\n最后更新：" + date);
		} else {
			mHeader.setText(state);
		}
	}
}
