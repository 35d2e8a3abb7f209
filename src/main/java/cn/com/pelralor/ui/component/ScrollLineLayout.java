package cn.com.pelralor.ui.component;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The indicator line under the main tabs: it draws a line a quarter of its width wide, under the
 * selected one of the four tabs, and slides it to the tab given to Scroll().
 */
public class ScrollLineLayout extends LinearLayout {
	private static final int TAB_COUNT = 4;
	private Paint mPaint;
	private float mPosition;
	private ValueAnimator mAnimator;

	public ScrollLineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mPaint = new Paint();
		mPaint.setColor(0xFFFF6633);
	}

	public void Scroll(int index) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		mAnimator = ValueAnimator.ofFloat(mPosition, index);
		mAnimator.setDuration(200);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mPosition = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mAnimator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth() / (float) TAB_COUNT;
		canvas.drawRect(mPosition * w, 0, (mPosition + 1) * w, getHeight(), mPaint);
	}
}
