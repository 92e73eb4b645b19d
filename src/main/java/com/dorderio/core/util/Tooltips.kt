package com.dorderio.core.util

import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.widget.TooltipCompat

/** Shows the string [textRes] as this view's tooltip (on long press or hover). */
fun View.setTooltipText(@StringRes textRes: Int) {
    TooltipCompat.setTooltipText(this, context.getString(textRes))
}

/** Shows [text] as this view's tooltip (on long press or hover), on every Android version. */
fun View.setTooltipText(text: CharSequence?) {
    TooltipCompat.setTooltipText(this, text)
}
