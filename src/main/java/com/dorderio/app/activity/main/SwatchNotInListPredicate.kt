/*
 * Returns true when the swatch's color is already listed, so filterNot drops it.
 */
package com.dorderio.app.activity.main

import androidx.palette.graphics.Palette

internal class SwatchNotInListPredicate(
    private val extractedColors: List<Int>
) : (Palette.Swatch) -> Boolean {
    override fun invoke(it: Palette.Swatch) = extractedColors.contains(it.rgb)
}
