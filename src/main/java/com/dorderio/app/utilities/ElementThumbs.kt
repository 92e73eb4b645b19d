package com.dorderio.app.utilities

import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.activity.ToolbarActivity
import com.pixplicity.sharp.Sharp
import com.squareup.picasso.RequestCreator
import common.CornerTransformation
import z1.b_2

/*
 * The thumbnails of the editor's element pickers: sized to the cells of their list.
 */

/** [size] scaled to fit one cell of [recycler], with [spacing] pixels between the cells */
fun scaledThumbSizeListItems(recycler: Recycler<*>, size: Size, spacing: Int = 0): Size =
    recycler.calcAspectFitSizeInsideRecyclerItem(size, spacing = spacing)

/**
 * Resizes this request to a thumbnail of [size] fitted to one cell of [recycler]
 * ([scaledThumbSizeListItems]), its corners rounded by [cornerRadius] pixels. A size without area
 * leaves the size to the image.
 */
fun RequestCreator.fitThumb(size: Size, recycler: Recycler<*>, cornerRadius: Int = 0): RequestCreator {
    val fitted = scaledThumbSizeListItems(recycler, size)
    if (fitted.width >= 1f && fitted.height >= 1f)
        resize(fitted.width.toInt(), fitted.height.toInt())
    if (cornerRadius > 0)
        transform(CornerTransformation(cornerRadius))
    return this
}

/**
 * Draws the SVG of [shape] (off the main thread: drawing may take long); returns the drawn shape,
 * or null when it has no SVG or the SVG can't be drawn.
 */
fun renderSvg(shape: b_2): b_2? {
    val svg = shape.svg ?: return null
    shape.picture = Sharp.loadString(svg).safeSharpPicture() ?: return null
    return shape
}

/**
 * Puts the toolbar back in its normal mode once a search in the screen ends: the menu and the
 * navigation the current screen shows are made anew.
 */
fun ToolbarActivity.setToolbarMode() {
    invalidateOptionsMenu()
    refreshNavigation()
}
