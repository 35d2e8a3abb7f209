package cn.com.pelralor.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view whose user scrolling can be switched off; scrolling from code still
 * works, and taps still reach the children.
 */
public class ElasticHScrollView extends HorizontalScrollView {
	private boolean mScroll = true;

	public ElasticHScrollView(Context context) {
		super(context);
		setHorizontalScrollBarEnabled(false);
	}

	public ElasticHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
	}

	public void setScroll(boolean aValue) {
		mScroll = aValue;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mScroll && super.onTouchEvent(ev);
	}
}
