@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.dorderio.app.model.Size
import kotlin.math.max
import kotlin.math.roundToInt

// The blank stand-ins shown while pictures load (their sizes fitted with calcAspectFitSize, AspectFit.kt).

/**
 * A transparent picture of [size] (at least a pixel each way; a pixel when there is no size), to
 * hold the place of a picture of that size while it loads or when it can't be shown.
 */
fun Context.createBitmapDrawableWithoutColor(size: Size?): Drawable {
    val width = max(1, size?.width?.roundToInt() ?: 1)
    val height = max(1, size?.height?.roundToInt() ?: 1)
    return BitmapDrawable(resources, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
}

/** A transparent picture of [size] in [context]; see [Context.createBitmapDrawableWithoutColor]. */
@JvmName("createBitmapDrawableWithoutColorOf")
fun createBitmapDrawableWithoutColor(context: Context, size: Size?): Drawable = context.createBitmapDrawableWithoutColor(size)
