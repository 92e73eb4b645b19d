package com.dorderio.app.activity.main

import androidx.recyclerview.widget.RecyclerView

/**
 * Follows the scrolling of a list that the editor's tool bars get out of the way of: [isScrolled]
 * once the list left its start, [isHidden] while the last scroll went on into the list (the bars
 * hide then) rather than back towards its start.
 */
class BarsScrollListener : RecyclerView.OnScrollListener() {
    /** Whether the list is scrolled away from its start. */
    var isScrolled = false
        private set

    /** Whether the bars are out of the way: the last scroll went further into the list. */
    var isHidden = false
        private set

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        isScrolled = recyclerView.canScrollVertically(-1) || recyclerView.canScrollHorizontally(-1)
        val delta = if (dy != 0) dy else dx
        if (delta != 0) isHidden = delta > 0 && isScrolled
    }
}
