@file:JvmName("CutOutKt")

package com.google.android.material.textfield

import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Swaps an outlined [TextInputLayout]'s box background for a [RoundedCutoutDrawable].
 *
 * The layout gives its edit text the box background as a plain [CutoutDrawable]. When [background]
 * is that drawable, a [RoundedCutoutDrawable] with the same shape, fill, stroke and cutout takes its
 * place, also inside [til], so the layout's later stroke, fill and label-cutout updates reach the
 * drawable that is shown.
 *
 * @return the rounded drawable to set instead of [background], or null when [background] is not
 * the layout's cutout box background (or is already rounded) and stays as it is.
 */
fun roundCutOut(til: TextInputLayout, background: Drawable?): Drawable? {
    if (background !is CutoutDrawable || background is RoundedCutoutDrawable)
        return null

    val boxBackgroundField = TextInputLayout::class.java.getDeclaredField("boxBackground").apply { isAccessible = true }
    if (boxBackgroundField.get(til) !== background)
        return null

    val rounded = RoundedCutoutDrawable(background.shapeAppearanceModel)
    rounded.fillColor = background.fillColor
    rounded.setStroke(background.strokeWidth, background.strokeColor)
    rounded.setState(background.state)

    if (background.hasCutout()) {
        val cutoutBounds = CutoutDrawable::class.java.getDeclaredField("cutoutBounds").apply { isAccessible = true }
        val bounds = cutoutBounds.get(background) as RectF
        rounded.setCutout(bounds.left, bounds.top, bounds.right, bounds.bottom)
    }

    boxBackgroundField.set(til, rounded)
    return rounded
}
