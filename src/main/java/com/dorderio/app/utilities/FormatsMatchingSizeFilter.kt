/*
 * Predicate keeping formats whose width-to-height ratio, after both dimensions pass through
 * convertFromInches and convertToInches, lies within ratioTolerance of the target size's ratio.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Size
import kotlin.math.abs
import com.dorderio.app.model.CachedAccount

class FormatsMatchingSizeFilter(
    private val dpi: Float,
    private val unit: String,
    private val ratioTolerance: Float,
    private val size: Size
) : (CachedAccount) -> Boolean {
    override fun invoke(format: CachedAccount): Boolean {
        val formatWidth = convertToInches(convertFromInches(format.width, format.unit!!, dpi), unit, dpi)
        val formatHeight = convertToInches(convertFromInches(format.height, format.unit!!, dpi), unit, dpi)

        // E.g. size 4x6 gives 0.667; a 2x3 format also gives 0.667, a gap of 0, so it passes.
        return abs(size.width / size.height - formatWidth / formatHeight) < ratioTolerance
    }
}
