package com.dorderio.core.util

import android.graphics.Point
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator

/**
 * [scaleInsideRecyclerItem] with [padding] pixels kept free on each side of the item.
 *
 * @return the pixel size of the item less its padding
 */
fun RequestCreator.scaleInsideRecyclerItem(recycler: Recycler<*>, padding: Int): Point =
    scaleInsideRecyclerItem(recycler, horizontalPadding = 2 * padding, verticalPadding = 2 * padding)
