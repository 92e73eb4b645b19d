package com.dorderio.app.utilities

import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator

// Sizes the pictures of video projects and of their parts to the cells they are shown in, so that
// each is decoded at the size it is drawn at.

/** Resizes the request to [fit] and centers the picture in it, when [fit] has an area. */
private fun RequestCreator.fitTo(fit: Size): Size {
    if (fit.width >= 1f && fit.height >= 1f)
        resize(fit.width.toInt(), fit.height.toInt()).centerInside()
    return fit
}

/**
 * Resizes the request for the picture of a video project, [size] in pixels, to a cell of
 * [recycler], [spacing] pixels between the cells; see [calcAspectFitSizeInsideRecyclerItem].
 *
 * @return the size the picture is loaded at; (0, 0) when [size] has no area.
 */
fun RequestCreator.loadVideoImage(size: Size, recycler: Recycler<*>, spacing: Int = 0): Size =
    fitTo(recycler.calcAspectFitSizeInsideRecyclerItem(size, spacing = spacing))

/**
 * Resizes the request for the preview of a video part, [size] in pixels, to a cell of [recycler],
 * [fixedWidth] pixels kept free on each side and [spToPx] pixels of the cell's height taken by the
 * texts shown under the preview.
 *
 * @return the size the preview is loaded at; (0, 0) when [size] has no area.
 */
fun RequestCreator.loadPartImage(size: Size, recycler: Recycler<*>, fixedWidth: Int = 0, spToPx: Int = 0): Size =
    fitTo(recycler.calcAspectFitSizeInsideRecyclerItem(size, padding = fixedWidth, infoBelowImageHeightPx = spToPx))
