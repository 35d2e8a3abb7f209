/*
 * Callback told which index a view shows now or is heading to.
 */
package cn.com.pelralor.ui.component;

public interface IStateChange {

	void onStateChange(Object aView, int index);
}
