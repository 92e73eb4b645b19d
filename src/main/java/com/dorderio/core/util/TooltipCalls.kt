package com.dorderio.core.util

import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.widget.TooltipCompat

/** Shows [title] as the tooltip of [view] (on long press or hover); none when null. */
fun attachTooltip(view: View, title: CharSequence?) {
    TooltipCompat.setTooltipText(view, title)
}

/** Shows the string [textRes] at [view] at once, as a long press on it does; false when nothing was shown. */
fun showTooltip(view: View, @StringRes textRes: Int): Boolean = view.iToast(textRes)
