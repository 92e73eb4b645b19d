package com.dorderio.app.utilities

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.util.TypedValue
import androidx.annotation.ColorInt
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Colours this drawable with [color]: a shape gets it as its fill and, when [strokeColor] is not 0,
 * a 1 dp outline in [strokeColor] (measured with [context]'s display, else the system's); a colour
 * drawable takes it as its colour and any other drawable as its tint. With [mutate], the drawable
 * is mutated first, so other users of the same resource keep their colours.
 */
fun Drawable.tintDrawable(
    @ColorInt color: Int,
    @ColorInt strokeColor: Int = 0,
    context: Context? = null,
    mutate: Boolean = false
) {
    val target = if (mutate) mutate() else this

    when (target) {
        is GradientDrawable -> {
            target.setColor(color)

            if (strokeColor != 0) {
                val metrics = (context?.resources ?: Resources.getSystem()).displayMetrics
                target.setStroke(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, metrics).toInt().coerceAtLeast(1), strokeColor)
            }
        }
        is ShapeDrawable -> {
            target.paint.color = color
            target.invalidateSelf()
        }
        is ColorDrawable -> target.color = color
        else -> DrawableCompat.setTint(target, color)
    }
}

/** [tintDrawable] without a context for the outline width */
fun Drawable.tintDrawable(@ColorInt color: Int, @ColorInt strokeColor: Int, mutate: Boolean) =
    tintDrawable(color, strokeColor, null, mutate)

/** [tintDrawable] with no outline */
fun Drawable.tintDrawable(@ColorInt color: Int, context: Context?) = tintDrawable(color, 0, context, false)
