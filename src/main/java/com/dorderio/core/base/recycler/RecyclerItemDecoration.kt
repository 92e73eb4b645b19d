package com.dorderio.core.base.recycler

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

/**
 * Spaces a [Recycler]'s items by its spacing (half on each side of an item, so neighbours are a
 * full spacing apart) and gives each row the recycler's elevation for it.
 */
class RecyclerItemDecoration(recycler: Recycler<*>) : RecyclerView.ItemDecoration() {

    private val recyclerRef = WeakReference(recycler)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val recycler = recyclerRef.get() ?: return
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION)
            return

        view.elevation = recycler.getChildElevation(view)

        val spacing = recycler.spacing
        val itemPosition = recycler.getItemPosition(position)
        if (spacing <= 0 || position < recycler.headerCount || itemPosition !in recycler.items.indices)
            return

        val half = spacing / 2
        outRect.set(half, half, half, half)
    }
}
