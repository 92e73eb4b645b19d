@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import kotlin.math.roundToInt

// Sizes of pages and formats in the units the app measures them in: pixels ("px"), inches ("in"),
// centimetres ("cm"), millimetres ("mm") and points ("pt").

/** The pixels an inch of a design has, as the editor lays pages out. */
const val DESIGN_DPI = 96f

/** How many of [unit] make an inch; null for pixels (and units the app doesn't know). */
private fun unitsPerInch(unit: String?): Float? = when (unit?.lowercase()) {
    "in" -> 1f
    "cm" -> 2.54f
    "mm" -> 25.4f
    "pt" -> 72f
    else -> null
}

/** [value] measured in [unit], in pixels at [dpi] (pixels stay as they are). */
fun convertFromInches(value: Float, unit: String?, dpi: Float): Float =
    unitsPerInch(unit)?.let { value / it * dpi } ?: value

/** [pixels] at [dpi], measured in [unit] (pixels stay as they are). */
fun convertToInches(pixels: Float, unit: String?, dpi: Float): Float =
    unitsPerInch(unit)?.let { pixels / dpi * it } ?: pixels

/** This size, measured in [unit], in pixels at [dpi]; see [convertFromInches]. */
fun Float.convertFromInchesToPx(unit: String?, dpi: Float): Float = convertFromInches(this, unit, dpi)

/** [value] measured in [unit], in whole pixels of a design ([DESIGN_DPI]). */
fun convertToPixels(unit: String?, value: Float): Int = convertFromInches(value, unit, DESIGN_DPI).roundToInt()

/** [value] measured in this unit, in whole pixels of a design; see [convertToPixels]. */
@JvmName("convertToPixelsIn")
fun String?.convertToPixels(value: Float): Int = convertToPixels(this, value)
