/*
 * Range bar that recolours its connecting line, pin and thumb to the theme accent when the colour
 * set for them in XML has the foreground's RGB, keeping that colour's alpha. Each constructor
 * calls applyThemeColors after the library constructor, so the accent replaces the colours the
 * base class already applied.
 */
package com.dorderio.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.dorderio.core.util.HelpersKt;

import resources.ResourcesKt;

import com.dorderio.flyers.R;

import graphics.ViewUtilsKt;

public final class RangeBar extends com.appyvet.materialrangebar.RangeBar {
    public final void applyThemeColors(Context ctx, AttributeSet attrs) {
        int foregroundColor = ResourcesKt.foregroundColor(ctx), accentColor = ResourcesKt.accentColor(ctx);

        // Nothing changes without attributes, as with the one-argument constructor, or when accent
        // and foreground are equal.
        if (attrs != null && accentColor != foregroundColor) {
            TypedArray array = ctx.obtainStyledAttributes(attrs, R.styleable.RangeBar);

            // Each styleable index is read only if hasValue reports it set, so the fallback 0
            // passed to getColor is never used and unset colours keep the library defaults.
            if (array.hasValue(1)) {
                int connectingLineColor = array.getColor(1, 0);

                if (HelpersKt.isSameRgb(connectingLineColor, foregroundColor))
                    setConnectingLineColor(ViewUtilsKt.withAlpha(accentColor, connectingLineColor >> 24 & 0xFF));
            }

            if (array.hasValue(7)) {
                int pinColor = array.getColor(7, 0);

                if (HelpersKt.isSameRgb(pinColor, foregroundColor))
                    setPinColor(ViewUtilsKt.withAlpha(accentColor, pinColor >> 24 & 0xFF));
            }

            if (array.hasValue(21)) {
                int thumbColor = array.getColor(21, 0);

                if (HelpersKt.isSameRgb(thumbColor, foregroundColor))
                    setThumbColor(ViewUtilsKt.withAlpha(accentColor, thumbColor >> 24 & 0xFF));
            }

            // Recycled only in the branch that obtained the array.
            array.recycle();
        }
    }

    public RangeBar(Context context) {
        super(context);
        applyThemeColors(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThemeColors(context, attrs);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyThemeColors(context, attrs);
    }
}
