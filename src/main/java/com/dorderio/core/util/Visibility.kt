package com.dorderio.core.util

import android.view.View
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.fadeOut

/** Sets [visibility] (View.VISIBLE, INVISIBLE or GONE) only when it differs, sparing a layout pass */
fun View.updateVisibility(visibility: Int) {
    if (this.visibility != visibility)
        this.visibility = visibility
}

/** Shows this view when [visible], else makes it gone; fading in or out when [animated] */
fun View.setVisibleOrGone(visible: Boolean = true, animated: Boolean = false) = when {
    animated && visible -> fadeIn()
    animated -> fadeOut(remove = true)
    else -> updateVisibility(if (visible) View.VISIBLE else View.GONE)
}

/** Makes this view gone */
fun View.gone() = updateVisibility(View.GONE)
