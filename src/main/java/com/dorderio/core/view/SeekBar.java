/*
 * An AppCompat seek bar whose constructors tint the indeterminate, progress, secondary progress,
 * thumb and tick-mark drawables with the accent colour. This happens only when the accent differs
 * from the default accent; otherwise the theme's tints stay as they are.
 */
package com.dorderio.core.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import resources.ResourcesKt;

public class SeekBar extends AppCompatSeekBar {
  
  public final void applyAccentColor(Context context) {
    int defaultColor = ResourcesKt.getDefaultAccentColor(context);
    int color = ResourcesKt.getAccentColor(context);
    // Equal colours skip every tint call, so styles that set their own tints are not overridden.
    if (color != defaultColor) {
      // A single-colour list, so every state of every part is drawn in the accent colour.
      ColorStateList colorStateList = ColorStateList.valueOf(color);
      setIndeterminateTintList(colorStateList);
      setProgressTintList(colorStateList);
      setSecondaryProgressTintList(colorStateList);
      setThumbTintList(colorStateList);
      setTickMarkTintList(colorStateList);
    }
  }
  
  // Boilerplate ===================================================================================

  public SeekBar(Context context) {
    super(context);
    applyAccentColor(context);
  }

  public SeekBar(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    applyAccentColor(context);
  }

  public SeekBar(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
    applyAccentColor(context);
  }
  
}
