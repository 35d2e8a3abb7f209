/*
 * On each ACTION_DOWN, walks every child whose bounds contain the touch, depth first, and hands
 * each one to the ITunnel callback with coordinates local to its parent. The event then goes
 * through normal RelativeLayout interception unchanged.
 */
package cn.com.pelralor.ui.component;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/** 按下时把触点逐层传给其下的子视图 */
public class PointStackViewLayout extends RelativeLayout {

  private ITunnel mOnTunnel;

  public void setOnTunnel(ITunnel aValue) {
    this.mOnTunnel = aValue;
  }

  public PointStackViewLayout(Context context) {
    super(context);
  }

  public PointStackViewLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PointStackViewLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * x and y are relative to aVg, and descending subtracts only the child's left and top. A true
   * from the callback skips that child's subtree and its later siblings at this level only, while
   * outer levels keep scanning. Rect.contains counts the right and bottom edges as outside.
   */
  private void tunnel(ViewGroup aVg, int x, int y) {
    for (int i = 0; i < aVg.getChildCount(); i++) {
      View view = aVg.getChildAt(i);
      Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
      if (rect.contains(x, y)) {
        if (mOnTunnel != null) {
          if (mOnTunnel.onTunnel(view, x, y)) {
            return;
          }
        }
        if (view instanceof ViewGroup) {
          tunnel((ViewGroup) view, x - view.getLeft(), y - view.getTop());
        }
      }
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      tunnel(this, (int) ev.getX(), (int) ev.getY());
    }

    return super.onInterceptTouchEvent(ev);
  }

}
