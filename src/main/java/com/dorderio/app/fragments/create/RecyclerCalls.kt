package com.dorderio.app.fragments.create

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder

// The list calls of the create screens under the names they use, each leading to the list's own.

/** Tells the list that [count] items were inserted from the item position [position] ([Recycler.notifyItemRangeInserted]) */
fun Recycler<*>.notifyItemsInserted(position: Int, count: Int) = notifyItemRangeInserted(position, count)

/** Redraws the row at the adapter position [adapterPosition] ([Recycler.notifyViewChanged]) */
fun Recycler<*>.notifyAdapterItemChanged(adapterPosition: Int) = notifyViewChanged(adapterPosition)

/** Redraws the rows of the [count] items from the item position [position] ([Recycler.notifyItemRangeChanged]) */
fun Recycler<*>.updateItems(position: Int, count: Int) = notifyItemRangeChanged(position, count)

/** Whether the list takes no change notices now, as while it lays itself out ([Recycler.isComputingLayout]) */
fun Recycler<*>.isNotifySuppressed(): Boolean = isComputingLayout

/** The list's adapter ([Recycler.adapter]) */
val Recycler<*>.recyclerAdapter: RecyclerView.Adapter<*>?
    get() = adapter

/** The item at [position], or null when there is none there */
fun <T> Recycler<T>.getItemOrNull(position: Int): T? = items.getOrNull(position)

/** Puts [item] at the item position [position] ([Recycler.add]) */
fun <T> Recycler<T>.addItem(position: Int, item: T) = add(position, item)

/**
 * Makes a row of [viewType] ahead of time and keeps it in the list's pool of rows, so that the first
 * row of that type shows without a wait.
 */
@Suppress("UNCHECKED_CAST")
fun Recycler<*>.preloadViewType(viewType: Int) {
    val list = recyclerView
    val adapter = list.adapter as? RecyclerView.Adapter<RecyclerView.ViewHolder> ?: return
    list.recycledViewPool.putRecycledView(adapter.createViewHolder(list, viewType))
}

/** The position of the row's item, or null while it shows none ([RecyclerViewHolder.validPosition]) */
fun RecyclerViewHolder<*>.itemPositionOrNull(): Int? = validPosition

/** The position of the row's item ([RecyclerViewHolder.itemPosition]) */
fun RecyclerViewHolder<*>.itemPosition(): Int = itemPosition

/** A tap on [view] of the row runs [action] with the row's position ([RecyclerViewHolder.setClickAction]) */
fun RecyclerViewHolder<*>.addClickListener(view: View, action: (position: Int) -> Unit) = setClickAction(view, action)

/** The position of the row's item now ([RecyclerViewHolder.itemPosition]), to tell whether the row still shows the same item */
val RecyclerViewHolder<*>.currentPosition: Int
    get() = itemPosition
