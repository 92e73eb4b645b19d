package com.dorderio.core.base

import android.view.View

/**
 * [fadeIn] over [duration] ms that runs [onStart] as the fade starts (to animate along with it) and
 * [andThen] once the view is fully shown.
 */
fun View.fadeIn(duration: Int, onStart: () -> Unit, andThen: () -> Unit) {
    animate().cancel()

    if (visibility != View.VISIBLE) {
        alpha = 0f
        visibility = View.VISIBLE
    }

    animate().alpha(1f).setDuration(duration.toLong()).withStartAction(onStart).withEndAction(andThen).start()
}
