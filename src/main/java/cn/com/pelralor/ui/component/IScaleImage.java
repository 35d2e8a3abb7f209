/*
 * Callback that receives a bitmap to cache for a given view object.
 */
package cn.com.pelralor.ui.component;

import android.graphics.Bitmap;

public interface IScaleImage {
	void bitmapCache(Object aView, Bitmap aBitmap);
}
