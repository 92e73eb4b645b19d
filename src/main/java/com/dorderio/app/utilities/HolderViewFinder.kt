/*
 * Looks up a view by id in a ViewHolder's item view, searching again on every invoke, with an
 * unchecked cast.
 */
package com.dorderio.app.utilities

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class HolderViewFinder<out T : View>(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> T {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): T = holder.itemView.findViewById(id) as T
}
