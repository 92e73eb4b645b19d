package com.dorderio.app.utilities

import androidx.annotation.ColorInt

/**
 * This colour as Android draws it: a value without alpha (such as 0xFF8800 read from "#FF8800") is
 * made opaque; one with alpha stays as it is.
 */
@ColorInt
fun Int.toColorInt(): Int = if (this ushr 24 == 0) this or 0xFF000000.toInt() else this
