/*
 * Routes touches to the row under the finger when sliding is on. ACTION_DOWN picks the SlideView
 * row, and later events go to that row first. The first event the row claims makes the list get
 * one ACTION_CANCEL, so the list stops its own scroll or press. Later events skip the list until
 * the next down.
 */
package cn.com.pelralor.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose SlideView rows can be slid sideways: the touched row gets the gesture first, and
 * once it slides the list sees the gesture cancelled.
 */
public class SlideListView extends ListView {
	private boolean mSlideable;
	private SlideView mFocusedView;
	private boolean mSliding;

	public SlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSlideable(boolean aValue) {
		mSlideable = aValue;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!mSlideable) {
			return super.dispatchTouchEvent(ev);
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mSliding = false;
			mFocusedView = null;
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != INVALID_POSITION) {
				// pointToPosition gives an adapter position; subtracting the first visible
				// position turns it into a child index.
				View child = getChildAt(position - getFirstVisiblePosition());
				if (child instanceof SlideView) {
					mFocusedView = (SlideView) child;
				}
			}
		}
		if (mFocusedView != null && mFocusedView.onRequireTouchEvent(ev)) {
			if (!mSliding) {
				mSliding = true;
				// A copy is cancelled so the real event stays unchanged; the copy is recycled
				// after use.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
}
