package com.dorderio.app.utilities

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.core.content.ContextCompat
import com.dorderio.app.model.Size
import com.dorderio.flyers.R
import kotlin.math.roundToInt

/**
 * A placeholder of [size] (in pixels) in the colour of images that are loading, which keeps the
 * image's place in the layout until it is shown.
 */
fun placeholderFor(context: Context, size: Size): Drawable = GradientDrawable().apply {
    setColor(ContextCompat.getColor(context, R.color.image_loading_background))
    setSize(size.width.roundToInt(), size.height.roundToInt())
}
