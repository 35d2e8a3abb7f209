/*
 * A scrolling tab bar. Tabs inflated from a layout are added to an inner LinearLayout, each tagged
 * with its index and wired so that a click selects it. Once all tabs are added, finishAdd sizes
 * each tab to width / maxCount and paints the initial selection; it runs only once until reset().
 * setSelected recolours the old and new tabs, toggles the selected_index_image marker, scrolls the
 * new tab into view and can notify OnNavTabBarSelectedListener.
 */
package cn.com.pelralor.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.pelralor.R;

public class NavTabBar extends ElasticHScrollView {

	// 面板
	private LinearLayout mNavLayout;
	private Context mContext;

	private OnNavTabBarSelectedListener mOnNavTabBarSelectListener;

	/**
	 * Guards finishAdd so its sizing pass runs once; reset() arms it again.
	 */
	private boolean mFinishAdd = true;
	private int mCurSelected = 0;

	// color_normal, color_selected
	private int[] mTextColorState = new int[] { 0xFF393939, 0xFFFF6633 };

	public NavTabBar(Context context) {
		super(context);
		init();
	}

	public NavTabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/*
	 * getter/setter
	 */
	public void setCurSelected(int aValue) {
		// Only stores the index without repainting, so it takes effect when finishAdd runs.
		mCurSelected = aValue;
	}

	public LinearLayout getmNavLayout() {
		return mNavLayout;
	}

	private void init() {
		mContext = this.getContext();
		mNavLayout = (LinearLayout) LinearLayout.inflate(mContext, R.layout.component_navbar_layout, null);
		addView(mNavLayout);
	}

	private void addNavChildView(View view) {
		mNavLayout.addView(view);
		// The tag is the tab's index, which the click handler reads back as an Integer.
		view.setTag(mNavLayout.getChildCount() - 1);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks pass callback true so that the listener hears about user selections.
				NavTabBar.this.setSelected((Integer)v.getTag(), true);
			}
		});
	}

	public void addNavChildText(String text, int dividerRes) {
		View view = LinearLayout.inflate(mContext, R.layout.component_navbar_tab_item, null);
		TextView tv = (TextView)view.findViewById(R.id.item_text);
		tv.setText(text);
		// 分隔线画在文字右侧
		if(0 != dividerRes)
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, dividerRes, 0);
		addNavChildView(view);
	}
	
	public void finishAdd(int width, int maxCount) {
		if (mFinishAdd) {
			// The flag is cleared before the empty check, so a call with no tabs still uses up the
			// single pass.
			mFinishAdd = false;
			int count = mNavLayout.getChildCount();
			if (count == 0) {
				return;
			}
			for (int i = 0; i < count; i++) {
				View view = getNavChildView(i);
				// Each tab gets an equal share: width 1080 and maxCount 4 give 270 px.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width / maxCount, LinearLayout.LayoutParams.MATCH_PARENT);
				view.setLayoutParams(lp);
				TextView tv = (TextView) view.findViewById(R.id.item_text);
				if (mCurSelected == i) {
					tv.setTextColor(mTextColorState[1]);
					view.findViewById(R.id.selected_index_image).setVisibility(View.VISIBLE);
				} else {
					tv.setTextColor(mTextColorState[0]);
					tv.setBackgroundResource(0);
					view.findViewById(R.id.selected_index_image).setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	public void setSelected(int position, boolean callback) {
		// Selecting the tab that is already current does nothing, and no callback fires.
		if (mCurSelected != position) {
			for (int i = 0; i < mNavLayout.getChildCount(); i++) {
				View view = mNavLayout.getChildAt(i);
				if (i == position) {
					// A tab whose right edge lies past getRight() is scrolled to the start; a tab
					// left of the scroll offset is scrolled back by the gap.
					if (view.getRight() > getRight()) {
						scrollTo(view.getLeft(), 0);
					} else if (view.getLeft() < getScrollX()) {
						scrollBy(view.getLeft() - getScrollX(), 0);
					}
					if (callback && mOnNavTabBarSelectListener != null) {
						mOnNavTabBarSelectListener.onTabSelected(position);
					}
					TextView tv = (TextView) view.findViewById(R.id.item_text);
					tv.setTextColor(mTextColorState[1]);
					view.findViewById(R.id.selected_index_image).setVisibility(View.VISIBLE);
				} else if (i == mCurSelected) {
					TextView tv = (TextView) view.findViewById(R.id.item_text);
					tv.setTextColor(mTextColorState[0]);
					view.findViewById(R.id.selected_index_image).setVisibility(View.INVISIBLE);
				}
			}
			mCurSelected = position;
		}
	}

	public int getCurrentSelectedPosition() {
		return mCurSelected;
	}

	public View getNavChildView(int position) {
		// Positions out of range return null.
		if (position < 0 || position >= mNavLayout.getChildCount()) {
			return null;
		}
		return mNavLayout.getChildAt(position);
	}

	public void reset() {
		mFinishAdd = true;
	}

	public void setOnNavTabSelectedListener(OnNavTabBarSelectedListener listener) {
		this.mOnNavTabBarSelectListener = listener;
	}

	/**
	 * Only later repaints use the new colours; indices 0 and 1 are both read.
	 */
	public void setTextColorState(int[] aValue) {
		mTextColorState = aValue;
	}

	public interface OnNavTabBarSelectedListener {
		public void onTabSelected(int position);
	}
}
