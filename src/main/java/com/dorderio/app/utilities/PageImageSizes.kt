package com.dorderio.app.utilities

import com.dorderio.app.model.ProjectPage
import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator
import kotlin.math.roundToInt

/**
 * Resizes this request for an image of [page] shown [width] pixels wide (the width of a cell of
 * [recycler] when none is given), in the shape of the page.
 *
 * @return the size the image is loaded at, or null when the page's shape or the width is not known.
 */
fun RequestCreator.resizeForPage(page: ProjectPage, recycler: Recycler<*>, width: Int = 0): Size? {
    val shownWidth = width.takeIf { it > 0 } ?: recycler.recyclerView.width / recycler.spanCount.coerceAtLeast(1)
    if (shownWidth <= 0 || page.width <= 0.0 || page.height <= 0.0)
        return null
    val height = (shownWidth * page.height / page.width).roundToInt()
    resize(shownWidth, height)
    return Size(shownWidth, height)
}
