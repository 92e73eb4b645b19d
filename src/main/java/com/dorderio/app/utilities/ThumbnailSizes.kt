package com.dorderio.app.utilities

import com.dorderio.app.model.Size
import com.dorderio.core.base.recycler.Recycler

/**
 * The size a thumbnail of [size] is shown at in one cell of this list: fitted to the cell
 * ([calcAspectFitSizeInsideRecyclerItem]) with [margin] pixels kept free on each side.
 * (0, 0) for a size without area.
 */
fun Recycler<*>.thumbnailSize(size: Size, margin: Int = 0): Size =
    calcAspectFitSizeInsideRecyclerItem(size, padding = margin)
