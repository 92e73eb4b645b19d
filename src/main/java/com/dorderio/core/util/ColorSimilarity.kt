package com.dorderio.core.util

import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

/** How far apart (in CIE Lab units) two colours may lie and still look alike. */
private const val SIMILAR_COLOR_DISTANCE = 20.0

/**
 * Whether the colours [first] and [second] look alike (their distance in the CIE Lab space is
 * small), so that one would not stand out on the other, such as a brand colour on the toolbar.
 * Transparency is not counted.
 */
fun similarColors(@ColorInt first: Int, @ColorInt second: Int): Boolean {
    val firstLab = DoubleArray(3)
    val secondLab = DoubleArray(3)
    ColorUtils.colorToLAB(ColorUtils.setAlphaComponent(first, 255), firstLab)
    ColorUtils.colorToLAB(ColorUtils.setAlphaComponent(second, 255), secondLab)
    return ColorUtils.distanceEuclidean(firstLab, secondLab) < SIMILAR_COLOR_DISTANCE
}
