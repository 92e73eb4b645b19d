/*
 * An autocomplete text field with three changes to its parent. At construction it reapplies the
 * app's font style to match its own typeface. From API 26 on it reports no autofill type. Inside a
 * TextInputLayout, every background goes through roundCutOut first.
 */
package com.dorderio.core.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.dorderio.core.util.HelpersKt;
import com.google.android.material.textfield.CutOutKt;
import com.google.android.material.textfield.TextInputLayout;

import fonts.TypefaceStyles;

public class AutoCompleteEditText extends AppCompatAutoCompleteTextView {
  
  public final void applyFontStyle() {
    Typeface tf = getTypeface();
    // The style is picked from the typeface flags: null gives NORMAL, and bold plus italic is
    // tested first so that BOLD_ITALIC wins. After that bold gives BOLD and italic gives ITALIC. A
    // bold-only typeface, for example, fails the first test and then maps to BOLD.
    TypefaceStyles.apply(TypefaceStyles.INSTANCE, this, tf == null ? TypefaceStyles.NORMAL : ((tf.isBold() && tf.isItalic()) ? TypefaceStyles.BOLD_ITALIC : (tf.isBold() ? TypefaceStyles.BOLD : (tf.isItalic() ? TypefaceStyles.ITALIC : TypefaceStyles.NORMAL))), null, 4);
  }
  
  public AutoCompleteEditText(Context context) {
    super(context);
    applyFontStyle();
  }

  public AutoCompleteEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyFontStyle();
  }

  public AutoCompleteEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    applyFontStyle();
  }

  @Override
  public int getAutofillType() {
    // Below API 26 the parent's value is kept. From 26 on the field opts out of autofill.
    return Build.VERSION.SDK_INT < 26 ? super.getAutofillType() : View.AUTOFILL_TYPE_NONE;
  }

  @Override
  public void setBackground(Drawable background) {
    final TextInputLayout til = HelpersKt.findTextInputLayout(this);

    if (til != null) {
      // If roundCutOut yields null, the requested background is used unchanged. The same happens
      // when no TextInputLayout is found.
      final Drawable newBackground = CutOutKt.roundCutOut(til, background);

      if (newBackground != null)
        background = newBackground;
    }

    super.setBackground(background);
  }
}
