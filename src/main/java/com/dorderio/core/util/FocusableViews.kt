package com.dorderio.core.util

import android.view.View

/**
 * Lets this view take the focus (and with it the keyboard) again, or keeps it from doing so: a
 * field being saved, or one whose value is picked from a list instead of typed. A view that can't
 * be focused gives up the focus it has; taps still reach it.
 */
fun View.setCanBeFocused(canBeFocused: Boolean) {
    isFocusable = canBeFocused
    isFocusableInTouchMode = canBeFocused
    if (!canBeFocused)
        clearFocus()
}

/** Lets [view] take the focus again, or keeps it from doing so; see [View.setCanBeFocused]. */
@JvmName("setCanBeFocusedOf")
fun setCanBeFocused(view: View, canBeFocused: Boolean) = view.setCanBeFocused(canBeFocused)
