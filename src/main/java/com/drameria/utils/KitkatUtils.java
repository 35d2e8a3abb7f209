/*
 * Adds hide-navigation and sticky-immersive flags to an activity's current system UI visibility,
 * on KitKat or later only; earlier versions are left unchanged.
 */
package com.drameria.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public class KitkatUtils {
	public static void toggleHideyBar(Activity aActivity) {
		// Hide the navigation bar and set the sticky immersive flag.

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			// Starting from the current flags keeps any already set, and bits are only ORed in, so
			// a call never clears a flag.
			int uiOptions = aActivity.getWindow().getDecorView()
					.getSystemUiVisibility();
			int newUiOptions = uiOptions;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}

			aActivity.getWindow().getDecorView()
					.setSystemUiVisibility(newUiOptions);

		}
	}
}
