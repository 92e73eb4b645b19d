/*
 * Shows the animated vector from Config.progressAnimation as the indeterminate drawable and keeps
 * it looping; when that value is zero the bar behaves exactly like its parent. Each constructor
 * first runs the parent setup, which may tint the bar with the accent colour. It then calls
 * setupIndeterminateDrawable, which installs the vector, removes the indeterminate tint and
 * registers a restart callback. That callback holds the view only weakly and, each time the
 * animation ends, posts a restart of the drawable to the view's next animation frame.
 * getAnimatable gives any drawable and view the same looping setup.
 */
package com.dorderio.core.view;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.dorderio.core.base.Config;

import logging.Logger2;

import java.lang.ref.WeakReference;

public class AnimatedVectorProgressBar extends ProgressBar {
  /**
   * The private constructor makes this the only instance, so every caller shares the same helper
   * methods.
   */
  public static final Companion Companion = new Companion();

  /** The drawable as an Animatable that keeps looping in the view, or null if it is not one ({@link Companion#attachAnimationCallback}) */
  public static Animatable getAnimatable(Drawable drawable, View view) {
    return Companion.attachAnimationCallback(drawable, view);
  }

  public AnimatedVectorProgressBar(Context context) {
    super(context);
    Companion.setupIndeterminateDrawable(this, context);
  }

  public AnimatedVectorProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    Companion.setupIndeterminateDrawable(this, context);
  }

  public AnimatedVectorProgressBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    Companion.setupIndeterminateDrawable(this, context);
  }

  // Helpers =======================================================================================

  public static final class Companion {

    private Companion() {
    }

    /**
     * Replaces the indeterminate drawable with the configured animated vector, if any, and clears
     * the indeterminate tint.
     */
    private void setupIndeterminateDrawable(android.widget.ProgressBar pb, Context c) {
      AnimatedVectorDrawableCompat animation;
      // A zero resource id means no animation is configured. If create yields null, the platform
      // drawable and any accent tint are left in place.
      animation = Config.progressAnimation != 0 ? AnimatedVectorDrawableCompat.create(c, Config.progressAnimation) : null;
      if (animation != null) {
        pb.setIndeterminateDrawable(animation);
        // This runs after the parent constructor's applyAccentColor, so any accent tint set there
        // is dropped and the vector keeps its own colours.
        pb.setIndeterminateTintList(null);
        attachAnimationCallback(animation, pb);
      }
    }

    /**
     * Non-Animatable drawables give null and get no callback. Any other drawable is returned as
     * the same object cast to Animatable, even when registration failed. Nothing here starts the
     * animation.
     */
    public final Animatable attachAnimationCallback(Drawable drawable, View view) {
      if (!(drawable instanceof Animatable)) return null;

      try {
        // The callback reaches the view only through this reference, so it does not by itself keep
        // the view alive. Once the view is collected, restarts stop.
        final WeakReference<View> reference = new WeakReference<>(view);

        // Restart the animation whenever it ends so that it keeps looping
        if (drawable instanceof AnimatedVectorDrawableCompat)
          ((AnimatedVectorDrawableCompat) drawable).registerAnimationCallback(new CompatRestartCallback(reference));
        else
          AnimatedVectorDrawableCompat.registerAnimationCallback(drawable, new DrawableRestartCallback(reference));
      } catch (Throwable e) {
        // Registration failures are logged and swallowed, so the drawable is still returned but
        // will not loop.
        Logger2.log(6, e);
      }

      return (Animatable) drawable;
    }

  }

}
