/*
 * A Material text input. At construction it maps its typeface flags to a font style, loads that
 * style as a font resource through ResourcesCompat and applies the text whitelabel. Whitelabel
 * edit-text defaults are applied again on every window attach. Each drawable-state change is
 * copied to the enclosing TextInputLayout's start icon. Backgrounds go through roundCutOut, as in
 * AutoCompleteEditText.
 */
package com.dorderio.core.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.res.ResourcesCompat;

import com.dorderio.core.util.HelpersKt;
import com.google.android.material.textfield.CutOutKt;
import com.google.android.material.textfield.TextInputLayout;

import fonts.TypefaceStyles;

import logging.Logger2;

public class TextInputEditText extends com.google.android.material.textfield.TextInputEditText {

  public final void applyFont(Context context) {
    int font;
    Typeface tf = getTypeface();
    // Null gives NORMAL. Bold plus italic is tested before the single flags, so a typeface with
    // both maps to BOLD_ITALIC and never to BOLD.
    if (tf == null) {
      font = TypefaceStyles.NORMAL;
    } else {
      if (tf.isBold() && tf.isItalic()) {
        font = TypefaceStyles.BOLD_ITALIC;
      } else {
        if (tf.isBold()) {
          font = TypefaceStyles.BOLD;
        } else {
          if (tf.isItalic()) {
            font = TypefaceStyles.ITALIC;
          } else {
            font = TypefaceStyles.NORMAL;
          }
        }
      }
    }

    // Load the matching font resource, if there is one, and apply it
    Typeface typeface = null;
    // The font is loaded with the view's own context, while the whitelabel step below uses the
    // constructor argument.
    final Context viewContext = getContext();
    // A zero style value skips loading, which keeps the current typeface.
    if (font != 0) {
      try {
        typeface = ResourcesCompat.getFont(viewContext, font);
      } catch (Exception e) {
        // A failed load is reported with the style value. The typeface stays null, so the current
        // one is kept.
        Logger2.report(new Exception("Could not load font " + font, e));
      }

      if (typeface != null)
        setTypeface(typeface);
    }

    // Runs whether or not a font was loaded.
    HelpersKt.applyTextWhitelabel(this, context, true);
  }

  @Override
  public void drawableStateChanged() {
    super.drawableStateChanged();

    try {
      final TextInputLayout til = HelpersKt.findTextInputLayout(this);

      if (til != null) {
        final Drawable d = til.getStartIconDrawable();

        // setState returns true only when the icon's appearance changed, so the redraw work is
        // skipped for state changes that look the same.
        if (d != null && d.setState(getDrawableState())) {
          invalidate();

          // The layout is looked up again, and the icon invalidates itself as well as this view.
          final TextInputLayout til2 = HelpersKt.findTextInputLayout(this);

          if (til2 != null) {
            final Drawable d2 = til2.getStartIconDrawable();

            if (d2 != null)
              d2.invalidateSelf();
          }
        }
      }
    } catch (Throwable e) {
      // Any failure while updating the icon is logged and swallowed, so the state change itself
      // still completes.
      Logger2.log(2, e);
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Runs on every attach, so a reattached field is restyled.
    HelpersKt.applyWhitelabelToEditText(this, null, true, 1);
  }

  @Override
  public void setBackground(Drawable background) {
    final TextInputLayout til = HelpersKt.findTextInputLayout(this);

    if (til != null) {
      final Drawable newBackground = CutOutKt.roundCutOut(til, background);

      // When no layout is found, or roundCutOut yields null, the requested background is used.
      if (newBackground != null)
        background = newBackground;
    }

    super.setBackground(background);
  }

  // Boilerplate ===================================================================================

  public TextInputEditText(Context context) {
    super(context);
    applyFont(context);
  }

  public TextInputEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyFont(context);
  }

  public TextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    applyFont(context);
  }
}
