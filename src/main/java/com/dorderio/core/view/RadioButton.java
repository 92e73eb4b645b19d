/*
 * A Material radio button that applies font and tint defaults in each constructor. Whitelabel
 * compound-button defaults are applied again every time it is attached to a window. Text colours
 * that match the whitelabel colour in RGB are replaced by the whitelabel colour, keeping the
 * caller's alpha.
 */
package com.dorderio.core.view;

import android.content.Context;
import android.util.AttributeSet;

import resources.ResourcesKt;

import com.dorderio.core.util.HelpersKt;
import com.google.android.material.radiobutton.MaterialRadioButton;

import graphics.ViewUtilsKt;

public class RadioButton extends MaterialRadioButton {

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Repeated on each attach, so reattached buttons pick up the defaults again.
    HelpersKt.applyWhitelabelToCompoundButtonDefaults(this, null, 0.0F, null, null, 15);
  }

  @Override
  public void setTextColor(int color) {
    final Context context = getContext();

    if (context != null) {
      // When this is null, or the context is null, the colour passes through unchanged.
      final Number whitelabelColor = ResourcesKt.getWhitelabelColor(context);

      // Use the whitelabel colour while keeping the requested alpha
      if (whitelabelColor != null && HelpersKt.isSameRgb(whitelabelColor.intValue(), color)) {
        // The top byte of the requested colour becomes the alpha, masked to 0–255. For 0x40FF0000
        // that gives 0x40, which is 64.
        super.setTextColor(ViewUtilsKt.withAlpha(whitelabelColor.intValue(), (color >> 24) & 0xff));
        return;
      }
    }

    super.setTextColor(color);
  }

  public RadioButton(Context context) {
    super(context);
    HelpersKt.applyFontAndTintDefaults(this, context, null, null, 6);
  }

  public RadioButton(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    HelpersKt.applyFontAndTintDefaults(this, context, null, null, 6);
  }

  public RadioButton(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
    HelpersKt.applyFontAndTintDefaults(this, context, null, null, 6);
  }
  
}
