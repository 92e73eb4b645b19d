package ui

import android.graphics.Color
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.core.widget.ImageViewCompat

/**
 * The colour this image is tinted with ([tint]); transparent while it has no tint. Setting it
 * tints the image.
 */
@get:ColorInt
var ImageView.tint: Int
    get() = ImageViewCompat.getImageTintList(this)?.defaultColor ?: Color.TRANSPARENT
    set(@ColorInt value) {
        tint(value)
    }
