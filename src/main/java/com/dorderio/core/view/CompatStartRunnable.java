/*
 * Restarts the drawable if it is Animatable and does nothing otherwise. Any throwable from start
 * is logged and swallowed, so a failed restart ends the loop quietly.
 */
package com.dorderio.core.view;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import logging.Logger2;

final class CompatStartRunnable implements Runnable {
  private final Drawable drawable;

  public CompatStartRunnable(Drawable drawable) {
    this.drawable = drawable;
  }

  @Override
  public final void run() {
    try {
      if (drawable instanceof Animatable)
        ((Animatable) drawable).start();
    } catch (Throwable e) {
      Logger2.log(6, e);
    }
  }
}
