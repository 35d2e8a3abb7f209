/*
 * Converts density-independent pixels to pixels, rounding to the nearest pixel.
 */
package com.drameria.utils;

import android.content.Context;

public class DPI {
	public static int dip2px(Context aContext, float aDip) {
		float scale = aContext.getResources().getDisplayMetrics().density;
		return (int) (aDip * scale + 0.5f);
	}
}
