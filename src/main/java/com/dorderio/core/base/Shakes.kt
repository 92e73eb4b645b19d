package com.dorderio.core.base

import android.animation.ObjectAnimator
import android.view.View

/** Shakes this view sideways for a moment, to draw the eye to it (to an error it shows, say) */
fun View.shakeIt() {
    val offset = 8f * resources.displayMetrics.density
    ObjectAnimator.ofFloat(this, View.TRANSLATION_X, 0f, offset, -offset, offset, -offset, offset / 2, -offset / 2, 0f)
        .setDuration(400L)
        .start()
}
