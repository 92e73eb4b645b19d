/*
 * Relative layout that takes all touch input itself instead of passing it to child views.
 */
package com.dorderio.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public final class InterceptingRelativeLayout extends RelativeLayout {

  public InterceptingRelativeLayout(Context context) {
    super(context);
  }

  public InterceptingRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public InterceptingRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  // keeps every touch event away from the children
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Returning true from the first down event sends the whole gesture to this layout's
    // onTouchEvent.
    return true;
  }
}
