/*
 * Builds a scrollable row of day tabs inside one inflated LinearLayout, and tracks one selected
 * index. Each tab shows a short weekday label above a date fragment. Callers add tabs with
 * addNavChildText, then call finishAdd once to size and colour them; reset re-arms finishAdd for
 * another pass. Taps and setSelected recolour the old and new tab, move the indicator image,
 * scroll the new tab into view and may notify the listener. mCurSelected is the state shared by
 * finishAdd, setSelected and getCurrentSelectedPosition.
 */
package cn.com.pelralor.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.pelralor.R;

public class NavTimeBar extends ElasticHScrollView {

	public interface OnNavTabBarSelectedListener {
		public void onTabSelected(int position);
	}

	private Context mContext;
	private LinearLayout mNavLayout;
	/**
	 * One-shot guard for finishAdd: cleared on its first run and set back only by reset.
	 */
	private boolean mFinishAdd = true;
	private int mCurSelected = 0;
	/**
	 * Index 0 colours an unselected tab's weekday text, and index 1 colours both texts of the
	 * selected tab, so any replacement array needs at least two entries.
	 */
	private int[] mTextColorState = new int[] { 0xFF888888, 0xFFFF6633 }; // default
	/**
	 * Colour of an unselected tab's second (date) text.
	 */
	private int textColor2 = 0xFFC8C8C8;

	private OnNavTabBarSelectedListener mOnNavTabBarSelectListener;
	private String[] mWeekDays1 = { "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日" };
	private String[] mWeekDays2 = { "周一", "周二", "周三", "周四", "周五", "周六", "周日" };

	public NavTimeBar(Context context) {
		super(context);
		init();
	}

	public NavTimeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Stores the index without recolouring any tab. setSelected then treats it as current and
	 * returns early for an equal position, and finishAdd highlights it.
	 */
	public void setCurSelected(int mCurSelected) {
		this.mCurSelected = mCurSelected;
	}

	public LinearLayout getmNavLayout() {
		return mNavLayout;
	}

	private void init() {
		mContext = getContext();
		mNavLayout = (LinearLayout) LinearLayout.inflate(mContext, R.layout.component_navbar_layout, null);
		addView(mNavLayout);
	}

	/**
	 * The tag is the child's index at insertion time, so tags match positions only while tabs are
	 * appended and never removed. A tap passes that index to setSelected with the callback on.
	 */
	private void addNavChildView(View view) {
		mNavLayout.addView(view);
		view.setTag(mNavLayout.getChildCount() - 1);
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setSelected((Integer) v.getTag(), true);
			}
		});
	}

	/**
	 * text needs at least two space-separated parts. The second is a weekday name or the today or
	 * tomorrow word, and the first loses its first five characters to become the second label.
	 * Fewer parts, or a first part shorter than five characters, throws.
	 */
	public void addNavChildText(String text, int index) {
		String[] s = text.split(" "); // s[1] is day of week ; s[0] is day
		String week = s[1];
		// The today and tomorrow words are shown as given, and full weekday names are shortened by
		// getWeek.
		if (!s[1].equals("今天") && !s[1].equals("明天")) {
			week = getWeek(week); // 星期转换为周
		}
		View view = LinearLayout.inflate(mContext, R.layout.component_navbar_time_item, null);
		TextView tv = (TextView) view.findViewById(R.id.item_text);
		tv.setText(week);
		TextView tv1 = (TextView) view.findViewById(R.id.item_text_1);
		tv1.setText(s[0].substring(5));
		addNavChildView(view);
	}

	/**
	 * Only the first call after construction or reset does anything, and only if the last tab's
	 * right edge is left of this view's right edge. Each tab then gets width / 3 pixels and full
	 * height; for example, width 900 gives 300 per tab, with integer division.
	 */
	public void finishAdd(int width, int selectedBgRes) {
		if (mFinishAdd) {
			mFinishAdd = false;
			int count = mNavLayout.getChildCount();
			// The count check keeps getNavChildView(count - 1) from returning null.
			if (count != 0 && getNavChildView(count - 1).getRight() < getRight()) {
				for (int i = 0; i < count; i++) {
					View view = getNavChildView(i);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width / 3, LinearLayout.LayoutParams.MATCH_PARENT);
					view.setLayoutParams(lp);
					TextView tv = (TextView) view.findViewById(R.id.item_text);
					TextView tv1 = (TextView) view.findViewById(R.id.item_text_1);
					if (mCurSelected == i) {
						tv.setTextColor(mTextColorState[1]);
						tv1.setTextColor(mTextColorState[1]);
					} else {
						tv.setTextColor(mTextColorState[0]);
						tv1.setTextColor(textColor2);
					}
					/*** 第一个是今天，默认选中 ***/
					if (i == 0)
						view.findViewById(R.id.selected_index_image).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Does nothing when position is already selected. Otherwise one pass over the children scrolls
	 * to and highlights the target and unhighlights the previous tab. An out-of-range position
	 * still unhighlights the old tab and is stored as current.
	 */
	public void setSelected(int position, boolean callback) {
		if (mCurSelected != position) {
			for (int i = 0; i < mNavLayout.getChildCount(); i++) {
				View view = mNavLayout.getChildAt(i);
				TextView tv = (TextView) view.findViewById(R.id.item_text);
				TextView tv1 = (TextView) view.findViewById(R.id.item_text_1);
				if (i == position) {
					// For example, a tab right edge of 1200 against this view's 1080 scrolls 120
					// pixels right. A left edge behind scrollX scrolls back by that gap.
					if (view.getRight() > getRight()) {
						scrollBy(view.getRight() - getRight(), 0);
					} else if (view.getLeft() < getScrollX()) {
						scrollBy(view.getLeft() - getScrollX(), 0);
					}
					// The listener fires before the tab is recoloured and only when callback is
					// true, so programmatic selection can stay silent.
					if (callback && mOnNavTabBarSelectListener != null) {
						mOnNavTabBarSelectListener.onTabSelected(position);
					}
					tv.setTextColor(mTextColorState[1]);
					tv1.setTextColor(mTextColorState[1]);
					view.findViewById(R.id.selected_index_image).setVisibility(View.VISIBLE);
				} else if (i == mCurSelected) { // reset last selected
					tv.setTextColor(mTextColorState[0]);
					tv1.setTextColor(textColor2);
					view.findViewById(R.id.selected_index_image).setVisibility(View.INVISIBLE);
				}
			}
			mCurSelected = position;
		}
	}

	public int getCurrentSelectedPosition() {
		return mCurSelected;
	}

	/**
	 * Returns null for an index outside the current children.
	 */
	public View getNavChildView(int position) {
		if ((position >= 0) && (position < mNavLayout.getChildCount())) {
			return mNavLayout.getChildAt(position);
		}
		return null;
	}

	public void reset() {
		mFinishAdd = true;
	}

	public void setOnNavTabSelectedListener(OnNavTabBarSelectedListener listener) {
		mOnNavTabBarSelectListener = listener;
	}

	public void setTextColorState(int[] mTextColorState) {
		this.mTextColorState = mTextColorState;
	}

	/**
	 * Matches by position in the two parallel arrays, so the full name at index i becomes the
	 * short name at i. Text with no match comes back unchanged.
	 */
	private String getWeek(String week) {
		for (int i = 0; i < mWeekDays1.length; i++) {
			if (week.equals(mWeekDays1[i])) {
				week = mWeekDays2[i];
				break;
			}
		}
		return week;
	}

}
