/*
 * A ViewPager subclass that has only the layout-inflation constructor and adds no behaviour of its
 * own.
 */
package cn.com.pelralor.ui.component;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class TransformViewPager extends ViewPager {
	public TransformViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
