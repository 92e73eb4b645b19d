/*
 * Extracts a palette from a bitmap on a background thread and passes the result to the UI thread.
 * The six named swatches come first. Every other swatch follows in SwatchComparator order, unless
 * its color is already listed. ShowColorsLambda then posts the list together with the existing
 * colors. The bitmap is recycled at the end, so callers must not reuse it.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import android.webkit.WebView
import androidx.palette.graphics.Palette
import org.jetbrains.anko.AnkoAsyncContext as AsyncContext
import org.jetbrains.anko.uiThread as onUiThread
import sorting.SwatchComparator
import kotlin.math.max

internal class ColorPaletteLambda(
    val bitmap: Bitmap,
    val editorBackgroundColor: Int,
    val colors: List<Int>
) : (AsyncContext<WebView>) -> Unit {
    override fun invoke(context: AsyncContext<WebView>) {
        val palette = Palette
            .from(bitmap)
            .resizeBitmapArea(-1)
            .maximumColorCount(max(25, 50 - colors.size))
            .addFilter(PaletteFilter(this))
            .generate()

        val extractedColors = mutableListOf<Int>()
        palette.vibrantSwatch?.rgb?.let { extractedColors.add(it) }
        palette.lightVibrantSwatch?.rgb?.let { extractedColors.add(it) }
        palette.darkVibrantSwatch?.rgb?.let { extractedColors.add(it) }
        palette.mutedSwatch?.rgb?.let { extractedColors.add(it) }
        palette.lightMutedSwatch?.rgb?.let { extractedColors.add(it) }
        palette.darkMutedSwatch?.rgb?.let { extractedColors.add(it) }

        palette.swatches.asSequence().sortedWith(SwatchComparator()).filterNot(SwatchNotInListPredicate(extractedColors)).forEach {
            extractedColors.add(it.rgb)
        }

        context.onUiThread(ShowColorsLambda(extractedColors, this, context))

        bitmap.recycle()
    }
}
