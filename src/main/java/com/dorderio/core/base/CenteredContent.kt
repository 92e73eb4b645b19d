package com.dorderio.core.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Centres this list's rows vertically while they all fit with room to spare (a short list on a
 * tall screen), by padding its top; a list longer than the screen keeps its own top padding.
 */
fun RecyclerView.centerContentIfEnoughSpace() {
    val basePadding = paddingTop
    clipToPadding = false
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            val adapter = adapter ?: return
            val count = childCount
            // Only when every row is laid out and the list does not scroll
            val allShown = count > 0 && count == adapter.itemCount && !canScrollVertically(1) && !canScrollVertically(-1)
            val content = if (allShown) getChildAt(count - 1).bottom - getChildAt(0).top else 0
            val spare = height - paddingBottom - basePadding - content
            val wanted = if (allShown && spare > 0) basePadding + spare / 2 else basePadding
            if (wanted != paddingTop)
                post { setPadding(paddingLeft, wanted, paddingRight, paddingBottom) }
        }
    })
}
