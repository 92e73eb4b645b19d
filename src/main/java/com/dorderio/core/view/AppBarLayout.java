package com.dorderio.core.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A replacement for the regular version that does not dispatch {@link #setSelected(boolean)} to
 * its children.
 */

public class AppBarLayout extends com.google.android.material.appbar.AppBarLayout {
  public AppBarLayout(Context context) {
    super(context);
  }

  public AppBarLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AppBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * This is left empty on purpose. Calling super would copy this layout's selected state onto
   * every child.
   */
  @Override
  public void dispatchSetSelected(boolean selected) {
  }
}
