package views

import android.view.View

/** The view's minimum height in pixels ([View.getMinimumHeight], [View.setMinimumHeight]). */
var View.minHeight: Int
    get() = minimumHeight
    set(value) {
        minimumHeight = value
    }
