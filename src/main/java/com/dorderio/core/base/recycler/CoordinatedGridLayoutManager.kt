/*
 * A grid layout manager whose context and span count come from a Recycler at construction. It
 * holds that Recycler only weakly. Every layout pass runs through Recycler.runLayout, and smooth
 * scrolls reuse the Recycler's one smoothScroller.
 */
package com.dorderio.core.base.recycler

import android.annotation.SuppressLint
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

/**
 * A grid layout manager that takes its context, span count and smooth scroller from a [Recycler].
 */
@SuppressLint("WrongConstant")
open class CoordinatedGridLayoutManager(recycler: Recycler<*>, orientation: Int = RecyclerView.VERTICAL) :
    GridLayoutManager(recycler.context, recycler.spanCount, orientation, false) {

    @Suppress("LeakingThis")
    private val recyclerRef = WeakReference(recycler)

    /**
     * Null once the Recycler has been collected.
     */
    val recycler: Recycler<*>? get() = recyclerRef.get()

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
        // Here recycler is the RecyclerView.Recycler parameter, not the property, and the
        // superclass layout is handed to Recycler.runLayout as a block.
        Recycler.runLayout {
            super.onLayoutChildren(recycler, state)
        }
    }

    override fun smoothScrollToPosition(
        recyclerView: RecyclerView,
        state: RecyclerView.State?,
        position: Int
    ) {
        // Ignores recyclerView and state; after the Recycler is gone the scroll request is
        // dropped.
        if (recycler != null) {
            // The same scroller object serves every call, so each call overwrites its target
            // position.
            recycler!!.smoothScroller.targetPosition = position
            startSmoothScroll(recycler!!.smoothScroller)
        }
    }
}
