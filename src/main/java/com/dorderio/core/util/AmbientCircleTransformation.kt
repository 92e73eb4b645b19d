/*
 * Builds a palette from the bitmap, asks the ambiance for a swatch color with arguments 1 to 4 in
 * turn, and falls back to defaultColor when every attempt returns null.
 */
package com.dorderio.core.util

import android.graphics.Bitmap
import androidx.palette.graphics.Palette
import com.dorderio.core.base.onUiThread
import graphics.KeyedTransformation

class AmbientCircleTransformation(
    key: String,
    val defaultColor: Int,
    val ambiance: Ambiance,
    val colorCallback: (Int) -> Unit
) : KeyedTransformation(key) {
    override fun transform(source: Bitmap): Bitmap {
        val palette = Palette.Builder(source).run {
            this
        }.generate()

        val color = ambiance.pickSwatchColor(palette, 1) ?:
        ambiance.pickSwatchColor(palette, 2) ?:
        ambiance.pickSwatchColor(palette, 3) ?:
        ambiance.pickSwatchColor(palette, 4) ?:
        defaultColor

        // The color goes to colorCallback on the UI thread, and transform returns without waiting
        // for the callback.
        onUiThread {
            colorCallback(color)
        }

        return super.transform(source)
    }
}
