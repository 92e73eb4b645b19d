package com.dorderio.core.base

import android.view.View

/** Makes this view visible, at once (see [fadeIn] for the animated way) */
fun View.show() {
    if (visibility != View.VISIBLE)
        visibility = View.VISIBLE
}
