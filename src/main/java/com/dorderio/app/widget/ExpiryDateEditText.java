/*
 * Stripe expiry date field with the same background handling as the card number and CVC fields: a
 * found TextInputLayout lets CutOutKt.roundCutOut supply the drawable, and the given one is kept
 * otherwise.
 */
package com.dorderio.app.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.dorderio.core.util.HelpersKt;
import com.facebook.R;
import com.google.android.material.textfield.CutOutKt;
import com.google.android.material.textfield.TextInputLayout;

public final class ExpiryDateEditText extends com.stripe.android.view.ExpiryDateEditText {

  /**
   * Without a style argument, construction uses the editTextStyle attribute from the imported R
   * class.
   */
  public ExpiryDateEditText(Context context) {
    this(context, null, R.attr.editTextStyle);
  }

  public ExpiryDateEditText(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.editTextStyle);
  }

  public ExpiryDateEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void setBackground(Drawable background) {
    TextInputLayout layout = HelpersKt.getTextInputLayout(this);
    Drawable roundedBackground = layout != null ? CutOutKt.roundCutOut(layout, background) : null;
    super.setBackground(roundedBackground != null ? roundedBackground : background);
  }
}
