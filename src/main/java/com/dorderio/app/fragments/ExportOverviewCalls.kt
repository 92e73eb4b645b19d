package com.dorderio.app.fragments

import androidx.recyclerview.widget.PagerSnapHelper
import extensions.args

/**
 * The id the opener gave the overview ([f0.fragmentIdArgument]), kept in its arguments so that a
 * recreated overview keeps it; -1 until it is set.
 */
var ExportOverview.fragmentId: Int
    get() = args.getInt("argOverviewFragmentId", -1)
    set(value) = args.putInt("argOverviewFragmentId", value)

/**
 * Lets the strip of pages settle on one page at a time after a fling ([PagerSnapHelper]); a list
 * that already snaps is left as it is.
 */
fun ExportOverview.enablePagination() {
    val list = recyclerView
    if (list.onFlingListener == null)
        PagerSnapHelper().attachToRecyclerView(list)
}
