package com.dorderio.app.fragments.editor

import com.dorderio.core.base.recycler.Recycler

/** Takes the item at [position] out of the items and its row out of the list ([Recycler.remove]) */
fun <T> Recycler<T>.removeItem(position: Int): T? = remove(position)

/** Inserts [items] at [position] of the items and shows them ([Recycler.addAll]) */
fun <T> Recycler<T>.insertItems(position: Int, items: Collection<T>) = addAll(position, items)

/** The adapter position of the first row shown ([Recycler.firstVisiblePosition]) */
fun Recycler<*>.firstVisiblePosition(): Int = firstVisiblePosition

/** The adapter position of the last row shown ([Recycler.lastVisiblePosition]) */
fun Recycler<*>.lastVisiblePosition(): Int = lastVisiblePosition

/** The items of the list ([Recycler.items]) */
val <T> Recycler<T>.list: MutableList<T>
    get() = items

/**
 * Scrolls to the row at the adapter position [viewPosition]: smoothly, or at once with the row
 * [offset] pixels from the top when an offset is given.
 */
fun Recycler<*>.smoothScrollTo(viewPosition: Int, offset: Int?) {
    if (offset == null)
        smoothScrollToPosition(viewPosition)
    else
        scrollToPosition(viewPosition, offset)
}

/** The list's view ([Recycler.recyclerView]) */
val Recycler<*>.recycler: androidx.recyclerview.widget.RecyclerView
    get() = recyclerView

/** Whether the list shows no items ([Recycler.isEmpty]) */
val Recycler<*>.isEmpty: Boolean
    get() = isEmpty()

/** The list's view is set up: runs the list's set-up of what it adds to it ([Recycler.onCreateRecyclerView]) */
fun Recycler<*>.onCreateRecycler(savedInstanceState: android.os.Bundle?) = onCreateRecyclerView(savedInstanceState)
