package com.dorderio.core.util

import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator
import common.CornerTransformation

/** Resizes this request to [width] × [height] pixels (rounded down) */
fun RequestCreator.scaleTo(width: Float, height: Float): RequestCreator =
    resize(width.toInt(), height.toInt())

/**
 * Resizes this request to the width of one cell of [recycler] (the list's width shared by its
 * columns), the height following the image; corners rounded by [cornerRadius] pixels. Before the
 * list is laid out, the width is left to the image.
 */
fun RequestCreator.fitWidth(recycler: Recycler<*>, cornerRadius: Int = 0): RequestCreator {
    val view = recycler.recyclerView
    val width = (view.width - view.paddingLeft - view.paddingRight) / recycler.spanCount.coerceAtLeast(1)
    if (width > 0)
        resize(width, 0)
    if (cornerRadius > 0)
        transform(CornerTransformation(cornerRadius))
    return this
}

/**
 * Resizes this request to fit one cell of [recycler], [m] pixels kept free on each side
 * ([scaleInsideRecyclerItem]).
 */
fun RequestCreator.withRecyclerSize(recycler: Recycler<*>, m: Int = 0): RequestCreator {
    scaleInsideRecyclerItem(recycler, horizontalPadding = 2 * m, verticalPadding = 2 * m)
    return this
}
