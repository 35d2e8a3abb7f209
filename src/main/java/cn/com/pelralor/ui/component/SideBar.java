/*
 * Draws the letters in equal slots down the view's height and maps a touch's y position to a slot.
 * mChoose holds the touched slot for highlighting and goes back to -1 when the finger lifts or the
 * gesture is cancelled. The listener hears a letter only when the slot changes.
 */
package cn.com.pelralor.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical A to Z letter bar. Touching or dragging over it reports each letter reached.
 */
public class SideBar extends View {
	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
			"S", "T", "U", "V", "W", "X", "Y", "Z" };
	private OnTouchingLetterChangedListener mListener;
	private int mChoose = -1;
	private Paint mPaint;

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener aListener) {
		mListener = aListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float slot = getHeight() / (float) LETTERS.length;
		// The text size is capped by both slot height and view width, so letters fit a tall bar or
		// a narrow one.
		mPaint.setTextSize(Math.min(slot * 0.8f, getWidth() * 0.6f));
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? 0xFFFF6633 : 0xFF888888);
			// Each baseline sits 80% of the way down its slot.
			canvas.drawText(LETTERS[i], getWidth() / 2f, slot * i + slot * 0.8f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mChoose = -1;
			invalidate();
			return true;
		}
		// Example: height 520 and y 130 give 130/520*26 = 6.5, so index 6, letter G; a y outside
		// the view is clamped to A or Z.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		if (index != mChoose) {
			mChoose = index;
			if (mListener != null) {
				mListener.onTouchingLetterChanged(LETTERS[index]);
			}
			invalidate();
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
}
