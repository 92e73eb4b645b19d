/*
 * An animation callback for AnimatedVectorDrawableCompat drawables. When an animation ends, it
 * posts a CompatStartRunnable for that drawable to the view's next animation frame. Once the view
 * has been collected, nothing is posted and the loop stops.
 */
package com.dorderio.core.view;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import java.lang.ref.WeakReference;

final class CompatRestartCallback extends Animatable2Compat.AnimationCallback {
  private final WeakReference<View> reference;

  public CompatRestartCallback(WeakReference<View> reference) {
    this.reference = reference;
  }

  @Override
  public void onAnimationEnd(Drawable drawable) {
    // The view is read once into a local, so the null check and the post use the same strong
    // reference.
    final View _reference = reference.get();
    if (_reference != null)
      _reference.postOnAnimation(new CompatStartRunnable(drawable));
  }
}
