package com.dorderio.core.base.recycler

import androidx.recyclerview.widget.LinearSmoothScroller

/**
 * The smooth scroller of a [Recycler]'s layout managers: it brings the target row to the top of
 * the list.
 */
class RecyclerSmoothScroller(recycler: Recycler<*>) : LinearSmoothScroller(recycler.recyclerView.context) {

    override fun getVerticalSnapPreference(): Int = SNAP_TO_START

    override fun getHorizontalSnapPreference(): Int = SNAP_TO_START
}
