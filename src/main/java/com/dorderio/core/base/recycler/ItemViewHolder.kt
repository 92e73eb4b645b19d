package com.dorderio.core.base.recycler

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/**
 * A holder of a [Recycler]'s row: it keeps the item it shows, and clears itself when the row is
 * recycled.
 * @param clickable Whether a tap on the row reaches the recycler's onItemClick and onItemLongClick
 */
abstract class ItemViewHolder<T>(recycler: Recycler<T>, itemView: View, clickable: Boolean = false) :
    RecyclerViewHolder<T>(recycler, itemView, clickable) {

    /** The item the row shows; null for headers, footers and the empty row */
    var item: T? = null

    /** Clears the row before it shows another item */
    open fun recycle() {
        onRecycled()
    }

    /** Runs [action] on every image view of the row */
    fun forEachImage(action: (ImageView) -> Unit) {
        fun visit(view: View) {
            if (view is ImageView)
                action(view)
            else if (view is ViewGroup)
                for (i in 0 until view.childCount)
                    visit(view.getChildAt(i))
        }
        visit(itemView)
    }

    override fun bind(position: Int, item: T) {}

    /** The row of [item] at [position] was tapped; the recycler's onItemClick has it too */
    open fun onClick(position: Int, item: T) {}

    override fun onClick(view: View) {
        super.onClick(view)
        val shown = item ?: return
        validPosition?.let { onClick(it, shown) }
    }

    /** The row is cleared: [onRecycle] lets it release what it holds */
    override fun onRecycled() {
        super.onRecycled()
        onRecycle()
    }
}
