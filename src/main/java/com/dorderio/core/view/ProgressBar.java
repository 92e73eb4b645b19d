/*
 * A platform progress bar whose constructors tint the indeterminate, progress and secondary
 * progress drawables with the accent colour. When the accent equals the default accent, the
 * theme's own tints are left alone. setColor applies one colour to all three at any later time.
 */
package com.dorderio.core.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;

import resources.ResourcesKt;

public class ProgressBar extends android.widget.ProgressBar {
  
  public final void applyAccentColor(Context context) {
    final int defaultAccentColor = ResourcesKt.getDefaultAccentColor(context);
    int color = ResourcesKt.getAccentColor(context);
    // Example: when getAccentColor returns the same value as getDefaultAccentColor, no tint list
    // is set at all.
    if (color != defaultAccentColor)
      setColor(color);
  }

  public final void setColor(@ColorInt int color) {
    // A single-colour state list, so each state, pressed or disabled alike, gets the same colour.
    ColorStateList colorStateList = ColorStateList.valueOf(color);
    setIndeterminateTintList(colorStateList);
    setProgressTintList(colorStateList);
    setSecondaryProgressTintList(colorStateList);
  }

  // Boilerplate ===================================================================================

  public ProgressBar(Context context) {
    super(context);
    applyAccentColor(context);
  }

  public ProgressBar(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    applyAccentColor(context);
  }

  public ProgressBar(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
    applyAccentColor(context);
  }

}
