/*
 * A checked text view that, once the parent constructor has run, passes itself and its context to
 * applyWhitelabelToCheckedText. All three constructors follow the same path.
 */
package com.dorderio.core.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckedTextView;

import com.dorderio.core.util.HelpersKt;

public class CheckedTextView extends AppCompatCheckedTextView {
  public CheckedTextView(Context context) {
    super(context);
    HelpersKt.applyWhitelabelToCheckedText(this, context);
  }

  public CheckedTextView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    HelpersKt.applyWhitelabelToCheckedText(this, context);
  }

  public CheckedTextView(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
    HelpersKt.applyWhitelabelToCheckedText(this, context);
  }
}
