package com.dorderio.app.utilities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.Recycler
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * [size] scaled to fill the list across its scroll direction: the list's inner width less
 * [padding] for a list running down, its inner height less [verticalPadding] for a list running
 * sideways. (0, 0) for a size without area.
 */
fun Recycler<*>.getScaledSize(size: Size, padding: Int = 0, verticalPadding: Int = 0): Size {
    if (size.width <= 0f || size.height <= 0f)
        return Size(0, 0)
    val view = recyclerView
    val sideways = (layoutManager as? LinearLayoutManager)?.orientation == RecyclerView.HORIZONTAL
    return if (sideways) {
        val height = (view.height - view.paddingTop - view.paddingBottom - verticalPadding).coerceAtLeast(0).toFloat()
        Size(size.width * height / size.height, height)
    } else {
        val width = (view.width - view.paddingLeft - view.paddingRight - padding).coerceAtLeast(0).toFloat()
        Size(width, size.height * width / size.width)
    }
}

/**
 * A picture of [size] (at least a pixel each way) filled with [color], to hold the place of a
 * picture of that size while it loads or when it can't be shown.
 */
fun createBitmapDrawable(context: Context, size: Size, @ColorInt color: Int): Drawable {
    val bitmap = Bitmap.createBitmap(max(1, size.width.roundToInt()), max(1, size.height.roundToInt()), Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(color)
    return BitmapDrawable(context.resources, bitmap)
}
