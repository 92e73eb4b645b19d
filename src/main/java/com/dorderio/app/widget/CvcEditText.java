/*
 * Stripe CVC field that replaces each background it is given with the CutOutKt.roundCutOut result
 * whenever a surrounding TextInputLayout is found. It keeps the original drawable if no layout is
 * found or null comes back.
 */
package com.dorderio.app.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.dorderio.core.util.HelpersKt;
import com.facebook.R;
import com.google.android.material.textfield.CutOutKt;
import com.google.android.material.textfield.TextInputLayout;

public final class CvcEditText extends com.stripe.android.view.CvcEditText {

  public CvcEditText(Context context) {
    this(context, null, R.attr.editTextStyle);
  }

  public CvcEditText(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.editTextStyle);
  }

  public CvcEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void setBackground(Drawable background) {
    // The layout is looked up on every call, so the outcome depends on where the view sits at that
    // moment.
    TextInputLayout layout = HelpersKt.getTextInputLayout(this);
    Drawable roundedBackground = layout != null ? CutOutKt.roundCutOut(layout, background) : null;
    super.setBackground(roundedBackground != null ? roundedBackground : background);
  }
}
