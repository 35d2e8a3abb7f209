/*
 * Measures and places children in rows. onMeasure and onLayout walk the children with the same
 * wrap rule, so the rows found while measuring match where children are placed. GONE children take
 * no space. The spacing setters request a new layout. The measured width is the widest row unless
 * the width spec is exact.
 */
package cn.com.pelralor.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, starting a new row when the next child does not fit.
 */
public class FlowLayout extends ViewGroup {
	private int mHorizontalSpacing;
	private int mVerticalSpacing;

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHorizontalSpacing(int aValue) {
		mHorizontalSpacing = aValue;
		requestLayout();
	}

	public void setVerticalSpacing(int aValue) {
		mVerticalSpacing = aValue;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With no width limit every child fits on one row.
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
		int right = maxWidth - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		int usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// measureChild fits each child against this view's specs minus its padding.
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int w = child.getMeasuredWidth();
			// A row breaks only after its first child, so a child wider than the space still gets
			// a row of its own; e.g. right 300, x 250, w 80 wraps since 330 > 300.
			if (x > getPaddingLeft() && x + w > right) {
				x = getPaddingLeft();
				y += rowHeight + mVerticalSpacing;
				rowHeight = 0;
			}
			// Taken before x moves past the gap, so trailing spacing is not counted as used width.
			usedWidth = Math.max(usedWidth, x + w);
			x += w + mHorizontalSpacing;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		int width = widthMode == MeasureSpec.EXACTLY ? maxWidth : Math.min(usedWidth + getPaddingRight(), maxWidth);
		// The last row's top plus its height and the bottom padding, fitted to the height spec.
		int height = resolveSize(y + rowHeight + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The right edge in this view's own coordinates, from the width given at layout.
		int right = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > getPaddingLeft() && x + w > right) {
				x = getPaddingLeft();
				y += rowHeight + mVerticalSpacing;
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + mHorizontalSpacing;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
