package ui

import androidx.core.view.WindowInsetsCompat

/** The width of the display cutout on the left edge, in px; 0 without one */
val WindowInsetsCompat.leftCutoutSize: Int
    get() = displayCutout?.safeInsetLeft ?: 0

/** The width of the display cutout on the right edge, in px; 0 without one */
val WindowInsetsCompat.rightCutoutSize: Int
    get() = displayCutout?.safeInsetRight ?: 0
