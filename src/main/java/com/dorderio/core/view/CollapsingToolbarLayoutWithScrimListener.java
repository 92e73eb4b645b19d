/*
 * Wraps setScrimsShown so that the single scrimListener receives the same shown flag after the
 * parent has handled the call. Setting the listener through setScrimListener or the public field
 * replaces the previous one, and null turns notification off.
 */
package com.dorderio.core.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

/**
 * A collapsing toolbar layout that notifies a listener whenever its scrims are shown or hidden.
 */

public class CollapsingToolbarLayoutWithScrimListener extends CollapsingToolbarLayout {

  /**
   * Only one listener is held. It is called on the thread that changes the scrims.
   */
  public Function1<? super Boolean, Unit> scrimListener = null;

  @Override
  public void setScrimsShown(boolean shown, boolean animate) {
    super.setScrimsShown(shown, animate);

    // The listener runs on every call, including calls that do not change the current scrim state,
    // so it may see the same flag twice in a row.
    if (scrimListener != null)
      scrimListener.invoke(shown);
  }

  public final void setScrimListener(Function1<? super Boolean, Unit> listener) {
    this.scrimListener = listener;
  }

  // Boilerplate ===================================================================================

  public CollapsingToolbarLayoutWithScrimListener(Context context) {
    super(context);
  }

  public CollapsingToolbarLayoutWithScrimListener(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  public CollapsingToolbarLayoutWithScrimListener(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
  }

}
