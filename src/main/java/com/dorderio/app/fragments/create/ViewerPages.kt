package com.dorderio.app.fragments.create

import android.content.Context
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder

// The list calls of the page viewer under the names it uses, each leading to the list's own.

/** Runs [block] while the row still shows the item at [position] (it was not recycled meanwhile) */
fun RecyclerViewHolder<*>.ifNotRecycled(position: Int, block: () -> Unit) {
    if (itemPosition == position) block()
}

/** The items the list shows ([Recycler.items]) */
val <T> Recycler<T>.displayedItems: List<T>
    get() = items

/** Redraws the rows, so that the one selected now shows as selected */
fun Recycler<*>.updateSelection() = notifyDataSetChanged()

/** Whether the list fetches its items when it is first shown ([Recycler.doInitialRefresh]) */
val Recycler<*>.refreshOnCreate: Boolean
    get() = doInitialRefresh

/** The context of the list's view */
val Recycler<*>.hostContext: Context
    get() = recyclerView.context
