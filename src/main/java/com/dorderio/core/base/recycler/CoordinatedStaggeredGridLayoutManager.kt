/*
 * A staggered grid layout manager that copies the Recycler's span count at construction and takes
 * no context. It references the Recycler weakly, routes layout passes through Recycler.runLayout,
 * and reuses the Recycler's shared smoothScroller for smooth scrolls.
 */
package com.dorderio.core.base.recycler

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import java.lang.ref.WeakReference

/**
 * A staggered grid layout manager that takes its span count and smooth scroller from a [Recycler].
 */
open class CoordinatedStaggeredGridLayoutManager(recycler: Recycler<*>, orientation: Int = RecyclerView.VERTICAL) :
    StaggeredGridLayoutManager(recycler.spanCount, orientation) {
    @Suppress("LeakingThis")
    private val recyclerRef = WeakReference(recycler)

    /**
     * Null once the Recycler has been collected.
     */
    val recycler: Recycler<*>? get() = recyclerRef.get()

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        // Here recycler means the RecyclerView.Recycler parameter, not the weakly held property.
        Recycler.runLayout {
            super.onLayoutChildren(recycler, state)
        }
    }

    override fun smoothScrollToPosition(
        recyclerView: RecyclerView,
        state: RecyclerView.State?,
        position: Int
    ) {
        // Once the Recycler is gone, smooth scrolling does nothing.
        if (recycler != null) {
            recycler!!.smoothScroller.targetPosition = position
            startSmoothScroll(recycler!!.smoothScroller)
        }
    }
}
