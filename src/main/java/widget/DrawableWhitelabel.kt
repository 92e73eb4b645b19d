package widget

import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Tints this drawable (a text cursor or selection handle) with the brand colour [color], on a
 * mutated copy so the drawables shared with other views keep their colour. Returns the tinted
 * drawable.
 */
fun Drawable.applyWhitelabel(@ColorInt color: Int): Drawable {
    val tinted = DrawableCompat.wrap(mutate())
    DrawableCompat.setTint(tinted, color)
    return tinted
}
