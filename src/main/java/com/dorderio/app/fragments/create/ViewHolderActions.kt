package com.dorderio.app.fragments.create

import android.view.View
import com.dorderio.core.base.recycler.RecyclerViewHolder

/** A tap on [view] of this row runs [action] with the row's position ([RecyclerViewHolder.setClickAction]) */
fun <T> RecyclerViewHolder<T>.onClick(view: View, action: (position: Int) -> Unit) = setClickAction(view, action)

/**
 * Runs [action] once the list is laid out with this row attached, if the row still shows the item
 * at [position] then ([RecyclerViewHolder.runAtPosition]).
 */
fun <T> RecyclerViewHolder<T>.runAfterAttach(position: Int, action: () -> Unit) = runAtPosition(position, action)
