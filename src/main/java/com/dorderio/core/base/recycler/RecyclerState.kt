package com.dorderio.core.base.recycler

import androidx.recyclerview.widget.RecyclerView
import java.util.WeakHashMap

/**
 * What a [Recycler] keeps for a host that doesn't keep it itself: whether pull to refresh is on,
 * whether more items are loading into a list that shows some, whether all of a paged list's items
 * are loaded, the listener following its scrolling, the adapter wrapping the list's own and whether
 * a configuration change is still to be caught up with.
 */
class RecyclerState {
    var refreshEnabled = true
    var loadingMore = false
    var loadedAll = false
    var scrollListener: RecyclerView.OnScrollListener? = null
    var wrapperAdapter: RecyclerView.Adapter<*>? = null
    var orientationChangePending = false

    companion object {
        private val states = WeakHashMap<Recycler<*>, RecyclerState>()

        /** The state kept for [recycler] */
        fun of(recycler: Recycler<*>): RecyclerState = synchronized(states) { states.getOrPut(recycler) { RecyclerState() } }
    }
}
