package com.dorderio.core.base

import android.view.View

/** Length of a fade when the caller gives none, in milliseconds */
const val DEFAULT_FADE_DURATION = 200

/**
 * Makes this view visible and fades it in from transparent (or from its current alpha when it is
 * already visible) over [duration] ms, then runs [andThen]. A running fade of the view is cancelled.
 */
fun View.fadeIn(duration: Int = DEFAULT_FADE_DURATION, andThen: (() -> Unit)? = null) {
    animate().cancel()

    if (visibility != View.VISIBLE) {
        alpha = 0f
        visibility = View.VISIBLE
    }

    animate().alpha(1f).setDuration(duration.toLong()).withEndAction { andThen?.invoke() }.start()
}

/** [fadeIn] when [animated], else makes the view visible and opaque at once */
fun View.fadeIn(animated: Boolean) {
    if (animated)
        fadeIn()
    else {
        animate().cancel()
        alpha = 1f
        visibility = View.VISIBLE
    }
}

/**
 * Fades this view out over [duration] ms, then hides it (gone when [remove], else invisible),
 * restores its alpha for the next time it is shown and runs [andThen]. A running fade of the view is
 * cancelled.
 */
fun View.fadeOut(duration: Int = DEFAULT_FADE_DURATION, remove: Boolean = false, andThen: (() -> Unit)? = null) {
    animate().cancel()
    animate().alpha(0f).setDuration(duration.toLong()).withEndAction {
        visibility = if (remove) View.GONE else View.INVISIBLE
        alpha = 1f
        andThen?.invoke()
    }.start()
}

/** Dims this view to half opacity, as a row is while what it shows is being loaded */
fun View.alpha() {
    alpha = 0.5f
}
