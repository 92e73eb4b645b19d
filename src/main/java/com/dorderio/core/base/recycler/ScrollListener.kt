package com.dorderio.core.base.recycler

import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

/**
 * Follows the scrolling of a [Recycler]'s list: [Recycler.isScrolling] is true while the list
 * moves, and the scroll position is kept while it rests.
 */
open class ScrollListener<T>(recycler: Recycler<T>) : RecyclerView.OnScrollListener() {

    private val recyclerRef = WeakReference(recycler)

    val recycler: Recycler<T>?
        get() = recyclerRef.get()

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        val recycler = recycler ?: return
        recycler.isScrolling = newState != RecyclerView.SCROLL_STATE_IDLE
        if (newState == RecyclerView.SCROLL_STATE_IDLE && !recycler.isDestroyed)
            recycler.scrollPosition = recycler.currentPosition
    }
}
