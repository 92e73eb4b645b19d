package com.dorderio.app.utilities

import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.Recycler

/**
 * [cell] (a list cell's width and height) scaled to fit a cell of [list], [margin] kept free around
 * it and [heightOffset] added to the list's height (callers pass `list.paddingTop - list.height`
 * to fit the cell to no height at all but its width); see [calcAspectFitSizeInsideRecyclerItem].
 */
fun Recycler<*>.fitCellSize(cell: Size, list: RecyclerView, margin: Int = 0, heightOffset: Int = 0): Size =
    calcAspectFitSizeInsideRecyclerItem(cell, list, vMarginDp = margin, heightOffset = heightOffset)
