package com.dorderio.core.base.recycler

import androidx.recyclerview.widget.GridLayoutManager
import java.lang.ref.WeakReference

/**
 * Span sizes of a [Recycler]'s grid: headers, footers, the empty row and full span items take the
 * whole row, other items one span.
 */
class RecyclerSpanSizeLookup(recycler: Recycler<*>) : GridLayoutManager.SpanSizeLookup() {

    private val recyclerRef = WeakReference(recycler)

    override fun getSpanSize(position: Int): Int {
        val recycler = recyclerRef.get() ?: return 1
        return if (isFullSpan(recycler, position)) recycler.spanCount else 1
    }

    private fun <T> isFullSpan(recycler: Recycler<T>, viewPosition: Int): Boolean {
        val itemPosition = recycler.getItemPosition(viewPosition)
        if (viewPosition < recycler.headerCount || itemPosition !in recycler.items.indices || recycler.isContentHidden)
            return true
        return recycler.isFullSpan(itemPosition)
    }
}
