/*
 * Stripe postal code field that, when it sits inside a TextInputLayout, replaces any background it
 * is given with the drawable built by CutOutKt.roundCutOut for that layout. When no layout is
 * found or that call returns null, the given background is used unchanged. The shorter
 * constructors default to the editTextStyle attribute.
 */
package com.dorderio.app.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.dorderio.core.util.HelpersKt;
import com.facebook.R;
import com.google.android.material.textfield.CutOutKt;
import com.google.android.material.textfield.TextInputLayout;

public final class PostalCodeEditText extends com.stripe.android.view.PostalCodeEditText {
    public PostalCodeEditText(Context context) {
        this(context, null, R.attr.editTextStyle);
    }

    public PostalCodeEditText(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editTextStyle);
    }

    public PostalCodeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setBackground(Drawable background) {
        TextInputLayout til = HelpersKt.findTextInputLayout(this);

        if (til != null) {
            Drawable filled = CutOutKt.roundCutOut(til, background);

            // A null result keeps the caller's background.
            if (filled != null)
                background = filled;
        }

        super.setBackground(background);
    }
}
