/*
 * Callback that takes a view and x, y coordinates and returns a boolean.
 */
package cn.com.pelralor.ui.component;

import android.view.View;

public interface ITunnel {
	boolean onTunnel(View aView, int x, int y);
}
