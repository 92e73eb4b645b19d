// Stand-in for Sharp's SharpPicture (com.pixplicity.sharp, not served): an SVG document drawn into a
// Picture (field a, the shrunk app's name for it) with the document's bounds.
package com.pixplicity.sharp

import android.graphics.Picture
import android.graphics.RectF

class SharpPicture(
    /** The drawing. */
    @JvmField val a: Picture,
    /** The document's size as drawn: 0, 0, width, height. */
    val bounds: RectF
) {
    fun createDrawable(): SharpDrawable = SharpDrawable(a)
}
