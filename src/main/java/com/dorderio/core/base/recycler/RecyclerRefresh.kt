/*
 * A callback that ignores the RecyclerView it receives and calls reload(true) on the Recycler it
 * was built with.
 */
package com.dorderio.core.base.recycler

import androidx.recyclerview.widget.RecyclerView

class RecyclerRefresh(private val recycler: Recycler<*>) : (RecyclerView) -> Unit {
    override fun invoke(recyclerView: RecyclerView) {
        recycler.reload(true)
    }
}
