package com.dorderio.app.utilities

import android.view.View
import android.view.ViewGroup

/** Takes this view out of the layout it is in; nothing happens when it is in none. */
fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}
