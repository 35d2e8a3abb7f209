package cn.com.pelralor.ui.component;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import cn.com.pelralor.R;

/**
 * A list row that slides left to reveal its delete holder. The owning SlideListView hands it the
 * touch events; the listener hears SLIDE_STATUS_START when a slide begins, then SLIDE_STATUS_ON
 * or SLIDE_STATUS_OFF when the row settles open or closed.
 */
public class SlideView extends LinearLayout {
	public interface OnSlideListener {
		public void onSlide(View view, int status);
	}

	public static final int SLIDE_STATUS_OFF = 0;
	public static final int SLIDE_STATUS_START = 1;
	public static final int SLIDE_STATUS_ON = 2;

	private LinearLayout mViewContent;
	private View mHolder;
	private Scroller mScroller;
	private OnSlideListener mOnSlideListener;
	private int mTouchSlop;
	private boolean mDragging;
	private float mDownX;
	private float mDownY;
	private float mLastX;

	public SlideView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		View.inflate(context, R.layout.component_listview_delete_slide_view_item, this);
		mViewContent = (LinearLayout) findViewById(R.id.view_content);
		mHolder = findViewById(R.id.holder);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setContentView(View aView) {
		mViewContent.addView(aView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnSlideListener(OnSlideListener aListener) {
		mOnSlideListener = aListener;
	}

	/**
	 * Slides the row closed.
	 */
	public void shrink() {
		if (getScrollX() != 0 || !mScroller.isFinished()) {
			smoothScrollTo(0);
		}
	}

	/**
	 * Takes a touch event from the list. Returns true while the row is being slid sideways, so the
	 * list leaves the gesture alone.
	 */
	public boolean onRequireTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDragging = false;
			mDownX = x;
			mDownY = y;
			mLastX = x;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging) {
				float dx = Math.abs(x - mDownX);
				if (dx > mTouchSlop && dx > Math.abs(y - mDownY)) {
					mDragging = true;
					if (!mScroller.isFinished()) {
						mScroller.abortAnimation();
					}
					mLastX = x;
					if (mOnSlideListener != null) {
						mOnSlideListener.onSlide(this, SLIDE_STATUS_START);
					}
				}
			}
			if (mDragging) {
				int scrollX = (int) (getScrollX() + mLastX - x);
				scrollTo(Math.max(0, Math.min(mHolder.getWidth(), scrollX)), 0);
				mLastX = x;
			}
			return mDragging;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				boolean open = getScrollX() > mHolder.getWidth() / 2;
				smoothScrollTo(open ? mHolder.getWidth() : 0);
				if (mOnSlideListener != null) {
					mOnSlideListener.onSlide(this, open ? SLIDE_STATUS_ON : SLIDE_STATUS_OFF);
				}
				return true;
			}
			return false;
		}
		return mDragging;
	}

	private void smoothScrollTo(int aX) {
		mScroller.startScroll(getScrollX(), 0, aX - getScrollX(), 0, 200);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}
}
